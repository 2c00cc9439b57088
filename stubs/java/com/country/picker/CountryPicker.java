// Stand-in for com.country.picker.CountryPicker (a renamed copy of a country-picker library), which Maven
// Central does not serve: a support DialogFragment listing the countries its caller gives it and
// returning the pick to a listener. It knows no dial codes, so it passes "" for them; the flag is the
// app's drawable flag_<code>, or -1 when there is none.
package com.country.picker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {

    public interface CountryPickerListener {
        void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
    }

    private List<CountryItem> countries = new ArrayList<>();
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle bundle = new Bundle();
        bundle.putString("dialogTitle", dialogTitle);
        picker.setArguments(bundle);
        return picker;
    }

    public void setCountriesList(List<CountryItem> countries) {
        this.countries = countries;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).name;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("dialogTitle"))
                .setItems(names, (dialog, which) -> onCountryClicked(countries.get(which)))
                .create();
    }

    private void onCountryClicked(CountryItem country) {
        int flag = getResources().getIdentifier("flag_" + country.code.toLowerCase(), "drawable",
                getActivity().getPackageName());
        if (listener != null) {
            listener.onSelectCountry(country.name, country.code, "", flag == 0 ? -1 : flag);
        }
    }
}
