/*
 * Builds the home screen from the "home" page configuration. That page is shown either as a web
 * page, in an in-app BrowserFragment or a Chrome Custom Tab, or as a DynamicFragment. Around it
 * come optional bottom tabs, toolbar buttons, a side drawer, a floating button and a snowfall
 * overlay. onCreate loads the configuration into pageConfig before any setup step, because every
 * later step reads it; toolbar is assigned only inside setupToolbar, which runs only when the
 * network is connected. Lifecycle callbacks resume, pause and destroy the current
 * DynamicFragment's web views and re-check the cart table. Tab icons download on a background task
 * and are applied on the UI thread.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.boldsubscription.ChatLauncher;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.AppConfig;
import com.qualaro.model.TabItem;
import com.qualaro.model.AppConstants;
import com.qualaro.model.ActionItem;
import com.qualaro.model.Page;
import com.qualaro.carplus.R;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.fragments.BrowserFragment;
import com.qualaro.robin.fragments.DrawerFragment;
import com.qualaro.robin.fragments.DynamicFragment;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.SearchLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HomeActivity extends LocalizationActivity {

    /**
     * Filled from the tab list in setupBottomNavigation; setTabIcon later replaces each item's
     * placeholder drawable by index.
     */
    AHBottomNavigation bottomNavigation;
    /**
     * Set only by showBrowserFragment, so it stays null when the page is rendered as a
     * DynamicFragment or opened in a Custom Tab.
     */
    BrowserFragment browserFragment;
    CartDatabase cartDbHelper;
    DrawerLayout drawerLayout;
    LinearLayout drawerLinearLayout;
    /**
     * Reused for each tab switch; the other fragment transactions in this class use local
     * variables instead.
     */
    FragmentTransaction fragmentTransaction;
    SnowfallView snowfallView;
    Toolbar toolbar;
    /**
     * Shared between the tab-selection listener and TabIconLoaderTask, which both index it by tab
     * position.
     */
    List<TabItem> tabs;
    /**
     * True for three seconds after the exit toast is shown; a second back press inside that window
     * finishes the activity.
     */
    boolean backPressedOnce = false;
    /**
     * The DynamicFragment most recently added to home_fragment; the lifecycle callbacks reach its
     * web views through this field.
     */
    DynamicFragment currentFragment;
    FrameLayout navigationLayout;
    SearchLayout searchBar;
    /**
     * The "home" page configuration; almost every setup method reads it, so it must be set before
     * they run.
     */
    Page pageConfig;
    /**
     * Holds the "home-drawer" page loaded in setupDrawer, exposed through getPendingConfig.
     */
    Page pendingConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so that the layout inflated below uses the
        // selected locale's resources.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        drawerLinearLayout = findViewById(R.id.drawer_linearlayout);

        drawerLayout = findViewById(R.id.drawer);
        cartDbHelper = new CartDatabase(this);

        bottomNavigation = findViewById(R.id.navigation);
        navigationLayout = findViewById(R.id.navigation_layout_home);

        snowfallView = findViewById(R.id.snowfall_view);
        AnalyticsTracker.trackGoogleScreen("Home Page");

        // The snowfall overlay is shown only when the app-wide flag is on; otherwise it is removed
        // from layout with GONE.
        if (AppConfig.snowfallEnabled) {

            snowfallView.setVisibility(View.VISIBLE);
        } else {
            snowfallView.setVisibility(View.GONE);
        }
        // Cart and wishlist syncing needs a signed-in customer and at least one of the two sync
        // flags.
        if (CustomerSession.getCustomer() != null) {
            if (AppConfig.cartSyncEnabled || AppConfig.wishlistSyncEnabled) {
                ApiClient.syncData();
            }
        }
        // pageConfig is first set to an empty Page, so if loadPage throws, the later calls still
        // run against that empty object.
        try {
            pageConfig = new Page();
            pageConfig = ConfigLoader.loadPage("home");
            setPageConfig(pageConfig);

        } catch (final Exception e) {
            e.printStackTrace();
        }

        searchBar = findViewById(R.id.home_search_bar);
        searchBar.setOnClickListener(this::openSearch);
        searchBar.setHint(LanguageUtils.translate("def_key_searchbox_hint"));
        // A browser page is shown in-app when the config asks for that or when no Chrome build is
        // installed; otherwise it opens in a Custom Tab and this activity closes.
        if (pageConfig.usesBrowser()) {
            try {
                if (pageConfig.isInAppBrowser()) {
                    showBrowserFragment();
                } else if (AppUtils.isPackageInstalled(this, "com.android.chrome") ||
                        AppUtils.isPackageInstalled(this, "com.chrome.dev") ||
                        AppUtils.isPackageInstalled(this, "com.chrome.beta")) {
                    // The Custom Tab takes the configured toolbar colour, a title, the default
                    // share item and a hiding URL bar.
                    final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    builder.setToolbarColor(Color.parseColor(AppConstants.toolbarColor));
                    builder.addDefaultShareMenuItem();
                    builder.enableUrlBarHiding();
                    final CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Chrome is preferred over its dev build, and dev over beta; the outer check
                    // guarantees at least one of them is installed.
                    if (AppUtils.isPackageInstalled(this, "com.android.chrome"))
                        customTabsIntent.intent.setPackage("com.android.chrome");
                    else if (AppUtils.isPackageInstalled(this, "com.chrome.dev"))
                        customTabsIntent.intent.setPackage("com.chrome.dev");
                    else {
                        if (AppUtils.isPackageInstalled(this, "com.chrome.beta")) {
                            customTabsIntent.intent.setPackage("com.chrome.beta");
                        }
                    }

                    customTabsIntent.launchUrl(this, Uri.parse(pageConfig.getUrl()));
                    // The home activity finishes 200 ms after the tab is launched, so going back
                    // from the Custom Tab does not return here.
                    new Handler().postDelayed(this::closeActivity, 200);
                } else {
                    showBrowserFragment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Non-browser pages are rendered by a DynamicFragment built for the "home" page id;
            // that fragment also becomes the target of the web-view lifecycle handling.
            currentFragment = DynamicFragment.newInstance("home");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.home_fragment, currentFragment);
            transaction.commitAllowingStateLoss();
        }
        // The bottom bar container is hidden when the page has no tabs, and setupBottomNavigation
        // is then never called.
        if (this.pageConfig.hasBottomNav()) {

            navigationLayout.setVisibility(View.VISIBLE);
            setupBottomNavigation();
        } else {
            navigationLayout.setVisibility(View.GONE);
        }
        // When offline, the warning dialog is shown instead and toolbar remains unassigned, so
        // later toolbar calls in onCreate throw into their catch blocks.
        if (AppUtils.isNetworkConnected(this))
            setupToolbar();
        else
            showNoInternetDialog();

        // Without a drawer, the drawer is locked closed, the navigation icon is cleared and the
        // title is centred in the space the icon used.
        if (pageConfig.isDrawerEnabled()) {
            setupDrawer();
        } else {

            try {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                toolbar.setNavigationIcon(null);
                final FontTextView toolbarTitle = findViewById(R.id.toolbar_title);
                toolbarTitle.setGravity(Gravity.CENTER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs after the toolbar and drawer so it sees the final pageConfig; it only reads
        // getFabData.
        setupFloatingButton();

        // The splash URL is loaded here only once; loadSplashUrl clears it after use.
        if (AppConfig.splashUrlEnabled) {
            loadSplashUrl();
        }
    }

    /**
     * Bound as the search bar's click handler; it opens SearchActivity with no extra data.
     */
    private void openSearch(View view) {
        final Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Posted through a Handler after the Custom Tab launch.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Adds a BrowserFragment for the page URL to the browser_fragment container; the third
     * argument is passed as true, and the status bar takes the configured colour.
     */
    private void showBrowserFragment() {
        try {
            browserFragment = BrowserFragment.newInstance(pageConfig.getUrl(), pageConfig.isShowControls(), true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.browser_fragment, browserFragment);
            transaction.commitAllowingStateLoss();
            AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.statusBarColor));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        // The locale is re-applied to both the activity and the application context on each
        // resume, so a language picked on another screen takes effect here.
        LanguageUtils.applySelectedLocale(this);
        LanguageUtils.applySelectedLocale(getApplicationContext());
        setLanguage(LanguageUtils.getSelectedLanguage());

        // Re-checks the cart table and refreshes the cart badge every time the screen comes back.
        upgradeCartTable();
        try {
            // Each web view of the current fragment is resumed on its own, so one failing view
            // does not stop the others; null entries are skipped.
            if (currentFragment != null && currentFragment.getWebViews() != null) {
                for (final WebView wv : currentFragment.getWebViews()) {
                    if (wv != null) {
                        try {
                            wv.onResume();
                            wv.resumeTimers();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super.onResume runs after the web views are resumed.
        super.onResume();
    }

    @Override
    protected void onPause() {
        LanguageUtils.applySelectedLocale(this);
        LanguageUtils.applySelectedLocale(getApplicationContext());
        setLanguage(LanguageUtils.getSelectedLanguage());
        // Web views are paused before super.onPause; pauseTimers pauses JavaScript timers for
        // every WebView in the process, not only this one.
        try {
            if (currentFragment != null && currentFragment.getWebViews() != null) {
                for (final WebView wv : currentFragment.getWebViews()) {
                    if (wv != null) {
                        try {
                            wv.onPause();
                            pauseWebView(wv);
                            wv.pauseTimers();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroys the current fragment's web views before the activity is torn down; only
        // currentFragment's views are covered, not those of fragments added earlier by tab
        // switches.
        try {
            if (currentFragment != null && currentFragment.getWebViews() != null) {
                for (final WebView wv : currentFragment.getWebViews()) {
                    if (wv != null) {
                        try {
                            wv.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onDestroy();
    }

    // Invokes WebView.onPause through reflection.
    private void pauseWebView(WebView wv) {
        try {
            // Looks up the public no-argument onPause method on the WebView class and invokes it
            // on wv; any lookup or invocation exception is printed and ignored.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(wv, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of checks: a pending exit wins, then an open drawer is closed, then browser pages ask
     * the fragment whether it is at its start page, and otherwise the toast is shown only while no
     * chat window is open.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finish();
        } else if (drawerLayout.isDrawerOpen(drawerLinearLayout)) {
            drawerLayout.closeDrawers();
        } else if (pageConfig.usesBrowser()) {
            // When the browser fragment is not at home, this press does nothing here, and
            // super.onBackPressed is never called.
            if (browserFragment.isAtHome()) {
                showExitToast();
            }
        } else if (!ChatLauncher.isOpen()) {
            showExitToast();
        }
    }

    /**
     * Starts the double-press window: the flag is set now and cleared after 3 * 1000 = 3000 ms, so
     * a press two seconds later exits and one four seconds later shows the toast again.
     */
    private void showExitToast() {
        Toast.makeText(this, getResources().getString(R.string.press_back_to_exit_message), Toast.LENGTH_SHORT).show();
        backPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 3 * 1000);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent so getIntent returns it; nothing on screen is rebuilt.
        setIntent(intent);
    }

    void setupFloatingButton() {
        try {
            FloatingActionButton fab = findViewById(R.id.fab);
            // The button shows only when the page has FAB data; its tint comes from
            // AppConstants.fabColor.
            if (pageConfig.getFabData() != null) {

                fab.setVisibility(View.VISIBLE);
                fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AppConstants.fabColor)));
                fab.setOnClickListener(this::onFloatingButtonClick);
            } else {

                fab.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies name, type and value out of the FAB JSON into an ActionItem and hands it to
     * LinkNavigator with the source label "Floating Button"; a missing key throws and is printed.
     */
    private void onFloatingButtonClick(View view) {
        try {
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle(pageConfig.getFabData().getString("name"));
            actionItem.setType(pageConfig.getFabData().getString("type"));
            actionItem.setValue(pageConfig.getFabData().getString("value"));
            LinkNavigator.openAction(this, this, actionItem, "Floating Button");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupBottomNavigation() {
        try {
            FontTextView toolbarTitle = findViewById(R.id.toolbar_title);
            // tabs starts empty so TabIconLoaderTask has a list to walk even when the config has
            // no tabs.
            tabs = new ArrayList<>();

            if (pageConfig.getTabs() != null) {
                tabs = pageConfig.getTabs();
                // Accent, background and icon colours are shared by all tabs and read from
                // TabItem's static fields, not from each item.
                bottomNavigation.setAccentColor(Color.parseColor(TabItem.accentColor));
                bottomNavigation.setDefaultBackgroundColor(Color.parseColor(TabItem.backgroundColor));

                for (int i = 0; i < tabs.size(); i++) {
                    TabItem tabItem = tabs.get(i);
                    // Every tab starts with the notification drawable as a placeholder until its
                    // downloaded icon arrives.
                    AHBottomNavigationItem item = new AHBottomNavigationItem(tabItem.getTitle(), R.drawable.notification);
                    item.setColor(Color.parseColor(TabItem.iconColor));
                    item.setTitle(tabItem.getTitle());
                    bottomNavigation.addItem(item);
                }

                // Runs after all items are added, because the task sets icons by index through
                // bottomNavigation.getItem.
                new TabIconLoaderTask().execute();

                bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                    @Override
                    public boolean onTabSelected(int position, boolean wasSelected) {

                        // Each selection, even a re-selection of the current tab, adds a new
                        // DynamicFragment on top of the earlier ones in home_fragment instead of
                        // replacing them, and updates the toolbar title.
                        String pageId = tabs.get(position).getPageId();
                        toolbarTitle.setText(tabs.get(position).getTitle());
                        currentFragment = DynamicFragment.newInstance(pageId);
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.home_fragment, currentFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread by TabIconLoaderTask; index must be a valid item position in
     * bottomNavigation.
     */
    public void setTabIcon(int index, Drawable icon) {
        bottomNavigation.getItem(index).setDrawable(icon);
    }

    // Adds the custom_attributes column to cart tables created before it existed.
    void upgradeCartTable() {
        try {
            // The cart badge is refreshed first, even when the table does not exist yet.
            AppUtils.updateCartBadge(this, this);

            if (cartDbHelper.tableExists()) {
                try {
                    if (!CartManager.hasCustomAttributes(cartDbHelper)) {
                        Log.d("TABLE", "custom_attribute illa");
                        // The new column's default is the encoded form of an empty JSON object, so
                        // rows already in the table read that value after the upgrade.
                        final JSONObject empty = new JSONObject();
                        final String customAttributes = CartManager.encodeAttributes(empty);
                        final SQLiteDatabase db = cartDbHelper.getReadableDatabase();
                        // Builds roughly ALTER TABLE cart ADD COLUMN custom_attributes VARCHAR
                        // DEFAULT '<encoded>'; the encoded value is placed inside the quotes as
                        // is.
                        final String addColumnSql = "ALTER TABLE " + "cart" + " ADD COLUMN " + "custom_attributes" + " VARCHAR "
                                + "DEFAULT" + " '" + customAttributes + "'";
                        db.execSQL(addColumnSql);
                        Log.d("TABLE", "cart table upgraded");
                    } else {
                        Log.d("TABLE", "custom_attribute iruku");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupDrawer() {
        try {
            // toolbar is dereferenced first, so when setupToolbar was skipped the whole drawer
            // setup falls into the catch block.
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_menu_white));
            toolbar.setNavigationOnClickListener(v -> toggleDrawer(v));
            drawerLayout.setDrawerShadow(R.mipmap.drawer_left_shadow, Gravity.START);
            // Sizes the drawer before the drawer page and fragment are created.
            sizeDrawer(this, drawerLinearLayout);
            drawerLayout.setDrawerShadow(R.mipmap.drawer_left_shadow, Gravity.START);

            // The drawer's own page configuration is stored as the pending config before the
            // DrawerFragment is attached with drawerMode true and a "drawer" argument.
            Page pageItem = ConfigLoader.loadPage("home-drawer");
            setPendingConfig(pageItem);
            final Bundle data = new Bundle();
            data.putBoolean("drawer", true);
            DrawerFragment drawerFragment = new DrawerFragment();
            drawerFragment.drawerMode = true;
            drawerFragment.setArguments(data);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace swaps out whatever fragment the drawer container held, so calling
            // setupDrawer again leaves a single drawer fragment.
            transaction.replace(R.id.drawer_linearlayout, drawerFragment, null);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The navigation icon always opens the drawer; closing it is left to back presses or gestures.
     */
    private void toggleDrawer(View v) {
        drawerLayout.openDrawer(drawerLinearLayout);
    }


    /**
     * The drawer is the screen width minus a 120 dp margin, but never narrower than 170 dp on
     * tablets or 200 dp on phones. If dpToPx(120) gives 360 and dpToPx(200) gives 600, a 1080 px
     * phone gets 720 px, while a 720 px phone gets 600 px because 360 is below the limit.
     */
    private void sizeDrawer(Context context, LinearLayout drawerLinearLayout) {
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int sideMargin = AppUtils.dpToPx(120);
        int widthLimit = AppUtils.isTablet(context) ? AppUtils.dpToPx(170) : AppUtils.dpToPx(200);
        if (screenWidth - sideMargin < widthLimit) {
            final DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerLinearLayout.getLayoutParams();
            params.width = widthLimit;
            drawerLinearLayout.setLayoutParams(params);
            drawerLinearLayout.requestLayout();
        } else {
            final DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerLinearLayout.getLayoutParams();
            params.width = (screenWidth - sideMargin);
            drawerLinearLayout.setLayoutParams(params);
            drawerLinearLayout.requestLayout();
        }
    }

    private void loadSplashUrl() {
        try {
            // Loads the URL that the splash screen left behind in an off-screen WebView with
            // caching disabled, then clears the static URL so later home screens do not load it
            // again.
            if (SplashScreenActivity.currentUrl.length() > 0) {
                final WebView splashWebView = new WebView(this);
                WebSettings webSettings = splashWebView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                splashWebView.loadUrl(SplashScreenActivity.currentUrl);
                SplashScreenActivity.currentUrl = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.home_toolbar);

        // When the page disables the toolbar it is hidden, and the buttons and badge setup below
        // are skipped.
        if (pageConfig.isToolbarEnabled()) {
            try {
                setSupportActionBar(toolbar);
                toolbar.setContentInsetStartWithNavigation(0);
                // A failure in the action bar calls is printed, and the colours and buttons are
                // still applied.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setElevation(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            toolbar.setBackgroundColor(Color.parseColor(AppConstants.toolbarColor));
            AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.statusBarColor));
            setupToolbarButtons(this, this);

            // A second pass of the cart table check, alongside the one in onResume, so the badge
            // is set once the toolbar buttons exist.
            upgradeCartTable();
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void setupToolbarButtons(final Context context, final Activity activity) {
        final FontTextView toolbarTitle = activity.findViewById(R.id.toolbar_title);
        ImageView toolbarTitleImage = activity.findViewById(R.id.title_image);
        // The toolbar JSON must contain "flags" and "data" objects; if either is missing, nothing
        // below runs.
        final JSONObject toolBarData = pageConfig.getToolbarData();
        try {

            final JSONObject flags = toolBarData.getJSONObject("flags");
            final JSONObject data = toolBarData.getJSONObject("data");
            // A non-empty "imageurl" shows an image in place of the title text; an empty or absent
            // one shows the configured title.
            if (data.has("imageurl")) {
                if (data.getString("imageurl").length() > 0) {
                    toolbarTitle.setVisibility(View.GONE);
                    toolbarTitleImage.setVisibility(View.VISIBLE);
                    ImageLoader.with(this).load(data.getString("imageurl")).into(toolbarTitleImage);
                } else {
                    toolbarTitle.setText(pageConfig.getToolbarTitle());
                    toolbarTitle.setVisibility(View.VISIBLE);
                    toolbarTitleImage.setVisibility(View.GONE);
                }
            } else {
                toolbarTitle.setText(pageConfig.getToolbarTitle());
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarTitleImage.setVisibility(View.GONE);
            }

            // Flags are read with getBoolean in a fixed order: account, cart, search, wishlist. A
            // missing key throws and skips every later flag, including the search bar handling.
            if (flags.getBoolean("account")) {
                ImageButton accountButton = findViewById(R.id.loginButton);
                FrameLayout accountLayout = findViewById(R.id.myaccount_layout);
                accountLayout.setVisibility(View.VISIBLE);
                accountButton.setOnClickListener(v -> { try {
                    // Without an "account" action in data, the account button does nothing when
                    // tapped.
                    if (data.has("account")) {
                        final ActionItem action = new ActionItem(data.getJSONObject("account"));
                        LinkNavigator.openAction(activity, context, action, "toolbar");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } });
            }

            if (flags.getBoolean("cart")) {
                ImageButton cartButton = findViewById(R.id.cartButton);
                // The data object captured here is passed to openCart on each tap.
                cartButton.setOnClickListener(view -> openCart(data, activity, context, view));
                FrameLayout cartTopLayout = findViewById(R.id.cartButtonLayout);
                cartTopLayout.setVisibility(View.VISIBLE);
            }

            if (flags.getBoolean("search")) {
                ImageButton searchButton = findViewById(R.id.searchButton);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A configured "search" action takes precedence; otherwise
                            // SearchActivity opens.
                            if (data.has("search")) {
                                final ActionItem action = new ActionItem(data.getJSONObject("search"));
                                LinkNavigator.openAction(activity, context, action, "toolbar");
                            } else {
                                Intent intent = new Intent(context, SearchActivity.class);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                searchButton.setVisibility(View.VISIBLE);
            }
            if (flags.getBoolean("wishlist")) {
                ImageButton wishListButton = findViewById(R.id.wishlistButton);
                wishListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A configured "wishlist" action takes precedence; otherwise
                            // WishlistActivity opens.
                            if (data.has("wishlist")) {
                                final ActionItem action = new ActionItem(data.getJSONObject("wishlist"));
                                LinkNavigator.openAction(activity, context, action, "toolbar");
                            } else {
                                Intent intent = new Intent(context, WishlistActivity.class);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                wishListButton.setVisibility(View.VISIBLE);
            }
            // The search bar is shown only when "searchbar" is present and true, and it then takes
            // the toolbar colour; an absent key hides it like false.
            if (flags.has("searchbar")) {
                if (flags.getBoolean("searchbar")) {
                    searchBar.setBackgroundColor(Color.parseColor(AppConstants.toolbarColor));
                    searchBar.setVisibility(View.VISIBLE);
                }else {
                    searchBar.setVisibility(View.GONE);
                }
            } else {
                searchBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "cart" action in the toolbar data takes precedence over the default CartActivity.
     */
    private void openCart(JSONObject data, Activity activity, Context context, View view) {
        try {
            if (data.has("cart")) {
                final ActionItem action = new ActionItem(data.getJSONObject("cart"));
                LinkNavigator.openAction(activity, context, action, "toolbar");
            } else {
                final Intent intent = new Intent(context, CartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // setFlags overwrites the flags added above, so the intent is started with
                // FLAG_ACTIVITY_CLEAR_TOP alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons only dismiss the dialog; the screen keeps loading without the toolbar.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.popup_title_warning));
        builder.setMessage(getResources().getString(R.string.internet_unavailable_message));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public Page getPageConfig() {
        return pageConfig;
    }

    public void setPageConfig(Page pageConfig) {
        this.pageConfig = pageConfig;
    }

    public Page getPendingConfig() {
        return pendingConfig;
    }

    public void setPendingConfig(Page pendingConfig) {
        this.pendingConfig = pendingConfig;
    }

    /**
     * Downloads every tab's icon in the background and applies each one on the UI thread as soon
     * as it is decoded.
     */
    public class TabIconLoaderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            // onTabsLoaded has an empty body, so nothing further happens once all icons are done.
            onTabsLoaded(aVoid);
        }

        @Override
        protected Void doInBackground(String... params) {
            return loadTabIcons(params);
        }

        protected void onTabsLoaded(Void aVoid) {

        }

        /**
         * Icons download one after another in tab order. A malformed URL or I/O error ends the
         * loop, so that tab and all later ones keep the placeholder drawable.
         */
        protected Void loadTabIcons(String... params) {


            try {
                for (int i = 0; i < tabs.size(); i++) {
                    URL iconUrl = new URL(tabs.get(i).getImageUrl());
                    Bitmap iconBitmap = BitmapFactory.decodeStream(iconUrl.openConnection().getInputStream());

                    BitmapDrawable tabIcon = new BitmapDrawable(getResources(), iconBitmap);
                    // The loop index is copied to a final local so the posted lambda sets the icon
                    // on the tab that was just downloaded.
                    final int index = i;
                    runOnUiThread(() -> setTabIcon(index, tabIcon));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
