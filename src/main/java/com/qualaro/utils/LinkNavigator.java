/*
 * Turns store actions and links into screen launches. openAction dispatches on an ActionItem's
 * type string to activities, share or mail choosers, browser tabs or add-on dialogs. openUri
 * routes a URI by cacheability and AppConstants.platform to openShopUri, openStoreUri or the
 * in-app browser. openShopUri can loop back into openAction through AppConfig.actionItems. All
 * routing reads static state from AppConstants, AppConfig and CustomerSession, and most methods
 * catch and print their own exceptions, so a failed route usually ends with no screen opened.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;

import com.crashreport.sdk.CrashReporter;
import com.qualaro.addons.ChatHelper;
import com.qualaro.addons.CurrencyUtils;
import com.qualaro.addons.RewardsHelper;
import com.qualaro.model.AppConfig;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Order;
import com.qualaro.model.Product2;
import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.ContactActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.MyAccountActivity;
import com.qualaro.robin.activity.MyOrdersActivity;
import com.qualaro.robin.activity.NotificationActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.RegisterActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.activity.SizeChartActivity;
import com.qualaro.robin.activity.WishlistActivity;

import java.net.URI;

/**
 * Holds static helpers only; each method launches through the context it is given and reads its
 * settings from global config rather than from arguments.
 */
public class LinkNavigator {

