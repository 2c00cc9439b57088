/*
 * Shows a paged product grid for a keyword, category, vendor or collection handle, taken in
 * onCreate from a deep-link Uri or from intent extras. fetchResults picks one of three AsyncTasks
 * from whichever of categoryId, vendor, keyword or handle is set. Each task fetches one page in
 * the background and stores the returned cursor. Its onPostExecute then appends the page to the
 * shared products list and calls showResults or showNoResults. Sorting, filtering through
 * FilterActivity (request code 1) and scrolling near the end change page, cursor, sortKey or
 * filterQuery and call fetchResults again. A sort or filter change first empties the list and
 * resets page to 1 and cursor to "".
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CollectionNode;
import com.qualaro.model.Product2;
import com.qualaro.model.SortOption;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.SortOptionAdapter;
import com.qualaro.robin.adapter.SubCollectionAdapter;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.robin.network.KartRocketParser;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.ClickTouchListener;
import com.qualaro.widget.other.PopupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends LocalizationActivity {

    LinearLayout loadMoreLayout;
    LinearLayout noProductsLayout;
    LinearLayout filterSortLayout;
    LinearLayout filterLayout;
    LinearLayout sortLayout;
    FrameLayout filterSortSeparatorLayout;
    ProductGridView  productGrid;
    FrameLayout progressWheelLayout;
    LinearLayout subItemsLayout;
    ImageButton displayTypeButton;
    ImageButton shareButton;
    ImageButton searchButton;

    /**
     * Public static flags, set only by readPageConfig and only when their key is present, so a
     * config without a key leaves the value from an earlier read in place.
     */
    public static boolean showPlusMinus, centerContents, showVendor, showSubtitle;

    String categoryId, collectionId, collectionName, title, vendor, filterQuery;
    /**
     * page is 1-based and is sent with every search call. loadNextPage and auto-load raise it, and
     * a sort or filter change sets it back to 1.
     */
    int pageSize = 50, page = 1;
    /**
     * -1 means no sort has been picked. onCreate replaces it with the last label's index when
     * filter and sort are enabled, so with the four built-in options the dialog starts on
     * "Relevance" at index 3.
     */
    int sortIndex = -1;
    /**
     * Upper page bound for HandleSearchTask's auto-load loop. The value comes from
     * "auto_load_max_page" when present.
     */
    int maxAutoPages = 6;
    /**
     * noResults turns true once a page comes back empty, and the scroll listener then stops asking
     * for pages. loadingMore stays true from loadNextPage until hideLoadMore, which blocks a
     * second request while one is in flight.
     */
    boolean noResults = false, loadingMore = false, filterSortEnabled = false, autoLoadPages = false;
    /**
     * Alias sent to the API as the sort order. It changes to the config's "default" or to the
     * alias picked in the sort dialog.
     */
    String sortKey = "relevance";
    /**
     * products holds every page fetched so far, in fetch order. Grid positions index into it for
     * clicks, sharing and the wishlist.
     */
    List<Product2> products = null, productsBuffer;
    Intent intent;
    String keyword;
    List<CollectionNode> subCollections = new ArrayList<>();
    /**
     * Starts as "" rather than null. shareResults, setupSubCollections and the share-button check
     * test its length, and fetchResults tests it for null.
     */
    String handle = "";
    Animation loadAnimation, hideAnimation;
    JSONObject analyticsData;
    /**
     * Paging token from the last response, passed back on the next request. It is reset to ""
     * whenever the list restarts from page 1.
     */
    String cursor = "";
    // wishlist
    CartDatabase wishlistStore;
    PopupHelper dialogHelper;

    private boolean showSubcategories = true;
    /**
     * sortLabels and sortOptions are filled together in the same order, so label i in the dialog
     * maps to option i's alias.
     */
    ArrayList<String> sortLabels = new ArrayList<>();
    ArrayList<SortOption> sortOptions = new ArrayList<>();
    AlertDialog sortDialog;
    /**
     * Path filled in by fetchCategoryUrl and appended to the store URL when a category is shared.
     * It stays "" until that request succeeds.
     */
    String shareUrl="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language must be set before super.onCreate so the localized resources apply to the
        // layout inflated below.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        page = 1;
        productGrid = findViewById(R.id.grid_view);

        //### Init controls
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load_progress);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_progress);
        noProductsLayout = findViewById(R.id.no_products_layout);
        loadMoreLayout = findViewById(R.id.load_more_layout);
        filterLayout = findViewById(R.id.filter_layout);
        sortLayout = findViewById(R.id.sort_layout);
        filterSortLayout = findViewById(R.id.filter_sort_layout);
        filterSortSeparatorLayout = findViewById(R.id.filter_sort_seperator_layout);
        progressWheelLayout = findViewById(R.id.progress_wheel_layout);
        subItemsLayout = findViewById(R.id.linear_sub);
        displayTypeButton = findViewById(R.id.display_type);
        shareButton = findViewById(R.id.share_type);
        searchButton = findViewById(R.id.searchButton);
        // The search button shows by default. When sharing is enabled and a category or handle is
        // present, the end of onCreate swaps it for the share button.
        searchButton.setVisibility(View.VISIBLE);

        //### Init prop
        products = new ArrayList<Product2>();
        productsBuffer = new ArrayList<Product2>();
        filterQuery = "";
        wishlistStore = new CartDatabase(this);
        // These filter lists are static on FilterActivity. Replacing them here drops groups left
        // from an earlier results screen before new ones are loaded.
        FilterActivity.filterGroups = new ArrayList<>();
        FilterActivity.savedFilterGroups = new ArrayList<>();

        //### Display
        progressWheelLayout.setVisibility(View.VISIBLE);
        ProgressWheel progressWheel = findViewById(R.id.progress_wheel);
        progressWheel.setBarColor(Color.parseColor(AppConstants.primaryColor));

        //### read config
        readPageConfig();
        //### Call Clicks
        setGridListeners();

        AppUtils.updateCartBadge(this,this);

        //### Track google
        AnalyticsTracker.trackGoogleScreen("Search Results Page");

        dialogHelper = new PopupHelper();

        //### Process intent
        intent = getIntent();

        Uri data = intent.getData();

        // The app-wide flag can only switch filter and sort on here. The field keeps its default
        // of false otherwise.
        if (AppConfig.filterSortEnabled) {
            filterSortEnabled = true;
        }

        // Check default setting
        if(filterSortEnabled){
            // The bar stays hidden in both branches until showResults has products to show.
            filterSortLayout.setVisibility(View.GONE);
            loadSortOptions();
            if(sortIndex==-1) {
                // The default selection is the last label. If no labels were loaded, the index
                // becomes -1 again.
                sortIndex = sortLabels.size() - 1;
            }
        } else {
            filterSortLayout.setVisibility(View.GONE);
        }

        try {
            // Check for category & search
            if(data!=null){

                // get parameters
                collectionId = data.getQueryParameter("id");
                collectionName = data.getQueryParameter("name");

                // ### Check if global search
                if (data.getQueryParameter("q") != null) {
                    keyword = data.getQueryParameter("q");
                    title = keyword;
                    fetchResults();
                }

                // ### Check share collections
                else if(collectionName!=null){
                    // For a shared collection link, "id" serves as both keyword and categoryId.
                    // Because fetchResults checks categoryId first, ProductsLoadTask runs, not the
                    // keyword task.
                    keyword = collectionId;
                    categoryId = collectionId;
                    title = collectionName;
                    fetchResults();
                }

                // ### Check share collection handle
                else if(intent.hasExtra("handle")){
                    handle = intent.getStringExtra("handle");
                    title = handle;
                    fetchResults();
                }

                else {
                    // A Uri with no recognised parameter shows the warning popup, and its OK
                    // button closes the screen.
                    showConnectionError();
                }

            }
            else {
                // ### Keyword search
                if (intent.hasExtra("keyword")) {
                    keyword = intent.getStringExtra("keyword");
                    fetchResults();
                }
                // ### Category search
                else if (intent.hasExtra("categoryString")) {
                    keyword = intent.getStringExtra("categoryString");
                    categoryId = intent.getStringExtra("categoryId");
                    fetchResults();
                }
                // ### Handle search
                else if (intent.hasExtra("handle")) {
                    handle = intent.getStringExtra("handle");
                    fetchResults();
                }
                // ### Vendor search
                else if (intent.hasExtra("vendor")) {
                    vendor = intent.getStringExtra("vendor");
                    fetchResults();
                 }
                else {
                    showConnectionError();
                }

                // Only the extras path takes its title from "toolbarTitle", defaulting to "". The
                // Uri path keeps the keyword, name or handle set above.
                title = intent.getStringExtra("toolbarTitle");
                if (title == null) {
                    title = "";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        //### Set toolbar
        AppUtils.setupToolbarWithTitle(this, title);

        try {
            // The wishlist database is opened here, after the first fetch has started, and each
            // task passes wishlistStore to its parser.
            wishlistStore.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        filterLayout.setOnClickListener((view) -> openFilter(view));

        shareButton.setOnClickListener((view) ->shareResults(view));

        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener((view) ->openSearch(view));

        displayTypeButton.setOnClickListener((view) ->toggleDisplayType(view));

        sortLayout.setOnClickListener((view) ->openSort(view));

        // Sharing needs a category or a handle. Example: a handle of "summer" shows the share
        // button and hides search, while a plain keyword search keeps search visible.
        if(AppConfig.shareEnabled) {
            if(categoryId!=null) {
                // This starts the share URL request at once so the path is ready by the time the
                // user taps share.
                fetchCategoryUrl();
            }
            if (categoryId == null && handle.length()==0) {
                shareButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
            }
        }

    }

    private void openFilter(View view){
        // FilterActivity opens only when some filter groups exist. Its result comes back in
        // onActivityResult with request code 1.
        if(FilterActivity.filterGroups.size()>0) {
            Intent intent = new Intent(SearchResultsActivity.this, FilterActivity.class);
            intent.putExtra("keyword", keyword);
            startActivityForResult(intent, 1);
        }

    }

    private void shareResults(View view){
        // A category is shared as the store URL plus shareUrl, which is just the store URL if
        // fetchCategoryUrl has not answered. A handle is shared as storeUrl + "/collections/" +
        // handle. With neither, the tap does nothing.
        if (categoryId != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, (AppConstants.storeUrl+shareUrl));
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        } else if (handle.length() > 0) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, (AppConstants.storeUrl+"/collections/" + handle));
            startActivity(Intent.createChooser(sendIntent, "Share via"));
        }
    }

    private void openSearch(View view){
        Intent intent = new Intent(SearchResultsActivity.this, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void toggleDisplayType(View view){
        try {
            // Display type 1 is the grid. Switching to 0 gives a single-column list with 1dp
            // spacing, and the icon then offers the grid. Switching back gives 4 columns on
            // tablets or 2 on phones, with 4dp spacing.
            if (AppConstants.getDisplayType(SearchResultsActivity.this)==1) {
                AppConstants.setDisplayType(SearchResultsActivity.this, 0);
                displayTypeButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_grid));
                productGrid.setNumColumns(1);
                productGrid.setVerticalSpacing(AppUtils.dpToPx(1.0));
            } else {
                displayTypeButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_action_list));
                AppConstants.setDisplayType(SearchResultsActivity.this, 1);
                // Check layout type
                if (AppUtils.isTablet(this)) {
                    productGrid.setNumColumns(4);
                }
                else {
                    productGrid.setNumColumns(2);
                }
                productGrid.setVerticalSpacing(AppUtils.dpToPx(4.0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openSort(View view){
        // The sort dialog only opens once at least one product has loaded.
        if(products.size()>0) {
            showSortDialog();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openFilter uses, so this handles a filter result only.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                productGrid.setVisibility(View.GONE);
                subItemsLayout.setVisibility(View.GONE);
                noProductsLayout.setVisibility(View.GONE);
                progressWheelLayout.setVisibility(View.VISIBLE);
                filterQuery = data.getStringExtra("filter");
                // A filter string of "{}" is an empty JSON object, so it is stored as "" and the
                // search runs with no filter.
                if (filterQuery.equals("{}")) {
                    filterQuery = "";
                }
                //### refresh products and fetch results
                products = new ArrayList<Product2>();
                productsBuffer = new ArrayList<Product2>();
                page = 1;
                cursor = "";
                noResults = false;
                fetchResults();
            }
        }
    }

    @Override
    public void onResume() {
        // The badge is refreshed each time the screen comes back to the front, so cart changes
        // made on other screens show here.
        AppUtils.updateCartBadge(this,this);
        super.onResume();
    }

    private void readPageConfig() {
        try {
            // Nothing is read unless the "search-results-page" entry exists. A value getBoolean or
            // getInt cannot convert throws, and the catch below skips every key after it.
            if(AppConstants.pageConfigs.has("search-results-page")) {
                JSONObject pageData = AppConstants.pageConfigs.getJSONObject("search-results-page");
                JSONObject config = pageData.getJSONObject("config");
                if (config.has("remember_chosen_filters")) {
                    AppConfig.rememberChosenFilters = config.getBoolean("remember_chosen_filters");
                }
                if (pageData.getJSONObject("config").has("show_subcategories"))
                    showSubcategories = config.getBoolean("show_subcategories");

                if (pageData.getJSONObject("config").has("show_plus_minus"))
                    showPlusMinus = config.getBoolean("show_plus_minus");

                if (pageData.getJSONObject("config").has("center_contents"))
                    centerContents = config.getBoolean("center_contents");

                if (pageData.getJSONObject("config").has("show_vendor"))
                    showVendor = config.getBoolean("show_vendor");

                if (pageData.getJSONObject("config").has("show_subtitle"))
                    showSubtitle = config.getBoolean("show_subtitle");

                // Unlike the other keys, this one is reset to false when absent, so related
                // products follow only this page's config.
                if(config.has("related_products_enabled")) {
                    AppConfig.relatedProductsEnabled = config.getBoolean("related_products_enabled");
                } else {
                    AppConfig.relatedProductsEnabled = false;
                }

                if (config.has("hideOutOfStock")) {
                    AppConfig.hideOutOfStock = config.getBoolean("hideOutOfStock");
                }

                if (config.has("auto_load_pages")) {
                    autoLoadPages = config.getBoolean("auto_load_pages");
                }

                if (config.has("auto_load_max_page")) {
                    maxAutoPages = config.getInt("auto_load_max_page");
                }

                // The whole config object also goes to the grid, which reads its own keys from it.
                productGrid.setConfig(config);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void loadSortOptions(){
        try {
            sortLabels=new ArrayList<>();
            sortOptions=new ArrayList<>();
            if(AppConfig.filterSortConfig.has("sort")) {
                JSONArray sortOptionsData=null;
                try {
                    // "qvalues" is used only when neither a category nor a handle is set and the
                    // key exists. A JSONException on that path falls back to "values".
                    if(categoryId==null && handle==null && AppConfig.filterSortConfig.getJSONObject("sort").has("qvalues")) {
                        sortOptionsData = AppConfig.filterSortConfig.getJSONObject("sort").getJSONArray("qvalues");
                    } else {
                        sortOptionsData = AppConfig.filterSortConfig.getJSONObject("sort").getJSONArray("values");
                    }
                } catch (JSONException e) {
                    sortOptionsData = AppConfig.filterSortConfig.getJSONObject("sort").getJSONArray("values");
                }
                for (int i = 0; i < sortOptionsData.length(); i++) {
                    JSONObject sortData = sortOptionsData.getJSONObject(i);
                    SortOption sortOption = new SortOption();
                    sortOption.setAlias(sortData.getString("alias"));
                    sortOption.setTitle(sortData.getString("title"));
                    sortOptions.add(sortOption);
                    sortLabels.add(sortOption.getTitle());
                }
                // Without a "default" key, sortKey stays at "relevance" or at whatever it held
                // before.
                if(AppConfig.filterSortConfig.getJSONObject("sort").has("default")) {
                    sortKey = AppConfig.filterSortConfig.getJSONObject("sort").getString("default");
                }
            } else {
                loadDefaultSortOptions();
            }
        } catch (Exception ex){
            // Any parse error, such as an entry missing "alias" or "title", throws away the partly
            // built lists and uses the four built-in options.
            loadDefaultSortOptions();
            ex.printStackTrace();
        }
    }

    private void loadDefaultSortOptions(){
        sortLabels=new ArrayList<>();
        sortOptions=new ArrayList<>();
        SortOption sortOption = new SortOption();
        sortOption.setAlias("recent");
        sortOption.setTitle("What's New");
        sortOptions.add(sortOption);
        sortOption = new SortOption();
        sortOption.setAlias("pricea");
        sortOption.setTitle("Price - Low to High");
        sortOptions.add(sortOption);
        sortOption = new SortOption();
        sortOption.setAlias("priced");
        sortOption.setTitle("Price - High to Low");
        sortOptions.add(sortOption);
        sortOption = new SortOption();
        sortOption.setAlias("relevance");
        sortOption.setTitle("Relevance");
        sortOptions.add(sortOption);
        // The labels are built from the option list after it is filled, so both lists share one
        // order.
        for(SortOption option : sortOptions){
            sortLabels.add(option.getTitle());
        }
    }

    private void showSortDialog(){
        try {

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.template_sort, null);
            ListView sortOptionsLV = promptView.findViewById(R.id.sort_params_listview);

            final SortOptionAdapter adapter = new SortOptionAdapter(SearchResultsActivity.this);
            adapter.setItems(sortLabels);
            // The stored sortIndex marks the current choice when the dialog opens again.
            adapter.setSelectedIndex(sortIndex);
            sortOptionsLV.setAdapter(adapter);

            sortOptionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    sortIndex = i;
                    adapter.setSelectedIndex(i);
                    adapter.notifyDataSetChanged();

                    // The list position doubles as an index into sortOptions. This relies on
                    // sortLabels and sortOptions having the same order.
                    sortKey = sortOptions.get(i).getAlias();

                    //### refresh products and fetch results
                    products.clear();
                    page = 1;
                    cursor = "";
                    noResults = false;
                    productGrid.setVisibility(View.GONE);
                    progressWheelLayout.setVisibility(View.VISIBLE);
                    noProductsLayout.setVisibility(View.GONE);
                    subItemsLayout.setVisibility(View.GONE);
                    dismissSortDialog();
                    fetchResults();
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            alertDialogBuilder.setView(promptView);

            // Show Dialog
            sortDialog = alertDialogBuilder.create();
            sortDialog.show();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void dismissSortDialog() {
        // sortDialog is assigned in showSortDialog, and this is only called from that dialog's
        // item click, so it is set by then.
        if(sortDialog.isShowing())
            sortDialog.dismiss();
    }

    private void loadRelatedProducts(int productIndex) {
        try {
            if(AppConfig.relatedProductsEnabled) {
                // Copy products list
                List<Product2> productsSublist = new ArrayList<>();
                productsSublist.addAll(products);
                productsSublist.remove(productIndex);
                // Shuffle
                Collections.shuffle(productsSublist);
                List<Product2> finalProducts = new ArrayList<>();
                for(int j=0;j<productsSublist.size() && j!=10;j++) {
                    finalProducts.add(productsSublist.get(j));
                }
                // Stored globally before navigation, so the list is in place when the product
                // screen opens.
                AppConfig.relatedProducts = finalProducts;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setGridListeners() {

        productGrid.setOnItemClickedListener(new ProductGridView.OnItemClickedListener() {
            @Override
            public void onItemClicked(int i) {
                Product2 product = products.get(i);
                // Load related products
                loadRelatedProducts(i);
                // Open product
                LinkNavigator.openProduct(SearchResultsActivity.this, product.id, "Search Results");
            }

            @Override
            public void onCartUpdated(Product2 product, boolean optionsSelected) {
                AppUtils.updateCartBadge(SearchResultsActivity.this,SearchResultsActivity.this);
            }

            @Override
            public void onShareClicked(int i) {
                shareProduct(i);
            }

            @Override
            public void onWishlistClicked(int i) {
                // Toggle the product in the wishlist
                if(!CartManager.isInWishlist(products.get(i).getProductId(), wishlistStore)) {
                    CartManager.addToWishlist(products.get(i), wishlistStore);
                    analyticsData = new JSONObject();
                    try {
                        analyticsData.put("Name", products.get(i).getName());
                        analyticsData.put("App Name", AppConstants.appName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AnalyticsTracker.trackEvent("Added To Wishlist", analyticsData, SearchResultsActivity.this);
                    Toast.makeText(SearchResultsActivity.this, getResources().getString(R.string.item_added_wishlist), Toast.LENGTH_SHORT).show();
                }
                else {
                    CartManager.removeFromWishlist(products.get(i).getProductId(), wishlistStore);
                    analyticsData = new JSONObject();
                    try {
                        analyticsData.put("Name", products.get(i).getName());
                        analyticsData.put("App Name", AppConstants.appName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    AnalyticsTracker.trackEvent("Removed From Wishlist", analyticsData, SearchResultsActivity.this);
                    Toast.makeText(SearchResultsActivity.this, getResources().getString(R.string.item_removed_wishlist), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemRemoved(int i) {
                AppUtils.updateCartBadge(SearchResultsActivity.this,SearchResultsActivity.this);
            }

        });

        productGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The check only runs once scrolling stops. Loading starts when the last visible
                // position is within 11 of the end. Example: with 50 items, position 39 or later
                // triggers the next page.
                if (scrollState == SCROLL_STATE_IDLE) {
                    int position = productGrid.getLastVisiblePosition();
                    if (position >= (productGrid.getCount() - 1 - 10) && !loadingMore && !noResults) {
                        loadNextPage();
                    }//load next page
                    else if(position >= (productGrid.getCount() - 1 - 10) && !loadingMore && noResults){
                        hideLoadMore();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

    }

    private void showResults() {
        try {
            setupSubCollections();
            productGrid.setVisibility(View.VISIBLE);
            progressWheelLayout.setVisibility(View.GONE);
            // Any page after the first was started by loadNextPage or auto-load, so this clears
            // the footer and the loadingMore flag.
            if (page > 1) hideLoadMore(); //### Hide load more
            productGrid.heightLocked = true;
            // Check layout type
            if (AppUtils.isTablet(this)) {
                // Column count follows the stored display type: 1 gives 4 columns on tablets or 2
                // on phones, and any other value gives 1 column.
                productGrid.numColumns = AppConstants.getDisplayType(this) == 1 ? 4 : 1;
            } else {
                productGrid.numColumns = AppConstants.getDisplayType(this) == 1 ? 2 : 1;
            }

            // setItems runs in a later main-thread message, after this method has applied the
            // visibility and column changes.
            new Handler().postDelayed(() -> renderGrid(), 1);

            if (filterSortEnabled) {

                // The filter button and its separator hide when no filter groups exist, leaving
                // only sort in the bar.
                if(FilterActivity.filterGroups.size()==0){
                    filterLayout.setVisibility(View.GONE);
                    filterSortSeparatorLayout.setVisibility(View.GONE);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                    filterSortSeparatorLayout.setVisibility(View.VISIBLE);
                }
                filterSortLayout.setVisibility(View.VISIBLE);
            } else {
                filterSortLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    private void renderGrid(){
        // The full list of every page fetched so far is passed each time, not just the newest
        // page.
        productGrid.setItems(products, "Grid");
    }

    void hideLoadMore(){
        loadMoreLayout.setVisibility(View.GONE);
        loadingMore = false;
    }

    void loadNextPage() {
        // page goes up before the request, so the task asks for the following page along with the
        // stored cursor.
        page++;
        loadingMore = true;
        loadMoreLayout.setVisibility(View.VISIBLE);
        fetchResults();
    }

    private void fetchResults() {
        //### Fix cursor null
        if(cursor==null){
            cursor="";
        }

        // The first set field wins: categoryId, then vendor, then keyword, then handle. While
        // handle holds its initial "", the last branch runs whenever the other three are null.
        if (categoryId != null) {
            new ProductsLoadTask().execute();
        } else if (vendor != null) {
            new ProductsLoadTask().execute();
        } else if (keyword != null) {
            new KeywordSearchTask().execute();
        } else if (handle != null) {
            new HandleSearchTask().execute();
        }
    }

    private void shareProduct(int index) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Example message: check_out_text + "Blue Shirt" + " on " + appName + "! " + product URL.
        String productMessage = getResources().getString(R.string.check_out_text) + products.get(index).getName() + " on " + AppConstants.appName + "! " + products.get(index).getUrl();
        sendIntent.putExtra(Intent.EXTRA_TEXT, productMessage);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via_text)));
    }

    private void showConnectionError() {
        PopupHelper dialogHelper = new PopupHelper();
        dialogHelper.showOptionalTitlePopup(SearchResultsActivity.this,
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.internet_trouble_text));
        // OK closes the screen, and cancel leaves it open with nothing loaded.
        dialogHelper.setCallback(new PopupHelper.PopupCallback() {
            @Override
            public void onOk() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });

    }

    private void showNoResults() {
        hideLoadMore();
        // Once set, the scroll listener asks for no more pages until a sort or filter change
        // clears it.
        noResults = true;
        // The empty-state view appears only when no page has brought products, also when
        // auto-load went past page 1. After results, an empty page just marks the end of paging.
        if (products.size() == 0) {
            progressWheelLayout.setVisibility(View.GONE);
            noProductsLayout.setVisibility(View.VISIBLE);
        }
    }

    // Load the category's share url
    private void fetchCategoryUrl() {
        // The category id is URL-encoded into the query. On success the response "url" becomes
        // shareUrl, and a missing key or a failure leaves it "".
        ApiClient.get( AppConstants.apiBaseUrl+ "/v1/search_category_by_id?" + "id=" + Uri.encode(categoryId) + "&appid=" + AppConstants.appId, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    shareUrl = data.getString("url");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    shareUrl="";
                }
            }

            @Override
            public void onFailure(String message){
            }

        });


    }


    /**
     * Depth-first search through nodes of type "url" (case-insensitive) for one whose URL contains
     * "/collections/" + handle. It returns that node's children. Nodes of other types are not
     * searched below. A node that throws is skipped, and an empty list means no match.
     */
    private List<CollectionNode> findSubCollection(String handle, List<CollectionNode> collectionNodes) {
        try {
            if (collectionNodes == null)
                return new ArrayList<>();

            for (int i = 0; i < collectionNodes.size(); i++) {
                try {
                    if (collectionNodes.get(i).getType().equalsIgnoreCase("url")) {
                        String findUrl = "/collections/" + handle;
                        if (collectionNodes.get(i).getUrl().contains(findUrl)) {
                            // The first match ends the search, even when its child list is empty.
                            return collectionNodes.get(i).getChildren();
                        } else {
                            // A child list is used only if the deeper search found something,
                            // otherwise the loop moves on to the next sibling.
                            List<CollectionNode> subCollectionNodes = findSubCollection(handle, collectionNodes.get(i).getChildren());
                            if (subCollectionNodes.size() > 0)
                                return subCollectionNodes;
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    private void setupSubCollections() {
        RecyclerView horizontalRecyclerView = findViewById(R.id.subitems_horrizontal_list);
        // Subcategories only apply to handle searches with showSubcategories on. This runs again
        // for each page rendered.
        if (showSubcategories && handle.length() > 0) {
            subCollections = findSubCollection(handle, AppConfig.getCollectionNodes());
            if (subCollections.size() > 0) {
                horizontalRecyclerView.setVisibility(View.VISIBLE);
                subItemsLayout.setVisibility(View.VISIBLE);
                RecyclerView.LayoutManager horizontalLayoutManager
                        = new LinearLayoutManager(SearchResultsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                horizontalRecyclerView.setLayoutManager(horizontalLayoutManager);
                final SubCollectionAdapter subCollectionAdapter = new SubCollectionAdapter(SearchResultsActivity.this, subCollections);
                subCollectionAdapter.setItems(subCollections);
                // Each rendered page comes here; only the first adds the tap listener.
                boolean listening = horizontalRecyclerView.getAdapter() != null;
                horizontalRecyclerView.setAdapter(subCollectionAdapter);

                if (!listening) horizontalRecyclerView.addOnItemTouchListener(
                        new ClickTouchListener(this, (view, position) -> openSubCollection(view, position)));
            } else {
                horizontalRecyclerView.setVisibility(View.GONE);
                subItemsLayout.setVisibility(View.GONE);
            }
        } else {
            horizontalRecyclerView.setVisibility(View.GONE);
            subItemsLayout.setVisibility(View.GONE);
        }


    }

    private void openSubCollection(View view, int childPosition) {
        ActionItem actionItem = new ActionItem();
        // The tapped node becomes an ActionItem with its title, type and URL, and LinkNavigator
        // opens it.
        CollectionNode collectionNode = subCollections.get(childPosition);
        actionItem.setTitle(collectionNode.getTitle());
        actionItem.setType(collectionNode.getType());
        actionItem.setValue(collectionNode.getUrl());
        LinkNavigator.openAction(this, this, actionItem, "Sub Collections");
    }


    //### Load products of a category or vendor
    public class ProductsLoadTask extends AsyncTask<String, String, Void> {

        /**
         * This field shadows the activity's products and holds only this page. It starts empty, so
         * a failed request leads to showNoResults.
         */
        List<Product2> products = new ArrayList<Product2>();

        @Override
        protected Void doInBackground(String... strings) {
            try {
                JSONObject response = null;
                // Category takes priority over vendor, the same order as fetchResults. Both calls
                // send the current page, filter, sort alias and cursor.
                if (categoryId != null) {
                    response = ApiClient.searchByCategory(categoryId, page, filterQuery, sortKey, cursor);
                } else if (vendor != null) {
                    response = ApiClient.searchByVendor(vendor, page, filterQuery, sortKey, cursor);
                }
                //#### Parse products
                if(response!=null) {
                    products = ProductParser.parseProducts(response, wishlistStore, false);
                    if(response.has("cursor")) {
                        // The cursor is written to the activity field from the background thread
                        // so that the next page's request sends it.
                        cursor = response.getString("cursor");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void t) {
            //### Check results
            if(products!=null) {
                if (products.size() > 0) {
                    //### Append new results to products ###//
                    SearchResultsActivity.this.products.addAll(products);
                    //### Render grid
                    showResults();
                } else {
                    showNoResults();
                }
            } else {
                showNoResults();
            }

        }
    }

    public class KeywordSearchTask extends AsyncTask<String, String, Void> {

        List<Product2> products = new ArrayList<Product2>();
        JSONObject response;

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // A null response gives an empty page, and the empty-state path follows.
                response = ApiClient.searchByKeyword(keyword, page, filterQuery, sortKey, cursor);
                //#### Parse products
                if(response!=null) {
                    // Unlike ProductsLoadTask, this call passes true as the parser's last
                    // argument.
                    products = ProductParser.parseProducts(response, wishlistStore, true);
                    if(response.has("cursor")) {
                        cursor = response.getString("cursor");
                    }
                } else {
                    products = new ArrayList<>();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void t) {
            //### Check results
            if(products!=null ) {
                if (products.size() > 0) {
                    //### Append new results to products ###//
                    SearchResultsActivity.this.products.addAll(products);
                    //### Render grid
                    showResults();
                } else {
                    showNoResults();
                }
            } else {
                showNoResults();
            }

        }
    }

    public class HandleSearchTask extends AsyncTask<String, String, Void> {

        List<Product2> products = new ArrayList<Product2>();
        JSONObject response;
        /**
         * Becomes true when openDeeplink starts another screen and finishes this one.
         * onPostExecute then skips the empty view and stops further pages.
         */
        Boolean handled = false;


        @Override
        protected Void doInBackground(String... strings) {
            response = ApiClient.searchByHandle(handle, page, filterQuery, sortKey, cursor);
            //#### Parse products
            if(response!=null) {
                try {
                    // The response title is only used when the title is still null or "".
                    if(response.has("title")
                            && (title==null || title.length() == 0)) {
                        // The response title is used only when the title is still null or "". A
                        // handle or link title set in onCreate is kept.
                        title = response.getString("title");
                        // The toolbar must be updated on the main thread, so the call is posted
                        // there from this background method.
                        runOnUiThread(() -> AppUtils.setToolbarTitle(SearchResultsActivity.this, response.optString("title")));
                    }

                    if(response.has("cursor")) {
                        cursor = response.getString("cursor");
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The parser depends on the platform. Any other platform leaves products as the
                // empty list the task started with.
                if(AppConstants.platform.equals("Shopify")) {
                    products = ProductParser2.parseProducts(response);
                }
                else if(AppConstants.platform.equals("KartRocket")) {
                    products = KartRocketParser.parseProducts(response);
                    // On KartRocket, an empty or null page may be a product or web page, and
                    // openDeeplink checks the response for either.
                    if(products==null) {
                        openDeeplink(response);
                    } else {
                        //### Check if open other pages from category
                        if(products.size()==0) {
                            openDeeplink(response);
                        }
                    }
                }

                if (AppConfig.filterSortEnabled) {
                    // Filters are parsed from each page's response when the app-wide flag is on.
                    ConfigLoader.parseFilters(response);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void t) {

            //### Check results
            if(products==null) {
                // A null page is treated as empty so the branches below can call size().
                products = new ArrayList<>();
            }

            //// check if auto load pages
            if(autoLoadPages) {
                // Auto-load keeps fetching the next page with no scrolling while fewer than 20
                // products have piled up and page is below maxAutoPages. For example, with
                // maxAutoPages 6 and 5 products per page, pages 1 to 4 run, the total reaches 20
                // and the grid is shown. If every page comes back empty, pages 1 to 6 run and then
                // the empty view is shown. Once openDeeplink has left the screen, no page follows.
                SearchResultsActivity.this.products.addAll(products);
                if(SearchResultsActivity.this.products.size()>0) {
                    if(page<maxAutoPages && SearchResultsActivity.this.products.size()<20) {
                        page++;
                        fetchResults();
                    } else {
                        //### Render grid
                        showResults();
                        // Render if filter
                        if(products.size() > 0 && products.size() < 10 && filterQuery.length()>0) {
                            // With a filter applied, a page that adds from 1 to 9 products
                            // triggers one more page after rendering. This repeats on each such
                            // page until a page returns 10 or more products, or none.
                            page++;
                            fetchResults();
                        }
                    }
                } else {
                    // While nothing has loaded, empty pages keep advancing up to maxAutoPages,
                    // unless a deep link already left the screen.
                    if(page<maxAutoPages && !handled) {
                        page++;
                        fetchResults();
                    }else if(!handled) {
                        showNoResults();
                    }
                }

            } else {

                // Without auto-load, one page is handled as the other tasks handle it, apart from
                // the empty view being suppressed after a deep link.
                if (products.size() > 0) {
                    //### Append new results to products ###//
                    SearchResultsActivity.this.products.addAll(products);
                    //### Render grid
                    showResults();
                } else if(!handled) {
                    showNoResults();
                }

            }
        }

        private void openDeeplink(JSONObject response) {
            try {
                // A "product" key opens the product screen with the parsed product set as current.
                // This screen then finishes and handled is set.
                if (response.has("product")) {
                    Intent productIntent = new Intent(SearchResultsActivity.this, ProductDetailsActivity.class);
                    Product2 product = KartRocketParser.parseProduct(response);
                    productIntent.putExtra("source", "Deeplink");
                    AppConfig.setCurrentProduct(product);
                    startActivity(productIntent);
                    SearchResultsActivity.this.finish();
                    handled = true;
                }
                else if(response.has("webpage")) {
                    // When "webpage" is true, the store URL plus handle opens in the in-app
                    // browser. If "webpage" is false, nothing happens and handled stays false.
                    if(response.getBoolean("webpage")) {
                        //## open browser
                        try {

                            String webUrl = AppConstants.storeUrl + handle;
                            //#### Check Mapp config status
                            if(AppConfig.useMappParam) {
                                // The mapp flag joins with "&" if the URL already has a query.
                                // Example: handle "about?ref=1" gives storeUrl +
                                // "about?ref=1&mapp=1".
                                if(webUrl.contains("?")) {
                                    webUrl+="&mapp=1";
                                } else {
                                    webUrl+="?mapp=1";
                                }
                            }

                            Intent browserIntent = new Intent(SearchResultsActivity.this, BrowserActivity.class);
                            browserIntent.putExtra("source", "Deeplink");
                            browserIntent.putExtra("url", webUrl);
                            browserIntent.putExtra("screenName", "");

                            startActivity(browserIntent);
                            SearchResultsActivity.this.finish();
                            handled = true;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }



}
