/*
 * On start-up, copies build resources into the static AppConstants fields, opens the cart database
 * and starts AnalyticsTracker. The rest of the app reaches these through the static getInstance.
 * Both Google Analytics trackers are built lazily from AppConstants.analyticsId.
 */
package com.qualaro.utils;

import android.app.Application;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConstants;
import com.qualaro.robin.database.CartDatabase;

/**
 * The application: loads the build settings into AppConstants, holds the shared cart database
 * and the analytics loggers, and starts AnalyticsTracker.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public CartDatabase cartDatabase;
    public AppEventsLogger facebookLogger;
    private Tracker defaultTracker;
    private Tracker ecommerceTracker;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before anything else, so code run by the later steps can already call
        // getInstance.
        instance = this;

        // These static fields must be filled before any code reads them; for example,
        // ProductParser.buildShareText uses storeUrl.
        AppConstants.apiBaseUrl = getString(R.string.api_base_url);
        AppConstants.storeUrl = getString(R.string.store_url);
        AppConstants.appId = getString(R.string.app_id);
        AppConstants.previewApp = getResources().getBoolean(R.bool.preview_app);
        AppConstants.paymentServerUrl = getString(R.string.payment_server_url);
        AppConstants.paymentSiteUrl = getString(R.string.payment_site_url);
        AppConstants.recurringCheckoutUrl = getString(R.string.recurring_checkout_url);

        cartDatabase = new CartDatabase(this);
        // Analytics starts last, after the constants and the cart database exist.
        AnalyticsTracker.start(this, this);
    }

    // The Google Analytics tracker for screens and events, made on first use with the configured id.
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so concurrent first calls share one tracker.
        if (defaultTracker == null) {
            defaultTracker = GoogleAnalytics.getInstance(this).newTracker(AppConstants.analyticsId);
        }
        return defaultTracker;
    }

    // A second tracker for the enhanced ecommerce hits (product views, cart, checkout, purchase).
    public synchronized Tracker getEcommerceTracker() {
        if (ecommerceTracker == null) {
            ecommerceTracker = GoogleAnalytics.getInstance(this).newTracker(AppConstants.analyticsId);
        }
        return ecommerceTracker;
    }
}
