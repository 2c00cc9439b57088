/*
 * Builds the currency picker from the keys of CurrencyLauncher.rates and, on a tap, stores the
 * choice in PreferenceStore and recreates the calling activity so it formats prices anew.
 */
package com.qualaro.addons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualaro.boldsubscription.CurrencyLauncher;
import com.qualaro.carplus.R;
import com.qualaro.robin.database.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The currency dialog: lists the currencies of the loaded rates; a pick is saved for
 * PriceFormatter (code, and a "CODE {{amount}}" price format) and the screen is recreated.
 */
public class CurrencyUtils {

    public static void showCurrencyDialog(Context context, Activity activity) {
        // Stays empty when the rates have not loaded, so the dialog then opens with no entries;
        // the order is whatever the JSON object's key iterator yields.
        final List<String> codes = new ArrayList<>();
        if (CurrencyLauncher.rates != null) {
            Iterator<String> keys = CurrencyLauncher.rates.keys();
            while (keys.hasNext()) {
                codes.add(keys.next());
            }
        }

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.currency_pop_up);
        ListView currencyList = dialog.findViewById(R.id.currency_lists);
        ImageView closeIcon = dialog.findViewById(R.id.close_icon);
        // The adapter shows this same codes list, so a row's position indexes it directly in the
        // click handler.
        currencyList.setAdapter(new ArrayAdapter<>(context, R.layout.item_currency, R.id.currency_code_textview, codes));
        closeIcon.setOnClickListener(view -> dialog.dismiss());
        currencyList.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            String code = codes.get(position);
            PreferenceStore.putString("selected_currency_code", code);
            // A pick of EUR stores the code EUR and the format "EUR {{amount}}".
            PreferenceStore.putString("selected_currency_format", code + " {{amount}}");
            activity.recreate();
        });
        dialog.show();
    }
}
