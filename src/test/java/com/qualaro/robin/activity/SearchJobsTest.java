/*
 * Drives the shop's search screen and product-results screen end to end under Robolectric, against
 * the test server at server.baseUrl(). The helpers load the config and open the results screen
 * from intent extras, fling the grid to its end, hand a finished screen's result back to its
 * caller, and submit text from the search box. Each test then clicks through the screens and
 * checks the product names read from the grid's adapter. The tests rely on the server's seeded
 * products and vendors, and stub calls must come before results(), which reads the config when it
 * runs.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaro.ShopTest;
import com.qualaro.carplus.R;
import com.qualaro.launcher.AppRunner;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.utils.MyApplication;
import com.qualaro.widget.gridview.ProductGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** The search screen, the results (paged, grid/list, share, wishlist), sort and filter. */
public class SearchJobsTest extends ShopTest {

    /**
     * Reads names from the adapter, not from the child views, so products scrolled off screen
     * count too. The cast assumes every adapter item is a Product2.
     */
    private static List<String> names(Activity results) {
        ProductGridView grid = results.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((Product2) grid.getAdapter().getItem(i)).getName());
        return names;
    }

    /**
     * Collects texts from the whole decor view, so toolbar titles count as well as list rows.
     */
    private static List<String> texts(Activity a) {
        return AppRunner.visibleTexts(a.getWindow().getDecorView());
    }

    /** Opens the results as a link does, with the shop's config loaded as at the app's start. */
    private Activity results(String... extras) throws Exception {
        // Delimiting the Scanner by "\\A", the start of input, makes next() return the whole
        // response body as one token. An empty body makes next() throw NoSuchElementException.
        String config = new Scanner(new URL(server.baseUrl() + "/config?appid=" + AppConstants.appId).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Fetching and parsing the config here, rather than once per class, lets stub calls made
        // earlier in a test reach the screen.
        ConfigLoader.parse(new JSONObject(config), RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class);
        // Extras come in key/value pairs, so ("vendor", "Northwind") becomes the extra
        // vendor=Northwind. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return open(intent);
    }

    /** The shopper flings the grid to its last product. */
    private Activity scrollToEnd(Activity results) throws Exception {
        ProductGridView grid = results.findViewById(R.id.grid_view);
        // The tests expect more products after this, so reaching the last position is what asks
        // for the next page. The longer wait below gives that request time to finish.
        grid.smoothScrollToPosition(grid.getCount() - 1);
        return app.follow(3000);
    }

    /** Hands a finished screen's result to the screen that started it, as Android does. */
    private Activity returned(Activity from, Activity to) throws Exception {
        // Passing the caller's request intent lets receiveResult match the pending request and
        // call the caller's onActivityResult with the finished screen's code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        return app.follow(5000);
    }

    /**
     * Sets the text, waits for suggestions, then fires the keyboard's search action. The returned
     * activity may still be the search screen, as the one-letter query shows.
     */
    private Activity submit(Activity search, String text) throws Exception {
        EditText box = search.findViewById(R.id.suggestion_product_textview);
        box.setText(text);
        app.follow(2000);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return app.follow(4000);
    }

    @Test
    public void searchScreenJob() throws Exception {
        Activity home = launch();
        home.findViewById(R.id.home_search_bar).performClick();
        Activity search = app.follow(3000);
        assertTrue(search instanceof SearchActivity);
        // A one-letter query does not leave the search screen: the same instance stays in front.
        assertSame(search, submit(search, "a"));
        EditText box = search.findViewById(R.id.suggestion_product_textview);
        box.setText("Shirt");
        app.follow(2000);
        // Suggestions list matching products plus the lowercase keyword row "shirt".
        assertTrue(texts(search).containsAll(Arrays.asList("Linen Shirt", "Oxford Shirt", "Flannel Shirt", "shirt")));
        // the shopper taps the rows shown while a newer search is still under way
        box.setText("Boot");
        // A real-time sleep, so the "Boot" request is in flight while the "Shirt" rows are still
        // listed. The taps below must act on the rows as shown.
        Thread.sleep(1500);
        shadowOf((ListView) search.findViewById(R.id.keyword_listview)).performItemClick(0);
        // The keyword row's start is read without following it, so the search screen stays in
        // front for the product-row tap.
        assertEquals("shirt", shadowOf(search).getNextStartedActivity().getStringExtra("keyword"));
        shadowOf((ListView) search.findViewById(R.id.search_listview)).performItemClick(0);
        Activity product = app.follow(3000);
        assertEquals("1001", product.getIntent().getStringExtra("productID"));
        // Closing the product screen brings the search screen back for the next submit.
        product.finish();
        Activity results = submit(search, "Shirt");
        assertTrue(texts(results).contains("Shirt"));
        assertEquals(Arrays.asList("Linen Shirt", "Oxford Shirt", "Flannel Shirt"), names(results));

        // a new search screen lists the recent keyword; typing and clearing the box keeps it
        results.onBackPressed();
        search.onBackPressed();
        app.follow(1000);
        home.findViewById(R.id.home_search_bar).performClick();
        search = app.follow(3000);
        box = search.findViewById(R.id.suggestion_product_textview);
        box.setText("bag");
        app.follow(2000);
        box.setText("");
        app.follow(2000);
        // Only the submitted keyword is kept: "bag" was typed and cleared without being searched,
        // so it does not appear.
        assertEquals(Arrays.asList("Shirt"), AppRunner.visibleTexts(search.findViewById(R.id.search_lists)));
        shadowOf((ListView) search.findViewById(R.id.search_lists)).performItemClick(0);
        results = app.follow(4000);
        assertEquals(3, names(results).size());

        search.findViewById(R.id.mic).performClick();
        // The mic starts speech recognition for a result. The result is delivered by hand below,
        // and its first string fills the box.
        Intent voice = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        shadowOf(search).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("leather boot"))));
        assertEquals("leather boot", box.getText().toString());
    }

    @Test
    public void collectionResultsJob() throws Exception {
        Activity home = launch();
        // Opens the collection as a home action of type "url" would, with the store's collection
        // link as the value.
        LinkNavigator.openAction(home, home, new ActionItem(new JSONObject().put("title", "New Arrivals").put("type", "url")
                .put("value", AppConstants.storeUrl + "/collections/new-arrivals")), "Dynamic Page");
        Activity results = app.follow(8000);
        assertTrue(texts(results).contains("New Arrivals"));
        assertEquals(Arrays.asList("Linen Shirt", "Oxford Shirt", "Flannel Shirt", "Leather Boot", "Travel Backpack", "Weekend Duffel Bag"), names(results));
        // The horizontal strip lists sub-collections; this collection has only "Shirts".
        RecyclerView strip = results.findViewById(R.id.subitems_horrizontal_list);
        assertEquals(Arrays.asList("Shirts"), AppRunner.visibleTexts(strip));

        results.findViewById(R.id.share_type).performClick();
        // Sharing starts a chooser, so the actual share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConstants.storeUrl + "/collections/new-arrivals", share.getStringExtra(Intent.EXTRA_TEXT));

        ProductGridView grid = results.findViewById(R.id.grid_view);
        // The grid is at its top, so child 0 is the card for product 1001, Linen Shirt.
        View first = grid.getChildAt(0);
        // Wishlist taps toggle: the first adds product 1001 and the second removes it.
        first.findViewById(R.id.quick_wish_layout).performClick();
        assertTrue(CartManager.isInWishlist("1001", MyApplication.getInstance().cartDatabase));
        first.findViewById(R.id.quick_wish_layout).performClick();
        assertFalse(CartManager.isInWishlist("1001", MyApplication.getInstance().cartDatabase));
        first.findViewById(R.id.quick_share_layout).performClick();
        share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The product share names the product and links its handle, whatever the host is.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Check out Linen Shirt on .*/products/linen-shirt"));
        first.findViewById(R.id.parent).performClick();
        Activity product = app.follow(3000);
        assertTrue(product instanceof ProductDetailsActivity);
        assertEquals("1001", product.getIntent().getStringExtra("productID"));
    }

    @Test
    public void listShareByCategoryAndNoneForKeyword() throws Exception {
        // A category result shares the store's collection link for that category.
        Activity results = results("categoryString", "Shirts", "categoryId", "11");
        results.findViewById(R.id.share_type).performClick();
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConstants.storeUrl + "/collections/shirts", share.getStringExtra(Intent.EXTRA_TEXT));

        // Keyword results have no link to share, so the share button is hidden and the search
        // button is shown instead.
        results = results("keyword", "shoe");
        assertEquals(View.GONE, results.findViewById(R.id.share_type).getVisibility());
        assertEquals(View.VISIBLE, results.findViewById(R.id.searchButton).getVisibility());
    }

    @Test
    public void scrollingPagesAndSortingStartsAgain() throws Exception {
        Activity results = results("vendor", "Northwind");
        assertEquals(Arrays.asList("Linen Shirt", "Flannel Shirt", "Leather Boot", "Travel Backpack"), names(results));
        ProductGridView grid = results.findViewById(R.id.grid_view);
        assertEquals(2, grid.getNumColumns());
        // The display toggle switches the grid from two columns to one.
        results.findViewById(R.id.display_type).performClick();
        app.follow(500);
        assertEquals(1, grid.getNumColumns());
        // A loaded page adds one product (4 to 5) and keeps the one-column layout.
        results = scrollToEnd(results);
        assertEquals(5, names(results).size());
        assertEquals(1, grid.getNumColumns());
        // The second fling reaches the vendor's end before sorting starts.
        results = scrollToEnd(results);

        results.findViewById(R.id.sort_layout).performClick();
        app.follow(500);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.sort_params_listview);
        assertEquals("Relevance", options.getAdapter().getItem(3));
        // Picking a sort reloads from page one: Leather Wallet, absent from the earlier first
        // page, now leads. The next page continues the new order.
        shadowOf(options).performItemClick(1);
        results = app.follow(3000);
        assertEquals(Arrays.asList("Leather Wallet", "Flannel Shirt", "Linen Shirt", "Travel Backpack"), names(results));
        results = scrollToEnd(results);
        assertEquals("Leather Boot", names(results).get(4));
    }

    @Test
    public void gridCardsShowNoPerUnitLabelWithSubtitlesAndAPriceAfterAFreeProductSortedAway() throws Exception {
        // Subtitles are turned on in the config and product 1001 is priced 0 before the screen
        // opens.
        stub("set", "appid", "shopify", "key", "appConstants.pageConfigs.search-results-page.config.show_subtitle", "value", "true");
        stub("product", "id", "1001", "key", "price", "value", "0");
        Activity results = results("vendor", "Northwind");
        ProductGridView grid = results.findViewById(R.id.grid_view);
        assertEquals("Linen Shirt", names(results).get(0));
        // A zero price hides the selling price. The subtitle shows and the option-title label
        // stays hidden.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.selling_price).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.subtitle_text).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.selected_option_title_text).getVisibility());

        results.findViewById(R.id.sort_layout).performClick();
        app.follow(500);
        // Sort option 2 moves Leather Boot first. Its card, possibly a reused view, must show its
        // price again.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sort_params_listview)).performItemClick(2);
        results = app.follow(3000);
        assertEquals("Leather Boot", names(results).get(0));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.selling_price).getVisibility());
    }

    @Test
    public void filterJob() throws Exception {
        Activity results = results("handle", "new-arrivals");
        assertEquals("New Arrivals", ((TextView) results.findViewById(R.id.text_view_toolbar_title)).getText().toString());
        results.findViewById(R.id.filter_layout).performClick();
        Activity filter = app.follow(3000);
        assertTrue(texts(filter).containsAll(Arrays.asList("Vendor", "Size", "Price", "Northwind", "Bluebell")));
        ListView values = filter.findViewById(R.id.filter_value_lists);
        // Selects the second value row. Applying it narrows the collection to two products.
        values.getChildAt(1).performClick();
        filter.findViewById(R.id.apply_button).performClick();
        results = returned(filter, results);
        assertEquals(Arrays.asList("Oxford Shirt", "Weekend Duffel Bag"), names(results));
        // auto-load stops at its last page, also with a filter
        app.follow(2000);
        // After waiting, the page counter stays at 5 instead of growing, so auto-load stops at the
        // last page even with a filter applied.
        assertEquals(5, ((SearchResultsActivity) results).page);

        results.findViewById(R.id.filter_layout).performClick();
        filter = app.follow(3000);
        ((ListView) filter.findViewById(R.id.filter_value_lists)).getChildAt(1).performClick();
        // Clearing before applying drops the selection, so all six products return.
        filter.findViewById(R.id.clear_button).performClick();
        filter.findViewById(R.id.apply_button).performClick();
        results = returned(filter, results);
        assertEquals(6, names(results).size());
    }

    @Test
    public void handlePagesShowTheEmptyViewAfterAutoLoadAndOpenASubcollectionOnce() throws Exception {
        Activity results = results("handle", "gift-cards");
        // An empty collection shows the no-products view, and the spinner is hidden once loading
        // ends.
        assertEquals(View.VISIBLE, results.findViewById(R.id.no_products_layout).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.progress_wheel_layout).getVisibility());

        // With auto-loading off, scrolling to the end still lists the collection's six products.
        stub("set", "appid", "shopify", "key", "appConstants.pageConfigs.search-results-page.config.auto_load_pages", "value", "false");
        results = scrollToEnd(results("handle", "new-arrivals"));
        assertEquals(6, names(results).size());
        RecyclerView strip = results.findViewById(R.id.subitems_horrizontal_list);
        View shirts = strip.getChildAt(0);
        // Taps the centre of the first strip item with raw touch events. The child's left and top
        // are in the strip's coordinates, which is the frame the strip's dispatchTouchEvent uses.
        float x = shirts.getLeft() + shirts.getWidth() / 2f, y = shirts.getTop() + shirts.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // A single tap starts exactly one activity: the first read finds a start and the second
        // finds none.
        assertNotNull(shadowOf(results).getNextStartedActivity());
        assertNull(shadowOf(results).getNextStartedActivity());
    }

    @Test
    public void kartRocketHandleOfAProductOpensItsPage() throws Exception {
        // Switching the static app id makes the server answer for that platform. There, a handle
        // naming a product opens the product's page instead of a results list.
        AppConstants.appId = "kartrocket";
        Activity product = results("handle", "linen-shirt");
        assertTrue(product instanceof ProductDetailsActivity);
        assertEquals("Linen Shirt", ((TextView) product.findViewById(R.id.product_name)).getText().toString());
    }

    @Test
    public void plusOnTheResultsGridAddsAProductWithoutOptionsAndRaisesItsQuantity() throws Exception {
        // Plus/minus controls are enabled on results cards before the screen opens.
        stub("set", "appid", "shopify", "key", "appConstants.pageConfigs.search-results-page.config.show_plus_minus", "value", "true");
        Activity results = results("vendor", "Fjord");
        ViewGroup grid = results.findViewById(R.id.grid_view);
        // The trigger reveals the controls and adds one unit of the option-less product; plus then
        // raises it to 2.
        grid.getChildAt(0).findViewById(R.id.plus_minus_trigger_layout).performClick();
        app.follow(500);
        grid.getChildAt(0).findViewById(R.id.plus_container).performClick();
        List<Product2> cart = CartManager.fetchCart(MyApplication.getInstance().cartDatabase, "");
        // Both values go into one string, so a failure shows line count and quantity together.
        assertEquals("1 2", cart.size() + " " + cart.get(0).quantity);
        // The badge counts cart lines, not units: 1 line holding 2 units.
        assertEquals("1", ((TextView) results.findViewById(R.id.cart_badge)).getText().toString());
    }
}
