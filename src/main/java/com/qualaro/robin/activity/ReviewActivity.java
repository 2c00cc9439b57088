/*
 * Shows a product's rating summary and its reviews. The caller must set the static product field
 * before launching. onCreate then binds the name, prices and image, then the average rating and
 * count, then the review list through ReviewAdapter. A null product makes bindProduct finish the
 * activity, and the later binders catch the exceptions that follow.
 */
package com.qualaro.robin.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Product2;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.ReviewAdapter;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontTextView;

public class ReviewActivity extends LocalizationActivity {

    /**
     * Shared input set from outside this class; it stays set after the activity ends until
     * something reassigns it.
     */
    public static Product2 product;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String selectedLanguage = LanguageUtils.getSelectedLanguage();
        setLanguage(selectedLanguage);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);

        LinearLayout mainLayout = findViewById(R.id.activity_review);
        // The same backgroundColor is used for the status bar in setupToolbar, so both match.
        mainLayout.setBackgroundColor(Color.parseColor(AppConstants.backgroundColor));

        // The title is a fixed string, not a localized resource.
        setupToolbar("RATING & REVIEWS");
        bindProduct();

        bindRating();
        bindReviews();
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_review));
    }

    private void bindProduct() {

        if (product != null) {
            FontTextView productNameTextView = findViewById(R.id.product_name_textview);
            FontTextView retailPriceTextView = findViewById(R.id.retail_price_textview);
            FontTextView sellingPriceTextView = findViewById(R.id.selling_price_textview);
            FontTextView discountTextView = findViewById(R.id.discount_textview);

            Float retailPrice = product.getRetailPrice();
            Float sellingPrice = product.getSellingPrice();


            // The retail price and discount are hidden when there is no markdown, such as a zero
            // retail price or one below the selling price; excluding zero also keeps the division
            // below away from a zero denominator.
            if (retailPrice == sellingPrice || retailPrice == 0 || retailPrice < sellingPrice) {
                retailPriceTextView.setVisibility(View.GONE);
                discountTextView.setVisibility(View.GONE);
            } else {
                retailPriceTextView.setVisibility(View.VISIBLE);
                discountTextView.setVisibility(View.VISIBLE);
                retailPriceTextView.setText(PriceFormatter.formatPrice(retailPrice));
                sellingPriceTextView.setText(PriceFormatter.formatPrice(sellingPrice));
                // Percentage saved, e.g. retail 200 and selling 150 give (50 / 200) * 100 = 25.
                Float discount = ((retailPrice - sellingPrice) / retailPrice) * (100f);
                // A non-positive result hides the retail price and discount again rather than
                // showing a zero or negative discount.
                if (discount > 0) {
                    discountTextView.setText(PriceFormatter.formatDiscount(discount));
                } else {
                    retailPriceTextView.setVisibility(View.GONE);
                    discountTextView.setVisibility(View.GONE);
                }

            }
            // Runs after both branches, so the selling price is always shown, even when the retail
            // price is hidden.
            sellingPriceTextView.setText(PriceFormatter.formatPrice(sellingPrice));

            productNameTextView.setText(product.getName());

            ImageView productImage = findViewById(R.id.product_imageview);
            try {
                // A random placeholder color fills the view while loading and again if the image
                // fails.
                ImageLoader.with(this).load(product.getImageUrl()).placeholder(AppUtils.randomPlaceholderColor()).error(AppUtils.randomPlaceholderColor()).into(productImage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }


    private void bindRating() {
        try {
            CustomRatingBar ratingBar = findViewById(R.id.rating_bar);
            FontTextView avgRatingTextView = findViewById(R.id.avg_rating_textview);
            FontTextView reviewCountTextView = findViewById(R.id.review_count_textview);

            // A null product or rating throws here and is caught below, leaving the rating views
            // unset.
            ratingBar.setScore(product.getRating());
            avgRatingTextView.setText(product.getRating().toString());
            // Appending "" makes the count a String, so setText shows the number instead of
            // treating an int as a resource id.
            reviewCountTextView.setText(product.getReviewCount() + "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindReviews() {
        try {
            ListView reviewsListView = findViewById(R.id.reviews_listview);
            ReviewAdapter reviewAdapter = new ReviewAdapter(this);
            // Reviews are set before the adapter is attached, and the list height is adjusted only
            // after the adapter has its data.
            reviewAdapter.setReviews(product.getReviews());
            reviewsListView.setAdapter(reviewAdapter);
            reviewAdapter.notifyDataSetChanged();
            AppUtils.fitListViewHeightFixedWidth(reviewsListView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //to setup toolbar on screen
    private void setupToolbar(String title) {


        Toolbar toolbar = findViewById(R.id.toolbar);
        FontTextView heading = findViewById(R.id.text_view_toolbar_title);
        heading.setText(title);
        try {
            setSupportActionBar(toolbar);
            heading.setTextColor(getResources().getColor(R.color.primary_text_color));
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is turned off, so only the heading text view shows the title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The close icon acts as Back, so tapping it runs the same path as the system Back button.
        toolbar.setNavigationIcon(R.mipmap.ic_close_small);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        AppUtils.setStatusBarColor(this, Color.parseColor(AppConstants.backgroundColor));


    }
}
