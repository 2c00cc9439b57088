/*
 * Holds process-wide static settings that the config load fills and the screens, cart and checkout
 * read: feature switches, shared JSON sections, lists and the price format. Nothing here fetches
 * or parses, and every value keeps its initializer until written, so a read before loading sees
 * false, "", an empty object or list, or null where no initializer is given. setCurrencyFormat and
 * the current product and order setters are the only methods that change state.
 */
package com.qualaro.model;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The app's feature switches and shared state, filled from the app config at start. */
public class AppConfig {

    // Start
    public static boolean subscriptionCheckEnabled;
    /** The shop's app subscription as the server reports it ("active" when paid up). */
    public static String subscriptionStatus = "";
    public static boolean autoLoginEnabled;
    public static boolean branchEnabled;
    public static boolean deepLinkEnabled;
    public static boolean developerMode;
    public static boolean verbose;
    public static boolean splashUrlEnabled;
    public static boolean snowfallEnabled;
    public static String bannerImageUrl = "";
    /**
     * No initializer, so it stays null until assigned, unlike bannerImageUrl.
     */
    public static Drawable bannerDrawable;
    /** Has forcedupdate{minVersion, message}. */
    public static JSONObject settings = new JSONObject();
    /**
     * Both start as empty objects, so they can be read before the config loads without a null
     * check.
     */
    public static JSONObject featureConfig = new JSONObject();
    public static JSONObject appSettings = new JSONObject();
    /**
     * No initializer, so it is null until the config fills it, unlike collectionNodes below.
     */
    public static List<ActionItem> actionItems;
    public static List<CollectionNode> collectionNodes = new ArrayList<>();

    // Features
    public static boolean multiLanguageEnabled;
    /**
     * Stays "en" until the config names another language.
     */
    public static String defaultLanguage = "en";
    public static boolean multiCurrencyEnabled;
    public static boolean currencyConversionEnabled;
    public static boolean chatEnabled;
    public static boolean blogEnabled;
    public static boolean rewardsEnabled;
    public static boolean storeCreditsEnabled;
    public static boolean discountCodesEnabled;
    public static boolean cartSyncEnabled;
    public static boolean wishlistSyncEnabled;
    public static boolean remoteCartEnabled;

    // Search and products
    public static boolean searchSuggestionsEnabled;
    public static boolean filterSortEnabled;
    public static JSONObject filterSortConfig = new JSONObject();
    public static boolean rememberChosenFilters;
    public static boolean shareEnabled;
    public static boolean hideOutOfStock;
    public static boolean relatedProductsEnabled;
    /**
     * One shared list; every reader sees the same instance.
     */
    public static List<Product2> relatedProducts = new ArrayList<>();
    public static boolean hideOutOfStockOptions;
    public static boolean productVideoEnabled;
    public static boolean autoSelectOptionValues;
    public static boolean ratingsEnabled;
    public static boolean showQuantityInName;
    public static boolean notifyEnabled;
    public static boolean subscriptionEnabled;
    private static Product2 currentProduct;

    // Cart and checkout
    public static boolean notesEnabled;
    public static boolean showLinePrice;
    public static boolean showTotalPrice;
    public static boolean useMappParam;
    public static boolean localDeliveryEnabled;
    public static boolean deliveryAreaEnabled;
    public static boolean zapietEnabled;
    public static boolean remoteCheckout;
    public static boolean channelTracking;
    public static boolean shopifyCartSync;
    public static boolean multiVendorEnabled;
    public static boolean stockCheckEnabled;
    public static boolean clearCartAlways;
    public static boolean crossSellEnabled;
    public static boolean priceOptionsEnabled;
    public static boolean thirdCheckoutStep;
    public static boolean autoCouponEnabled;
    public static boolean textZipcodeEnabled;
    public static boolean useSessionAddresses;
    /**
     * Starts null, as it has no initializer.
     */
    public static List<Product2> selectedProducts;
    private static Order currentOrder;

    // Prices
    /** The currency symbol put before prices, or a template holding "{{amount}}". */
    public static String currencyCode = "";
    /**
     * Text put after prices; empty by default and cleared by setCurrencyFormat.
     */
    public static String currencySuffix = "";
    /** Decimal places of prices, -1 for no fixed number. */
    public static int decimalPlaces = -1;
    /**
     * Whether prices follow the device locale; read through usesLocaleFormat.
     */
    public static boolean localeFormat;

    public static String getCurrencyCode() {
        return currencyCode;
    }

    public static String getCurrencySuffix() {
        return currencySuffix;
    }

    /** Prices then show in this format (a template or a prefix), which carries its own suffix. */
    public static void setCurrencyFormat(String format) {
        // A format such as "EUR {{amount}}" replaces the previous code or template outright.
        currencyCode = format;
        // The suffix is cleared because the new format is complete on its own; a leftover suffix
        // would be added after it.
        currencySuffix = "";
    }

    public static boolean usesLocaleFormat() {
        return localeFormat;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes reach every reader.
     */
    public static List<CollectionNode> getCollectionNodes() {
        return collectionNodes;
    }

    /** The product a link opened without an id (it is shown as it is). */
    public static void setCurrentProduct(Product2 product) {
        // Only one product is held; a later call replaces it.
        currentProduct = product;
    }

    public static Product2 getCurrentProduct() {
        return currentProduct;
    }

    /** The order being checked out: set by the cart, read by the checkout screens. */
    public static void setCurrentOrder(Order order) {
        currentOrder = order;
    }

    /**
     * Returns what setCurrentOrder stored last, or null before any order is set.
     */
    public static Order getCheckout() {
        return currentOrder;
    }
}
