/*
 * Shows one app page chosen by the "page" intent extra, with the content drawn by a
 * DynamicFragment and the toolbar set up here. "cart" and "wishlist" get fixed toolbar titles; any
 * other name is looked up in DynamicPageStore. The stored page supplies the toolbar title, and its
 * "flags" JSON decides which toolbar buttons appear. onCreate fills pageName and page before
 * onResume attaches the fragment, which receives only the page name.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.carplus.R;
import com.qualaro.model.DynamicPage;
import com.qualaro.robin.data.DynamicPageStore;
import com.qualaro.robin.fragments.DynamicFragment;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;

import org.json.JSONObject;

public class DynamicActivity extends LocalizationActivity {

    Intent intent;
    Toolbar toolbar;
    /**
     * Required extra: onCreate calls equals on it directly, so starting without a "page" extra
     * throws before any view is set up.
     */
    String pageName;
    /**
     * Stays null for "cart" and "wishlist"; otherwise it holds the store's page, or an empty
     * DynamicPage if the lookup throws.
     */
    DynamicPage page;

    DynamicFragment fragment;
    FragmentTransaction transaction;

    public DynamicPage getPage() {
        return page;
    }
    public void setPage(DynamicPage page) {
        this.page = page;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate so the selected language is in place before the layout is
        // inflated.
        setLanguage(LanguageUtils.getSelectedLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);

        toolbar = findViewById(R.id.toolbar);
        intent = getIntent();

        AnalyticsTracker.trackGoogleScreen("Dynamic Page");

        pageName = intent.getStringExtra("page");

        // These two names skip the store lookup and setupButtons, so their toolbar buttons get no
        // click listeners and no flag-driven visibility.
        if(pageName.equals("cart") || pageName.equals("wishlist")){
            if(pageName.equals("cart")){
                AppUtils.setupToolbarWithTitle(this, "My Cart");
            }

            if(pageName.equals("wishlist")){
                AppUtils.setupToolbarWithTitle(this, "Wishlist");
            }

        }else{

            // If getPage throws, the assignment below never happens and this empty instance is
            // kept; if it returns null, getTitle throws and the catch skips setupButtons.
            page = new DynamicPage();
            try {
                page = DynamicPageStore.getPage(pageName );
                setPage(page);
                AppUtils.setupToolbarWithTitle(this, page.getTitle());
                 setupButtons();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs for every page name, including cart and wishlist.
        AppUtils.updateCartBadge(this, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new fragment instance is added to the container on every resume; nothing here removes
        // earlier ones.
        fragment = new DynamicFragment();
        fragment.setPageName(pageName);

        transaction  = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.dynamic_fragment, fragment);
        // commitAllowingStateLoss does not throw if the activity state was already saved, at the
        // cost of the commit possibly not surviving a restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        transaction  = getSupportFragmentManager().beginTransaction();
        transaction.commitAllowingStateLoss();
    }

    /**
     * Click listeners are attached before the flags are read. A failure while reading flags
     * therefore leaves the listeners working and only stops the remaining visibility changes.
     */
    private void setupButtons(){
        try {
            FrameLayout cartButtonLayout = findViewById(R.id.cartButtonLayout);
            ImageButton searchButton = findViewById(R.id.searchButton);
            ImageButton wishlistButton = findViewById(R.id.wishlistButton);
            ImageButton loginButton = findViewById(R.id.loginButton);
            FrameLayout myaccountLayout = findViewById(R.id.myaccount_layout);

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DynamicActivity.this, SearchActivity.class);
                    startActivity(intent);
                }
            });

            wishlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DynamicActivity.this, WishlistActivity.class);
                    startActivity(intent);
                }
            });

            findViewById(R.id.cartButton).setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));
            loginButton.setOnClickListener(v -> LinkNavigator.openMyAccount(this, this));


                // getJSONObject throws if "flags" is absent, so none of the four controls is made
                // visible.
                JSONObject flagsJson = page.getJson().getJSONObject("flags");

                // Flags only ever show a control, never hide it. getBoolean throws on a missing
                // key, which skips every later flag. For example, with no "cart" key, the account
                // layout may show, but search and wishlist stay as the layout defines.
                if (flagsJson.getBoolean("account")) {
                    myaccountLayout.setVisibility(View.VISIBLE);
                }

                if (flagsJson.getBoolean("cart")) {
                    cartButtonLayout.setVisibility(View.VISIBLE);
                }

                if (flagsJson.getBoolean("search")) {
                    searchButton.setVisibility(View.VISIBLE);
                }

                if (flagsJson.getBoolean("wishlist")) {
                    wishlistButton.setVisibility(View.VISIBLE);
                }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
