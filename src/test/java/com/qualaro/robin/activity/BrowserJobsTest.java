/*
 * Drives the in-app web screens under Robolectric. Each test launches the shop and opens a
 * browser, HTML, contact or blog screen. It then calls the installed WebViewClient or
 * WebChromeClient callbacks by hand, in place of real page loads, and checks what the screen
 * loaded, which intent it started or what it changed in the cart and logs. The helpers share the
 * started-activity queue: next() consumes one intent per call, so assertions must read intents in
 * the order the screens fired them. Launching, opening screens and stubbing server settings come
 * from ShopTest through launch, open, stub, app and server.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Order;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.utils.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class BrowserJobsTest extends ShopTest {

    /**
     * Pops the next intent the application started, in start order, or returns null when none
     * remain.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Reads the client the screen installed through the Robolectric shadow, so tests can call its
     * callbacks directly.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /**
     * Builds an ActionItem with the given type and value and routes it through LinkNavigator. It
     * then returns the screen that starts, waiting at most 3000 ms via app.follow.
     */
    private Activity openAction(Activity from, String type, String value) throws Exception {
        ActionItem item = new ActionItem();
        item.setTitle("Page");
        item.setType(type);
        item.setValue(value);
        LinkNavigator.openAction(from, from, item, "Dynamic Page");
        return app.follow(3000);
    }

    /**
     * Opens BrowserActivity straight from an intent carrying a url extra and the screen name Pay,
     * with no navigation before it.
     */
    private Activity browser(String url) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url).putExtra("screenName", "Pay"));
    }

    @Test
    public void storePageCarriesTokenInjectsCssAndRoutesLinks() throws Exception {
        // Saving credentials before launch lets the app sign in, so CustomerSession holds an
        // access token that the page request must carry.
        PreferenceStore.putString("CustomerEmailPrefs", "asha@example.com");
        PreferenceStore.putString("CustomerPassword", "asha1234");
        Activity home = launch();
        String url = AppConstants.storeUrl + "/collections/";
        Activity page = openAction(home, "url", url);
        assertTrue(page instanceof BrowserActivity);
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        String token = CustomerSession.getCustomer().accessToken;
        assertTrue(token.length() > 0);
        // The token travels as an extra HTTP header on the load, not in the URL.
        assertEquals(token, shadowOf(web(page)).getLastAdditionalHttpHeaders().get("X-Shopify-Customer-Access-Token"));
        assertEquals(View.INVISIBLE, web(page).getVisibility()); // a rule page waits for its CSS
        // Calling onPageFinished marks the load as complete. The screen then evaluates JavaScript
        // whose CSS hides the site header.
        client(page).onPageFinished(web(page), url);
        assertTrue(shadowOf(web(page)).getLastEvaluatedJavascript().contains(".site-header{display:none}"));

        // A true return means the app handles the link itself. A store products path opens the
        // product screen with the last path segment, here linen-shirt, as its handle.
        assertTrue(client(page).shouldOverrideUrlLoading(web(page), AppConstants.storeUrl + "/products/linen-shirt"));
        assertEquals("linen-shirt", next().getStringExtra("product_handle"));
        // tel: links leave the web view and go out as an intent whose data is the same URI.
        assertTrue(client(page).shouldOverrideUrlLoading(web(page), "tel:5551234"));
        assertEquals("tel:5551234", next().getDataString());
        // Other store pages stay inside the web view: false is returned and no intent is queued,
        // so next() gives null.
        assertFalse(client(page).shouldOverrideUrlLoading(web(page), AppConstants.storeUrl + "/pages/faq"));
        assertNull(next());
        client(page).onPageStarted(web(page), AppConstants.storeUrl + "/", null); // the store root is the home screen
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void paymentPagesEndInOrderResultScreens() throws Exception {
        // The appId is switched before launch, and the payment URLs point at the local test
        // server.
        AppConstants.appId = "woocommerce";
        launch();
        Activity pay = browser(server.baseUrl() + "/pay/card?orderid=o7");
        // Reaching a success URL for the order finishes the payment screen and starts
        // OrderSuccessActivity. A failure URL starts OrderFailureActivity instead.
        client(pay).onPageStarted(web(pay), server.baseUrl() + "/orders/success?orderid=o7", null);
        assertTrue(pay.isFinishing());
        assertEquals(OrderSuccessActivity.class.getName(), next().getComponent().getClassName());
        pay = browser(server.baseUrl() + "/pay/card?orderid=o8");
        client(pay).onPageStarted(web(pay), server.baseUrl() + "/orders/failure?orderid=o8", null);
        assertEquals(OrderFailureActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void thankYouPageClearsTheCart() throws Exception {
        // The analytics settings go into the test server before launch, so the thank-you page
        // reports its hit under the GoogleAnalytics log tag.
        stub("set", "appid", "shopify", "key", "appConstants.analyticsProvider", "value", "google");
        stub("set", "appid", "shopify", "key", "appConstants.analyticsId", "value", "UA-7");
        launch();
        Order order = new Order();
        for (String id : new String[]{"p1", "p2"}) {
            Product2 product = new Product2();
            product.id = id;
            product.variantId = id + "v";
            // p1 is 1 unit at 10 and p2 is 2 units at 15, so the hit must list two distinct price
            // and quantity pairs.
            product.quantity = id.equals("p1") ? 1 : 2;
            product.setSellingPrice(id.equals("p1") ? 10f : 15f);
            CartManager.addToCart(product, MyApplication.getInstance().cartDatabase);
            order.items.add(product);
        }
        // The current order feeds the purchase hit, while the cart database is what gets emptied.
        AppConfig.setCurrentOrder(order);
        Activity pay = browser(AppConstants.storeUrl + "/checkouts/ck1");
        // A plain checkout page finishing leaves both cart lines. Only the thank_you suffix on the
        // next call clears them.
        client(pay).onPageFinished(web(pay), AppConstants.storeUrl + "/checkouts/ck1");
        assertEquals(2, CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "").size());
        client(pay).onPageFinished(web(pay), AppConstants.storeUrl + "/checkouts/ck1/thank_you");
        assertEquals(0, CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "").size());
        String hits = ShadowLog.getLogsForTag("GoogleAnalytics").toString();
        assertTrue(hits, hits.contains("{price=10.0, quantity=1}{price=15.0, quantity=2}")); // each product at its own price
        // Back needs both a down and an up event. From the thank-you page it starts HomeActivity
        // rather than returning to the checkout.
        pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void htmlPageShowsTheHtmlAndRoutesLinks() throws Exception {
        launch();
        // The text holds % and # on purpose. The check below shows it reaches loadDataWithBaseURL
        // unchanged.
        String text = "<p>Soft, 100% linen: <a href='/collections/shirts'>shirts</a> #1</p>";
        Activity html = open(new Intent(RuntimeEnvironment.getApplication(), HTMLActivity.class)
                .putExtra("title", "Linen shirt").putExtra("html", text));
        assertTrue(AppRunner.visibleTexts(html.getWindow().getDecorView()).contains("Linen shirt"));
        assertEquals(text, shadowOf(web(html)).getLastLoadDataWithBaseURL().data); // loaded as it is, past its % and #
        // The relative href is checked as a full store URL. A collections path opens the
        // collection screen with shirts as its handle.
        assertTrue(client(html).shouldOverrideUrlLoading(web(html), AppConstants.storeUrl + "/collections/shirts"));
        assertEquals("shirts", next().getStringExtra("handle"));
    }

    @Test
    public void contactAndBlogPages() throws Exception {
        Activity home = launch();
        // A page action with value contact loads the store's /pages/contact into its own
        // contact_webview.
        Activity contact = openAction(home, "page", "contact");
        assertEquals(AppConstants.storeUrl + "/pages/contact", shadowOf((WebView) contact.findViewById(R.id.contact_webview)).getLastLoadedUrl());
        contact.finish();
        // The blog action lists the article titles served by the test server, two of them.
        Activity blog = openAction(home, "page", "blog");
        ListView list = blog.findViewById(R.id.blog_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A guide to summer linen", list.getAdapter().getItem(0));
        // Clicking position 1 opens the second article: its title is shown and its body goes in as
        // HTML data.
        list.performItemClick(list, 1, 1);
        Activity article = app.follow(3000);
        assertTrue(AppRunner.visibleTexts(article.getWindow().getDecorView()).contains("Packing light for a weekend"));
        assertTrue(shadowOf(web(article)).getLastLoadDataWithBaseURL().data.contains("Roll, do not fold."));
        // A blog article URL opened as a url action is also shown from HTML data, going by
        // loadDataWithBaseURL, rather than loaded as a page.
        article = openAction(home, "url", AppConstants.storeUrl + "/blogs/news/summer-linen-guide");
        assertTrue(shadowOf(web(article)).getLastLoadDataWithBaseURL().data.contains("Linen keeps you cool."));
    }

    @Test
    public void popupWindowGetsItsOwnViewAndCertificateErrorsNeverLoad() throws Exception {
        launch();
        Activity page = browser(AppConstants.storeUrl + "/pages/faq");
        // Without multiple-window support, window.open would never reach the chrome client's
        // onCreateWindow.
        assertTrue(web(page).getSettings().supportMultipleWindows()); // window.open reaches onCreateWindow
        // WebViewTransport is an inner class of WebView, so it is built on an instance. The chrome
        // client stores the popup view in it, and the message carries it back.
        WebView.WebViewTransport transport = web(page).new WebViewTransport();
        shadowOf(web(page)).getWebChromeClient().onCreateWindow(web(page), false, true,
                new Handler(Looper.getMainLooper()).obtainMessage(0, transport));
        // The popup is a separate WebView with DOM storage and window support enabled, as the next
        // checks show.
        WebView popup = transport.getWebView();
        assertTrue(popup.getSettings().getDomStorageEnabled());
        assertTrue(popup.getSettings().supportMultipleWindows());

        // CONTINUE on a certificate error cancels the load, in the browser and in an HTML page
        Activity html = open(new Intent(RuntimeEnvironment.getApplication(), HTMLActivity.class).putExtra("url", AppConstants.storeUrl + "/pages/faq"));
        for (Activity activity : new Activity[]{page, html}) {
            final StringBuilder answer = new StringBuilder();
            // The handler only records which of its methods the screen called. No SslError object
            // is passed.
            client(activity).onReceivedSslError(web(activity), new SslErrorHandler() {
                @Override
                public void proceed() {
                    answer.append("proceed");
                }

                @Override
                public void cancel() {
                    answer.append("cancel");
                }
            }, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work the click posted before the answer is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("cancel", answer.toString());
        }
    }
}
