/*
 * Manages the app's language: which language is selected, where its translated strings come from,
 * and how the Android locale follows it. initLanguages reads the multi_language feature config
 * into LanguageState, picks a language and stores it under the "selected_language" preference.
 * loadTranslations fills the two translation maps from the API, and translate and its helpers read
 * them through getSelectedLanguage. showLanguageDialog lets the user pick a language, stores the
 * choice, applies the locale and recreates the activity. LanguageState also keeps per-language
 * host mappings that getProductUrl uses to build store links.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.LanguageItem;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.LanguageAdapter;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageUtils {
    /**
     * Both maps are keyed first by language code and then by translation key. They start empty, so
     * translate returns "" until loadTranslations succeeds.
     */
    static JSONObject defaultTranslations = new JSONObject();
    static JSONObject customTranslations = new JSONObject();

    /**
     * Runs asynchronously through ApiClient, so lookups made before the callback see the earlier
     * maps. A failed request, or a status other than "success", leaves both maps unchanged.
     */
    public static void loadTranslations() {
        String url = AppConstants.apiBaseUrl + "/get_translations?appid=" + AppConstants.appId;
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        // The default map is assigned before the custom map is read. A response
                        // without custom_translations therefore throws after this line and leaves
                        // the new defaults paired with the old custom map.
                        defaultTranslations = response.getJSONObject("default_translations");
                        customTranslations = response.getJSONObject("custom_translations");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Starts from the "name" field with HTML decoded and stripped, then prefers a non-empty
     * translation of "translate_key". Any JSON error returns whatever was built so far, which is
     * "" if "name" itself was missing.
     */
    public static String getTranslatedName(JSONObject jsonObject) {
        String name = "";
        try {
            name = Html.fromHtml(jsonObject.getString("name")).toString();
            name = com.qualaro.utils.AppUtils.stripHtml(name);
            if (jsonObject.has("translate_key")) {
                String tname = translate(jsonObject.getString("translate_key"));
                if (tname.length() > 0) {
                    name = tname;
                }
            }
            // Runs on both the translated and the untranslated name, so no returned name contains
            // a newline.
            name = name.replaceAll("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * A missing key and a key whose translation is an empty string are treated the same way: both
     * yield defaultStr.
     */
    public static String translateOrDefault(String translate_key, String defaultStr) {
        String result = translate(translate_key);
        if (result.length() == 0) {
            return defaultStr;
        }
        return result;
    }


    /**
     * Lookup order is the custom map for the selected language, then the default map for that
     * language, then the custom and default maps under the empty key. The first map that contains
     * the key wins even if its value is empty. Returns "" when nothing matches or a JSON error
     * occurs.
     */
    public static String translate(String key) {
        try {
            String lang = LanguageUtils.getSelectedLanguage();
            if (customTranslations.has(lang)) {
                if (customTranslations.getJSONObject(lang).has(key)) {
                    return customTranslations.getJSONObject(lang).getString(key);
                }
            }
            if (defaultTranslations.has(lang)) {
                if (defaultTranslations.getJSONObject(lang).has(key)) {
                    return defaultTranslations.getJSONObject(lang).getString(key);
                }
            }
            if (customTranslations.has("")) {
                if (customTranslations.getJSONObject("").has(key)) {
                    return customTranslations.getJSONObject("").getString(key);
                }
            }
            if (defaultTranslations.has("")) {
                if (defaultTranslations.getJSONObject("").has(key)) {
                    return defaultTranslations.getJSONObject("").getString(key);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static void initLanguages(Context context) {


        try {
            // With multi-language off, the configured default language is stored and applied, and
            // LanguageState is left untouched.
            if (!AppConfig.multiLanguageEnabled) {
                PreferenceStore.putString("selected_language", AppConfig.defaultLanguage);
                setLocale(AppConfig.defaultLanguage, context);
                return;
            }

            if (AppConfig.featureConfig.has("multi_language")) {
                JSONObject multiLanguages = AppConfig.featureConfig.getJSONObject("multi_language");

                String defaultLanguage = multiLanguages.getString("default_language");
                multiLanguages.getBoolean("force_default_language");
                JSONArray supported_languages = multiLanguages.getJSONArray("supported_languages");

                List<LanguageItem> languages = new ArrayList<>();
                // Each entry is parsed in its own try, so an entry missing a required field is
                // skipped without dropping the others.
                for (int i = 0; i < supported_languages.length(); i++) {
                    try {
                        JSONObject supported_language = supported_languages.getJSONObject(i);
                        LanguageItem li = new LanguageItem();
                        li.setCountryCode(supported_language.getString("country_code"));
                        li.setLanguageCode(supported_language.getString("language_code"));
                        // When present, "language_code_android" replaces "language_code". The
                        // list, the stored preference and isSupportedLanguage all use this Android
                        // code.
                        if (supported_language.has("language_code_android")) {
                            li.setLanguageCode(supported_language.getString("language_code_android"));
                        }
                        li.setTitle(supported_language.getString("title"));
                        languages.add(li);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // isSupportedLanguage reads this list just below, so the list has to be assigned
                // before the language is chosen.
                LanguageState.languages = languages;

                try {
                    // Precedence is a previously stored choice, then the device language if it is
                    // in the supported list, then the config's default_language. For example, with
                    // no stored choice, device "fr" and only "en" supported, "en" is used.
                    String selected_default_language = PreferenceStore.getString("selected_language");
                    String device_default_language = Locale.getDefault().getLanguage();
                    if (selected_default_language.length() > 0) {
                        defaultLanguage = selected_default_language;
                    } else {
                        if (isSupportedLanguage(device_default_language)) {
                            defaultLanguage = device_default_language;
                        }
                    }

                    // Stores the result, so on later launches the stored-choice branch always wins
                    // over the device language.
                    PreferenceStore.putString("selected_language", defaultLanguage);
                    setLocale(defaultLanguage, context);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (multiLanguages.has("tool")) {
                    LanguageState.setTool(multiLanguages.getString("tool"));
                }

                // The mapping and custom_js are read only when the tool name matched to 1 in
                // setTool. A "tool" key later in config order would still be read, because setTool
                // runs first.
                if (LanguageState.tool == 1) {
                    if (multiLanguages.has("weglot")) {
                        LanguageState.weglotMapping = multiLanguages.getJSONObject("weglot").getJSONObject("mapping");
                        LanguageState.customJs = multiLanguages.getJSONObject("weglot").getString("custom_js");
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The clicked position is used as an index into LanguageState.languages, so the adapter's rows
     * must stay in the same order as that list.
     */
    static void showLanguageDialog(Context context, Activity activity) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.languages_pop_up);
            ListView langLists = dialog.findViewById(R.id.lang_lists);
            ImageView closeIcon = dialog.findViewById(R.id.close_icon);

            LanguageAdapter adapter = new LanguageAdapter(context);
            langLists.setAdapter(adapter);
            adapter.notifyDataSetChanged();


            dialog.show();

            closeIcon.setOnClickListener(view -> LanguageUtils.dismissDialog(dialog, view));
            langLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    dialog.dismiss();
                    String lang = LanguageState.languages.get(position).getLanguageCode();
                    // The locale is applied and stored before the activity is recreated, so the
                    // recreated activity picks up the new language.
                    setLocale(lang, context);
                    PreferenceStore.putString("selected_language", lang);
                    //restarting the activity with current applied locale
                    try {
                        // Moves onto the UI thread, so the Handler created in scheduleRecreate
                        // binds to the main looper.
                        activity.runOnUiThread(() -> {
                            scheduleRecreate(activity);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * recreate is posted to run 400 ms later instead of being called directly inside the
     * item-click callback.
     */
    private static void scheduleRecreate(Activity activity) {
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            recreateActivity(activity);
        }, 400);
    }

    private static void recreateActivity(Activity activity) {
        try {
            activity.recreate();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * A null preference value is normalised to "", so callers can always call length() on the
     * result.
     */
    public static String getSelectedLanguage() {
        String s = PreferenceStore.getString("selected_language");

        if (s == null) {
            s = "";
        }
        if (s.length() == 0) {
            s = "";
        }

        return s;
    }


    /**
     * Each entry whose translation is non-empty has every occurrence of its "name" replaced.
     * replaceAll reads the name as a regular expression. Example: "Red Shirt" with an entry
     * {"name":"Shirt"} translating to "Hemd" gives "Red Hemd". Later entries run on the already
     * replaced text, and a bad entry is skipped.
     */
    public static String translateNames(String name, JSONArray names) {
        for (int n = 0; n < names.length(); n++) {
            try {
                JSONObject nameEntry = names.getJSONObject(n);
                String originalName = nameEntry.getString("name");
                String translatedName = "";
                if (nameEntry.has("translate_key")) {
                    String translateKey = nameEntry.getString("translate_key");
                    translatedName = LanguageUtils.translate(translateKey);
                }
                if (translatedName.length() > 0) {
                    name = name.replaceAll(originalName, translatedName);
                }
            } catch (Exception ex) {

            }
        }
        return name;
    }


    /**
     * Compares against the Android language codes built in initLanguages. An empty list gives
     * false.
     */
    private static boolean isSupportedLanguage(String language) {
        boolean status = false;
        try {
            for (LanguageItem l : LanguageState.languages) {
                if (l.getLanguageCode().equals(language)) {
                    status = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }


    /**
     * Unlike setLocale, this changes the current resource configuration and keeps the existing
     * display metrics. It does nothing when no language is stored.
     */
    public static void applySelectedLocale(Context context) {
        try {
            String selected_language = PreferenceStore.getString("selected_language");
            if (selected_language.length() > 0) {
                Locale locale = new Locale(selected_language);
                Locale.setDefault(locale);
                Resources res = context.getResources();
                DisplayMetrics metrics = res.getDisplayMetrics();
                Configuration configuration = res.getConfiguration();
                configuration.locale = locale;
                res.updateConfiguration(configuration, metrics);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // applies the given language as the default locale
    private static void setLocale(String lang, Context context) {
        try {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // The fresh Configuration holds only the locale and is passed with null metrics. The
            // resources' other configuration values are not copied into it.
            context.getResources().updateConfiguration(config, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Process-wide mutable state written by initLanguages and read by the dialog, by
     * isSupportedLanguage and by URL building.
     */
    public static class LanguageState {
        /**
         * Stays -1 until setTool matches a known name. Values 1 to 3 follow the branch order in
         * setTool.
         */
        public static int tool = -1;
        public static List<LanguageItem> languages = new ArrayList<LanguageItem>();
        public static JSONObject weglotMapping;
        public static String customJs = "";


        /**
         * Matching ignores case. An unknown name leaves tool at its current value rather than
         * resetting it.
         */
        static void setTool(String t) {
            if (t.equalsIgnoreCase("weglot")) {
                LanguageState.tool = 1;
            } else if (t.equalsIgnoreCase("gtranslate")) {
                LanguageState.tool = 2;
            } else if (t.equalsIgnoreCase("langify")) {
                LanguageState.tool = 3;
            }
        }

        public static String getCustomJs() {
            return customJs;
        }


        /**
         * Takes the host from AppConstants.storeUrl and replaces it with weglotMapping's entry for
         * the selected language when there is one. The path is always "/products/" plus the handle
         * over https. An empty handle or an unparsable store URL gives "".
         */
        public static String getProductUrl(String handle) {
            String product_url = "";
            try {
                if (handle.length() > 0) {
                    URI uri = new URI(AppConstants.storeUrl);
                    String host = uri.getHost();
                    String selected_lang = LanguageUtils.getSelectedLanguage();
                    try {
                        if (weglotMapping != null) {
                            if (weglotMapping.has(selected_lang)) {
                                // A failed mapping lookup only logs the error, and the original
                                // store host is still used.
                                host = weglotMapping.getString(selected_lang);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    product_url = "https://" + host + "/products/" + handle;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return product_url;
        }

    }

}
