/*
 * Holds the app's settings as mutable static fields that any class reads and writes directly, with
 * no instance needed. Each field starts with a harmless default (empty text, false, zero or a
 * fixed colour), so readers get a usable value before the config is loaded. Code that writes a
 * field later replaces the value in place, and every reader sees the change at once. The only
 * value kept on the device is the search layout, which getDisplayType and setDisplayType store in
 * a private SharedPreferences file named "display" under the key "display_type".
 */
package com.qualaro.model;

import android.content.Context;

import org.json.JSONObject;

/**
 * The shop's settings: the build's own (apiBaseUrl, storeUrl, appId, previewApp, set by
 * MyApplication at start) and those the app config brings (platform, colours, texts, switches).
 */
public class AppConstants {

    // Build settings
    public static String apiBaseUrl = "";
    public static String storeUrl = "";
    public static String appId = "";
    public static boolean previewApp;

    // The shop
    /** "Shopify", "WooCommerce", "StoreHippo", "Opencart" or "KartRocket". */
    public static String platform = "";
    public static String appName = "";
    public static String packageName = "";
    public static String storeDomain = "";
    public static String storeLogoUrl = "";
    public static String registrationUrl = "";
    public static boolean storeActive = true;
    public static boolean forcedUpdateEnabled;
    public static boolean webRegistrationEnabled;
    public static String lifecycleKey = "";
    public static int splashDelay;
    /** Each page's config by page name ("cart_page", "product-page", "address_page", ...). */
    public static JSONObject pageConfigs = new JSONObject();

    // Checkout
    public static String ACCESS_TOKEN = "";
    public static String CHANNEL_ID = "";
    public static String CHECKOUT_PATH = "";
    /** The payment server that takes orders and lists gateways (a build setting). */
    public static String paymentServerUrl = "";
    /** The payment server's pages (its /orders/success and /orders/failure end a payment). */
    public static String paymentSiteUrl = "";
    /** The subscription checkout host that BoldSubscriptionController posts to (a build setting). */
    public static String recurringCheckoutUrl = "";
    public static String KR_BASE_URL = "";
    public static String KR_ADD_PATH = "";
    public static String KR_CHECKOUT_PATH = "";
    public static boolean hideCouponCode;
    public static boolean hideShippingRates;
    public static String failureMessageSuffix = "";
    /**
     * A cart count shared by all readers; it starts at 0 and holds whatever value was last written
     * to it.
     */
    public static int CART_ITEM_COUNT;

    // Colours, "#rrggbb"
    public static String primaryColor = "#212121";
    /**
     * These colours and the ones around them are defaults that apply until other code stores new
     * ones; each is a "#rrggbb" string that Color.parseColor accepts as it is.
     */
    public static String accentColor = "#FF4081";
    public static String themeColor = "#212121";
    public static String buttonColor = "#FF4081";
    public static String toolbarColor = "#212121";
    public static String statusBarColor = "#000000";
    public static String fabColor = "#FF4081";
    public static String backgroundColor = "#FFFFFF";
    public static String titleColor = "#212121";
    public static String priceColor = "#212121";
    public static String discountColor = "#388E3C";
    public static String dispatchColor = "#757575";
    public static String vendorTextColor = "#757575";
    public static String secondaryColor = "#757575";
    public static String selectedOptionColor = "#212121";
    public static String shippingTimeColor = "#757575";

    // Products
    public static int screenWidth;
    /**
     * At 1 an image cell is as tall as it is wide, whichever way the ratio is taken.
     */
    public static float defaultAspectRatio = 1f;
    public static boolean cropImages;
    public static boolean showOutOfStockImage;
    public static boolean hideOutOfStock;

    // Addresses
    public static boolean useDefaultCountry;
    public static String defaultCountryCode = "";

    // Analytics
    /** "flurry", "google" or "firebase". */
    public static String analyticsProvider = "";
    public static String analyticsId = "";
    public static boolean trackingEnabled;
    public static boolean facebookEnabled;
    public static String facebookAppId = "";
    public static boolean appsFlyerEnabled;
    public static String appsFlyerId = "";
    public static String affiliation = "";

    // Empty-state pictures
    public static class Image {
        /**
         * An instance field, unlike the static ones around it, so each Image has its own url; it
         * starts as empty text.
         */
        public String imageUrl = "";
    }

    /**
     * One shared Image object, so storing a new imageUrl on it changes the picture for every
     * reader.
     */
    public static Image EMPTY_CART_IMAGE = new Image();

    /**
     * The holder is reached through its class name; its static url starts as empty text.
     */
    public static class EmptyStates {
        public static String wishlistImageUrl = "";
    }

    public static class Images {
        public static String emptyNotificationUrl = "";
    }

    /** The search results' layout the shopper chose: 1 grid (the first layout), 0 list. */
    public static int getDisplayType(Context context) {
        // With nothing saved yet the default of 1 applies, so a first-time shopper sees the grid.
        return context.getSharedPreferences("display", Context.MODE_PRIVATE).getInt("display_type", 1);
    }

    public static void setDisplayType(Context context, int type) {
        // apply writes to disk in the background and returns at once; a getDisplayType call right
        // after still sees the new value because the in-memory preferences are updated first.
        context.getSharedPreferences("display", Context.MODE_PRIVATE).edit().putInt("display_type", type).apply();
    }
}
