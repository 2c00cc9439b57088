// Stand-in for LocalizationActivity of com.akexorcist:localization (Android-LocalizationActivity 1.2.x),
// which Maven Central does not serve: an AppCompatActivity whose setLanguage switches the app's locale.
package com.akexorcist.localizationactivity.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class LocalizationActivity extends AppCompatActivity {

    private boolean created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    // Applies the language to this activity's and the application's resources and makes it the
    // default locale. When that changes the locale of an activity already created, the activity is
    // recreated; called before super.onCreate, the views are not made yet and take it as they are
    // inflated. An empty language keeps the device language.
    public void setLanguage(String language) {
        if (language == null || language.length() == 0) {
            return;
        }
        Locale locale = new Locale(language);
        boolean changed = !locale.equals(Locale.getDefault());
        Locale.setDefault(locale);
        applyLocale(getResources(), locale);
        applyLocale(getApplicationContext().getResources(), locale);
        if (changed && created) {
            recreate();
        }
    }

    private static void applyLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
