/*
 * Runs LinkNavigator.openAction and openUri from a launched home screen and checks which screen or
 * system action each one starts, and with which extras. Each check reads the next intent recorded
 * by Robolectric's shadow application. Shop settings are stubbed through the inherited ShopTest
 * helpers before launch(), so the launched app reads them. The last tests pick a language and a
 * currency from the dialogs these actions show, then check how PriceFormatter and LanguageUtils
 * change.
 */
package com.qualaro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.Locale;

public class LinkNavigatorTest extends ShopTest {

    /**
     * The launched activity, passed twice to LinkNavigator by action and link; each test must set
     * it with launch() before calling either helper.
     */
    private Activity home;

    /**
     * Removes and returns the oldest started intent not yet read, or null when none is left, so
     * each intent is seen once and in the order it was started.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The screen (short class name) or the action an intent starts. */
    private static String target(Intent intent) {
        if (intent == null) return null;
        // The greedy .*\. strips everything up to the last dot, so a component named
        // .ui.CartActivity gives CartActivity; an implicit intent has no component and gives its
        // action instead.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : intent.getAction();
    }

    /**
     * Runs one configured action item the way the app would and returns what it started, or null
     * when it only showed a dialog or opened nothing.
     */
    private Intent action(String type, String value) {
        ActionItem item = new ActionItem();
        item.setTitle("Go");
        item.setType(type);
        item.setValue(value);
        LinkNavigator.openAction(home, home, item, "Dynamic Page");
        return next();
    }

    private Intent link(String url) {
        LinkNavigator.openUri(URI.create(url), home, home, "Dynamic Page", "Link");
        return next();
    }

