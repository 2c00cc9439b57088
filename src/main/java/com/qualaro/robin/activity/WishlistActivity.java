/*
 * Shows the user's wishlist products in a grid, reading them from the local CartDatabase through
 * CartManager.loadWishlist on every resume, so changes made on other screens appear on return.
 * When the list is empty, the grid is swapped for an empty-state layout with translated texts and
 * an optional remote image. Tapping a product opens its details, and the start-shopping button
 * opens HomeActivity. The database opened in onCreate is closed in onDestroy.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.qualaro.carplus.R;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Product2;
import com.qualaro.robin.adapters.ProductGridAdapter;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.other.FontTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WishlistActivity extends LocalizationActivity {

    ProductGridView productGrid;

    ProductGridAdapter wishlistAdapter;
    List<Product2> wishlistItems;
    CartDatabase wishlistDb;

    LinearLayout emptyLayout;
    ImageView emptyImage;

    FontTextView startShopButton;

    FontTextView emptyTitle;
    FontTextView emptyDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate and setContentView run, so the views are
        // created with the chosen language in place.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wishlist);
        productGrid = findViewById(R.id.favlist);
        emptyLayout = findViewById(R.id.empty_fav_layout);
        startShopButton = findViewById(R.id.tv_startshop);
        emptyImage = findViewById(R.id.empty_wishlist_imageview);

        wishlistAdapter = new ProductGridAdapter(this, this);
        wishlistDb = new CartDatabase(this);
        wishlistItems = new ArrayList<>();

        AppUtils.isNetworkConnected(this);
        AppUtils.updateCartBadge(this, this);

        try {
            // A failure to create the database is only logged; refreshWishlist then checks isOpen
            // before reading.
            wishlistDb.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            emptyTitle =  findViewById(R.id.empty_wishlist_title_textview);
            emptyDescription =  findViewById(R.id.empty_wishlist_description_textview);


            // Each text uses its translation key when a translation exists, and otherwise falls
            // back to the bundled string resource.
            emptyTitle.setText(LanguageUtils.translateOrDefault(
                    "static_key_empty_wishlist_title",
                    getResources().getString(R.string.empty_wishlist_title)));
            emptyDescription.setText(LanguageUtils.translateOrDefault(
                    "static_key_empty_wishlist_description",
                    getResources().getString(R.string.empty_wishlist_description)));

        } catch (Exception e) {
            e.printStackTrace();
        }


        productGrid.setOnItemClickListener((parent, view, position, id)
                -> onItemClick(parent, view, position, id));

        startShopButton.setOnClickListener(v -> openHome(v));
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_wishlist));
    }

    /**
     * Open product details when item is clicked
     */
    private void onItemClick(AdapterView parent, View itemView, int position, long id) {
        // Positions line up with wishlistItems, because refreshWishlist gives the adapter that
        // same list.
        LinkNavigator.openProduct(this, wishlistItems.get(position).id, "Wishlist");
    }



    private void openHome(View view) {
        startActivity(new Intent(this, HomeActivity.class));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; refreshWishlist is not called after this.
        wishlistDb.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the grid always
        // reflects the current database contents.
        refreshWishlist();
        AppUtils.updateCartBadge(this, this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Refresh wishlist from database and update UI
     */
    private void refreshWishlist() {
        // When the database is not open, the screen is left exactly as it was.
        if (wishlistDb.isOpen()) {
            wishlistItems = CartManager.loadWishlist(wishlistDb);

            if (wishlistItems.size() > 0) {
                // Show wishlist items
                wishlistAdapter.setProducts(wishlistItems);
                // The adapter is reattached on each refresh so the grid shows the newly loaded
                // list.
                productGrid.setAdapter(wishlistAdapter);
                wishlistAdapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                productGrid.setVisibility(View.VISIBLE);
            } else {
                // Show empty wishlist message
                emptyLayout.setVisibility(View.VISIBLE);
                productGrid.setVisibility(View.GONE);

                try {
                    // A remote image is loaded only when one is configured; otherwise the layout's
                    // own image stays in place.
                    if (AppConstants.EmptyStates.wishlistImageUrl.length() > 0) {
                        Glide.with(this)
                                .load(AppConstants.EmptyStates.wishlistImageUrl)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(emptyImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
