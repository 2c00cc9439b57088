/*
 * Runs the app's checkout flows against the stub server in Robolectric, with one test per checkout
 * path chosen by appid and config flags. Each test first calls shop to point the app at the server
 * and switch off the delivery and terms steps. It then logs in where the path needs a customer,
 * opens a cart of the same two lines and clicks checkout. The helpers and the static login,
 * openCart, call and texts from CartJobsTest share AppConstants and the cart database, so each
 * test must set its appId and flags before opening the cart.
 */
package com.qualaro.robin.activity;

import static com.qualaro.robin.activity.CartJobsTest.call;
import static com.qualaro.robin.activity.CartJobsTest.login;
import static com.qualaro.robin.activity.CartJobsTest.openCart;
import static com.qualaro.robin.activity.CartJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConstants;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckoutJobsTest extends ShopTest {

    /**
     * Sets the static appId and payment site for the run. Through stub it turns off the local
     * delivery, delivery area and terms checkbox flags for that appid, so checkout reaches the
     * summary without those screens; it has to run before login and openCart.
     */
    private void shop(String appid) throws Exception {
        AppConstants.appId = appid;
        AppConstants.paymentSiteUrl = server.baseUrl();
        stub("set", "appid", appid, "key", "appConfig.localDeliveryEnabled", "value", "false");
        stub("set", "appid", appid, "key", "appConfig.deliveryAreaEnabled", "value", "false");
        stub("set", "appid", appid, "key", "appConstants.pageConfigs.cart_page.flags.tc_checkbox_enabled", "value", "false");
    }

    /**
     * Reads the summary's total as displayed, currency prefix included, which is the form the
     * assertions compare against.
     */
    private static String total(Activity summary) {
        return CartJobsTest.text(summary, R.id.total_price_textview);
    }

    /**
     * Types the code into the coupon field and then clicks apply; the caller still has to wait for
     * the answer before reading the total.
     */
    private static void coupon(Activity summary, String code) {
        ((EditText) summary.findViewById(R.id.coupon_edittext)).setText(code);
        summary.findViewById(R.id.coupon_button).performClick();
    }

    @Test
    public void shopifyNativeCheckoutTakesRatesAndCouponsAndPaysToTheThankYouPage() throws Exception {
        shop("shopify");
        stub("set", "appid", "shopify", "key", "appConfig.remoteCheckout", "value", "true");
        login("asha@example.com", "asha1234");
        Activity cart = openCart(app, "1001:2", "1008:1");
        // Only this test ticks the cart check box before checkout, and only its summary starts
        // with the items fully covered by a coupon.
        cart.findViewById(R.id.check_box).performClick();
        app.follow(1000);
        cart.findViewById(R.id.checkout_button).performClick();
        Activity summary = app.follow(5000);
        assertTrue(summary instanceof OrderSummaryActivity);
        assertTrue(texts(summary).toString(), texts(summary).contains("12 Lake Road"));
        // 95 of items, all paid by the credits' coupon, plus standard shipping 5
        assertEquals("USD5.00", total(summary));
        ListView rates = summary.findViewById(R.id.shipping_rates_listview);
        // Picking the second rate raises shipping from 5 to 15, so the total goes from USD5.00 to
        // USD15.00 while the items stay covered.
        shadowOf(rates).performItemClick(1);
        app.follow(1500);
        assertEquals("USD15.00", total(summary));

        // Clicking apply with the field still empty drops the credits' coupon: 95 of items plus 15
        // shipping gives USD110.00.
        summary.findViewById(R.id.coupon_button).performClick();
        app.follow(1500);
        assertEquals("USD110.00", total(summary));
        coupon(summary, "NOPE");
        app.follow(1500);
        assertEquals(summary.getString(R.string.invalid_coupon_message), ShadowToast.getTextOfLatestToast());
        // WELCOME10 takes 10 per cent off the items: 95 less 9.50 is 85.50, and 15 shipping brings
        // it to USD100.50.
        coupon(summary, "WELCOME10");
        app.follow(1500);
        assertEquals("USD100.50", total(summary));

        summary.findViewById(R.id.complete_order_button).performClick();
        Activity browser = app.follow(3000);
        assertTrue(browser instanceof BrowserActivity);
        String url = browser.getIntent().getStringExtra("url");
        // The thank-you address is the checkout URL without its question mark, plus /thank_you. It
        // is fetched from the server first and then reported to the WebView client as finished,
        // after which the cart must be empty and the order recorded.
        String thankYou = url.replace("?", "") + "/thank_you";
        call(thankYou, null);
        WebView web = browser.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, thankYou);
        assertEquals(0, CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "").size());
        // The server's order list for customer 501 must hold the final 100.5, which shows the
        // amount after coupon and rate reached the order.
        assertTrue(call(server.baseUrl() + "/v1/orders?appid=shopify&customer_id=501", null).contains("100.5"));
    }

    @Test
    public void autoCouponIsAppliedOnTheSummary() throws Exception {
        shop("shopify");
        stub("set", "appid", "shopify", "key", "appConfig.remoteCheckout", "value", "true");
        stub("set", "appid", "shopify", "key", "appConfig.autoCouponEnabled", "value", "true");
        login("asha@example.com", "asha1234");
        openCart(app, "1001:2", "1008:1").findViewById(R.id.checkout_button).performClick();
        Activity summary = app.follow(5000);
        // 95 less 10 per cent, plus shipping 5
        assertEquals("USD90.50", total(summary));
        assertTrue(texts(summary).contains("WELCOME10 applied"));
    }

    /**
     * Shared start of the two non-native payment tests. Without the remoteCheckout flag the
     * summary shows only the items, USD95.00, and completing the order opens a gateway dialog; the
     * method returns the browser opened for the first gateway.
     */
    private Activity payOnWooCommerce() throws Exception {
        shop("woocommerce");
        login("asha@example.com", "asha1234");
        Activity cart = openCart(app, "1001:2", "1008:1");
        cart.findViewById(R.id.checkout_button).performClick();
        Activity summary = app.follow(4000);
        assertTrue(summary instanceof OrderSummaryActivity);
        assertEquals("USD95.00", total(summary));
        summary.findViewById(R.id.complete_order_button).performClick();
        app.follow(2000);
        Dialog gateways = ShadowDialog.getLatestDialog();
        ListView list = gateways.findViewById(R.id.gateway_list);
        // The shadow list has no laid-out rows until populateItems runs, so getChildAt(0) would be
        // null without it.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Activity browser = app.follow(3000);
        assertTrue(browser instanceof BrowserActivity);
        return browser;
    }

    @Test
    public void otherPlatformPushesTheOrderAndEndsOnTheSuccessScreen() throws Exception {
        Activity browser = payOnWooCommerce();
        // The payment the app pushed is the first entry of the server's recorded state; its
        // amount, customer and two items must match the cart.
        JSONObject payment = new JSONObject(call(server.baseUrl() + "/_stub/state", null)).getJSONArray("payments").getJSONObject(0);
        assertEquals("95.0", payment.getString("order_amount"));
        assertEquals("501", payment.getString("customer_id"));
        assertEquals(2, payment.getJSONArray("items").length());
        WebView web = browser.findViewById(R.id.webview);
        // The app acts on the success address as soon as the page starts loading, and the success
        // screen must then show the orderid carried in its query.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.baseUrl() + "/orders/success?orderid=" + payment.getString("orderid"), null);
        Activity success = app.follow(3000);
        assertTrue(success instanceof OrderSuccessActivity);
        assertTrue(texts(success).toString(), texts(success).toString().contains(payment.getString("orderid")));
        success.findViewById(R.id.done_button).performClick();
        assertTrue(app.follow(3000) instanceof HomeActivity);
        assertEquals(0, CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "").size());
    }

    @Test
    public void failedPaymentShowsTheFailureScreenAndKeepsTheCart() throws Exception {
        Activity browser = payOnWooCommerce();
        WebView web = browser.findViewById(R.id.webview);
        // A failure address opens the failure screen, and unlike the success path the cart keeps
        // both lines.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.baseUrl() + "/orders/failure?orderid=x", null);
        assertTrue(app.follow(3000) instanceof OrderFailureActivity);
        assertEquals(2, CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "").size());
    }

    @Test
    public void cartOfSeveralVendorsGoesThroughTheVendorScreen() throws Exception {
        shop("shopify");
        stub("set", "appid", "shopify", "key", "appConfig.remoteCheckout", "value", "true");
        stub("set", "appid", "shopify", "key", "appConfig.multiVendorEnabled", "value", "true");
        login("asha@example.com", "asha1234");
        openCart(app, "1001:2", "1008:1").findViewById(R.id.checkout_button).performClick();
        Activity vendors = app.follow(3000);
        assertTrue(vendors instanceof MultiVendorActivity);
        String shown = texts(vendors).toString();
        // The vendor screen splits the 95 of items into 80 and 15, one line per vendor.
        assertTrue(shown, shown.contains("Northwind - USD80.00") && shown.contains("Bluebell - USD15.00"));
    }

    @Test
    public void webCheckoutOpensTheCartLink() throws Exception {
        shop("shopify");
        Activity cart = openCart(app, "1001:2", "1008:1");
        ((EditText) cart.findViewById(R.id.add_comments_edit)).setText("Gate 2 & ring twice?");
        // Without remoteCheckout or a login, checkout opens the store's cart link in the browser,
        // with the typed comment as its note parameter.
        cart.findViewById(R.id.checkout_button).performClick();
        Activity browser = app.follow(3000);
        assertTrue(browser instanceof BrowserActivity);
        String url = browser.getIntent().getStringExtra("url");
        assertTrue(url, url.contains("/store/shopify/cart/2001:2,2017:1,?"));
        // The note must come back from the parsed URL exactly as typed, so the '&' and '?' in it
        // have to be encoded and cannot cut the query short.
        assertEquals("Gate 2 & ring twice?", Uri.parse(url).getQueryParameter("note"));
    }

    @Test
    public void kartRocketCheckoutPostsTheCartThenOpensTheStoreCheckout() throws Exception {
        shop("kartrocket");
        Activity cart = openCart(app, "1001:2", "1008:1");
        // The kartrocket checkout first loads the store checkout path in the cart's hidden
        // WebView. The test then plays the two page loads the client waits for, the checkout page
        // and then the add page, and only after that does the browser open on the store checkout
        // route.
        cart.findViewById(R.id.checkout_button).performClick();
        WebView hidden = cart.findViewById(R.id.webview);
        String loaded = shadowOf(hidden).getLastLoadedUrl();
        assertTrue(loaded, loaded.endsWith(AppConstants.KR_CHECKOUT_PATH));
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, loaded);
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, AppConstants.KR_BASE_URL + AppConstants.KR_ADD_PATH);
        Activity browser = app.follow(3000);
        assertEquals(server.baseUrl() + "/store/kartrocket/index.php?route=checkout/checkout", browser.getIntent().getStringExtra("url"));
    }

    @Test
    public void kartRocketCheckoutOneLineAtATimeOpensTheStoreCheckoutEachTime() throws Exception {
        shop("kartrocket");
        // With alrKRCheckout on, the loop runs the whole checkout twice, which shows that a second
        // click on the same cart still gets through.
        stub("set", "appid", "kartrocket", "key", "appConstants.pageConfigs.cart_page.flags.alrKRCheckout", "value", "true");
        Activity cart = openCart(app, "1001:2", "1008:1");
        Activity browser = null;
        for (int n = 0; n < 2; n++) {
            cart.findViewById(R.id.checkout_button).performClick();
            WebView hidden = cart.findViewById(R.id.webview);
            shadowOf(hidden).getWebViewClient().onPageFinished(hidden, shadowOf(hidden).getLastLoadedUrl());
            // one add page per line
            shadowOf(hidden).getWebViewClient().onPageFinished(hidden, AppConstants.KR_BASE_URL + AppConstants.KR_ADD_PATH);
            shadowOf(hidden).getWebViewClient().onPageFinished(hidden, AppConstants.KR_BASE_URL + AppConstants.KR_ADD_PATH);
            Activity next = app.follow(3000);
            // browser is null on the first pass, so the inequality only matters on the second
            // pass, where it proves a new browser was opened instead of the first one being
            // reused.
            assertTrue(next instanceof BrowserActivity && next != browser);
            browser = next;
        }
    }

    @Test
    public void paymentAnswerWithoutStatusShowsTheFailurePopup() throws Exception {
        shop("woocommerce");
        login("asha@example.com", "asha1234");
        openCart(app, "1001:2", "1008:1").findViewById(R.id.checkout_button).performClick();
        Activity summary = app.follow(4000);
        // a payment server whose answer has no status field
        AppConstants.paymentServerUrl = server.baseUrl() + "/_stub/state";
        summary.findViewById(R.id.complete_order_button).performClick();
        app.follow(2000);
        assertTrue(CartJobsTest.dialogTexts().contains(summary.getString(R.string.payment_response_failed_msg)));
    }

    @Test
    public void subscriptionCartChecksOutThroughTheRecurringForm() throws Exception {
        shop("shopify");
        login("asha@example.com", "asha1234");
        // Set before openCart; the browser must receive this value back as csrf_bold_token in the
        // posted form.
        CartJobsTest.subscription = "stub-csrf";
        Activity cart = openCart(app, "1001:2", "1008:1");
        cart.findViewById(R.id.checkout_button).performClick();
        Activity browser = app.follow(4000);
        assertTrue(browser instanceof BrowserActivity);
        // The browser is told to POST post_data instead of loading the URL, and the form must also
        // carry the logged-in customer's details.
        assertTrue(browser.getIntent().getBooleanExtra("should_post_url", false));
        String form = browser.getIntent().getStringExtra("post_data");
        assertTrue(form, form.contains("csrf_bold_token=stub-csrf") && form.contains("asha"));
    }
}
