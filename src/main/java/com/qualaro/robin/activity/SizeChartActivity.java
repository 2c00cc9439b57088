/*
 * Shows a size-chart page in a WebView with pinch zoom, loading the URL from the "sizeChartUrl"
 * intent extra. The page sits under a toolbar in the app's primary colour, whose close icon goes
 * back.
 */
package com.qualaro.robin.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.AppConstants;
import com.qualaro.carplus.R;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.FontTextView;

public class SizeChartActivity extends LocalizationActivity {
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_chart);
        webView = findViewById(R.id.sizechart_view);
        RelativeLayout rootLayout = findViewById(R.id.activity_size_chart);
        rootLayout.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));

        // Null if the caller passed no such extra.
        String url = getIntent().getStringExtra("sizeChartUrl");
        // Built-in zoom turns on pinch zoom, and hiding the display controls removes the on-screen
        // zoom buttons.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.loadUrl(url);
        setupToolbar();
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_size_chart));

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        FontTextView titleTextView = findViewById(R.id.text_view_toolbar_title);
        // If setting up the action bar throws, the error is printed and the close icon and its
        // listener below are still applied.
        try {
            setSupportActionBar(toolbar);
            titleTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close icon replaces the up arrow enabled above, and tapping it acts like the back
        // key.
        toolbar.setNavigationIcon(R.mipmap.ic_close_small);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.primaryColor));
    }
}
