/*
 * Sends app events to several analytics libraries: Flurry or Google Analytics (only one of the
 * two, chosen by a stored provider setting), plus the Facebook app-events logger and AppsFlyer
 * when their AppConstants flags allow. start reads the provider name and id from the "Analytics"
 * shared preferences into AppConstants and initialises the selected libraries. The public track
 * methods test those same AppConstants fields on every call, then pass each enabled library's
 * share of the event to a private send or log helper. State is held in static fields:
 * AppConstants, the saved context, and the logger and trackers kept on the application object. The
 * public methods and most helpers catch their own exceptions and only print them, so a library
 * failure does not reach the caller.
 */
package com.qualaro.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Order;
import com.qualaro.model.Product2;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsTracker {
    /**
     * Context saved by start and used by getFacebookLogger to create a logger, so it stays null
     * until start has run.
     */
    private static Context appContext;

    /**
     * Reads the provider name and id, defaulting to empty strings when absent. It then starts at
     * most one of Flurry or Google Analytics, then Facebook if flagged, then AppsFlyer. An empty
     * id skips only the provider branch; Facebook and AppsFlyer setup still run.
     */
    public static void start(Context context, Application application){
        try{
            appContext = context;
            SharedPreferences sharedPreferences =  context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            AppConstants.analyticsProvider = sharedPreferences.getString("Analytics","");
            AppConstants.analyticsId = sharedPreferences.getString("AnalyticId","");

            if(AppConstants.analyticsId.length() > 0) {
                if(AppConstants.analyticsProvider.equals("flurry")){
                    try {
                        // Flurry is built with verbose logging, capture of uncaught exceptions and
                        // a continue-session window of 10 milliseconds. The listener only writes a
                        // debug log line.
                        new FlurryAgent.Builder()
                                .withListener(() -> logFlurryStarted())
                                .withLogEnabled(true)
                                .withCaptureUncaughtExceptions(true)
                                .withContinueSessionMillis(10)
                                .withLogLevel(Log.VERBOSE)
                                .build(context, AppConstants.analyticsId);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else if(AppConstants.analyticsProvider.equals("google")){
                    // The returned tracker is discarded; the call is made here only for its effect
                    // inside getDefaultTracker before any event is sent.
                    MyApplication.getInstance().getDefaultTracker();
                }
            }

            // facebookEnabled is read here and then overwritten by initFacebook with the SDK's
            // initialised state.
            if(AppConstants.facebookEnabled) {
                initFacebook(AppConstants.facebookAppId);
            }

            initAppsFlyer(application);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    private static void logFlurryStarted() {
        Log.d("Flurry","Agent started");
    }

    /**
     * Creates a logger bound to the given app id only when the id is non-empty and the Facebook
     * SDK is already initialised; it never initialises the SDK itself. facebookEnabled is then set
     * to the SDK's initialised state, so Facebook logging is switched off when the SDK is not
     * ready, even if the flag was true before.
     */
    private static void initFacebook(String applicationID){
        try {
            if (applicationID.length() > 0) {
                if(FacebookSdk.isInitialized()){
                    MyApplication.getInstance().facebookLogger = AppEventsLogger.newLogger(appContext, applicationID);
                }
            }

            AppConstants.facebookEnabled = FacebookSdk.isInitialized();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Creates a logger with the SDK's default app id from the saved context when initFacebook did
     * not create one, and keeps it on the application object for later calls.
     */
    private static AppEventsLogger getFacebookLogger(){
        if(MyApplication.getInstance().facebookLogger == null)
            MyApplication.getInstance().facebookLogger = AppEventsLogger.newLogger(appContext);
        return MyApplication.getInstance().facebookLogger;
    }



    /**
     * Runs only when AppsFlyer is enabled and appsFlyerId is non-empty. The conversion listener
     * has empty bodies, so attribution results are received and not used.
     */
    private static void initAppsFlyer(Application application){
        try {
            if(AppConstants.appsFlyerEnabled) {
                if(AppConstants.appsFlyerId.length() > 0) {
                    AppsFlyerConversionListener appsFlyerConversionListener = new AppsFlyerConversionListener() {
                        @Override
                        public void onInstallConversionDataLoaded(Map<String, String> map) {

                        }

                        @Override
                        public void onInstallConversionFailure(String s) {

                        }

                        @Override
                        public void onAppOpenAttribution(Map<String, String> map) {

                        }

                        @Override
                        public void onAttributionFailure(String s) {

                        }
                    };
                    // init registers the id and listener with the application context before
                    // startTracking begins tracking with the Application, the order AppsFlyer
                    // expects.
                    AppsFlyerLib.getInstance().init(AppConstants.appsFlyerId, appsFlyerConversionListener, application.getApplicationContext());
                    AppsFlyerLib.getInstance().startTracking(application);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Routes a named event with JSON parameters to Flurry or to Google, since the branches are
     * exclusive, and then separately to AppsFlyer. Facebook is not sent these generic events. The
     * AppsFlyer helper recognises only three event names and ignores all others.
     */
    public static void trackEvent(String eventName, JSONObject jParams, Context context){
        try {
            if(AppConstants.analyticsProvider.equals("flurry") && AppConstants.analyticsId.length() > 0){
                sendFlurryEvent(eventName, jParams);
            }
            else if(AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0){
                sendGoogleEvent(eventName, jParams);
            }
            else if(AppConstants.analyticsProvider.equals("firebase")){
            }
            if(AppConstants.appsFlyerId.length() > 0 && AppConstants.appsFlyerEnabled) {
                sendAppsFlyerEvent(eventName, jParams, context);
            }
            if(AppConstants.trackingEnabled && AppConfig.verbose){
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Screen views go only to Google Analytics; with any other provider or an empty id, nothing is
     * sent.
     */
    public static void trackGoogleScreen(String screenName){
        try {
            if (AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0) {
                sendGoogleScreen(screenName);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Product detail view. Google gets an ecommerce detail hit, Facebook gets a content-view event
     * valued at the product price, and AppsFlyer gets a content-view event. There is no null check
     * here, so a null product throws inside the try and the exception is only printed.
     */
    public static void trackProductView(Product2 product,String category, Context context){
        try {
            if(AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0){
                sendGoogleProductView (product,category);
            }

            if(AppConstants.facebookEnabled){
                // price is narrowed to float and then widened to double for the amount parameter.
                logFacebookEvent("fb_mobile_content_view", "Product", product.name, product.id, AppConfig.getCurrencyCode(), product.price.floatValue());
            }

            if(AppConstants.appsFlyerId.length() > 0 && AppConstants.appsFlyerEnabled) {
                sendAppsFlyerContentView (product, context);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void trackAddToCart(Product2 product,String category,  Context context){
        try {
            // A null product returns before any library is called.
            if (product == null) {
                return;
            }

            if(AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0){
                sendGoogleAddToCart(product, category);
            }

            if(AppConstants.facebookEnabled){
                logFacebookEvent("fb_mobile_add_to_cart", "Product", product.name, product.id, AppConfig.getCurrencyCode(), product.price.floatValue());
            }



            if(AppConstants.appsFlyerId.length() > 0 && AppConstants.appsFlyerEnabled) {
                sendAppsFlyerAddToCart (product,context);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Login is reported only to AppsFlyer, with an empty parameter map.
     */
    public static void trackLogin(Context context){
        try {
            if(AppConstants.appsFlyerId.length() > 0 && AppConstants.appsFlyerEnabled) {
                sendAppsFlyerLogin (context);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports a single cart item to Google only; a null item is ignored.
     */
    public static void trackCartView (Product2 item){
        try {
            if (item == null) {
                return;
            }

            if(AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0){
                sendGoogleCartView (item);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Google gets every step with the order's totals and items. Facebook gets an
     * initiated-checkout event only for step 1, valued at the grand total. AppsFlyer gets an
     * initiated-checkout event on every step, so a three-step checkout sends it three times.
     */
    public static void trackCheckoutStep(Order order, int step, Context context){
        try {
            if (order == null) {
                return;
            }

            if (AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0) {
                sendGoogleCheckoutStep(order, step);
            }

            if(AppConstants.facebookEnabled){
                if(step == 1) {
                    // Goes through logFacebookEvent, so numItems is -1 and fb_num_items is
                    // recorded as -1 for this event.
                    logFacebookEvent("fb_mobile_initiated_checkout", "Order", order.orderId, order.orderId, AppConfig.getCurrencyCode(), order.grandTotal.floatValue());
                }
            }

            if(AppConstants.appsFlyerId.length() > 0 && AppConstants.appsFlyerEnabled) {
                sendAppsFlyerCheckout (order,context);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void trackPurchase(Order order, Context context){
        try {
            if (order == null) {
                return;
            }

            if(AppConstants.analyticsProvider.equals("google") && AppConstants.analyticsId.length() > 0){
                sendGooglePurchase(order);
            }

            if(AppConstants.facebookEnabled){
                List<Product2> products = order.items;
                int numItems = products.size();
                // Facebook uses grandTotal narrowed to float, while the Google and AppsFlyer
                // helpers use getTotal(). The float step limits precision; for example, 19.99
                // becomes about 19.9899997711 as a double.
                double amount = order.grandTotal.floatValue();
                // numItems counts order lines, not summed quantities: an order holding three units
                // of one product gives 1.
                logFacebookEventDetailed("fb_mobile_purchase", "Order", order.orderId, order.orderId, AppConfig.getCurrencyCode(), amount, numItems, false);
            }

            if(AppConstants.appsFlyerId.length() > 0 && AppConstants.appsFlyerEnabled){
                sendAppsFlyerPurchase (order,context);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Sends the product id, quantity and selling price, with the product name stored under
     * af_content_type.
     */
    private static void sendAppsFlyerAddToCart (Product2 item, Context context){
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();

            eventValue.put("af_content_id", item.getProductId());
            eventValue.put("af_quantity", item.getQuantity());
            eventValue.put("af_price", item.getSellingPrice());
            eventValue.put("af_content_type", item.getName());

            AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_cart", eventValue);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Uses the same four fields as the add-to-cart map, sent as af_content_view.
     */
    private static void sendAppsFlyerContentView (Product2  item, Context context){
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();

            eventValue.put("af_content_id", item.getProductId());
            eventValue.put("af_quantity", item.getQuantity());
            eventValue.put("af_price", item.getSellingPrice());
            eventValue.put("af_content_type", item.getName());

            AppsFlyerLib.getInstance().trackEvent(context, "af_content_view", eventValue);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the order id and total are sent; no currency key is set in the map.
     */
    private static void sendAppsFlyerCheckout (Order order, Context context){
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();

            eventValue.put("af_content_id", order.orderId);
            eventValue.put("af_price", order.getTotal());

            AppsFlyerLib.getInstance().trackEvent(context, "af_initiated_checkout", eventValue);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The same order total is sent as both af_price and af_revenue.
     */
    private static void sendAppsFlyerPurchase (Order order, Context context){
        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();

            eventValue.put("af_content_id", order.orderId);
            eventValue.put("af_price", order.getTotal());
            eventValue.put("af_revenue", order.getTotal());

            AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void sendAppsFlyerLogin (Context context){
        try {
            HashMap<String, Object> map = new HashMap();
            AppsFlyerLib.getInstance().trackEvent(context, "af_login", map);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps three event names, compared case-insensitively, to AppsFlyer events; any other name
     * sends nothing. Values are read with getString, so they are sent as strings. A missing key
     * makes getString throw a JSONException, and that event is skipped through the catch.
     */
    private static void sendAppsFlyerEvent(String eventName, JSONObject jParams, Context context){
        HashMap<String, Object> hashMap;
        try {
            if(eventName.equalsIgnoreCase("Added To Wishlist")) {
                hashMap = new HashMap();
                hashMap.put("af_content_id", jParams.getString("productId"));
                hashMap.put("af_content_type", jParams.getString("Name"));
                hashMap.put("af_quantity", jParams.getString("quantity"));
                hashMap.put("af_price", jParams.getString("price"));
                AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_wishlist", hashMap);
            }
            else if(eventName.equalsIgnoreCase("Removed From Wishlist")) {
                hashMap = new HashMap();
                hashMap.put("af_content_id", jParams.getString("productId"));
                hashMap.put("af_content_type", jParams.getString("Name"));
                hashMap.put("af_quantity", jParams.getString("quantity"));
                hashMap.put("af_price", jParams.getString("price"));
                AppsFlyerLib.getInstance().trackEvent(context, "remove_from_wishlist", hashMap);
            }
            else if(eventName.equalsIgnoreCase("Product Search")) {
                hashMap = new HashMap();
                // The search text is read from the "Name" key, not from a dedicated search key.
                hashMap.put("af_search_string", jParams.getString("Name"));
                AppsFlyerLib.getInstance().trackEvent(context, "af_search", hashMap);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Shorthand for logFacebookEventDetailed with numItems of -1 and no payment info.
     */
    private static void logFacebookEvent(String eventName, String contentType, String contentData, String contentId, String currency, double amount){
        try {
            logFacebookEventDetailed (eventName, contentType, contentData, contentId, currency, amount, -1, false);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Puts the four content fields in a bundle, then takes one of three paths by event name. An
     * initiated checkout adds the item count and the payment flag (1 or 0) and is logged as a
     * valued event. A purchase adds the same fields and goes through logPurchase instead,
     * returning early so it is not logged twice. Any other name is logged with only the base
     * fields.
     */
    private static void logFacebookEventDetailed(String eventName, String contentType, String contentData, String contentId, String currency, double amount, int numItems, boolean paymentInfoAvail){
        try {
            Bundle parameters = new Bundle();
            parameters.putString("fb_content_type", contentType);
            parameters.putString("fb_content", contentData);
            parameters.putString("fb_content_id", contentId);
            parameters.putString("fb_currency", currency);

            if (eventName.equals("fb_mobile_initiated_checkout")) {
                parameters.putInt("fb_num_items", numItems);
                parameters.putInt("fb_payment_info_available", paymentInfoAvail ? 1 : 0);
            } else if (eventName.equals("fb_mobile_purchase")) {
                parameters.putInt("fb_num_items", numItems);
                parameters.putInt("fb_payment_info_available", paymentInfoAvail ? 1 : 0);
                // Currency.getInstance throws IllegalArgumentException for a code that is not ISO
                // 4217; the catch then drops the purchase event.
                getFacebookLogger().logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), parameters);
                return;
            }
            getFacebookLogger().logEvent(eventName, amount, parameters);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends an event hit with the event name as both category and label and the parameters' "Name"
     * value as the action, then sends a screen-view hit with an empty screen name. Returns
     * silently when the id is empty or there is no default tracker. A missing "Name" key throws
     * before either hit is sent.
     */
    private static void sendGoogleEvent(String eventName, JSONObject jParams){
        Tracker mTracker;
        try {
            if(AppConstants.analyticsId.length() ==  0)
                return;
            mTracker = MyApplication.getInstance().getDefaultTracker();
            if(mTracker == null)
                return;

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(eventName)
                    .setLabel(eventName)
                    .setAction(jParams.getString("Name"))
                    .build());
            // A screen name set on a tracker stays on it for later hits until another
            // setScreenName call changes it.
            mTracker.setScreenName("");

            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the screen name, sends a view hit, then asks Google Analytics to dispatch queued hits
     * immediately instead of waiting for the periodic dispatch.
     */
    private static void sendGoogleScreen(String screenName){
        Tracker mTracker;
        try {

            mTracker = MyApplication.getInstance().getDefaultTracker();
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            GoogleAnalytics.getInstance(MyApplication.getInstance().getApplicationContext()).dispatchLocalHits();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds a detail-action hit for one product at position 1. The product is listed both as an
     * impression in the given category list and as the product of the action. The hit is sent on
     * the ecommerce tracker, not the default one, with the screen name "product".
     */
    private static void sendGoogleProductView (Product2 item,String category){
        try {
            Product googleProduct = new Product()
            .setId(item.id)
            .setName(item.name)
            .setCategory("")
            .setPrice(item.price.floatValue())
            .setBrand(item.brand)
            .setVariant(item.variant)
            .setPosition(1);

            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
            .addImpression(googleProduct, category)
            .addProduct(googleProduct)
            .setProductAction(productAction);
            Tracker t = MyApplication.getInstance().getEcommerceTracker();
            t.setScreenName("product");
            t.send(builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Same shape as the product view, but with the add action and the item's quantity set.
     */
    private static void sendGoogleAddToCart(Product2 item,String category){
        try {
            Product googleProduct = new Product()
                    .setId(item.id)
                    .setName(item.name)
                    .setCategory("")
                    .setQuantity(item.quantity)
                    .setPrice(item.price.floatValue())
                    .setBrand(item.brand)
                    .setVariant(item.variant)
                    .setPosition(1);

            ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .addImpression(googleProduct, category)
                    .addProduct(googleProduct)
                    .setProductAction(productAction);
            Tracker t = MyApplication.getInstance().getEcommerceTracker();
            t.setScreenName("product");
            t.send(builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the add-to-cart hit, with the impression list fixed to "Cart" and the screen name
     * "cart".
     */
    private static void sendGoogleCartView(Product2 item){
        try {
            Product googleProduct = new Product()
            .setId(item.id)
            .setName(item.name)
            .setCategory("")
            .setQuantity(item.quantity)
            .setPrice(item.price.floatValue())
            .setBrand(item.brand)
            .setVariant(item.variant)
            .setPosition(1);

            ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
            .addImpression(googleProduct, "Cart")
            .addProduct(googleProduct)
            .setProductAction(productAction);
            Tracker t = MyApplication.getInstance().getEcommerceTracker();
            t.setScreenName("cart");
            t.send(builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the grand total, shipping and tax as floats, with one product per order item, tagged
     * with the checkout step number. If grandTotal, shippingAmount or taxAmount is null, the call
     * throws and the hit is not sent.
     */
    private static void sendGoogleCheckoutStep(Order order, int currentStep){
        try {
            String transactionId =  order.orderId;
            float checkoutRevenue =  order.grandTotal.floatValue();
            float checkoutShipping =  order.shippingAmount.floatValue();
            float checkoutTax =  order.taxAmount.floatValue();

            ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT)
                    .setTransactionId(transactionId)
                    .setTransactionRevenue(checkoutRevenue)
                    .setTransactionShipping(checkoutShipping)
                    .setTransactionTax(checkoutTax)
                    .setCheckoutStep(currentStep);

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(productAction);

            // Each line uses the vendor as brand and the selling price as price.
            for (Product2 item : order.items) {
                builder.addProduct(new Product().setId(item.getProductId())
                        .setName(item.getName())
                        .setCategory(item.getCategory())
                        .setBrand(item.getVendor())
                        .setVariant(item.getVariant())
                        .setPrice(item.getSellingPrice().floatValue())
                        .setQuantity(item.getQuantity()));
            }
            Tracker t = MyApplication.getInstance().getEcommerceTracker();
            t.setScreenName("checkoutStep");
            t.send(builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Revenue comes from getTotal(). Tax and shipping are sent as 0 and coupon codes as empty
     * strings, with one product per entry from getItems().
     */
    private static void sendGooglePurchase(Order order){
        try {
            if(AppConstants.analyticsId.length() == 0) {
                return;
            }
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(order.orderId)
                    .setTransactionAffiliation(AppConstants.affiliation)
                    .setTransactionRevenue(order.getTotal().floatValue())
                    .setTransactionTax(0d)
                    .setTransactionShipping(0d)
                    .setTransactionCouponCode("");

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .setProductAction(productAction);

            for (Product2 item : order.getItems()) {
                builder.addProduct(new Product().setId(item.getProductId())
                        .setName(item.getName())
                        .setCategory("")
                        .setBrand(item.getVendor())
                        .setVariant(item.getVariant())
                        .setPrice(item.getSellingPrice().floatValue())
                        .setCouponCode("")
                        .setQuantity(item.getQuantity()));
            }
            Tracker t = MyApplication.getInstance().getEcommerceTracker();
            t.setScreenName("transaction");
            t.send(builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Copies every key of the JSON object into a string map and logs it as a timed Flurry event
     * (third argument true). If getString fails for a value, the key is kept with a null value
     * rather than dropped.
     */
    private static void sendFlurryEvent(String name, JSONObject jParams){
        try {
            Map<String,String> params = new HashMap<String,String>();

                Iterator keys = jParams.keys ();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = null;
                    try {
                        value = jParams.getString(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    params.put(key,value);
                }


            FlurryAgent.logEvent(name, params, true);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


}
