/*
 * Groups the current checkout's items by vendor, shows one row per vendor with its subtotal and
 * item lines, and on proceed sends the shopper to the address screen if logged in, or to login
 * otherwise. Both targets get the "cart" source, so login also continues to the address screen.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.AppConfig;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.PriceFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checkout of a cart from several vendors: the current order's items are shown per vendor with
 * each vendor's subtotal, then the checkout goes on as from the cart (address, or login first).
 */
public class MultiVendorActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_vendor);
        AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_activity_multi_vendor));

        // LinkedHashMap keeps vendors in the order their first item appears, and items with a null
        // vendor are grouped under "".
        Map<String, List<Product2>> vendors = new LinkedHashMap<>();
        for (Product2 item : AppConfig.getCheckout().getItems()) {
            String vendor = item.getVendor() == null ? "" : item.getVendor();
            if (!vendors.containsKey(vendor)) {
                vendors.put(vendor, new ArrayList<>());
            }
            vendors.get(vendor).add(item);
        }

        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, List<Product2>> entry : vendors.entrySet()) {
            float subtotal = 0;
            StringBuilder names = new StringBuilder();
            for (Product2 item : entry.getValue()) {
                // The subtotal is the sum of selling price times quantity in float. For example, 2
                // × 10.50 plus 1 × 4.00 gives 25.00.
                subtotal += item.getSellingPrice() * item.getQuantity();
                names.append("\n").append(item.getQuantity()).append(" x ").append(item.getName());
            }
            // A row reads "Vendor - price" followed by one "2 x Name" line per item. The "" vendor
            // row starts with " - ".
            rows.add(entry.getKey() + " - " + PriceFormatter.formatPrice(subtotal) + names);
        }

        ListView vendorListView = findViewById(R.id.vendor_listview);
        vendorListView.setAdapter(new ArrayAdapter<>(this, R.layout.item_vendor, R.id.vendor_textview, rows));

        Button proceedButton = findViewById(R.id.proceed_button);
        proceedButton.setOnClickListener(v -> proceed(v));
    }

    private void proceed(View v) {
        Intent intent;
        // This screen is not finished, so Back from the next screen returns to the vendor summary.
        if (CustomerSession.getCustomer() != null) {
            intent = new Intent(this, MyAddressActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        intent.putExtra("source", "cart");
        startActivity(intent);
    }
}