    @Test
    public void actionsOpenTheirScreens() throws Exception {
        home = launch();
        assertEquals("HomeActivity", home.getClass().getSimpleName());
        // A category action opens search results, carrying the action's value as categoryId.
        Intent i = action("category", "12");
        assertEquals("SearchResultsActivity", target(i));
        assertEquals("12", i.getStringExtra("categoryId"));
        assertEquals("Acme", action("vendor", "Acme").getStringExtra("vendor"));
        assertEquals("p1", action("product", "p1").getStringExtra("productID"));
        assertEquals("https://example.org/a", action("oUrl", "https://example.org/a").getDataString());
        assertEquals(Intent.ACTION_VIEW, target(action("eUrl", "https://example.org/b")));
        // A url action that points into the store is read as a store link, so
        // /products/linen-shirt opens by the handle linen-shirt.
        assertEquals("linen-shirt", action("url", AppConstants.storeUrl + "/products/linen-shirt").getStringExtra("product_handle"));
        assertEquals(Intent.ACTION_CHOOSER, target(action("shareapp", "")));
        // The page name doubles as the assertion message, so a failure names the page that went
        // wrong; account and orders both give LoginActivity because the shop user is a guest.
        String[][] pages = {{"cart", "CartActivity"}, {"wishlist", "WishlistActivity"}, {"notifications", "NotificationActivity"},
                {"contact", "ContactActivity"}, {"account", "LoginActivity"}, {"orders", "LoginActivity"},
                {"blog", "BlogListActivity"}, {"sale", "DynamicActivity"}};
        for (String[] page : pages) assertEquals(page[0], page[1], target(action("page", page[0])));
        // The sale page opens the generic dynamic screen and tells it which page to show.
        assertEquals("sale", action("page", "sale").getStringExtra("page"));
        // Language and currency pages start nothing; they show a dialog whose list view is the
        // proof.
        assertNull(action("page", "multi_language"));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lang_lists) != null);
        assertNull(action("page", "multi_currency"));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.currency_lists) != null);
        // Mail starts a chooser that wraps the send intent, and the address is the first entry of
        // its EXTRA_EMAIL array.
        Intent mail = action("mail", "help@maple.example");
        assertEquals("help@maple.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNull(next()); // the mail chooser alone
        assertTrue(action("rateus", "").getDataString().startsWith("https://play.google.com/"));
        assertNull(action("chat", "")); // chat is off in this shop
        assertEquals("LoginActivity", target(action("reward", ""))); // a guest logs in first
    }

    @Test
    public void shopifyLinksOpenByPath() throws Exception {
        stub("set", "appid", "shopify", "key", "actionItems", "value",
                "[{\"title\":\"About\",\"type\":\"page\",\"value\":\"contact\",\"link\":\"/pages/about-us\"}]");
        // The store URL points at the test server's root, so store links below are built on that
        // host with no path prefix.
        stub("set", "appid", "shopify", "key", "appConstants.storeUrl", "value", server.baseUrl()); // a store at its host's root
        home = launch();
        String store = AppConstants.storeUrl;
        // The q parameter is URL-decoded, so + becomes a space, and later parameters are dropped:
        // q=Acme+Co&sort=x gives Acme Co, and a trailing & still gives Acme.
        assertEquals("Acme Co", link(store + "/collections/vendors?q=Acme+Co&sort=x").getStringExtra("vendor"));
        assertEquals("Acme", link(store + "/collections/vendors?q=Acme&").getStringExtra("vendor"));
        assertEquals("shirts", link(store + "/collections/shirts").getStringExtra("handle"));
        // On /collections/all the query itself becomes the handle, so summer+sale gives summer
        // sale.
        assertEquals("summer sale", link(store + "/collections/all?q=summer+sale").getStringExtra("handle"));
        assertEquals("packing-light", link(store + "/blogs/news/packing-light").getStringExtra("article_handle"));
        assertEquals("news", link(store + "/blogs/news").getStringExtra("blog_handle"));
        assertEquals("red shoes", link(store + "/search?q=red+shoes&page=2").getStringExtra("keyword"));
        assertEquals("shoes", link(store + "/search?q=shoes&").getStringExtra("keyword"));
        // about-us matches the link of the stubbed action item, so that item's contact page opens;
        // shipping matches no item and falls back to the browser.
        assertEquals("ContactActivity", target(link(store + "/pages/about-us")));
        assertEquals("BrowserActivity", target(link(store + "/pages/shipping")));
        assertEquals("HomeActivity", target(link(store + "/")));
        // st_intent=rewards runs the reward action, which sends a guest to login.
        assertEquals("LoginActivity", target(link(store + "/?st_intent=rewards")));
        // A link off the store's host opens in the app's browser screen with the full URL as the
        // url extra.
        assertEquals("https://example.org/x", link("https://example.org/x").getStringExtra("url"));
        assertEquals(store + "/cart", link(store + "/cart").getStringExtra("url")); // not cacheable: web page
        assertNull(link(store + "/search?sort=price")); // no keyword: nothing opens
    }

    @Test
    public void kartRocketAndOtherPlatformLinks() throws Exception {
        // appId is a static field, assigned directly before launch so the app starts as this
        // platform.
        AppConstants.appId = "kartrocket";
        stub("set", "appid", "kartrocket", "key", "appConstants.storeUrl", "value", server.baseUrl());
        home = launch();
        String store = AppConstants.storeUrl;
        // A /catalog/ path opens by the segment after it as the handle.
        assertEquals("shoes", link(store + "/catalog/shoes").getStringExtra("handle"));
        assertEquals("HomeActivity", target(link(store + "/")));
        assertEquals("BrowserActivity", target(link("https://example.org/x")));
        // Setting the platform after launch changes how the next links are read, so /product/x no
        // longer opens a product.
        AppConstants.platform = "WooCommerce";
        assertEquals("HomeActivity", target(link(store + "/product/x")));
        assertNull(action("url", store + "/product/x")); // from home it stays home
    }

    @Test
    public void wishlistButtonOpensItsOwnAction() throws Exception {
        stub("set", "appid", "shopify", "key", "pages.home.toolbar_data.data", "value",
                "{\"cart\":{\"title\":\"Cart\",\"type\":\"page\",\"value\":\"cart\"},"
                        + "\"wishlist\":{\"title\":\"Saved\",\"type\":\"page\",\"value\":\"sale\"}}");
        // The stubbed toolbar maps the wishlist button to a page action for sale, so the click
        // opens DynamicActivity rather than the wishlist screen.
        home = launch();
        home.findViewById(R.id.wishlistButton).performClick();
        assertEquals("DynamicActivity", target(next()));
    }

    @Test
    public void languageAndCurrencyPicks() throws Exception {
        home = launch();
        // Before any pick, the shop's currency code is joined directly to the two-decimal amount,
        // with no space.
        assertEquals(AppConfig.getCurrencyCode() + "10.00", PriceFormatter.formatPrice(10f));
        action("page", "multi_language");
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lang_lists);
        assertEquals(2, languages.getAdapter().getCount());
        // Position 1 of the two languages is expected to be French, as the next checks show.
        languages.performItemClick(languages, 1, 1);
        app.follow(1000);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("Mon panier", LanguageUtils.translate("cart_name"));
        action("page", "multi_currency");
        ListView currencies = ShadowDialog.getLatestDialog().findViewById(R.id.currency_lists);
        // The item position has to be looked up by code, because the order of the currency list is
        // not fixed here.
        for (int i = 0; i < currencies.getAdapter().getCount(); i++)
            if (currencies.getAdapter().getItem(i).equals("EUR")) currencies.performItemClick(currencies, i, i);
        // 10 ÷ 1.087 ≈ 9.1996, which rounds to 9.20 and is written with the French decimal comma.
        assertEquals("EUR 9,20", PriceFormatter.formatPrice(10f)); // 10 USD at 1.087 USD a euro, in French
    }

    @Test
    @Config(qualifiers = "fr")
    public void aFrenchDeviceStartsInFrench() throws Exception {
        home = launch();
        assertEquals("fr", LanguageUtils.getSelectedLanguage());
        assertEquals("Mon panier", LanguageUtils.translate("cart_name"));
    }
}