    /**
     * Open Specified Action.
     */
    public static void openAction(Activity activity, Context context, ActionItem actionItem, String source) {
        // A null item, type or value, a malformed URL or a failed launch lands in the catch at the
        // end, where it is printed and sent to CrashReporter, so a bad action simply opens
        // nothing.
        try {
            // Type matching is case-sensitive except for oUrl and eUrl, so a type such as
            // "Category" matches no branch and the method returns without launching anything.
            if (actionItem.getType().equals("category")) {
                Intent intent = new Intent(context, SearchResultsActivity.class);
                // The title fills both categoryString and toolbarTitle, and the value becomes
                // categoryId; these are the extras SearchResultsActivity receives for a category.
                intent.putExtra("categoryString", actionItem.getTitle());
                intent.putExtra("toolbarTitle", actionItem.getTitle());
                intent.putExtra("categoryId", actionItem.getValue());
                context.startActivity(intent);
            } else if (actionItem.getType().equals("vendor")) {
                Intent intent = new Intent(context, SearchResultsActivity.class);
                intent.putExtra("toolbarTitle", actionItem.getTitle());
                intent.putExtra("vendor", actionItem.getValue());
                context.startActivity(intent);
            } else if (actionItem.getType().equals("product")) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productID", actionItem.getValue());
                // The caller's source is forwarded unchanged; openShopUri passes "Splash" here
                // when it resolves a store page to a configured action.
                intent.putExtra("source", source);
                context.startActivity(intent);
            } else if (actionItem.getType().equalsIgnoreCase("oUrl")) {
                // A custom tab is used only when one of three browser packages is installed;
                // otherwise a plain ACTION_VIEW lets the system pick a handler for the value.
                if (AppUtils.isPackageInstalled(context, "com.android.chrome") || AppUtils.isPackageInstalled(context, "com.chrome.dev") || AppUtils.isPackageInstalled(context, "com.chrome.beta")) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder.build();
                    // Checked in order stable, dev, beta; the first installed package is pinned on
                    // the tab intent so launchUrl opens that browser.
                    if (AppUtils.isPackageInstalled(context, "com.android.chrome")) {
                        customTabsIntent.intent.setPackage("com.android.chrome");
                    } else if (AppUtils.isPackageInstalled(context, "com.chrome.dev")) {
                        customTabsIntent.intent.setPackage("com.chrome.dev");
                    } else if (AppUtils.isPackageInstalled(context, "com.chrome.beta")) {
                        customTabsIntent.intent.setPackage("com.chrome.beta");
                    }
                    customTabsIntent.launchUrl(activity, Uri.parse(actionItem.getValue()));
                } else {
                    context.startActivity(
                            new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(actionItem.getValue())));
                }
            } else if (actionItem.getType().equalsIgnoreCase("eUrl")) {
                // eUrl skips the custom tab check entirely and hands the value to openExternalUrl,
                // which has its own catch.
                openExternalUrl(actionItem.getValue(), context);
            } else if (actionItem.getType().equals("url")) {
                // Passing "Home" as source means openUri's fallback branch opens nothing and its
                // splash finish step is skipped; URI.create throws on a malformed value, which the
                // catch below absorbs.
                openUri(URI.create(actionItem.getValue()), context, activity, "Home", actionItem.getTitle());
            } else if (actionItem.getType().equals("shareapp")) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The message joins the app name with a store listing address built from
                // AppConstants.packageName.
                String message = "Hey! Check out this app, " + AppConstants.appName + " . You can download it from here: https://play.google.com/store/apps/details?id=" + AppConstants.packageName;
                share.putExtra(Intent.EXTRA_SUBJECT, "Inviting you to use" + AppConstants.appName);
                share.putExtra(Intent.EXTRA_TEXT, message);
                // Wrapping in createChooser shows the picker every time, even if the user has a
                // default sharing app.
                context.startActivity(Intent.createChooser(share, "Share via"));
            } else if (actionItem.getType().equals("page")) {
                // Page values are matched case-insensitively against several aliases; any value
                // that matches none of them falls to the last branch and opens DynamicActivity
                // with the raw value as "page".
                if (actionItem.getValue().equalsIgnoreCase("cart")) {
                    context.startActivity(new Intent(context, CartActivity.class));
                } else if (actionItem.getValue().equalsIgnoreCase("wishlist")) {
                    context.startActivity(new Intent(context, WishlistActivity.class));
                } else if (actionItem.getValue().equalsIgnoreCase("multi_language") && AppConfig.multiLanguageEnabled) {
                    LanguageUtils.showLanguageDialog(context, activity);
                    return;
                } else if (actionItem.getValue().equalsIgnoreCase("multi_currency") && AppConfig.multiCurrencyEnabled) {
                    CurrencyUtils.showCurrencyDialog(context, activity);
                    return;
                } else if (actionItem.getValue().equalsIgnoreCase("notifications") || actionItem.getValue().equalsIgnoreCase("notification")) {
                    context.startActivity(new Intent(context, NotificationActivity.class));
                } else if (actionItem.getValue().equalsIgnoreCase("contact us") || actionItem.getValue().equalsIgnoreCase("contact") || actionItem.getValue().equalsIgnoreCase("contactus")) {
                    context.startActivity(new Intent(context, ContactActivity.class));
                } else if (actionItem.getValue().equalsIgnoreCase("myaccount") || actionItem.getValue().equalsIgnoreCase("account") || actionItem.getValue().equalsIgnoreCase("my account")) {
                    // A non-null customer from CustomerSession counts as signed in; otherwise
                    // LoginActivity opens with source "account".
                    if (CustomerSession.getCustomer() != null) {
                        context.startActivity(new Intent(context, MyAccountActivity.class));
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("source", "account");
                        context.startActivity(intent);
                    }
                } else if (actionItem.getValue().equalsIgnoreCase("myorders") || actionItem.getValue().equalsIgnoreCase("orders")) {
                    if (CustomerSession.getCustomer() != null) {
                        context.startActivity(new Intent(context, MyOrdersActivity.class));
                    } else {
                        // The orders branch opens LoginActivity without a source extra, unlike the
                        // account branch above.
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                } else if (actionItem.getValue().equalsIgnoreCase("blog") || actionItem.getValue().equalsIgnoreCase("blogs")) {
                    context.startActivity(new Intent(context, BlogListActivity.class));
                } else {
                    Intent intent = new Intent(context, DynamicActivity.class);
                    intent.putExtra("page", actionItem.getValue());
                    context.startActivity(intent);
                }
            } else if (actionItem.getType().equals("mail")) {
                // The value is used as both recipient and subject.
                sendMail(context, actionItem.getValue(), actionItem.getValue());
            } else if (actionItem.getType().equals("rateus")) {
                // rateus opens the store listing via ACTION_VIEW; if nothing can handle it,
                // startActivity throws ActivityNotFoundException and the catch below absorbs it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                        + AppConstants.packageName)));
            } else if (actionItem.getType().equals("chat") && AppConfig.chatEnabled) {
                ChatHelper.openChat(context, activity);
            } else if (actionItem.getType().equals("reward") && AppConfig.rewardsEnabled) {
                RewardsHelper.openRewards(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * open url based on platform.
     */
    public static void openUri(URI uri, Context context, Activity activity, String source, String linkName) {
        // Links that AppUtils.isUrlCacheable rejects go straight to the in-app browser, whatever
        // the platform.
        if (!AppUtils.isUrlCacheable(uri.toString())) {
            openInBrowser(uri, linkName, context, source);
        } else {
            // The platform comparison is case-sensitive and has no catch around it, so a null
            // AppConstants.platform throws to the caller.
            if (AppConstants.platform.equals("Shopify")) {
                openShopUri(uri, linkName, context, source, activity);
            } else if (AppConstants.platform.equals("KartRocket")) {
                openStoreUri(uri, linkName, context, source, activity);
            } else {
                // On any other platform the link itself is dropped and Home opens, unless the
                // caller is the home screen, in which case nothing is launched.
                if (!source.equalsIgnoreCase("home"))
                openHome(context, false);
            }
        }
        // This runs after whichever branch fired, so the splash screen leaves the back stack once
        // the link is handed off; activity must be non-null for this source.
        if (source.equals("Splash")) {
            activity.finish();
        }
    }

    /**
     * Registration is either the web form at registrationUrl in the in-app browser or the native
     * RegisterActivity; clearBackStack and guestcheckout only affect the native path.
     */
    public static void openRegister(Context context, Boolean clearBackStack, Boolean guestcheckout, String source) {
        try {
            if (AppConstants.webRegistrationEnabled) {
                // A malformed registrationUrl makes new URI throw URISyntaxException, caught
                // below, so no screen opens.
                URI uri = new URI(AppConstants.registrationUrl);
                openInBrowser(uri, "", context, source);
            } else {
                Intent intent = new Intent(context, RegisterActivity.class);
                // clearBackStack is a Boolean, so passing null unboxes with a
                // NullPointerException, which the catch below absorbs.
                if (clearBackStack) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                intent.putExtra("guestcheckout", guestcheckout);
                intent.putExtra("source", source);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openProduct(Context context, String productId, String source) {
        try {
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            // Uses the same extras as the product branch of openAction, so both paths open
            // ProductDetailsActivity the same way.
            intent.putExtra("productID", productId);
            intent.putExtra("source", source);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openExternalUrl(String url, Context context) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openInBrowser(URI uri, String linkName, Context context, String source) {
        try {
            // Only url and screenName reach BrowserActivity; a relative URI is passed as its
            // unchanged string form.
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", uri.toString());
            intent.putExtra("screenName", linkName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMyAccount(Activity activity, Context context) {
        try {
            // Builds a page action with value "account" so openAction's session check decides
            // between MyAccountActivity and LoginActivity.
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle("My Account");
            actionItem.setType("page");
            actionItem.setValue("account");
            openAction(activity, context, actionItem, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openHome(Context context, Boolean clearBackStack) {
        Intent intent = new Intent(context, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK makes HomeActivity the root of a fresh task, removing
        // the activities already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (clearBackStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    public static void sendMail(Context context, String emailId, String customSubject) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // The mail goes to a single recipient with an empty body and is always offered through
            // a chooser.
            String[] recipients = {emailId};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, customSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openStoreUri(URI uri, String linkName, Context context, String source, Activity activity) {
        try {
            // A relative URI has no authority, so host is null and the lowercase call throws into
            // the catch below, opening nothing; an authority with a port includes it.
            String host = uri.getAuthority();
            // Containment is checked in both directions, case-insensitively, so a storeUrl that
            // includes a scheme still matches a bare host.
            if (AppConstants.storeUrl.toLowerCase().contains(host.toLowerCase()) || host.toLowerCase().contains(AppConstants.storeUrl.toLowerCase())) {
                String path = uri.getPath();
                // For "/collections/shoes" the split is ["", "collections", "shoes"] and the
                // handle is "shoes"; "/" splits to an empty array and "" to one element, so both
                // open Home.
                String[] items = path.split("/");
                if (items.length > 1) {
                    // Only the last segment is kept, so "/collections/sale/shoes" also yields
                    // "shoes".
                    String handle = items[items.length - 1];
                    Log.d("path", items[items.length - 1]);
                    Intent intent = new Intent(context, SearchResultsActivity.class);
                    intent.putExtra("handle", handle);
                    intent.putExtra("toolbarTitle", linkName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                } else {
                    openHome(context, true);
                }

            } else {
                // Hosts that are not the store open inside the app's BrowserActivity.
                openInBrowser(uri, linkName, context, source);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void openSizeChart(Context context, Product2 product) {
        try {
            // A stored size chart URL longer than two characters is used as is; otherwise a URL is
            // built from apiBaseUrl, appId and the product id, and a null URL throws into the
            // catch, opening nothing.
            if (product.getSizeChartUrl().length() > 2) {
                Intent intent = new Intent(context, SizeChartActivity.class);
                intent.putExtra("sizeChartUrl", product.getSizeChartUrl());
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, SizeChartActivity.class);
                intent.putExtra("sizeChartUrl", AppConstants.apiBaseUrl + "/v0.7/sizechart?appid=" + AppConstants.appId + "&productid=" + product.getProductId());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openShopUri(URI uri, String linkName, Context context, String source, Activity activity) {
        try {
            try {
                // Relative store links are resolved against the store url
                if (uri.getHost() == null && uri.getScheme() == null && uri.toString().startsWith("/")) {
                    if (uri.toString().contains("collections") || uri.toString().contains("products")) {
                        // Only relative paths mentioning collections or products get the storeUrl
                        // prefix; any other relative path keeps a null host and throws at the host
                        // check below, landing in the outer catch.
                        uri = new URI(AppConstants.storeUrl + uri.toString());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String path = uri.getPath();
            Intent intent = null;
            if (AppConstants.storeUrl.replace("www.", "").contains(uri.getHost().
                    toString().replace("www.", ""))) {
                path = path.replaceAll("/://open", "");
                if (path.contains("/products/")) {
                    String productHandle = "";
                    try {
                        // The handle is everything after "products/", so "/products/blue-tee"
                        // gives "blue-tee"; a path ending in "/products/" has no second piece, the
                        // exception is caught and the handle stays empty.
                        productHandle = path.split("products/")[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("product_handle", productHandle);
                    intent.putExtra("toolbarTitle", linkName);
                } else if (path.contains("/collections/vendors")) {
                    String vendor = "";
                    if (uri.getQuery() != null) {
                        // Query "q=Acme+Co&sort=x" splits into ["", "Acme+Co&sort=x"]; the piece
                        // after "q=" is cut at "&" to "Acme+Co" and plus signs become spaces,
                        // giving vendor "Acme Co".
                        String[] items = uri.getQuery().split("q=");
                        if (items.length > 0) {
                            vendor = items[1];
                            if (vendor.contains("&")) {
                                items = vendor.split("&", -1);
                                // Copying the first piece into slot 1 lets the shared lines below
                                // read the value from items[1] whether or not an "&" was present.
                                items[1] = items[0];
                            }
                            if (items[1].contains("+"))
                                items[1] = items[1].replace("+", " ");
                            vendor = items[1];
                        }
                        // With no query or an empty vendor the intent stays null, and no screen
                        // opens.
                        if (vendor.length() > 0) {
                            intent = new Intent(context, SearchResultsActivity.class);
                            intent.putExtra("vendor", vendor);
                            intent.putExtra("toolbarTitle", vendor);
                        }
                    }
                } else if (path.contains("/collections/")) {
                    // The handle comes from the query's "q=" value when one exists, otherwise from
                    // the text after "collections/", so "/collections/summer" gives "summer".
                    String handle = "";
                    if (uri.getQuery() != null) {
                        String[] items = uri.getQuery().split("q=");
                        if (items.length > 1) {
                            handle = items[1];
                            if (handle.contains("+"))
                                handle = handle.replace("+", " ");
                        } else
                            handle = path.split("collections/")[1];
                    } else {
                        String[] items = path.split("collections/");
                        if (items.length > 1)
                            handle = items[1];
                    }
                    // An empty handle, as from "/collections/" with no query, falls back to the
                    // browser on the full URL.
                    if (handle.length() == 0) {
                        intent = new Intent(context, BrowserActivity.class);
                        try {
                            intent.putExtra("url", uri.toURL().toString());
                            intent.putExtra("screenName", linkName);
                            intent.putExtra("toolbarTitle", linkName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent = new Intent(context, SearchResultsActivity.class);
                        // Links arriving from the splash screen get no toolbar title, here and in
                        // the blog branch.
                        if (!source.equals("Splash"))
                            intent.putExtra("toolbarTitle", linkName);

                        intent.putExtra("handle", handle);
                    }
                } else if (path.contains("/blogs/") && (AppConfig.blogEnabled)) {
                    intent = new Intent(context, BlogListActivity.class);
                    // "/blogs/news/summer-sale" gives parts ["news", "summer-sale"] and an article
                    // handle of "summer-sale"; "/blogs/news" gives blog handle "news".
                    String blogPath = path.split("/blogs/")[1];

                    String[] blogPathParts = blogPath.split("/");
                    if (blogPathParts.length > 1) {
                        intent.putExtra("article_handle", blogPathParts[1]);
                    } else {
                        intent.putExtra("blog_handle", blogPath);
                    }
                    if (!source.equals("Splash"))
                        intent.putExtra("toolbarTitle", linkName);

                } else if (path.contains("/search")) {
                    String query = "";
                    if (uri.getQuery() != null) {
                        // Same extraction as the vendor branch: the "q=" value cut at "&" with
                        // plus signs as spaces becomes both the keyword and the title.
                        String[] items = uri.getQuery().split("q=");
                        if (items.length > 0) {
                            query = items[1];
                            if (query.contains("&")) {
                                items = query.split("&", -1);
                                items[1] = items[0];
                            }
                            if (items[1].contains("+"))
                                items[1] = items[1].replace("+", " ");
                            query = items[1];
                        }
                        if (query.length() > 0) {
                            intent = new Intent(context, SearchResultsActivity.class);
                            intent.putExtra("keyword", query);
                            intent.putExtra("toolbarTitle", query);
                        }
                    }
                } else if (path.contains("about") || path.contains("contact") || path.contains("cart") || path.contains("wishlist")) {
                    if (AppConfig.actionItems != null) {
                        for (ActionItem actionItem : AppConfig.actionItems) {
                            if (actionItem.getLink().equals(path)) {
                                openAction(activity, context, actionItem, "Splash");
                                return;
                            }
                        }
                    }
                } else if (path.length() > 1) {
                    // Any other store path longer than one character opens in the in-app browser
                    // on the full URL.
                    intent = new Intent(context, BrowserActivity.class);
                    try {
                        intent.putExtra("url", uri.toURL().toString());
                        intent.putExtra("screenName", linkName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Only a root path whose query contains one of the two markers opens
                        // rewards, and only while rewards are enabled; every other short path
                        // opens HomeActivity.
                        if (path.equals("/") && uri.getQuery() != null && (uri.getQuery().contains("st_intent") || uri.getQuery().contains("smile-")) && AppConfig.rewardsEnabled) {
                            RewardsHelper.openRewards(context);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent = new Intent(context, HomeActivity.class);
                }
            } else {
                // Off-store links start immediately and return, so they never get the splash task
                // flags below.
                intent = new Intent(context, BrowserActivity.class);
                try {
                    intent.putExtra("url", uri.toURL().toString());
                    intent.putExtra("screenName", linkName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                context.startActivity(intent);
                return;
            }
            if (source.equals("Splash")) {
                // From the splash screen the target becomes the root of a fresh task, so back does
                // not return to the splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if (intent != null) context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openCheckout(Order order, Context context) {
        try {
            StringBuilder productNames = new StringBuilder();
            // The name loop has its own catch, so a failing item keeps the names gathered so far
            // and checkout still opens.
            try {
                for (Object product : order.items) {
                    productNames.append(((Product2) product).getName() + ", ");
                }
                if (productNames.length() > 1)
                    productNames.deleteCharAt(productNames.length() - 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, BrowserActivity.class);
            // Checkout opens in the in-app browser; a null grandTotal throws in the line after
            // next and the outer catch stops the launch.
            i.putExtra("url", order.checkoutUrl);
            i.putExtra("products", productNames.toString());
            i.putExtra("totalPrice", order.grandTotal.toString());
            i.putExtra("screenName", "Checkout");
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
