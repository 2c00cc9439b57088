/*
 * Checks the app's start: the splash, the home page built from the shop's config, refusals for no
 * network, a closed store, a forced update or an unpaid subscription, plus saved logins, deep
 * links, notifications, the drawer, the device language and analytics. Views are found by text and
 * clicked through their nearest ancestor with a click listener. launchWith gives a second start in
 * the same test its own runner and sends the given intent to the splash. Tests change static
 * AppConstants fields or stub server data before launching, and static values they set are put
 * back in finally blocks.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;
import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

public class StartJobsTest extends ShopTest {

    private static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks up the parents until one has an OnClickListener and clicks it, so a label inside a
     * clickable row fires the row. The walk ends at a parent that is not a View, and returns false
     * when no ancestor is clickable.
     */
    private static boolean clickUp(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) return v.performClick();
        }
        return false;
    }

    /** Clicks the nearest clickable view holding the text. */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return clickUp(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private Activity launchWith(Intent intent) throws Exception {
        // Replacing app gives this start a fresh runner, so later follow calls track the new
        // launch.
        app = new AppRunner();
        // setClass keeps the intent's action, data and extras, so links and notification payloads
        // reach the splash as they would from the system.
        return open(intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
    }

    @Test
    public void launchShowsTheShopsHomePageFromItsConfig() throws Exception {
        Activity home = launch();
        assertTrue(home instanceof HomeActivity);
        List<String> texts = texts(home);
        // toolbar title, search bar, widgets (grid tiles, list strip), bottom tabs
        for (String t : new String[]{"Maple Outfitters", "Search products", "Categories", "New Arrivals", "Linen Shirt", "Shop", "Sale", "Bags"})
            assertTrue(t + " in " + texts, texts.contains(t));
        assertEquals(View.VISIBLE, home.findViewById(R.id.wishlistButton).getVisibility());
        // The floating button opens the cart.
        home.findViewById(R.id.fab).performClick();
        assertTrue(app.follow(3000) instanceof CartActivity);

        // a tab shows its page; a tile opens its action
        assertTrue(click(home.getWindow().getDecorView(), "Sale"));
        app.follow(500);
        assertTrue(texts(home).contains("Summer Sale"));
        ViewGroup pages = home.findViewById(R.id.home_fragment);
        // The newest child of the page container is the page the tab just showed. Its tile image
        // is clicked through its clickable ancestor.
        clickUp(pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.grid_imageview));
        Activity product = app.follow(3000);
        assertEquals("1001", product.getIntent().getStringExtra("productID"));

        // the account button opens the toolbar's account action (login for a guest)
        home.findViewById(R.id.loginButton).performClick();
        assertTrue(app.follow(3000) instanceof LoginActivity);
    }

    @Test
    public void launchStopsWithoutNetworkOrWhenTheStoreIsClosed() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; a null active network makes the
        // device look offline.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertPopupFinishes(launch(), R.string.internet_unavailable_message);

        shadowOf(cm).setActiveNetworkInfo(network);
        AppConstants.appId = "closed-shopify";
        // The first launch ended on its popup, so a new runner starts the second one.
        assertPopupFinishes(launchWith(new Intent()), R.string.maintanence_message);
    }

    /**
     * The popup must show the expected message, and its OK button must finish the splash.
     */
    private void assertPopupFinishes(Activity splash, int message) {
        assertTrue(splash instanceof SplashScreenActivity);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(message), ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        popup.findViewById(R.id.ok_button).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void forcedUpdateSendsToThePlayStoreInsteadOfHome() throws Exception {
        // With a forced-update minimum set, the splash's OK opens the store listing for this
        // package instead of home. The start is read from the application's shadow.
        stub("set", "appid", "shopify", "key", "appConfig.settings.forcedupdate.minVersion", "value", "2");
        Activity splash = launch();
        assertTrue(splash instanceof SplashScreenActivity);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.qualaro.carplus", store.getDataString());
    }

    @Test
    public void subscriptionGateHoldsUntilTheSubscriptionIsActive() throws Exception {
        stub("reset"); // the seed as the start has it: unpaid, without the test's own call
        Activity splash = launch();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the subscription gate closes the splash.
        gate.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        app.follow(300);
        assertTrue(splash.isFinishing());

        splash = launchWith(new Intent());
        gate = (AlertDialog) ShadowDialog.getLatestDialog();
        // Retrying while the subscription is still unpaid keeps the splash up and shows the gate
        // again. Once the server reports active, the next retry reaches home, so each retry checks
        // the server again.
        gate.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow(2000) instanceof SplashScreenActivity);
        stub("set", "appid", "shopify", "key", "appConfig.subscriptionStatus", "value", "active");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.follow(5000) instanceof HomeActivity);
    }

    @Test
    public void savedCredentialsLogInAtLaunchAndBringTheServerCart() throws Exception {
        // Saved credentials make the splash log in. The server cart is posted first, so login has
        // a line to bring down.
        PreferenceStore.putString("CustomerEmailPrefs", "asha@example.com");
        PreferenceStore.putString("CustomerPassword", "asha1234");
        post("/v1/cart?appid=shopify", "{\"customer_id\":\"501\",\"items\":[{\"product_id\":\"1001\",\"variant_id\":\"2001\","
                + "\"title\":\"Linen Shirt\",\"price\":40.0,\"quantity\":2}]}");
        assertTrue(launch() instanceof HomeActivity);
        assertEquals("asha@example.com", CustomerSession.getCustomer().email);
        // The server's line ends up as one row in the local cart table.
        assertEquals(1, DatabaseUtils.queryNumEntries(MyApplication.getInstance().cartDatabase.getReadableDatabase(), "cart"));

        // next start (another platform): login by /v1/login, and the cart badge counts the kept line
        CustomerSession.clear();
        // The second start uses another platform, where login goes through /v1/login.
        AppConstants.appId = "woocommerce";
        TextView badge = launchWith(new Intent()).findViewById(R.id.cart_badge);
        assertEquals("501", CustomerSession.getCustomer().customerId);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Checking for 200 stops the test at once if the server rejects the posted data.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void splashDelayOpensHomeOnceWhileTheLoginIsPending() throws Exception {
        PreferenceStore.putString("CustomerEmailPrefs", "asha@example.com");
        PreferenceStore.putString("CustomerPassword", "asha1234");
        // A delay of 2 is set so that the 2500 ms idle below runs past it.
        AppConstants.splashDelay = 2;
        try {
            Robolectric.buildActivity(SplashScreenActivity.class, AppRunner.launcherIntent()).setup();
            Thread.sleep(1500); // the config answer arrives
            // The main looper's clock moves on while the server's monitor is held, so the delay
            // timer fires before the login answer arrives. Both paths then want to open home.
            synchronized (server) { // the stand-in holds the login request while the delay elapses
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            }
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            // Only one HomeActivity start is recorded; a second read finds none.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            // Puts the delay back so later tests start without one.
            AppConstants.splashDelay = 0;
        }
    }

    @Test
    public void homePageWebViewsStayResumed() throws Exception {
        // The home page is given a single html widget.
        stub("set", "appid", "shopify", "key", "pages.home.widgets", "value", "[{\"type\":\"html\",\"config\":{\"html\":\"<p>Hello</p>\"}}]");
        HomeActivity home = (HomeActivity) launch();
        WebView web = home.currentFragment.getWebViews().get(0);
        // After launch the widget's WebView has been resumed and not paused.
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertFalse(shadowOf(web).wasOnPauseCalled());
    }

    @Test
    public void deepLinksAndNotificationsOpenTheirTarget() throws Exception {
        String link = server.baseUrl() + "/store/shopify/products/linen-shirt";
        Activity target = launchWith(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // A product link on the store path reaches the product screen as its handle.
        assertEquals("linen-shirt", target.getIntent().getStringExtra("product_handle"));

        // Notification extras of type "product" open the product whose id is the value.
        target = launchWith(new Intent().putExtra("name", "Boot").putExtra("type", "product").putExtra("value", "1005"));
        assertEquals("1005", target.getIntent().getStringExtra("productID"));

        // a notification carrying a url goes where the url points
        target = launchWith(new Intent().putExtra("url", link));
        assertEquals("linen-shirt", target.getIntent().getStringExtra("product_handle"));
    }

    @Test
    public void drawerShowsTheCollectionTreeAndOpensEntries() throws Exception {
        Activity home = launch();
        // the drawer's own view (the drawer itself slides in only when drawn)
        View drawer = ((ViewGroup) home.findViewById(R.id.drawer_linearlayout)).getChildAt(0);
        List<String> entries = AppRunner.visibleTexts(drawer);
        assertTrue(entries.toString(), entries.containsAll(java.util.Arrays.asList("New Arrivals", "Shoes", "Bags", "Summer Sale", "More")));
        // Child entries stay hidden until their parent is expanded; tapping New Arrivals reveals
        // Shirts.
        assertFalse(entries.contains("Shirts"));
        click(drawer, "New Arrivals");
        assertTrue(AppRunner.visibleTexts(drawer).contains("Shirts"));
        click(drawer, "Shirts");
        Activity results = app.follow(3000);
        assertTrue(results instanceof SearchResultsActivity);
        assertEquals("shirts", results.getIntent().getStringExtra("handle"));

        // a page entry opens the dynamic page with its widgets
        click(drawer, "More");
        click(drawer, "Offers");
        Activity page = app.follow(3000);
        assertTrue(page instanceof DynamicActivity);
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("Sale") && texts.contains("Summer Sale"));
    }

    @Test
    public void wooCommerceDrawerEntryOpensItsCategory() throws Exception {
        AppConstants.appId = "woocommerce";
        Activity home = launch();
        click(((ViewGroup) home.findViewById(R.id.drawer_linearlayout)).getChildAt(0), "Shoes");
        Activity results = app.follow(3000);
        // On this platform a drawer entry opens results by category id instead of by handle.
        assertEquals("12", results.getIntent().getStringExtra("categoryId"));
        assertTrue(texts(results).contains("Leather Boot"));
    }

    @Test
    public void dynamicPageCartAndAccountButtonsOpenTheirScreens() throws Exception {
        stub("set", "appid", "shopify", "key", "pages.sale.flags.account", "value", "true");
        // Launching first loads the config before the dynamic page is opened directly.
        launch();
        Activity page = open(new Intent(RuntimeEnvironment.getApplication(), DynamicActivity.class).putExtra("page", "sale"));
        page.findViewById(R.id.cartButton).performClick();
        assertTrue(app.follow(3000) instanceof CartActivity);
        page.findViewById(R.id.loginButton).performClick();
        assertTrue(app.follow(3000) instanceof LoginActivity); // a guest logs in first
    }

    @Test
    public void launchPicksTheDeviceLanguageWhenTheShopSupportsIt() throws Exception {
        // The default Locale is global to the JVM, so it is saved and restored for other tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            launch();
            assertEquals("fr", LanguageUtils.getSelectedLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void analyticsGoToTheProviderTheConfigNames() throws Exception {
        stub("set", "appid", "shopify", "key", "appConstants.analyticsProvider", "value", "google");
        stub("set", "appid", "shopify", "key", "appConstants.analyticsId", "value", "UA-7");
        assertTrue(launch() instanceof HomeActivity);
        // Each hit logs the tracking id with the screen name.
        assertTrue(googleHits().contains("UA-7 Home Page"));
        viewProduct();
        assertTrue(googleHits().contains("UA-7 product"));

        // Flurry and AppsFlyer (their own SDKs) take the events instead; nothing goes to Google
        ShadowLog.reset();
        stub("set", "appid", "shopify", "key", "appConstants.analyticsProvider", "value", "flurry");
        stub("set", "appid", "shopify", "key", "appConstants.appsFlyerEnabled", "value", "true");
        stub("set", "appid", "shopify", "key", "appConstants.appsFlyerId", "value", "af-key");
        assertTrue(launchWith(new Intent()) instanceof HomeActivity);
        assertTrue(viewProduct() instanceof ProductDetailsActivity);
        assertEquals("", googleHits());
    }

    @Test
    public void facebookStaysOnAndLogsTheShopEvents() throws Exception {
        // Creating the init provider sets up the SDK as the manifest would. Debug mode and
        // APP_EVENTS logging make events appear under the tag checked below.
        Robolectric.buildContentProvider(FacebookInitProvider.class).create(); // as Android does from the manifest
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        stub("set", "appid", "shopify", "key", "appConstants.facebookEnabled", "value", "true");
        stub("set", "appid", "shopify", "key", "appConstants.facebookAppId", "value", "1234567890");
        assertTrue(launch() instanceof HomeActivity);
        viewProduct();
        assertTrue(AppConstants.facebookEnabled);
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").toString().contains("fb_mobile_content_view"));
    }

    private Activity viewProduct() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("productID", "1001"));
    }

    /**
     * Joins the GoogleAnalytics log messages one per line, giving "" when there are none.
     */
    private static String googleHits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) hits.append(item.msg).append('\n');
        return hits.toString();
    }
}
