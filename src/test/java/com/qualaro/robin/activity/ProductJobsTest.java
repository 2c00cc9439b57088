/*
 * Exercises ProductDetailsActivity against the stub server. Each test opens a product by id,
 * handle or deep link after launch and checks what the page shows, what lands in the cart database
 * and what the server recorded. Option choices go through pick and tap, which send real touch
 * events to the option RecyclerViews, and texts collects the visible strings of a view tree. state
 * reads the server's recorded reviews and alerts, and cart reads the local cart rows. Some tests
 * switch AppConstants.appId first, since the page behaves by platform, and the cart persists
 * across products opened within one test.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** The product page, its options, cart, wishlist, pincode, reviews, strips and subscriptions. */
public class ProductJobsTest extends ShopTest {

    /**
     * Launches the app first, then opens the product page with a single string extra whose name
     * picks the lookup, productID or product_handle.
     */
    private Activity openProduct(String extra, String value) throws Exception {
        launch();
        return open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra(extra, value));
    }

    /** Taps a row of a RecyclerView as a finger does (the app listens through ClickTouchListener). */
    private void tap(RecyclerView list, int index) throws Exception {
        // The first wait lets the list lay out, since findViewByPosition returns null for a row
        // that is not laid out.
        app.follow(200);
        View item = list.getLayoutManager().findViewByPosition(index);
        // The tap lands on the row's centre in the list's coordinates; for example, a row at left
        // 100 with width 60 is hit at x 130.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share one down time and are 20 ms apart, close enough to count as a tap; the
        // second wait lets the click's work run.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        app.follow(300);
    }

    /** Taps the value at index of an option row. */
    private void pick(Activity page, int row, int index) throws Exception {
        // row counts only among the list's laid-out children, so that row must be on screen; index
        // is the position within that row's options list.
        ListView rows = page.findViewById(R.id.variants_listview);
        tap(rows.getChildAt(row).findViewById(R.id.options_twowayview), index);
    }

    /**
     * Depth-first search that returns the view itself if it is a RecyclerView, otherwise the first
     * one found in child order, or null when the tree holds none.
     */
    private static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> texts(View view) {
        return AppRunner.visibleTexts(view);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog yields an empty list, so a closed error dialog cannot satisfy a
        // contains check.
        return d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<>();
    }

    private JSONObject state() throws Exception {
        try (Scanner in = new Scanner(new URL(server.baseUrl() + "/_stub/state").openStream(), "UTF-8")) {
            // The \A delimiter makes the whole response one token, so next returns the full JSON
            // body; the try block closes the scanner and its stream.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static List<Product2> cart() {
        return CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "");
    }

    @Test
    public void productByIdChoosesVariantAndAddsItToCart() throws Exception {
        Activity page = openProduct("productID", "1001");
        // The page must show the list price USD50.00, the price USD40.00 and 20% OFF, since (50 -
        // 40) / 50 is 0.20, along with the 3+ tier at USD36.00.
        assertTrue(texts(page.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Linen Shirt", "Northwind", "USD40.00", "USD50.00", "20% OFF", "3+", "USD36.00", "Category", "Shirts")));
        // Two images give a two-page pager and a visible indicator; the single-image test below
        // checks the opposite case.
        assertEquals(2, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.viewpager_indicator_list).getVisibility());

        pick(page, 0, 2);
        pick(page, 1, 1);
        // This combination costs 42, so the discount is (50 - 42) / 50 = 0.16, shown as 16% OFF,
        // and the variant shows as out of stock.
        assertEquals("USD42.00", text(page, R.id.selling_price_textview));
        assertEquals("16% OFF", text(page, R.id.discount_textview));
        assertEquals("Out of stock", text(page, R.id.add_cart_textview));

        // Going back to the second value of row 0 and the first value of row 1 selects variant
        // 2002, priced at 40.
        pick(page, 0, 1);
        pick(page, 1, 0);
        assertEquals("USD40.00", text(page, R.id.selling_price_textview));
        assertTrue(texts(page.findViewById(R.id.extra_details_list)).containsAll(Arrays.asList("3", "LS-M-W")));
        page.findViewById(R.id.buy_button).performClick();
        assertTrue(app.follow(3000) instanceof CartActivity);
        assertEquals("2002", cart().get(0).variantId);
        // Buy adds one unit of the picked variant and then opens the cart.
        assertEquals(1, (int) cart().get(0).quantity);
    }

    @Test
    public void stepperShowsAndWritesTheUnitsInTheCart() throws Exception {
        Activity page = openProduct("productID", "1001");
        pick(page, 0, 1);
        pick(page, 1, 0);
        // Each plus click writes straight to the cart, so two clicks give a line of 2 without any
        // buy click.
        page.findViewById(R.id.plus_container).performClick();
        page.findViewById(R.id.plus_container).performClick();
        assertEquals("2", text(page, R.id.quantity_textview));
        assertEquals(2, (int) cart().get(0).quantity);
        page.findViewById(R.id.minus_container).performClick();
        page.findViewById(R.id.minus_container).performClick();
        // At 0 the line is removed from the cart, not kept with quantity 0.
        assertEquals("0", text(page, R.id.quantity_textview));
        assertTrue(cart().isEmpty());
    }

    @Test
    public void singleImageProductShowsItsPicture() throws Exception {
        Activity page = openProduct("product_handle", "tote-bag");
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.viewpager_indicator_list).getVisibility());
    }

    @Test
    public void variantImagesShowOnAProductWithOnlyItsImageUrl() throws Exception {
        // The stubs give product 1008 no image count and give its variant 2017 two image URLs, so
        // after the pick the pager must show the variant's two pictures.
        stub("product", "id", "1008", "key", "image_count", "value", "0");
        stub("product", "id", "2017", "key", "images", "value", "[\"" + server.baseUrl() + "/img/n-1.png\",\"" + server.baseUrl() + "/img/n-2.png\"]");
        Activity page = openProduct("product_handle", "tote-bag");
        pick(page, 0, 0);
        assertEquals(2, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.viewpager_indicator_list).getVisibility());
    }

    @Test
    public void wishlistSharePincodeSizeChartAndDescription() throws Exception {
        Activity page = openProduct("product_handle", "linen-shirt");
        page.findViewById(R.id.wish_button).performClick();
        assertTrue(CartManager.isInWishlist("1001", MyApplication.getInstance().cartDatabase));

        page.findViewById(R.id.shareButton).performClick();
        // The share click starts a chooser, and the share intent itself travels as its
        // EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Linen Shirt"));

        ((TextView) page.findViewById(R.id.pincode_edittext)).setText("12345");
        // 12345 is rejected with a dialog. The field must be reopened through change_pincode
        // before 560001 is accepted and the two delivery lines appear.
        page.findViewById(R.id.check_button).performClick();
        app.follow(1000);
        assertTrue(dialogTexts().contains("Please enter a valid pincode"));
        page.findViewById(R.id.change_pincode_textview).performClick();
        ((TextView) page.findViewById(R.id.pincode_edittext)).setText("560001");
        page.findViewById(R.id.check_button).performClick();
        app.follow(1000);
        assertEquals(Arrays.asList("Delivered in 2 days", "Cash on delivery"), texts(page.findViewById(R.id.delivery_info_listview)));

        TextView sizeChart = ((ListView) page.findViewById(R.id.variants_listview)).getChildAt(0).findViewById(R.id.sizechart_textview);
        assertEquals("Size Chart", sizeChart.getText().toString());
        sizeChart.performClick();
        Activity chart = app.follow(2000);
        // The size chart page must load the server's sizechart URL for this appid and product
        // 1001.
        assertEquals(server.baseUrl() + "/v0.7/sizechart?appid=shopify&productid=1001",
                shadowOf((WebView) chart.findViewById(R.id.sizechart_view)).getLastLoadedUrl());

        page.findViewById(R.id.view_full_description_layout).performClick();
        Activity full = app.follow(2000);
        assertTrue(full instanceof HTMLActivity);
        assertTrue(full.getIntent().getStringExtra("html").contains("A light <b>linen</b> shirt"));
    }

    @Test
    public void ratingsOpenReviewsAndAReviewIsPostedOnlyWhenFilled() throws Exception {
        Activity page = openProduct("product_handle", "linen-shirt");
        // The count text keeps its leading and trailing spaces.
        assertEquals(" (2 reviews) ", text(page, R.id.rating_count_textview));
        page.findViewById(R.id.rating_bar).performClick();
        Activity reviews = app.follow(2000);
        assertTrue(texts(reviews.findViewById(R.id.reviews_listview)).containsAll(Arrays.asList("Great fit", "Nice")));

        assertEquals("Write a review", text(page, R.id.write_review));
        page.findViewById(R.id.write_review).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Submitting the empty form shows an error dialog, which has to be dismissed with its OK
        // button before the form is filled.
        form.findViewById(R.id.rate_btn).performClick();
        assertTrue(dialogTexts().contains("Fields cannot be empty"));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        ((RatingBar) form.findViewById(R.id.review_rating_bar)).setRating(4);
        ((TextView) form.findViewById(R.id.title_edittext)).setText("Good");
        ((TextView) form.findViewById(R.id.review_description)).setText("Fits well");
        ((TextView) form.findViewById(R.id.name_edittext)).setText("Cy");
        ((TextView) form.findViewById(R.id.email_edittext)).setText("cy@example.com");
        form.findViewById(R.id.rate_btn).performClick();
        app.follow(2000);
        JSONArray stored = state().getJSONArray("reviews");
        // Earlier reviews are in the state too, so the one just posted is the last entry; it must
        // carry product 1001, the typed author and 4 stars.
        JSONObject last = stored.getJSONObject(stored.length() - 1);
        assertEquals("1001 Cy 4.0", last.getString("product_id") + " " + last.getString("author") + " " + last.getDouble("rating"));
        assertEquals("Thanks for your review", ShadowToast.getTextOfLatestToast());
        // After a good submit, both the form and the latest dialog must be closed.
        assertFalse(form.isShowing() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deepLinkToSoldOutProductTakesABackInStockAlert() throws Exception {
        launch();
        // Here the product comes from the data URI's id parameter instead of an extra.
        Activity page = open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .setData(Uri.parse("carplus://product?id=1006")));
        assertEquals("Canvas Sneaker", text(page, R.id.product_name));
        assertEquals("Out of stock", text(page, R.id.add_cart_textview));
        ((TextView) page.findViewById(R.id.notify_email_edittext)).setText("dee");
        page.findViewById(R.id.email_button).performClick();
        app.follow(1500);
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        // A bad email only shows a toast, and no dialog may be left open.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((TextView) page.findViewById(R.id.notify_email_edittext)).setText("dee@example.com");
        page.findViewById(R.id.email_button).performClick();
        app.follow(1500);
        // The first recorded alert must be for product 1006 with the valid email.
        JSONObject alert = state().getJSONArray("alerts").getJSONObject(0);
        assertEquals("1006 dee@example.com", alert.getString("product_id") + " " + alert.getString("email"));
        assertEquals("We will email dee@example.com when it is back in stock", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relatedAndRecentStripsAndBottomBannerOpenTheirTargets() throws Exception {
        // Turns on the product page's bottom banner for this test.
        stub("set", "appid", "shopify", "key", "appConstants.pageConfigs.product-page.flags.btm_banner_enabled", "value", "true");
        launch();
        Activity results = open(new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("handle", "shirts"));
        ((ViewGroup) results.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.parent).performClick();
        // The product is reached from the first cell of the shirts results, so the page shows both
        // the related and the recently viewed strips.
        Activity page = app.follow(8000);
        List<String> strips = texts(page.findViewById(R.id.recents_layout));
        assertTrue(strips.containsAll(Arrays.asList("Related products", "Recently viewed")));
        assertEquals("Offers", texts(page.findViewById(R.id.lv_banner)).get(0));

        RecyclerView related = firstList(page.findViewById(R.id.recents_layout));
        // The name of the first related product is read before the tap so the next page can be
        // matched against it.
        String name = texts(related.getLayoutManager().findViewByPosition(0)).get(0);
        tap(related, 0);
        Activity next = app.follow(5000);
        assertTrue(next != page && next instanceof ProductDetailsActivity);
        assertEquals(name, text(next, R.id.product_name));

        // The first item of the banner's list must open search results.
        tap(firstList(page.findViewById(R.id.lv_banner)), 0);
        Activity sale = app.follow(5000);
        assertTrue(sale instanceof SearchResultsActivity);
    }

    @Test
    public void subscriptionCheckoutOpensTheRecurringCheckout() throws Exception {
        stub("set", "appid", "shopify", "key", "appConfig.subscriptionEnabled", "value", "true");
        // The recurring checkout base points at the server, so the browser URL must start with its
        // /recurring/s/ path.
        AppConstants.recurringCheckoutUrl = server.baseUrl() + "/recurring";
        Activity page = openProduct("productID", "1001");
        pick(page, 0, 1);
        pick(page, 1, 0);
        page.findViewById(R.id.subscription_radio_button).performClick();
        app.follow(500);
        assertEquals("Complete Subscription", text(page, R.id.add_cart_textview));
        // The login happens after the page is open. The customer fields read at buy time are then
        // changed to an email with '+' and an address with '&'.
        CartJobsTest.login("asha@example.com", "asha1234");
        CustomerSession.getCustomer().email = "asha+shop@example.com";
        CustomerSession.getCustomer().defaultAddress.setAddress2("Flat 4 & 5");
        page.findViewById(R.id.buy_button).performClick();
        Activity browser = app.follow(3000);
        assertTrue(browser instanceof BrowserActivity);
        assertTrue(browser.getIntent().getStringExtra("url").startsWith(server.baseUrl() + "/recurring/s/"));
        String form = browser.getIntent().getStringExtra("post_data");
        // The form lists each line as a variant_id[] and quantities[] pair.
        assertTrue(form.contains("variant_id[]=2002&quantities[]=1"));
        // the form as the checkout reads it
        Map<String, String> fields = new HashMap<>();
        // Splitting on '&', then on the first '=' only, and URL-decoding reads the form field by
        // field, while putIfAbsent keeps the first value of a repeated key. An unencoded '&' would
        // cut address2 to "Flat 4 ", and an unencoded '+' would decode to a space, so the two
        // checks below pass only if both were encoded.
        for (String pair : form.split("&")) {
            String[] field = pair.split("=", 2);
            fields.putIfAbsent(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        assertEquals("asha+shop@example.com", fields.get("email"));
        assertEquals("Flat 4 & 5", fields.get("address2"));
    }

    @Test
    public void failedSubscriptionLookupLeavesNoSpinner() throws Exception {
        stub("set", "appid", "shopify", "key", "appConfig.subscriptionEnabled", "value", "true");
        // The stub fails the recurring order lookup; once the page has opened, no dialog shown so
        // far may still be open.
        stub("fail", "path", "/get_recurring_order_info");
        openProduct("productID", "1001");
        app.follow(1000);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    @Test
    public void bulkPriceIsDroppedWhenTheQuantityFallsBelowItsMinimum() throws Exception {
        AppConstants.appId = "kartrocket";
        Activity page = openProduct("productID", "1001");
        pick(page, 0, 1);
        pick(page, 1, 0);
        ((TextView) page.findViewById(R.id.quantity_edittext)).setText("3");
        ((TextView) page.findViewById(R.id.quantity_edittext)).setText("1");
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        assertEquals("1 x 40.0", cart().get(0).quantity + " x " + cart().get(0).getSellingPrice());
    }

    @Test
    public void propertiesPickedOrTypedGoWithTheCartLine() throws Exception {
        Activity page = openProduct("productID", "1007");
        pick(page, 0, 1);
        ListView rows = page.findViewById(R.id.variants_listview);
        // After the first pick, row 2 shows a free text field for the typed property.
        assertTrue(rows.getChildAt(2).findViewById(R.id.custom_content_edit).isShown());
        rows.getChildAt(1).findViewById(R.id.custom_content_txt).performClick();
        app.follow(300);
        assertEquals(Arrays.asList("Gift wrap", "No", "Yes", "Done"), dialogTexts());
        // The dialog lists its title, the two choices and Done; list position 1 is Yes, as the
        // stored property confirms.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_option_list)).performItemClick(1);
        ((TextView) rows.getChildAt(2).findViewById(R.id.custom_content_edit)).setText("AB");
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        JSONObject properties = cart().get(0).properties;
        // The chosen and typed values are stored under the rows' labels in the cart line's
        // properties, on variant 2016.
        assertEquals("2016 Yes AB", cart().get(0).variantId + " " + properties.getString("Gift wrap") + " " + properties.getString("Engraving"));
    }

    @Test
    public void optionsPickedOnWooCommerceAndStoreHippoGoWithTheCartLine() throws Exception {
        // Both products go into one cart, with appId switched between them. The first line keeps
        // its picked attributes as JSON, and the second line its variant 2009.
        AppConstants.appId = "woocommerce";
        Activity page = openProduct("productID", "1002");
        pick(page, 0, 1);
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        AppConstants.appId = "storehippo";
        page = openProduct("productID", "1004");
        pick(page, 0, 1);
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        assertEquals("{\"Size\":\"L\"} 2009", cart().get(0).selectedAttributes + " " + cart().get(1).variantId);
    }

    @Test
    public void wooCommerceBuyPutsTheBoxQuantityInTheCartAndChecksOut() throws Exception {
        AppConstants.appId = "woocommerce";
        CartJobsTest.login("asha@example.com", "asha1234");
        Activity page = openProduct("productID", "1002");
        pick(page, 0, 1);
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        page = open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("productID", "1011"));
        ((TextView) page.findViewById(R.id.quantity_edittext)).setText("2");
        page.findViewById(R.id.buy_button).performClick();
        Activity cart = app.follow(5000);
        // One shirt at 55 plus two bottles at 18 is 55 + 36 = 91, which is both the cart total and
        // the summary's payment amount.
        assertEquals("USD91.00", text(cart, R.id.bottom_total_textview));
        cart.findViewById(R.id.checkout_button).performClick();
        Activity summary = app.follow(5000);
        assertTrue(summary instanceof OrderSummaryActivity);
        assertTrue(texts(summary.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Oxford Shirt", "x 1", "USD55.00", "Steel Water Bottle", "x 2", "USD18.00", "Make payment - USD91.00")));
    }

    @Test
    public void kartRocketTypedValueGoesWithTheCartLine() throws Exception {
        AppConstants.appId = "kartrocket";
        Activity page = openProduct("productID", "1007");
        pick(page, 0, 1);
        ((TextView) ((ListView) page.findViewById(R.id.variants_listview)).getChildAt(2).findViewById(R.id.custom_content_edit)).setText("For Sam");
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        // The typed value must be stored under key "3" at the end of the option string.
        assertTrue(cart().get(0).optionString, cart().get(0).optionString.endsWith("\"3\":\"For Sam\""));
    }

    @Test
    public void kartRocketChoicesSurviveARefreshAndACheckboxOptionIsClosed() throws Exception {
        AppConstants.appId = "kartrocket";
        Activity page = openProduct("productID", "1005");
        pick(page, 1, 0);
        ListView rows = page.findViewById(R.id.variants_listview);
        rows.getChildAt(2).findViewById(R.id.custom_content_txt).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_option_list)).performItemClick(1);
        // Picking in row 0 after the choice refreshes the rows, and row 2 must still show Yes.
        pick(page, 0, 0);
        assertEquals("Yes", ((TextView) rows.getChildAt(2).findViewById(R.id.custom_content_txt)).getText().toString());
        page.findViewById(R.id.buy_button).performClick();
        app.follow(3000);
        // The option string joins its entries with ^,^, with option "1" holding a JSON array and
        // the others single values.
        assertEquals("\"1\":[\"11\"]^,^\"2\":\"21\"^,^\"3\":\"32\"", cart().get(0).optionString);
    }
}
