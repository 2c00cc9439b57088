// Stand-in for com.country.picker.CountryItem (a renamed copy of a country-picker library's Country),
// which Maven Central does not serve: one country, known by its ISO 3166 code and named in the current
// locale.
package com.country.picker;

import java.util.Locale;

public class CountryItem {

    final String code;
    final String name;

    private CountryItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    // The country with this ISO code (any case; the code is kept as given), or null when no country has it.
    public static CountryItem fromCode(String code) {
        for (String iso : Locale.getISOCountries()) {
            if (iso.equalsIgnoreCase(code)) {
                return new CountryItem(code, new Locale("", iso).getDisplayCountry());
            }
        }
        return null;
    }
}
