/*
 * Exercises the cart screen end to end against the test server. openCart launches the shop,
 * fetches product JSON over HTTP, writes the lines into the cart database and opens the cart from
 * the toolbar. Tests then press row, dialog and checkout buttons and read totals, database
 * quantities and the next screen. The static helpers read views and dialogs, and call talks to the
 * server directly for products, login and server state. The static fields couponCode,
 * selectedStore and subscription outlive a test, so openCart resets or consumes them before each
 * use.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

public class CartJobsTest extends ShopTest {

    /**
     * Sends a GET, or a JSON POST when a body is given, because setDoOutput switches the method.
     * It returns the whole response as UTF-8, since the \A delimiter makes the entire stream one
     * token. An empty body therefore throws from next(), and an error status throws from
     * getInputStream.
     */
    static String call(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The Bold token the product page marks the next lines with (a subscription), or null. */
    static String subscription;

    /** Launches the shop, fills the cart database as the product page does ("id:quantity[:variant]"), opens the toolbar cart. */
    static Activity openCart(AppRunner app, String... lines) throws Exception {
        // couponCode and selectedStore are static and keep their values across tests, so they are
        // reset before launch.
        OrderSummaryActivity.couponCode = "";
        CartActivity.selectedStore = null;
        app.start(AppRunner.launcherIntent(), 15000);
        for (String line : lines) {
            // The -1 limit keeps a trailing empty field. "1011:2:" splits into three parts and
            // sets an empty variant id, while "1008:1" has two parts and keeps the parsed variant.
            String[] part = line.split(":", -1);
            // Each product comes from the server's product endpoint and goes through the app's own
            // parser, so prices, MRPs and variants match what the cart later refreshes against.
            Product2 product = ProductParser2.parseProduct(new JSONObject(call(AppConstants.apiBaseUrl + "/v1/product?appid="
                    + AppConstants.appId + "&productID=" + part[0], null)).getJSONObject("product"));
            product.setQuantity(Integer.valueOf(part[1]));
            if (part.length > 2) product.variantId = part[2];
            // Every line added in this call carries the token under csrf_token in its properties.
            if (subscription != null) product.properties = new JSONObject().put("csrf_token", subscription);
            CartManager.addToCart(product, MyApplication.getInstance().cartDatabase);
        }
        // The token is cleared after the lines so it never reaches another cart.
        subscription = null;
        app.top().findViewById(R.id.cartButton).performClick();
        // app.follow waits up to 8000 ms for the cart screen to start.
        return app.follow(8000);
    }

    /** Logs a seed customer in as the login screen does. */
    static void login(String email, String password) throws Exception {
        // Posts the email and password to the login endpoint and stores the JSON reply in
        // CustomerSession, without opening the login screen.
        CustomerSession.update(new JSONObject(call(AppConstants.apiBaseUrl + "/shopify/login?appid=" + AppConstants.appId,
                new JSONObject().put("email", email).put("password", password).toString())));
    }

    static List<String> texts(Activity activity) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> dialogTexts() {
        return AppRunner.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void clickOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Some dialogs wrap their OK in a layout and others only have the button, so the layout is
        // tried first.
        View ok = dialog.findViewById(R.id.ok_button_layout);
        (ok != null ? ok : dialog.findViewById(R.id.ok_button)).performClick();
    }

    static View row(Activity cart, int i) {
        ListView list = cart.findViewById(R.id.cartlist);
        // getChildAt counts laid-out rows, so index i is the i-th row currently on screen.
        return list.getChildAt(i);
    }

    /**
     * Reads the quantity straight from the cart database. 0 means the line is gone or was never
     * added.
     */
    static int quantityInDb(String productId) {
        for (Product2 p : CartManager.fetchCart(MyApplication.getInstance().cartDatabase, ""))
            if (p.getProductId().equals(productId)) return p.getQuantity();
        return 0;
    }

    @Test
    public void cartShowsLinesTotalsAndTakesQuantityRemoveAndClear() throws Exception {
        // With the stock check off, the quantities and prices stay exactly as the lines were
        // written.
        stub("set", "appid", "shopify", "key", "appConfig.stockCheckEnabled", "value", "false");
        Activity cart = openCart(app, "1001:2", "1008:1");
        assertTrue(cart instanceof CartActivity);
        // Linen shirt 40 (MRP 50) x2, tote 15 (MRP 20) x1
        assertEquals("USD95.00", text(cart, R.id.bottom_total_textview));
        // MRP is 50 x 2 + 20 = 120, and 120 - 95 gives the -25 discount line.
        assertEquals("USD120.00", text(cart, R.id.mrp_total_textview));
        assertEquals("-USD25.00", text(cart, R.id.discount_total_textview));

        // Plus on the tote row gives 40 x 2 + 15 x 2 = 110, and the database already holds 2.
        row(cart, 1).findViewById(R.id.plus_iv).performClick();
        app.follow(500);
        assertEquals("USD110.00", text(cart, R.id.bottom_total_textview));
        assertEquals(2, quantityInDb("1008"));

        // Two minus clicks take the shirt from 2 to 1, and the second asks to remove it with a
        // dialog naming the product.
        row(cart, 0).findViewById(R.id.minus_iv).performClick();
        app.follow(500);
        row(cart, 0).findViewById(R.id.minus_iv).performClick();
        app.follow(500);
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("Linen Shirt"));
        // Confirming removes the shirt and leaves the tote at 2 x 15 = 30, so the tote becomes row
        // 0.
        clickOk();
        app.follow(500);
        assertEquals(0, quantityInDb("1001"));
        assertEquals("USD30.00", text(cart, R.id.bottom_total_textview));
        row(cart, 0).findViewById(R.id.plus_iv).performClick();
        app.follow(500);
        assertEquals(3, quantityInDb("1008"));

        // Clear cart asks first. After OK the database is empty and the empty layout shows.
        cart.findViewById(R.id.clear_cart_view).findViewById(R.id.empty_cart_button).performClick();
        clickOk();
        app.follow(500);
        assertEquals(0, CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "").size());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_cart_layout).getVisibility());
        // With the cart empty, the checkout button leads back to HomeActivity.
        cart.findViewById(R.id.checkout_button).performClick();
        assertTrue(app.follow(3000) instanceof HomeActivity);
    }

    @Test
    public void stockRefreshDropsSoldOutLinesAndTakesTheLowerAndBulkPrice() throws Exception {
        // Tote stock 0 and shirt price 30 are set on the server before the cart opens, so the
        // refresh on open sees them.
        stub("product", "id", "1008", "key", "stock", "value", "0");
        stub("product", "id", "1001", "key", "price", "value", "30");
        Activity cart = openCart(app, "1001:3", "1008:1");
        // The sold-out tote is removed from the database, not just hidden. The shirt then costs 3
        // x 27 = 81.
        assertEquals(0, quantityInDb("1008"));
        // 30 now, 27 from three on
        assertEquals("USD81.00", text(cart, R.id.bottom_total_textview));
        // Checkout stays enabled once the sold-out line is gone.
        assertTrue(cart.findViewById(R.id.checkout_button).isEnabled());
    }

    @Test
    public void eachLineTakesItsVariantsPriceAndStock() throws Exception {
        // Lines with a variant id take that variant's price and stock: 95 + 55 x 2 + 15 + 18 x 2 =
        // 256.
        Activity cart = openCart(app, "1004:1:2010", "1002:2:2005", "1008:1", "1011:2:");
        // Trail Runner size 10 at 95, Oxford Shirt L at 55 with 2 in stock, tote 15, two bottles at 18
        assertEquals("USD256.00", text(cart, R.id.bottom_total_textview));
        // The Oxford row is already at its stock of 2, so plus leaves the quantity at 2.
        row(cart, 1).findViewById(R.id.plus_iv).performClick();
        app.follow(500);
        assertEquals(2, quantityInDb("1002"));
        // a line without a variant (WooCommerce, no options) is refreshed by its product id
        stub("product", "id", "1011", "key", "price", "value", "20");
        // A fresh cart screen refreshes prices again, and the bottles go from 2 x 18 to 2 x 20:
        // 256 - 36 + 40 = 260.
        cart = open(new Intent(cart, CartActivity.class));
        assertEquals("USD260.00", text(cart, R.id.bottom_total_textview));
    }

    @Test
    public void crossSellAndWishlistOpenTheirScreens() throws Exception {
        Activity cart = openCart(app, "1001:1");
        // The wishlist entry opens WishlistActivity, and the cart is still used for the next
        // checks.
        cart.findViewById(R.id.wishlist_layout).performClick();
        assertTrue(app.follow(3000) instanceof WishlistActivity);
        // The cross-sell strip must hold items. Tapping the first one opens its product with the
        // source Cross Sell Cart.
        RecyclerView strip = cart.findViewById(R.id.crosssell_listview);
        assertTrue(strip.getAdapter().getItemCount() > 0);
        strip.getChildAt(0).performClick();
        Activity product = app.follow(3000);
        assertTrue(product instanceof ProductDetailsActivity);
        assertEquals("Cross Sell Cart", product.getIntent().getStringExtra("source"));
    }

    @Test
    public void localDeliveryNeedsADateMovesPastDaysWithoutSlotsAndGoesIntoTheCartLink() throws Exception {
        Activity cart = openCart(app, "1001:2", "1008:1");
        // Checkout without a delivery date is refused with the invalid date message.
        cart.findViewById(R.id.checkout_button).performClick();
        assertTrue(dialogTexts().contains(cart.getString(R.string.invalid_delivery_date_message)));
        clickOk();
        Calendar sunday = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so adding 8 minus it lands on the
        // next Sunday. A Wednesday (4) moves 4 days; a Sunday (1) moves 7.
        sunday.add(Calendar.DAY_OF_MONTH, 8 - sunday.get(Calendar.DAY_OF_WEEK));
        // Monday is one day, 86400000 ms, after that Sunday, formatted as the date field shows it.
        String monday = new SimpleDateFormat("EEE MMM dd yyyy").format(sunday.getTimeInMillis() + 86400000L);
        // the stand-in has no slots on Sundays: the cart moves on to Monday and its first slot, each time it is picked
        for (int n = 0; n < 7; n++) {
            // All seven rounds pick the same Sunday and must end on the same Monday, so the move
            // is repeatable.
            cart.findViewById(R.id.date_text).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH), sunday.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.follow(1500);
            assertEquals(monday, text(cart, R.id.date_text));
        }
        cart.findViewById(R.id.checkout_button).performClick();
        app.follow(1500);
        // The confirmation dialog repeats the chosen date before the browser opens.
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(monday));
        clickOk();
        Activity browser = app.follow(4000);
        assertTrue(browser instanceof BrowserActivity);
        String url = browser.getIntent().getStringExtra("url");
        // The cart link lists variant:quantity pairs, 2001 x 2 and 2017 x 1, each followed by a
        // comma.
        assertTrue(url, url.contains("/cart/2001:2,2017:1,?"));
        // Spaces in the date become + in the query. The slot follows as between 9 and 11, then the
        // area North.
        assertTrue(url, url.contains("local_delivery_request]=" + monday.replace(" ", "+") + "+between+9+and+11&area=North"));
    }

    @Test
    public void cartEmptiedOnAnotherScreenShowsEmptyOnReturn() throws Exception {
        Activity cart = openCart(app, "1001:2", "1008:1");
        // as the order success screen does
        CartManager.clearCart(MyApplication.getInstance().cartDatabase);
        ((CartActivity) cart).onResume();
        // onResume rereads the emptied database, so the empty layout shows although the lines were
        // on screen before.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_cart_layout).getVisibility());
        cart.findViewById(R.id.checkout_button).performClick();
        assertTrue(app.follow(3000) instanceof HomeActivity);
    }

    @Test
    public void untickedTermsAreRefused() throws Exception {
        // Area and local delivery are switched off, so the terms box is the only check left before
        // checkout.
        stub("set", "appid", "shopify", "key", "appConfig.deliveryAreaEnabled", "value", "false");
        stub("set", "appid", "shopify", "key", "appConfig.localDeliveryEnabled", "value", "false");
        Activity cart = openCart(app, "1001:1");
        cart.findViewById(R.id.checkout_button).performClick();
        // The cart stays on top, and a dialog asks for the terms.
        assertTrue(app.follow(1500) instanceof CartActivity);
        assertTrue(dialogTexts().contains("Please accept the terms of sale"));
        clickOk();
        // Tapping the terms container ticks the terms, after which checkout opens the browser.
        cart.findViewById(R.id.terms_webview_container).performClick();
        cart.findViewById(R.id.checkout_button).performClick();
        assertTrue(app.follow(3000) instanceof BrowserActivity);
    }

    @Test
    public void storeCreditsBecomeTheCheckoutDiscount() throws Exception {
        stub("set", "appid", "shopify", "key", "appConfig.deliveryAreaEnabled", "value", "false");
        stub("set", "appid", "shopify", "key", "appConfig.localDeliveryEnabled", "value", "false");
        // The terms checkbox is also switched off, so checkout goes straight to the browser.
        stub("set", "appid", "shopify", "key", "appConstants.pageConfigs.cart_page.flags.tc_checkbox_enabled", "value", "false");
        // The seeded customer logs in before launch, so the cart can find store credits.
        login("asha@example.com", "asha1234");
        Activity cart = openCart(app, "1001:1", "1008:1");
        View box = cart.findViewById(R.id.check_box);
        // Ticking the credits box turns them into a coupon code held in
        // OrderSummaryActivity.couponCode.
        box.performClick();
        app.follow(1500);
        String first = OrderSummaryActivity.couponCode;
        // Unticking and ticking again must hand the first code back and issue a new one.
        box.performClick();
        box.performClick();
        app.follow(1500);
        // the unused first code is taken back and its credits come again as a new code
        assertTrue(first, first.startsWith("CREDIT-") && OrderSummaryActivity.couponCode.startsWith("CREDIT-") && !OrderSummaryActivity.couponCode.equals(first));
        // The customer record on the server, read directly through call, must then show credits
        // 65.
        assertTrue(call(server.baseUrl() + "/v1/customer?appid=shopify&customer_id=501", null).contains("\"credits\":65"));
        cart.findViewById(R.id.checkout_button).performClick();
        String url = app.follow(3000).getIntent().getStringExtra("url");
        // The checkout URL carries the current code as its discount parameter.
        assertTrue(url, url.contains("&discount=" + OrderSummaryActivity.couponCode));
    }

    @Test
    public void searchedPickupStoreShowsInTheCartAndTheNativeCheckoutIsAPickup() throws Exception {
        stub("set", "appid", "shopify", "key", "appConfig.deliveryAreaEnabled", "value", "false");
        stub("set", "appid", "shopify", "key", "appConfig.localDeliveryEnabled", "value", "false");
        // The store-pickup option and remote checkout are switched on, so checkout first asks how
        // the order is received.
        stub("set", "appid", "shopify", "key", "appConfig.zapietEnabled", "value", "true");
        stub("set", "appid", "shopify", "key", "appConfig.remoteCheckout", "value", "true");
        login("asha@example.com", "asha1234");
        Activity cart = openCart(app, "1001:1", "1008:1");
        cart.findViewById(R.id.checkout_button).performClick();
        android.support.v7.app.AlertDialog choose = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the first entry of the choice dialog opens the store list.
        choose.getListView().performItemClick(null, 0, 0);
        Activity stores = app.follow(3000);
        assertTrue(stores instanceof StoreListActivity);
        ((TextView) stores.findViewById(R.id.suggestion_stoe_list_textview)).setText("quay");
        // The search text quay narrows the list. The first result is picked and the cart comes
        // back.
        ListView list = stores.findViewById(R.id.store_lists);
        shadowOf(list).performItemClick(0);
        assertTrue(app.follow(3000) instanceof CartActivity);
        ((CartActivity) cart).onResume();
        // After onResume, the cart must show the picked store's address.
        assertTrue(texts(cart).toString(), texts(cart).contains("22 Quay Road"));
        cart.findViewById(R.id.checkout_button).performClick();
        // app.follow waits up to 5000 ms for the order summary.
        Activity summary = app.follow(5000);
        // the Zapiet attributes make the checkout a pickup: no shipping on 40 + 15
        assertTrue(texts(summary).toString(), texts(summary).contains(summary.getString(R.string.pickup_address_text)));
        // The total is 40 + 15 = 55, with no shipping added.
        assertEquals("USD55.00", text(summary, R.id.total_price_textview));
        // The server's state endpoint lists the checkouts it created, and the one read is taken by
        // its first key.
        JSONObject checkouts = new JSONObject(call(server.baseUrl() + "/_stub/state", null)).getJSONObject("checkouts");
        JSONObject checkout = checkouts.getJSONObject(checkouts.keys().next());
        // The second item, at index 1, must carry the pickup id among its properties.
        assertTrue(checkout.toString(), checkout.getJSONArray("items").getJSONObject(1).getJSONObject("properties").has("_ZapietId"));
    }
}
