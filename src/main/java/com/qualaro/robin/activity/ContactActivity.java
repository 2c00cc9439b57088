/*
 * Shows the store's contact page in a WebView under a toolbar. The toolbar title is the
 * translation of "static_key_contact_us", or the app's contact title string when there is no
 * translation.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.AppConstants;
import com.qualaro.carplus.R;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;

/**
 * The store's contact page, shown in a web view under the app's toolbar.
 */
public class ContactActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        AppUtils.setupToolbarWithTitle(this, LanguageUtils.translateOrDefault("static_key_contact_us",
                getResources().getString(R.string.title_activity_contact)));

        WebView webView = findViewById(R.id.contact_webview);
        // Script is enabled for the page. The plain WebViewClient keeps link navigation inside
        // this view instead of handing it to a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The address is AppConstants.storeUrl with "/pages/contact" appended.
        webView.loadUrl(AppConstants.storeUrl + "/pages/contact");
    }
}
