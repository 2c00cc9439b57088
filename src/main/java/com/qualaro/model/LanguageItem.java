/*
 * A settable record of a language's title, language code and country code; each stays null until
 * its setter is called.
 */
package com.qualaro.model;

/** A language the shop offers. */
public class LanguageItem {

    private String title;
    private String languageCode;
    private String countryCode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
