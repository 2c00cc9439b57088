/*
 * Shows a single product's detail screen and turns taps on it into cart, wishlist, review and
 * back-in-stock actions. onCreate reads the "product-page" flags and widgets once, and they decide
 * which sections appear. loadProduct then gets the product from a deep link, an id or handle
 * extra, or the in-memory current product, and bindProduct fills every section from it in a fixed
 * order. Option listeners for each platform write the user's choices into the shared product and
 * then recompute the prices, variant, buy button and quantity editor. Both buy buttons run through
 * handleBuy, which checks the selection for the platform before addToCart writes the product into
 * the cart database.
 */
package com.qualaro.robin.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.qualaro.boldsubscription.BoldSubscriptionController;
import com.qualaro.carplus.R;
import com.qualaro.model.ActionItem;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.BannerData;
import com.qualaro.model.BulkDiscount;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.DeliveryPromiseItem;
import com.qualaro.model.OptionQuantity;
import com.qualaro.model.OptionValue;
import com.qualaro.model.Product2;
import com.qualaro.model.ProductOption;
import com.qualaro.robin.adapter.AttributesAdapter;
import com.qualaro.robin.adapter.BulkDiscountAdapter;
import com.qualaro.robin.adapter.DeliveryInfoAdapter;
import com.qualaro.robin.adapter.ProductImagePagerAdapter;
import com.qualaro.robin.adapter.SpecAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.horizontalview.ClickTouchListener;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.horizontalview.HorizontalOptionsAdapter;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.indicator.IndicatorAdapter;
import com.qualaro.widget.other.AutoListView;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;
import com.qualaro.widget.other.SlowViewPager;
import com.qualaro.widget.verticallist.banner.VerticalBannerAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view fields are bound in onCreate, and a few are bound later by setupPincode,
 * setupNotifyButton or showReviewDialog. product stays null until a fetch callback or the
 * in-memory fallback assigns it, which is why onResume checks it before touching it.
 */
public class ProductDetailsActivity extends LocalizationActivity {

    /**
     * Pager height in pixels, worked out in onCreate as the screen width times the configured
     * aspect ratio. For example, 1080 px wide with ratio 1.25 gives 1350 px. The field is static,
     * so it holds the value from the most recent onCreate. -1 means not computed, and setupImages
     * only applies a positive value.
     */
    public static float productImageHeight = -1f;

    EditText pincodeEditText, quantityEditText, reviewDescriptionEditText, reviewTitleEditText,
            reviewNameEditText, reviewEmailEditText, notifyEmailEditText;
    RelativeLayout parentLayout, pincodeInputLayout;
    LinearLayout variantsLayout, relatedProductsLayout, secondaryBuyButton, newPincodeLayout,
            existingPincodeLayout, pincodeParentLayout, customParaLayout, recentsLayout, bannerLayout,
            quantityEditorLayout, pricesLayout, bulkDiscountsLayout, buyButton, shareSecondaryLayout,
            descriptionTitleContainer, deliveryInLayout, shareLayout, cartLayout, secondaryLayout;
    ImageView expandDescriptionImage, expandAttributesImage, reviewCancelImage;
    List<DeliveryPromiseItem> deliveryInfoItems;
    RecyclerView indicatorRecyclerView, extraDetailsRecyclerView;
    SlowViewPager imageViewPager;
    Intent launchIntent;
    ObservableScrollView scrollView;
    Product2 product;
    ProductImagePagerAdapter imagePagerAdapter;
    IndicatorAdapter indicatorAdapter;
    CartDatabase cartDatabase;
    View progressWheelView;
    Uri deepLinkUri;
    WebView descriptionWebView;
    AttributesAdapter attributesAdapter;
    CustomLinearLayoutManager extraDetailsLayoutManager;
    ListView deliveryPromiseListView, discountListView, deliveryInfoListView, variantsListView;
    AutoListView attributesListView;
    /**
     * flags and widgets are the two halves of the product-page config, and nearly every setup
     * method reads them. They stay null if the config lookup in onCreate throws. wooAttributes
     * collects WooCommerce option name to value pairs, which addToCart stores on the product.
     */
    JSONObject wooAttributes, sizeChartConfig, pageConfig, flags, widgets;
    /**
     * productId comes from the deep link, an intent extra or the bound product, and is sent with
     * delivery lookups and reviews. pincode starts as the saved value and is replaced by user
     * input. buyButtonTitle is the in-stock label that updateBuyButton shows.
     */
    String productId, buyButtonTitle, pincode;
    boolean sizeChartEnabled;
    Dialog progressDialog, reviewDialog;
    FrameLayout notifyLayout;
    BoldSubscriptionController subscriptionController;
    private Toast toast;
    ImageButton shareButton;
    LottieAnimationView wishButton;
    FontTextView productNameTextView, retailPriceTextView, sellingPriceTextView, discountTextView,
            addCartTextView, addCartSecondaryTextView, attributesTitleTextView, sizeChartTextView,
            writeReviewTextView, dispatchTimeTextView, variantTextView, writeReviewLink, vendorNameTextView;
    TextView pincodeTextView;
    FontTextView ratingTextView;
    FontButton notifyEmailButton;
    FrameLayout secondaryButtonLayout, scrollIdentifierLayout, checkoutButtonLayout, adjustHeightLayout, dividerLayout;
    /**
     * source goes to the analytics product-view and add-to-cart calls, so it defaults to empty
     * rather than null. customCss, when set, replaces the built-in description style completely.
     */
    String source = "", productHandle = "", customCss = "";
    /**
     * When true, setupPlusMinus shows the minus/plus stepper, which edits the cart directly
     * instead of going through the buy button.
     */
    boolean showPlusMinus = false;
    /**
     * When true, the scroll callback keeps showing or hiding the floating checkout bar.
     * bindProduct can set it to false from the freeze_buy_button flag, and the callback then does
     * nothing.
     */
    boolean freezeBuyButton = true;
    /**
     * When false, bindProduct hides the description web view and its title for a product whose
     * description is empty.
     */
    boolean allowEmptyDescription = true;
    /**
     * Read by the delayed runnable in showProgressDelayed. If hideProgress clears it within 200
     * ms, the progress dialog never appears.
     */
    boolean isLoading = true;
    boolean inWishlist = false;
    boolean inCart = false;
    /**
     * Cleared by updateVariantAvailability and set again only when a variant title matches the
     * selection. While it is false, updateBuyButton shows the sold-out state whatever the stock
     * says.
     */
    boolean variantAvailable = true;
    /**
     * When true on the option paths, the images of a selected option value or variant replace the
     * pager contents.
     */
    boolean optionsSpecificImage = true;
    /**
     * KartRocket and Opencart only: when true, the selected value's quantity becomes the product's
     * available quantity, which the quantity editor then clamps against.
     */
    boolean optionSpecificQuantity = true;
    /**
     * True selects hardware layers for the description web view and the scroll view. The default
     * false selects software layers.
     */
    boolean disableSoftLayerMode = false;
    /**
     * When true, the description first loads into a hidden test web view. It is then clamped to
     * 500 dp, and a view-more control appears if it is taller.
     */
    boolean minimiseDescription = true;
    /**
     * Boxed Booleans that are read through auto-unboxing. addCartEnabled false also makes
     * bindProduct skip setupOptions.
     */
    Boolean addCartEnabled = true, hideAllPrices = false, quantityEditorEnabled = true;
    /**
     * Selling price as it was at bind time. applyOptionPrices, applyBulkDiscount and
     * updateVariantAvailability reset the price to it before applying their own adjustments, so
     * adjustments never build up across calls.
     */
    Float basePrice = 0f;
    /**
     * Height limit in dp for the description. The description widget can set it, but
     * setupDescription sets it to 500 when minimiseDescription is on.
     */
    float descriptionMaxHeight = 0f;
    /**
     * The option named "Dpo", which is taken out of the product's option list on the KartRocket
     * and Opencart path. It is handed to the options adapter as the parent option, and
     * buildOptionString writes it first.
     */
    ProductOption dpoOption = null;
    /**
     * Handler on the main looper. updateBuyButton posts its delayed title and colour update here.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Colour picked by updateBuyButton and read by its delayed runnable. It is -1 until the first
     * call.
     */
    int buttonColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the chosen language is set before any
        // layout below is inflated.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        sizeChartTextView = findViewById(R.id.sizechart_textview);
        writeReviewTextView = findViewById(R.id.write_review_textview);
        writeReviewLink = findViewById(R.id.write_review);
        vendorNameTextView = findViewById(R.id.vendor_name);
        dispatchTimeTextView = findViewById(R.id.dispatch_time_textview);
        variantTextView = findViewById(R.id.variant_based_text_textview);
        parentLayout = findViewById(R.id.parent);

        wishButton = findViewById(R.id.wish_button);
        productNameTextView = findViewById(R.id.product_name);
        retailPriceTextView = findViewById(R.id.retail_price_textview);
        sellingPriceTextView = findViewById(R.id.selling_price_textview);
        discountTextView = findViewById(R.id.discount_textview);
        addCartTextView = findViewById(R.id.add_cart_textview);
        bulkDiscountsLayout = findViewById(R.id.bulk_discounts_layout);
        addCartSecondaryTextView = findViewById(R.id.add_cart_secondary_textview);

        imageViewPager = findViewById(R.id.viewpager);
        indicatorRecyclerView = findViewById(R.id.viewpager_indicator_list);

        variantsListView = findViewById(R.id.variants_listview);
        variantsLayout = findViewById(R.id.variants_layout);
        relatedProductsLayout = findViewById(R.id.related_products_layout);
        scrollIdentifierLayout = findViewById(R.id.scroll_identifier_layout);

        checkoutButtonLayout = findViewById(R.id.checkout_button_layout);
        secondaryButtonLayout = findViewById(R.id.secondary_btn_layout);
        buyButton = findViewById(R.id.buy_button);
        secondaryBuyButton = findViewById(R.id.secondary_buy_button);
        shareLayout = findViewById(R.id.share);
        cartLayout = findViewById(R.id.cart);
        secondaryLayout = findViewById(R.id.secondary);

        scrollView = findViewById(R.id.scroll_view);
        attributesListView = findViewById(R.id.attributes_listview);
        shareButton = findViewById(R.id.shareButton);
        shareSecondaryLayout = findViewById(R.id.share_secondary);
        deliveryInfoListView = findViewById(R.id.delivery_info_listview);

        pincodeParentLayout = findViewById(R.id.pincode_parent);
        customParaLayout = findViewById(R.id.custom_para);
        recentsLayout = findViewById(R.id.recents_layout);
        deliveryPromiseListView = findViewById(R.id.delivery_promise_listview);
        quantityEditText = findViewById(R.id.quantity_edittext);

        // Inflated with no parent and not attached anywhere in this screen.
        progressWheelView = LayoutInflater.from(this).inflate(R.layout.template_progress_wheel, null);
        descriptionWebView = findViewById(R.id.desc_webview);

        attributesTitleTextView = findViewById(R.id.attributes_title);
        extraDetailsRecyclerView = findViewById(R.id.extra_details_list);
        discountListView = findViewById(R.id.discount_list);
        expandDescriptionImage = findViewById(R.id.expand_desc);
        expandAttributesImage = findViewById(R.id.expand_attr);
        bannerLayout = findViewById(R.id.lv_banner);
        adjustHeightLayout = findViewById(R.id.adj_height_layout);
        dividerLayout = findViewById(R.id.divider);

        pricesLayout = findViewById(R.id.prices_layout);
        quantityEditorLayout = findViewById(R.id.quantity_editor_layout);
        deliveryInLayout = findViewById(R.id.delivery_in_linear);
        cartDatabase = new CartDatabase(this);
        // The launch intent is kept, and loadProduct checks its extras later to decide how to find
        // the product.
        launchIntent = getIntent();
        wooAttributes = new JSONObject();
        productId = "";
        // Null when the extra is absent. loadProduct only fetches by handle when the extra exists.
        productHandle = launchIntent.getStringExtra("product_handle");
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_product_details));
        // The content stays hidden until bindProduct has a product to show.
        scrollView.setVisibility(View.GONE);

        // Every step in this block reads the config with throwing getters. A missing required key
        // jumps to the outer catch and skips all later steps, so the fields they would set keep
        // their declared defaults.
        try {
            secondaryBuyButton.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));
            buyButton.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));

            try {
                source = launchIntent.getStringExtra("source");
                if (source == null) {
                    source = "";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // flags and widgets must exist under "product-page", or nothing after this point in
            // the block runs.
            pageConfig = AppConstants.pageConfigs.getJSONObject("product-page");
            flags = pageConfig.getJSONObject("flags");
            widgets = pageConfig.getJSONObject("widgets");

            //Button Setup
            try {
                // Title precedence: the configured buyButton text, otherwise the string resource.
                // A non-empty translation in the next block overrides either one.
                if (widgets.has("buyButton")) {
                    buyButtonTitle = widgets.getJSONObject("buyButton").getString("text");
                } else {
                    buyButtonTitle = getResources().getString(R.string.buy_now_button_title);
                }
            } catch (Exception ex) {
                buyButtonTitle = getResources().getString(R.string.buy_now_button_title);
            }

            try {
                String translated = LanguageUtils.translate("static_key_buy_button_text");
                if (translated.length() > 0) {
                    buyButtonTitle = translated;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            addCartTextView.setText(buyButtonTitle);
            addCartSecondaryTextView.setText(buyButtonTitle);

            descriptionTitleContainer = findViewById(R.id.description_title_container);

            // "description", "deliveryPromise", "customPara" and "pincodeChecker" are read without
            // a has() check, so each of them is required.
            if (flags.getBoolean("description")) {
                descriptionWebView.setVisibility(View.VISIBLE);
                descriptionTitleContainer.setVisibility(View.VISIBLE);
            } else {
                descriptionWebView.setVisibility(View.GONE);
                descriptionTitleContainer.setVisibility(View.GONE);
            }

            // Flags read behind has() are optional and leave the field default when they are
            // absent.
            if (flags.has("showPlusMinus")) {
                showPlusMinus = flags.getBoolean("showPlusMinus");
            }
            if (flags.getBoolean("deliveryPromise")) {
                deliveryPromiseListView.setVisibility(View.VISIBLE);
                setupDeliveryPromise();
            } else {
                deliveryPromiseListView.setVisibility(View.GONE);
            }
            if (flags.getBoolean("customPara")) {
                customParaLayout.setVisibility(View.VISIBLE);
                setupCustomPara();
            } else {
                customParaLayout.setVisibility(View.GONE);
            }

            if (flags.getBoolean("pincodeChecker")) {
                pincodeParentLayout.setVisibility(View.VISIBLE);
            } else {
                pincodeParentLayout.setVisibility(View.GONE);
            }

            if (flags.has("optionsSpecificImage")) {
                optionsSpecificImage = flags.getBoolean("optionsSpecificImage");
            }
            if (flags.has("allowEmptyDescription")) {
                allowEmptyDescription = flags.getBoolean("allowEmptyDescription");
            }
            // These write static AppConfig values, so the setting also holds for any code that
            // reads AppConfig after this screen has started.
            if (flags.has("hide_outofstock_options")) {
                AppConfig.hideOutOfStockOptions = flags.getBoolean("hide_outofstock_options");
            }

            if (flags.has("optionSpecificQuantity")) {
                optionSpecificQuantity = flags.getBoolean("optionSpecificQuantity");
            }

            if (flags.has("minimise_description_enabled")) {
                minimiseDescription = flags.getBoolean("minimise_description_enabled");
            }

            if (flags.has("productVideoEnabled")) {
                AppConfig.productVideoEnabled = flags.getBoolean("productVideoEnabled");
            }

            if (flags.has("disableSoftLayerModeForWebView")) {
                disableSoftLayerMode = flags.getBoolean("disableSoftLayerModeForWebView");
            }

            // The bottom banner is built right here from widgets, before any product is loaded.
            if (flags.has("btm_banner_enabled")) {
                if (flags.getBoolean("btm_banner_enabled")) {
                    setupBanner();
                }
            }

            // With desc_min_enabled true, the description starts hidden behind the expand image,
            // and toggleDescription swaps the two.
            if (flags.has("desc_min_enabled")) {
                if (flags.getBoolean("desc_min_enabled")) {
                    expandDescriptionImage.setVisibility(View.VISIBLE);
                    descriptionWebView.setVisibility(View.GONE);
                } else {
                    expandDescriptionImage.setVisibility(View.GONE);
                }
            }
            if (flags.has("auto_select_optionvalues")) {
                AppConfig.autoSelectOptionValues = flags.getBoolean("auto_select_optionvalues");
            }
            // With spec_min_enabled true, the attributes list starts hidden. setupAttributes hides
            // it again after filling it, and the expand image reveals it.
            if (flags.has("spec_min_enabled")) {
                if (flags.getBoolean("spec_min_enabled")) {
                    expandAttributesImage.setVisibility(View.VISIBLE);
                    attributesListView.setVisibility(View.GONE);
                } else {
                    expandAttributesImage.setVisibility(View.GONE);
                }
            }

            // Height equals device width in pixels times the ratio. A ratio of 0 or less falls
            // back to the default ratio, and a result still 0 or less falls back to 400 dp. For
            // example, 720 px times 1.0 gives 720 px.
            try {
                float aspectRatio = AppConstants.defaultAspectRatio;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int deviceWidth = displayMetrics.widthPixels;
                if (widgets.has("product_image")) {
                    if (widgets.getJSONObject("product_image").has("aspect_ratio")) {
                        aspectRatio = (float) widgets.getJSONObject("product_image").getDouble("aspect_ratio");
                    }
                }
                productImageHeight = deviceWidth * (aspectRatio > 0 ? aspectRatio : AppConstants.defaultAspectRatio);
                if (productImageHeight <= 0) {
                    productImageHeight = AppUtils.dpToPx(400.0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // custom_css replaces the default style entirely. maxHeight is in dp.
            if (widgets.has("description")) {
                if (widgets.getJSONObject("description").has("custom_css")) {
                    customCss = widgets.getJSONObject("description").getString("custom_css");
                }
                if (widgets.getJSONObject("description").has("maxHeight")) {
                    descriptionMaxHeight = widgets.getJSONObject("description").getInt("maxHeight");
                }
            }

            // Only the presence of these keys matters, not their value. For example,
            // "hide_product_options": false still hides the options.
            if (flags.has("hide_product_options")) {
                variantsListView.setVisibility(View.GONE);
            } else {
                variantsListView.setVisibility(View.VISIBLE);
            }

            // This runs after the description flag, so it decides the title's final visibility.
            // Without the key, the title is shown even when the description flag hid it above.
            if (flags.has("hide_description_title")) {
                descriptionTitleContainer.setVisibility(View.GONE);
            } else {
                descriptionTitleContainer.setVisibility(View.VISIBLE);
            }

            // If this key is present, whatever its value, all checkout, share, cart and secondary
            // button containers are hidden.
            if (flags.has("show_add_cart_button")) {
                checkoutButtonLayout.setVisibility(View.GONE);
                buyButton.setVisibility(View.GONE);
                secondaryBuyButton.setVisibility(View.GONE);
                shareLayout.setVisibility(View.GONE);
                shareSecondaryLayout.setVisibility(View.GONE);
                cartLayout.setVisibility(View.GONE);
                secondaryLayout.setVisibility(View.GONE);

            } else {
                checkoutButtonLayout.setVisibility(View.VISIBLE);
                buyButton.setVisibility(View.VISIBLE);
                secondaryBuyButton.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.VISIBLE);
                shareSecondaryLayout.setVisibility(View.VISIBLE);
                cartLayout.setVisibility(View.VISIBLE);
                secondaryLayout.setVisibility(View.VISIBLE);
            }

            // When the key is absent, sizeChartEnabled stays false and sizeChartConfig stays null,
            // and both are passed as they are to the options adapter.
            if (flags.has("sizechart_enabled")) {
                if (flags.getBoolean("sizechart_enabled")) {
                    if (widgets.has("sizechart")) {
                        sizeChartEnabled = true;
                        sizeChartConfig = widgets.getJSONObject("sizechart");
                    } else {
                        sizeChartEnabled = false;
                        sizeChartConfig = new JSONObject();
                    }
                } else {
                    sizeChartEnabled = false;
                    sizeChartConfig = new JSONObject();
                }
            }

            if (flags.has("quantity_editor")) {
                quantityEditorEnabled = flags.getBoolean("quantity_editor");
            }

            if (quantityEditorEnabled) {
                quantityEditorLayout.setVisibility(View.VISIBLE);
            } else {
                quantityEditorLayout.setVisibility(View.GONE);
            }

            // Only evaluated when the page config above was read without errors.
            try {
                // Turning add-to-cart off hides both button bars and the options list. bindProduct
                // also skips setupOptions when addCartEnabled is false.
                if (flags.has("addcart_enabled")) {
                    if (!flags.getBoolean("addcart_enabled")) {
                        addCartEnabled = false;
                        secondaryButtonLayout.setVisibility(View.GONE);
                        checkoutButtonLayout.setVisibility(View.GONE);
                        variantsListView.setVisibility(View.GONE);
                    }
                }
                if (flags.has("hideall_prices")) {
                    hideAllPrices = flags.getBoolean("hideall_prices");
                }

                // The whole prices row is hidden, so updatePrices still fills the price views but
                // nothing is shown.
                if (hideAllPrices) {
                    pricesLayout.setVisibility(View.GONE);
                } else {
                    pricesLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // setupPincode treats an empty value as meaning no saved pincode and shows the input.
        pincode = AppUtils.getPincode(this);
        cartDatabase = new CartDatabase(this);

        shareButton.setOnClickListener(v -> onShareClick(v));
        shareSecondaryLayout.setOnClickListener(v -> onShareSecondaryClick(v));
        // Keeps the dot indicator in step with the pager. indicatorAdapter is created by
        // setupImages when the product has its own image list, or by showOptionImages.
        imageViewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicatorAdapter.setSelectedPosition(position);
                indicatorAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }
        });
        // Every scroll re-checks whether the in-content button row is on screen, so the floating
        // bar only shows while that row is scrolled out of view.
        scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                if (freezeBuyButton) {
                    updateCheckoutButtonVisibility();
                }
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });

        sizeChartTextView.setOnClickListener(v -> onSizeChartClick(v));

        AppUtils.isNetworkConnected(this);
        // The badge is refreshed from the cart before the product loads, and again in onResume and
        // after each add.
        AppUtils.updateCartBadge(this, this);
        // The product is resolved last, after all config-driven visibility is settled.
        loadProduct();
    }

    private void onShareClick(View v) {
        shareProduct();
    }

    private void onShareSecondaryClick(View v) {
        shareProduct();
    }

    private void onSizeChartClick(View v) {
        LinkNavigator.openSizeChart(this, product);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart may have changed while this screen was hidden, so the button title and the
        // quantity editor are read again from the cart database. Before the product is bound there
        // is nothing to refresh.
        if (product != null) {
            updateBuyButton();
            setupQuantityEditor();
        }
        AppUtils.updateCartBadge(this, this);

        try {
            if (descriptionWebView != null) {
                // onPause paused this view and the process-wide WebView timers, so both are
                // resumed here for the description's scripts and media.
                descriptionWebView.onResume();
                descriptionWebView.resumeTimers();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            descriptionWebView.onPause(); // stop html audio / video
            // Invokes WebView.onPause on descriptionWebView by reflection. Any failure is only
            // logged.
            pauseWebView();
            descriptionWebView.pauseTimers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            pauseWebView();
            // After the pause, the description web view is destroyed with the activity. A failure
            // here is only logged.
            descriptionWebView.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void pauseWebView() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(descriptionWebView, (Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadProduct() {
        // The dialog appears only if the load is still running 200 ms from now.
        showProgressDelayed();
        // The lookup runs on a 200 ms delay on the current looper. The order of sources is: the
        // deep-link data with an "id" query parameter, then the "productID" extra, then the
        // "product_handle" extra, and otherwise the in-memory current product.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (AppUtils.isNetworkConnected(ProductDetailsActivity.this)) {
                    // fetch the product info
                    deepLinkUri = getIntent().getData();
                    if (deepLinkUri != null) {
                        productId = deepLinkUri.getQueryParameter("id");
                        // A deep link with no "id" parameter is treated like having no connection
                        // and shows that popup.
                        if (productId != null) {
                            fetchProductById(productId);
                        } else {
                            showNoInternet();
                        }
                    } else if (launchIntent.hasExtra("productID")) {
                        productId = launchIntent.getStringExtra("productID");
                        fetchProductById(productId);
                    } else if (launchIntent.hasExtra("product_handle")) {
                        productHandle = launchIntent.getStringExtra("product_handle");
                        ApiClient.fetchProduct("product_handle", productHandle, new ApiCallback<Product2>() {
                            @Override
                            public void onSuccess(Product2 result) {
                                // A null result is ignored, so the screen stays hidden behind the
                                // progress dialog.
                                if (result != null) {
                                    product = result;
                                    bindProduct();
                                    hideProgress();
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                                hideProgress();
                                PopupHelper popupHelper = new PopupHelper();
                                // The popup's OK closes this screen, because there is no product
                                // to show.
                                popupHelper.showBasicPopup(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.product_not_found_message), true);
                                popupHelper.setListener(new PopupHelper.PopupListener() {
                                });
                                popupHelper.setCallback(new PopupHelper.PopupCallback() {

                                    @Override
                                    public void onOk() {
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        });
                    } else {
                        // In-memory fallback: bindProduct runs right away, inside this runnable,
                        // with no network call.
                        product = AppConfig.getCurrentProduct();
                        hideProgress();
                        bindProduct();
                    }

                    // This runs as soon as the fetch starts, not when it finishes, so a saved
                    // pincode starts the delivery lookup with productId as it stands at this
                    // moment.
                    setupPincode();
                } else {
                    // With no connection, only the warning popup appears, and the product is not
                    // loaded.
                    showNoInternet();
                }
            }
        }, 200);
    }

    private void fetchProductById(String productID) {

        try {
            // Same flow as the handle fetch, but keyed by product id. A failure also hides the
            // floating button bar under the popup.
            ApiClient.fetchProduct("productID", productID, new ApiCallback<Product2>() {
                @Override
                public void onSuccess(Product2 result) {
                    if (result != null) {
                        product = result;
                        bindProduct();
                        hideProgress();
                    }
                }

                @Override
                public void onFailure(String error) {
                    hideProgress();
                    PopupHelper popupHelper = new PopupHelper();
                    popupHelper.showBasicPopup(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.product_not_found_message), true);
                    secondaryButtonLayout.setVisibility(View.GONE);
                    popupHelper.setListener(new PopupHelper.PopupListener() {
                    });
                    popupHelper.setCallback(new PopupHelper.PopupCallback() {

                        @Override
                        public void onOk() {
                            finish();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void setupExtraDetails() {

        // Builds rows of Title and Value maps for AttributesAdapter. A row is added only when its
        // flag is present and true and the product has the value. A missing shortDescription label
        // throws, stops any further rows, and the adapter is still set with the rows collected so
        // far. updateVariantAvailability calls this again so the rows follow the chosen variant.
        ArrayList<HashMap<String, String>> attributesList = new ArrayList<>();
        HashMap<String, String> entry = new HashMap<>();

        try {
            if (flags.has("brand")) {
                if (flags.getBoolean("brand") && product.getVendor() != null && product.getVendor().length() > 0) {
                    entry = new HashMap<>();
                    // The configured label is the default, and a non-empty translation replaces
                    // it. The barcode, availability, sku and reward rows follow the same rule,
                    // while model and price-in-points use their configured label only.
                    String shortTitle = widgets.getJSONObject("shortDescription").getString("brand");
                    try {
                        String translated = LanguageUtils.translate("static_key_brand");
                        if (translated.length() > 0) {
                            shortTitle = translated;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    entry.put("Title", shortTitle);
                    entry.put("Value", product.getVendor());
                    attributesList.add(entry);
                }
            }

            if (flags.has("barcode")) {
                // barcode is replaced by applyVariant, so after a variant is chosen this row shows
                // that variant's barcode.
                if (flags.getBoolean("barcode") && product.barcode != null && product.barcode.length() > 0) {
                    entry = new HashMap<>();
                    String shortTitle = widgets.getJSONObject("shortDescription").getString("barcode");
                    try {
                        String translated = LanguageUtils.translate("static_key_barcode");
                        if (translated.length() > 0) {
                            shortTitle = translated;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    entry.put("Title", shortTitle);
                    entry.put("Value", product.barcode);
                    attributesList.add(entry);
                }
            }

            if (flags.has("model")) {
                if (flags.getBoolean("model") && product.getModel() != null && product.getModel().length() > 0) {
                    entry = new HashMap<>();
                    entry.put("Title", widgets.getJSONObject("shortDescription").getString("model"));
                    entry.put("Value", product.getModel());
                    attributesList.add(entry);
                }
            }

            // availableQuantity shows an in-stock or out-of-stock word. displayAvailableQuantity
            // below shows the actual count, for example "7", and both reuse the "quantity" label.
            if (flags.has("availableQuantity")) {
                if (flags.getBoolean("availableQuantity") && product.getAvailableQuantity() != null) {
                    entry = new HashMap<>();
                    String shortTitle = widgets.getJSONObject("shortDescription").getString("quantity");
                    try {
                        String translated = LanguageUtils.translate("static_key_availability");
                        if (translated.length() > 0) {
                            shortTitle = translated;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    entry.put("Title", shortTitle);
                    if (product.isInStock()) {
                        entry.put("Value", getResources().getString(R.string.in_stock));
                    } else {
                        entry.put("Value", getResources().getString(R.string.out_of_stock_text));
                    }
                    attributesList.add(entry);
                }
            }
            if (flags.has("displayAvailableQuantity")) {
                if (flags.getBoolean("displayAvailableQuantity") && product.getAvailableQuantity() != null) {
                    entry = new HashMap<>();
                    entry.put("Title", widgets.getJSONObject("shortDescription").getString("quantity"));
                    if (product.isInStock()) {
                        entry.put("Value", product.getAvailableQuantity().toString());
                    } else {
                        entry.put("Value", getResources().getString(R.string.out_of_stock_text));
                    }
                    attributesList.add(entry);
                }
            }

            if (flags.has("sku")) {
                if (flags.getBoolean("sku") && product.getSku() != null) {
                    entry = new HashMap<>();
                    String skuTitle = widgets.getJSONObject("shortDescription").getString("sku");
                    try {
                        String translated = LanguageUtils.translate("static_key_sku");
                        if (translated.length() > 0) {
                            skuTitle = translated;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    entry.put("Title", skuTitle);
                    entry.put("Value", product.getSku());
                    attributesList.add(entry);
                }
            }

            if (flags.has("rewardPoint")) {
                if (flags.getBoolean("rewardPoint") && product.getRewardPoints() != null) {
                    entry = new HashMap<>();
                    String skuTitle = widgets.getJSONObject("shortDescription").getString("rewardpoints");
                    try {
                        String translated = LanguageUtils.translate("static_key_rewardpoints");
                        if (translated.length() > 0) {
                            skuTitle = translated;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    entry.put("Title", skuTitle);
                    entry.put("Value", product.getRewardPoints());
                    attributesList.add(entry);
                }
            }

            if (flags.has("priceInRewardPoint")) {
                if (flags.getBoolean("priceInRewardPoint") && product.getPriceInRewardPoints() != null) {
                    entry = new HashMap<>();
                    entry.put("Title", widgets.getJSONObject("shortDescription").getString("pinrewardpoints"));
                    entry.put("Value", product.getPriceInRewardPoints());
                    attributesList.add(entry);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // A new layout manager and adapter are created on each call, replacing the previous list
        // contents.
        extraDetailsLayoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        extraDetailsLayoutManager.setAutoMeasureEnabled(true);

        extraDetailsRecyclerView.setLayoutManager(extraDetailsLayoutManager);
        attributesAdapter = new AttributesAdapter(this, attributesList);
        extraDetailsRecyclerView.setAdapter(attributesAdapter);
    }


    /**
     * Builds static promise rows from widgets.deliveryPromise.data. Each item needs "available"
     * and "message". A bad item throws before the adapter is set, so the list stays empty.
     */
    private void setupDeliveryPromise() {
        try {
            List<DeliveryPromiseItem> entries = new ArrayList<>();
            JSONObject deliveryPromiseJSON = widgets.getJSONObject("deliveryPromise");
            for (int i = 0; i < deliveryPromiseJSON.getJSONArray("data").length(); i++) {
                JSONObject deliveryPromiseItem = deliveryPromiseJSON.getJSONArray("data").getJSONObject(i);
                DeliveryPromiseItem entry = new DeliveryPromiseItem();
                entry.setAvailable(deliveryPromiseItem.getBoolean("available"));
                entry.setMessage(deliveryPromiseItem.getString("message"));
                entries.add(entry);
            }

            DeliveryInfoAdapter adapter = new DeliveryInfoAdapter(this);
            adapter.setItems(entries);
            adapter.notifyDataSetChanged();
            deliveryPromiseListView.setAdapter(adapter);
            AppUtils.fitListViewHeight(deliveryPromiseListView);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on KartRocket only. The loop keeps the last tier whose minimum the quantity reaches.
     * With tiers (5 → 90) then (10 → 80), a quantity of 12 gives 80, 7 gives 90, and 2 falls back
     * to basePrice. The order of tiers in the list therefore decides the result.
     */
    private void applyBulkDiscount() {
        if (!AppConstants.platform.equals("KartRocket"))
            return;
        boolean isBulkDiscount = false;
        Float productPrice = product.getSellingPrice();

        if (product.getBulkDiscounts() != null && product.getBulkDiscounts().size() != 0) {
            for (BulkDiscount bulkDiscountItem : product.getBulkDiscounts()) {
                if (product.getQuantity() >= bulkDiscountItem.getMinQuantity()) {
                    productPrice = bulkDiscountItem.getPrice();
                    isBulkDiscount = true;
                }
            }
            if (!isBulkDiscount) {
                productPrice = basePrice;
            }
        } else {
            // With no tiers, the selling price is written back unchanged.
            productPrice = product.getSellingPrice();
        }

        product.setSellingPrice(productPrice);
    }


    /**
     * The tier list and its section are shown only when the product has at least one bulk
     * discount. A null or empty list hides both.
     */
    private void setupBulkDiscounts() {
        if (product.getBulkDiscounts() != null) {
            if (product.getBulkDiscounts().size() > 0) {
                BulkDiscountAdapter bulkDiscountAdapter = new BulkDiscountAdapter(this);
                if (product.getBulkDiscounts() != null) {
                    bulkDiscountAdapter.setItems(product.getBulkDiscounts());
                    discountListView.setAdapter(bulkDiscountAdapter);
                    bulkDiscountAdapter.notifyDataSetChanged();
                    AppUtils.fitListViewHeight(discountListView);
                }
                discountListView.setVisibility(View.VISIBLE);
                bulkDiscountsLayout.setVisibility(View.VISIBLE);
            } else {
                discountListView.setVisibility(View.GONE);
                bulkDiscountsLayout.setVisibility(View.GONE);
            }

        } else {
            discountListView.setVisibility(View.GONE);
            bulkDiscountsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one title plus web view block per item in widgets.customPara.data. The viewport tag
     * makes each snippet lay out at device width. A bad item throws and stops the loop, and blocks
     * already added stay in place.
     */
    private void setupCustomPara() {
        try {

            JSONObject customParaJSON = widgets.getJSONObject("customPara");
            for (int i = 0; i < customParaJSON.getJSONArray("data").length(); i++) {
                JSONObject customParaDataJSON = customParaJSON.getJSONArray("data").getJSONObject(i);
                View view = View.inflate(this, R.layout.template_custom_para, null);
                FontTextView paraTitle = view.findViewById(R.id.para_title);
                paraTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
                paraTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                WebView paraContent = view.findViewById(R.id.para_content);

                String html = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " + customParaDataJSON.getString("content");
                paraContent.loadData(html, "text/html", "utf-8");
                paraTitle.setText(customParaDataJSON.getString("title"));
                customParaLayout.addView(view);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Uses the shared AppConfig.relatedProducts list. It appends a title, a horizontal list and a
     * spacer to recentsLayout, the same container that setupRecentlyViewed appends to afterwards.
     */
    private void setupRelatedProducts() {

        final List<Product2> relatedProductsList = AppConfig.relatedProducts;
        HorizontalRecyclerView horizontalRecyclerView = new HorizontalRecyclerView(this);

        if (relatedProductsList != null && relatedProductsList.size() > 0) {

            FontTextView titleTextView = new FontTextView(this);
            LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            titleTextViewLayoutParams.setMargins(AppUtils.dpToPx(10.0), 0, 0, 0);
            titleTextView.setLayoutParams(titleTextViewLayoutParams);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
            titleTextView.setText(getResources().getString(R.string.related_products_label));
            titleTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            titleTextView.setLayoutParams(titleTextViewLayoutParams);

            recentsLayout.addView(titleTextView);

            horizontalRecyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            horizontalRecyclerView.setItems(relatedProductsList, AppUtils.randomPlaceholderColor());

            recentsLayout.addView(horizontalRecyclerView);

            // The transparent text acts only as spacing below the list.
            TextView emptyView = new TextView(this);
            emptyView.setLayoutParams(titleTextViewLayoutParams);
            emptyView.setText("   .  ");
            emptyView.setTextColor(Color.TRANSPARENT);

            recentsLayout.addView(emptyView);

            horizontalRecyclerView.setHasFixedSize(true);


            // A tap opens a new instance of this screen for the tapped product, passing its id and
            // the "Recently Viewed" source.
            horizontalRecyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {

                @Override
                public void onItemClicked(int index) {
                    Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                    Product2 relatedProduct = relatedProductsList.get(index);
                    intent.putExtra("source", "Recently Viewed");
                    intent.putExtra("productID", relatedProduct.getProductId());
                    startActivity(intent);
                }

                @Override
                public void onCartUpdated(Product2 selectedProduct, boolean isSelected) {

                }

                @Override
                public void onItemRemoved(int index) {

                }

            });

            recentsLayout.setVisibility(View.VISIBLE);
        } else {
            recentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads recently viewed products newest first. bindProduct saves the current product just
     * before calling this, so the current product heads the list. If the database is closed, the
     * section is hidden.
     */
    private void setupRecentlyViewed() {
        final List<Product2> recentProductsList;
        if (cartDatabase.isOpen()) {
            recentProductsList = CartManager.queryRecentProducts(" ORDER BY timestamp DESC", cartDatabase);
        } else {
            recentProductsList = null;
        }

        HorizontalRecyclerView horizontalRecyclerView = new HorizontalRecyclerView(this);

        if (recentProductsList != null && recentProductsList.size() > 0) {
            FontTextView titleTextView = new FontTextView(this);

            LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            titleTextViewLayoutParams.setMargins(AppUtils.dpToPx(10.0), 0, 0, 0);
            titleTextView.setLayoutParams(titleTextViewLayoutParams);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
            titleTextView.setText(getResources().getString(R.string.recently_viewed_label));
            titleTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            titleTextView.setLayoutParams(titleTextViewLayoutParams);

            recentsLayout.addView(titleTextView);

            horizontalRecyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            horizontalRecyclerView.setItems(recentProductsList, AppUtils.randomPlaceholderColor());

            recentsLayout.addView(horizontalRecyclerView);

            horizontalRecyclerView.setHasFixedSize(true);

            horizontalRecyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {

                @Override
                public void onItemClicked(int index) {
                    Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                    Product2 recentProduct = recentProductsList.get(index);
                    intent.putExtra("source", "Recently Viewed");
                    intent.putExtra("productID", recentProduct.getProductId());
                    startActivity(intent);
                }

                @Override
                public void onCartUpdated(Product2 selectedProduct, boolean isSelected) {
                }

                @Override
                public void onItemRemoved(int index) {

                }

            });

            recentsLayout.setVisibility(View.VISIBLE);
        } else {
            recentsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the bottom banner from widgets.banner. The keys config, data, id, title, sort and
     * show are all required, and a missing one throws before anything is added. The header appears
     * only when it has a non-empty name, and the banner list only when show is true.
     */
    private void setupBanner() {
        try {

            BannerData bannerData = new BannerData();
            JSONObject bannerJSON = widgets.getJSONObject("banner");

            bannerData.setConfig(bannerJSON.getJSONObject("config"));
            bannerData.setData(bannerJSON.getJSONArray("data"));
            bannerData.setId(Integer.valueOf(bannerJSON.getInt("id")));
            bannerData.setTitle(bannerJSON.getJSONObject("title"));
            bannerData.setSort(Integer.valueOf(bannerJSON.getInt("sort")));
            bannerData.setShow(bannerJSON.getBoolean("show"));


            bannerLayout.setVisibility(View.VISIBLE);

            if (bannerData.hasHeader() && bannerData.getHeader().getString("name").length() > 0) {
                bannerLayout.addView(createHeaderView(bannerData.getHeader(), false));
            }

            final List<ActionItem> bannerItems = parseBannerItems(bannerData.getData());
            VerticalBannerAdapter bannerAdapter = new VerticalBannerAdapter(this);

            bannerAdapter.setItems(bannerItems, bannerJSON, AppUtils.randomPlaceholderColor());
            // On each tap, the item's type, title and value go to analytics before LinkNavigator
            // opens the item's action.
            bannerAdapter.addOnItemTouchListener(new ClickTouchListener(this, new ClickTouchListener.ItemClickListener() {
                @Override
                public void onItemClick(View childView, int position) {
                    ActionItem actionItem = bannerItems.get(position);
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Type", actionItem.getType());
                        properties.put("Name", actionItem.getTitle());
                        properties.put("Value", actionItem.getValue());
                        properties.put("App Name", AppConstants.appName);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                    AnalyticsTracker.trackEvent("Banner Clicked", properties, ProductDetailsActivity.this);

                    LinkNavigator.openAction(ProductDetailsActivity.this, ProductDetailsActivity.this, bannerItems.get(position), "Banner");
                }
            }));
            if (bannerData.isShow()) {
                bannerLayout.addView(bannerAdapter);
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Picks a title layout by headerType: "left", or "centre", which also hides the background
     * line, or "default". fontSize is a string parsed as an integer, textColor is optional, and
     * fontType is required. Any other headerType, or any missing key, ends in the catch and the
     * method returns null.
     */
    private View createHeaderView(JSONObject headerJSON, boolean seeTogglesEnabled) {

        try {

            View parentView = null;
            FontTextView titleTextView;
            FontTextView seeMoreTextView;

            if (headerJSON.getString("headerType").equals("left")) {
                parentView = View.inflate(this, R.layout.template_title_left, null);
                titleTextView = parentView.findViewById(R.id.tv_title_left);
                seeMoreTextView = parentView.findViewById(R.id.viewmore_textview);
            } else if (headerJSON.getString("headerType").equals("centre")) {
                parentView = View.inflate(this, R.layout.template_title_center, null);
                titleTextView = parentView.findViewById(R.id.tv_title_center);
                seeMoreTextView = parentView.findViewById(R.id.viewmore_textview);
                parentView.findViewById(R.id.bg_line).setVisibility(View.GONE);
            } else if (headerJSON.getString("headerType").equals("default")) {
                parentView = View.inflate(this, R.layout.template_title_center, null);
                titleTextView = parentView.findViewById(R.id.tv_title_center);
                seeMoreTextView = parentView.findViewById(R.id.viewmore_textview);
            } else {
                titleTextView = null;
                seeMoreTextView = null;
            }
            titleTextView.setText(headerJSON.getString("name"));

            seeMoreTextView.setVisibility(View.GONE);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) Integer.parseInt(headerJSON.getString("fontSize")));
            seeMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) Integer.parseInt(headerJSON.getString("fontSize")));
            titleTextView.setTypeface(Typeface.DEFAULT);
            seeMoreTextView.setTypeface(Typeface.DEFAULT);
            if (headerJSON.has("textColor")) {
                titleTextView.setTextColor(Color.parseColor(headerJSON.getString("textColor")));
                seeMoreTextView.setTextColor(Color.parseColor(headerJSON.getString("textColor")));
            } else {
                titleTextView.setTextColor(getResources().getColor(R.color.secondary_text_color));
                seeMoreTextView.setTextColor(getResources().getColor(R.color.secondary_text_color));
            }

            if (headerJSON.getString("fontType").equals("bold")) {
                titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                seeMoreTextView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            return parentView;


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return null;

    }


    /**
     * Each item needs name, imageUrl, type, value and aspectRatio, where aspectRatio is a string
     * parsed as a double. A single bad item makes the whole result null rather than a partial
     * list.
     */
    private List<ActionItem> parseBannerItems(JSONArray dataArray) {

        List<ActionItem> bannerItems = new ArrayList<>();

        try {
            for (int i = 0; i < dataArray.length(); ++i) {
                JSONObject bannerItemJSON = (JSONObject) dataArray.get(i);
                ActionItem bannerItem = new ActionItem();
                bannerItem.setTitle(bannerItemJSON.getString("name"));
                bannerItem.setImageUrl(bannerItemJSON.getString("imageUrl"));
                bannerItem.setType(bannerItemJSON.getString("type"));
                bannerItem.setValue(bannerItemJSON.getString("value"));
                bannerItem.setAspectRatio(Double.valueOf(bannerItemJSON.getString("aspectRatio")));
                bannerItems.add(bannerItem);
            }

            return bannerItems;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The stepper starts from the quantity already in the cart, so it shows what the cart holds
     * rather than a fresh count.
     */
    private void setupPlusMinus() {

        try {

            LinearLayout minusPlusLayout = findViewById(R.id.minus_plus_layout);
            if (showPlusMinus) {
                minusPlusLayout.setVisibility(View.VISIBLE);
                product.quantity = 0;
                FrameLayout minusContainer = findViewById(R.id.minus_container);
                FrameLayout plusContainer = findViewById(R.id.plus_container);
                FontTextView quantityTextView = findViewById(R.id.quantity_textview);
                CardView plusMinusCard = findViewById(R.id.plus_minus_cardview);
                plusMinusCard.setCardBackgroundColor(Color.parseColor(AppConstants.primaryColor));
                product.quantity = CartManager.getCartQuantity(product, cartDatabase);
                quantityTextView.setText(product.quantity.toString());

                plusContainer.setOnClickListener(v -> onPlusClick(quantityTextView, v));
                minusContainer.setOnClickListener(v -> onMinusClick(quantityTextView, v));
            } else {
                minusPlusLayout.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Does nothing until every non-optional option has a value. If the product is already in the
     * cart, the cart row gets the new quantity. Otherwise the product is added through the
     * application's cart database. The toast fills {{count}} with the new quantity, for example
     * "You have 3 units of this product".
     */
    private void onPlusClick(FontTextView quantityTextView, View v) {
        try {

            if (hasRequiredOptions(product)) {
                // A false return from increaseQuantity shows the limited-stock toast and leaves
                // the count as it was.
                if (product.increaseQuantity()) {
                    if (CartManager.isProductInCart(product, cartDatabase)) {
                        CartManager.updateProduct(product);
                        showToast(LanguageUtils.translateOrDefault("static_key_toast_update_cart", "You have {{count}} units of this product").replace("{{count}}", product.quantity.toString()));

                    } else {
                        if (CartManager.addToCart(product, MyApplication.getInstance().cartDatabase)) {
                            showToast(LanguageUtils.translateOrDefault("static_key_toast_add_cart", "Product has been added to your Cart"));

                        }
                    }
                    quantityTextView.setText(product.quantity.toString());
                } else {
                    showToast(LanguageUtils.translateOrDefault("static_key_toast_no_stock", "Limited stock available. Please use our search for more products"));

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A false return from decreaseQuantity does nothing. When the quantity reaches 0, the cart row
     * is removed. Otherwise it is updated, and the text view shows the new count.
     */
    private void onMinusClick(FontTextView quantityTextView, View v) {
        try {

            if (hasRequiredOptions(product)) {
                if (product.decreaseQuantity()) {
                    if (product.getQuantity() == 0) {
                        CartManager.removeCartItem(product);
                        showToast(LanguageUtils.translateOrDefault("static_key_toast_remove_cart", "Product is removed from cart"));
                    } else if (product.getQuantity() != 0) {

                        CartManager.updateProduct(product);
                        showToast(LanguageUtils.translateOrDefault("static_key_toast_update_cart", "You have {{count}} units of this product").replace("{{count}}", product.quantity.toString()));
                    }
                    quantityTextView.setText(product.quantity.toString());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The previous toast is cancelled first, so rapid taps show only the latest message instead of
     * a queue.
     */
    private void showToast(String msg) {
        try {
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false as soon as a required option has no selected value. Optional options and a
     * product with no options pass.
     */
    private boolean hasRequiredOptions(Product2 product2) {


        for (ProductOption productOption : product2.getOptions()) {
            if (productOption.getSelectedValue() == null) {
                if (!productOption.isOptional()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clearing isLoading also stops a pending showProgressDelayed from opening the dialog later.
     * parentLayout is made visible only when a dialog was actually showing.
     */
    private void hideProgress() {
        isLoading = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            parentLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
        }
    }

    private void showProgressDelayed() {
        isLoading = true;
        // Each call posts its own check. Whether the dialog opens depends on isLoading at the
        // moment the check runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLoading) showProgressDialog(ProductDetailsActivity.this);
            }
        }, 200);
    }

    /**
     * Non-cancelable, so the user cannot dismiss it while the work runs. Each call replaces
     * progressDialog with a new dialog.
     */
    private void showProgressDialog(Activity activity) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressView = layoutInflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            builder.setView(progressView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    @SuppressLint("ResourceType")
    void bindProduct() {
        try {
            productId = product.getProductId();
            AppUtils.setupToolbarWithTitle(this, product.getName());
            try {
                AnalyticsTracker.trackProductView(product, source, this);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            scrollView.setVisibility(View.VISIBLE);
            checkoutButtonLayout.setVisibility(View.VISIBLE);

            basePrice = product.getSellingPrice();
            productNameTextView.setText(product.getName());
            vendorNameTextView.setText(product.getVendor());
            vendorNameTextView.setTextColor(Color.parseColor(AppConstants.titleColor));
            discountTextView.setTextColor(Color.parseColor(AppConstants.priceColor));
            retailPriceTextView.setPaintFlags(retailPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


            // The heart animation starts a second later, so a product already wishlisted shows as
            // filled once the view is ready.
            if (CartManager.isInWishlist(product.getProductId(), cartDatabase)) {
                inWishlist = true;
                new Handler().postDelayed(() -> playWishAnimation(), 1000);
            }


            wishButton.setOnClickListener(v -> onWishClick(v));
            updatePrices();
            setupPlusMinus();
            updateBuyButton();
            setupRatings();
            setupImages();
            setupDescription();
            setupAttributes();
            saveRecentlyViewed();
            setupQuantityEditor();
            setupExtraDetails();
            setupBulkDiscounts();
            setupDispatchTime();
            setupNotifyButton();
            updateVariantText();

            // Related products are added only when the feature is on and the shared list is not
            // empty.
            if (AppConfig.relatedProductsEnabled && AppConfig.relatedProducts.size() > 0) {
                setupRelatedProducts();
            }

            // "recentlyViewed" is required. A missing key throws here and skips every remaining
            // step, including options and subscription.
            if (flags.getBoolean("recentlyViewed")) {
                setupRecentlyViewed();
            }

            if (flags.has("share_enabled")) {
                if (!flags.getBoolean("share_enabled")) {
                    shareButton.setVisibility(View.GONE);
                    shareSecondaryLayout.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    shareSecondaryLayout.setVisibility(View.VISIBLE);
                }
            }

            // Only the presence of "show_vendor" matters, not its value.
            if (flags.has("show_vendor")) {
                vendorNameTextView.setVisibility(View.VISIBLE);
            } else {
                vendorNameTextView.setVisibility(View.GONE);
            }

            // With freezing off, the spacer layout takes the floating bar's place and the bar
            // stays hidden.
            if (flags.has("freeze_buy_button")) {
                freezeBuyButton = flags.getBoolean("freeze_buy_button");
                if (freezeBuyButton) {
                    secondaryButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    adjustHeightLayout.setVisibility(View.VISIBLE);
                    secondaryButtonLayout.setVisibility(View.GONE);
                }
            }

            if (addCartEnabled) {
                setupOptions();
            }

            // Shows the floating bar again after setupOptions, if both freezing and add-to-cart
            // are on.
            if (freezeBuyButton && addCartEnabled) {
                secondaryButtonLayout.setVisibility(View.VISIBLE);
            }


            relatedProductsLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            // Posted so the check runs after layout has measured the scroll content and the
            // identifier's position is real.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (freezeBuyButton) {
                        updateCheckoutButtonVisibility();
                    }
                }
            });
            try {
                hideProgress();
            } catch (Exception exc) {
            }

            setupSubscription();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void playWishAnimation() {
        wishButton.playAnimation();
    }

    /**
     * Adding plays the animation from its halfway point to the end, stores the product in the
     * wishlist and reports name, id, quantity and price. Removing cancels the animation and
     * reloads it, which returns the heart to its empty start, deletes the entry and reports only
     * the name. inWishlist toggles accordingly.
     */
    private void onWishClick(View v) {
        if (!inWishlist) {
            wishButton.addAnimatorUpdateListener(animation -> onWishAnimationUpdate(animation));
            wishButton.playAnimation();
            wishButton.pauseAnimation();
            wishButton.setProgress(0.5f);
            wishButton.playAnimation();
            CartManager.addToWishlist(product, cartDatabase);
            inWishlist = true;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Name", product.getName());
                jsonObject.put("App Name", AppConstants.appName);
                jsonObject.put("productId", product.getProductId());
                jsonObject.put("quantity", product.getQuantity());
                jsonObject.put("price", product.getSellingPrice());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AnalyticsTracker.trackEvent("Added To Wishlist", jsonObject, this);

            Toast.makeText(this, getResources().getString(R.string.item_added_wishlist), Toast.LENGTH_SHORT).show();
        } else {
            CartManager.removeFromWishlist(product.getProductId(), cartDatabase);
            wishButton.cancelAnimation();
            wishButton.setAnimation(R.raw.heart_animation);
            wishButton.cancelAnimation();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Name", product.getName());
                jsonObject.put("App Name", AppConstants.appName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AnalyticsTracker.trackEvent("Removed From Wishlist", jsonObject, this);

            Toast.makeText(this, getResources().getString(R.string.item_removed_wishlist), Toast.LENGTH_SHORT).show();
            inWishlist = false;
        }

    }


    /**
     * deliveryText is HTML, for example "<b>2-3 days</b>", and is rendered with its markup. An
     * empty text hides the line.
     */
    private void setupDispatchTime() {
        String deliveryText = product.getDeliveryText();

        if (deliveryText.length() > 0) {
            dispatchTimeTextView.setVisibility(View.VISIBLE);
            dispatchTimeTextView.setTextColor(Color.parseColor(AppConstants.dispatchColor));
            dispatchTimeTextView.setText(Html.fromHtml(deliveryText));
        } else {
            dispatchTimeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * This is called again after every pincode change, so it rebinds the views and replaces the
     * listeners each time. A non-empty pincode shows the saved-pincode row and starts a delivery
     * lookup for it. An empty one shows the input.
     */
    private void setupPincode() {
        pincodeInputLayout = findViewById(R.id.pincode_input_layout);
        newPincodeLayout = findViewById(R.id.new_pincode_layout);
        existingPincodeLayout = findViewById(R.id.existing_pincode_layout);
        pincodeEditText = findViewById(R.id.pincode_edittext);
        pincodeTextView = findViewById(R.id.pincode_textview);
        TextView changePincodeButton = findViewById(R.id.change_pincode_textview);
        Button checkPincodeButton = findViewById(R.id.check_button);
        if (pincode.length() == 0) {
            newPincodeLayout.setVisibility(View.VISIBLE);
            existingPincodeLayout.setVisibility(View.GONE);
        } else {
            pincodeTextView.setText(pincode);
            new ProductFetchTask().execute();

            newPincodeLayout.setVisibility(View.GONE);
            existingPincodeLayout.setVisibility(View.VISIBLE);
        }

        pincodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done saves the typed pincode at once, then calls setupPincode again, which
                // starts the lookup.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    newPincodeLayout.setVisibility(View.GONE);
                    existingPincodeLayout.setVisibility(View.VISIBLE);

                    pincodeTextView.setText(pincodeEditText.getText().toString());
                    pincode = pincodeEditText.getText().toString();
                    AppUtils.savePincode(ProductDetailsActivity.this, pincode);
                    setupPincode();
                    return true;
                }
                return false;
            }
        });


        checkPincodeButton.setOnClickListener(v -> onCheckPincodeClicked(v));
        changePincodeButton.setOnClickListener(v -> onChangePincodeClicked(v));

    }

    /**
     * Takes the typed text as the pincode and runs the lookup. The pincode is saved only when the
     * lookup reports success.
     */
    private void onCheckPincodeClicked(View v) {
        pincode = pincodeEditText.getText().toString();
        setupPincode();
    }

    /**
     * Clears only the in-memory pincode, so the input shows again. The saved value stays until a
     * new one succeeds.
     */
    private void onChangePincodeClicked(View v) {
        pincode = "";
        setupPincode();
    }

    void showInvalidPincode() {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_invalid_pincode), getResources().getString(R.string.enter_validpincode_text));

    }

    /**
     * Builds the description page and loads it. With minimising on, it goes through a hidden test
     * view first. With minimising off, it loads straight into descriptionWebView under the product
     * URL as base.
     */
    private void setupDescription() {
        try {

            if (!allowEmptyDescription && product.description.length() == 0) {
                descriptionWebView.setVisibility(View.GONE);
                descriptionTitleContainer.setVisibility(View.GONE);
                return;
            }

            String mimeType = "text/html; charset=utf-8";
            String encoding = "UTF-8";

            String customJs = LanguageUtils.LanguageState.getCustomJs();
            String style = "";

            if (customCss.length() > 0) {
                style = style + customCss;
            } else {
                // The default style limits common elements to full width at 15px text and gives
                // top-level divs side padding, while nested divs get none.
                style = "<style>div,img,iframe,ul,li,p,body,table{max-width:100% !important; font-size:15px;} div{margin-bottom: 20px; padding-left: 20px; padding-right: 20px;}p{margin-bottom:20px; padding:0px;}div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}</style>";
            }

            String html = "";
            // Wraps the description in a full document unless it contains both </body> and
            // </head>. For example, "<p>Hi</p>" is wrapped. A complete page instead gets the style
            // and script inserted just before its </head>.
            if (!product.description.contains("</body>") || !product.description.contains("</head>")) {
                html = "<!doctype html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" + style + customJs + "</head><body>" + product.description + "</body></html>";
            } else {
                html = product.description.replace("</head>", style + customJs + "</head>");
            }

            // Arabic switches the body to right-to-left. Only an exact "<body>" tag matches, so a
            // body tag that has attributes is left as it is.
            if (LanguageUtils.getSelectedLanguage().equalsIgnoreCase("ar")) {
                html = html.replaceAll("<body>", "<body dir=\"rtl\">");
            }

            // Turns protocol-relative addresses, such as src="//host/a.png", into https ones.
            html = html.replaceAll("\"//cdn.shopify", "\"https://cdn.shopify");
            html = html.replaceAll("src=\"//", "src=\"https://");

            try {
                // In pages containing an iframe, gesture="media" is replaced by allow="autoplay".
                if (html.contains("gesture=\"media\"")) {
                    if (html.contains("<iframe")) {
                        html = html.replace("gesture=\"media\"", "allow=\"autoplay\"");
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

            FrameLayout viewMoreLayout = findViewById(R.id.view_full_description_layout);
            final String htmlFinal = html;
            // The view-more control opens the same final HTML in HTMLActivity.
            viewMoreLayout.setOnClickListener(v -> openFullDescription(htmlFinal, v));

            descriptionWebView.setWebChromeClient(new WebChromeClient());
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            descriptionWebView.getSettings().setLoadsImagesAutomatically(true);
            descriptionWebView.getSettings().setAllowContentAccess(true);
            descriptionWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            descriptionWebView.getSettings().setAllowFileAccess(false);
            descriptionWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            descriptionWebView.getSettings().setLoadsImagesAutomatically(true);
            descriptionWebView.getSettings().setDomStorageEnabled(true);
            descriptionWebView.getSettings().setUseWideViewPort(true);
            descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);


            if (disableSoftLayerMode) {
                descriptionWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                descriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Every link tapped in the description goes to LinkNavigator, and both overloads
            // return true, so the web view never opens a link itself.
            descriptionWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        LinkNavigator.openUri(new URI(url), ProductDetailsActivity.this, ProductDetailsActivity.this, "Product Description", "");
                    } catch (URISyntaxException uriEx) {
                        uriEx.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            LinkNavigator.openUri(new URI(request.getUrl().toString()), ProductDetailsActivity.this, ProductDetailsActivity.this, "Product Description", "");
                        }

                    } catch (URISyntaxException uriEx) {
                        uriEx.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;

                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                    // Tell the user of the certificate problem; the load never proceeds, whichever button is tapped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailsActivity.this);

                    builder.setMessage(R.string.ssl_cert_issue);
                    builder.setCancelable(false);

                    builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.show();
                }
            });

            // Text autosizing is applied only on KitKat and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            }

            descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            expandDescriptionImage.setOnClickListener(v -> toggleDescription(v));
            if (minimiseDescription) {
                // The 500 dp limit here overrides any maxHeight from the description widget.
                descriptionMaxHeight = 500;
                // The hidden test web view measures the content height before the description is shown.
                WebView testWebView = findViewById(R.id.test_webview);
                testWebView.setVisibility(View.GONE);
                testWebView.setWebChromeClient(new WebChromeClient() {
                });

                // loadData and then reload can each finish a load, so revealAfterLoad checks the
                // visibility before acting. Only the first run measures the page and loads the
                // real description, one second after the page finishes.
                testWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        new Handler().postDelayed(() -> revealAfterLoad(testWebView, view, htmlFinal), 1000);
                    }

                    private void revealAfterLoad(WebView testWebView, WebView loadedView, String htmlFinal) {
                        if (testWebView.getVisibility() != View.VISIBLE) {
                            testWebView.setVisibility(View.VISIBLE);
                            adjustDescriptionHeight(loadedView, htmlFinal);
                        }
                    }

                });

                testWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                testWebView.getSettings().setJavaScriptEnabled(true);
                testWebView.getSettings().setDomStorageEnabled(true);
                testWebView.getSettings().setUseWideViewPort(true);
                testWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                testWebView.getSettings().setAllowFileAccess(false);
                testWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                testWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                testWebView.loadData(htmlFinal, mimeType, encoding);
                testWebView.reload();
            } else {
                descriptionWebView.loadDataWithBaseURL(LanguageUtils.LanguageState.getProductUrl(product.handle), htmlFinal, mimeType, encoding, "");
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * The title is the description label with colons removed and in upper case.
     */
    private void openFullDescription(String html, View v) {
        Intent intent = new Intent(this, HTMLActivity.class);
        intent.putExtra("title", getResources().getString(R.string.description_text_title).replace(":", "").toUpperCase());
        intent.putExtra("html", html);
        startActivity(intent);
    }

    /**
     * isShown is also false when a parent is hidden. In that case a tap makes the description
     * visible and switches the icon to minus.
     */
    private void toggleDescription(View v) {
        if (descriptionWebView.isShown()) {
            expandDescriptionImage.setImageDrawable(getResources().getDrawable(R.drawable.exp_plus));
            descriptionWebView.setVisibility(View.GONE);
        } else {
            expandDescriptionImage.setImageDrawable(getResources().getDrawable(R.drawable.min_minus));
            descriptionWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Measures the test view's content. If it is taller than the limit converted from dp to
     * pixels, the description view is fixed at that height and view-more appears. For example, at
     * density 2 a 500 dp limit is 1000 px, so content 1400 high is clamped. The real description
     * is loaded only after this.
     */
    void adjustDescriptionHeight(WebView webView, final String productDescription) {
        try {
            FrameLayout viewMoreLayout = findViewById(R.id.view_full_description_layout);
            int height = webView.getContentHeight();
            Log.d("WEBVIEW HEIGHT", "" + webView.getContentHeight());
            Log.d("WEBVIEW MAX HEIGHT", "" + AppUtils.dpToPx(descriptionMaxHeight));
            if (height > AppUtils.dpToPx(descriptionMaxHeight)) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(descriptionMaxHeight));
                descriptionWebView.setLayoutParams(lp);
                viewMoreLayout.setVisibility(View.VISIBLE);
            } else {
                viewMoreLayout.setVisibility(View.GONE);
            }

            descriptionWebView.loadDataWithBaseURL(LanguageUtils.LanguageState.getProductUrl(product.handle), productDescription, "text/html; charset=utf-8", "UTF-8", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Fills the spec list from product attributes. spec_min_enabled hides the list again after
     * filling, and the expand image brings it back. With no attributes, only the list is hidden,
     * not its title.
     */
    private void setupAttributes() {
        if (product.getAttributes() != null) {
            if (product.getAttributes().size() > 0) {
                attributesTitleTextView.setVisibility(View.VISIBLE);
                attributesListView.setVisibility(View.VISIBLE);
                SpecAdapter specAdapter = new SpecAdapter(this);
                specAdapter.setItems(product.getAttributes());
                attributesListView.setAdapter(specAdapter);
                if (flags.has("spec_min_enabled")) {
                    try {
                        if (flags.getBoolean("spec_min_enabled")) {
                            attributesListView.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                expandAttributesImage.setOnClickListener(v -> toggleAttributes(v));
            } else {
                attributesListView.setVisibility(View.GONE);
            }
        } else {
            attributesListView.setVisibility(View.GONE);
        }
    }

    private void toggleAttributes(View v) {
        if (attributesListView.isShown()) {
            expandAttributesImage.setImageDrawable(getResources().getDrawable(R.drawable.exp_plus));
            attributesListView.setVisibility(View.GONE);
        } else {
            expandAttributesImage.setImageDrawable(getResources().getDrawable(R.drawable.min_minus));
            attributesListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On KartRocket and Opencart the selling price is first rebuilt from basePrice plus option
     * adjustments. The strikethrough price and discount show only when the retail price is above
     * the selling price. Retail 1000 with selling 750 gives (250 / 1000) × 100 = 25. The selling
     * price text is always updated at the end.
     */
    private void updatePrices() {

        if (AppConstants.platform.equals("KartRocket") || AppConstants.platform.equals("Opencart")) {
            applyOptionPrices();
        }
        Float retailPrice = product.getRetailPrice();
        Float sellingPrice = product.getSellingPrice();
        if (retailPrice == sellingPrice || retailPrice == 0 || retailPrice < sellingPrice) {
            retailPriceTextView.setVisibility(View.GONE);
            discountTextView.setVisibility(View.GONE);
        } else {
            retailPriceTextView.setVisibility(View.VISIBLE);
            discountTextView.setVisibility(View.VISIBLE);
            retailPriceTextView.setText(PriceFormatter.formatPrice(retailPrice));
            sellingPriceTextView.setText(PriceFormatter.formatPrice(sellingPrice));

            float discount = ((retailPrice - sellingPrice) / retailPrice) * 100;
            if (discount > 0) {
                discountTextView.setText(PriceFormatter.formatDiscount(discount));
            } else {
                retailPriceTextView.setVisibility(View.GONE);
                discountTextView.setVisibility(View.GONE);
            }
        }
        sellingPriceTextView.setText(PriceFormatter.formatPrice(sellingPrice));
    }

    /**
     * Hides the floating bar once the scroll identifier's Y is at or above the bottom of the
     * visible rectangle, or while the keyboard is taking text. For example, a visible bottom of
     * 2000 and an identifier Y of 1800 hide the bar.
     */
    private void updateCheckoutButtonVisibility() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);
        if (scrollIdentifierLayout.getY() <= scrollBounds.bottom || imm.isAcceptingText()) {
            checkoutButtonLayout.setVisibility(View.GONE);
        } else {
            checkoutButtonLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Only when ratings are on. A rating already on the product is shown without a count or tap
     * handling. Otherwise the ratings are fetched and copied onto the product. A positive rating
     * then shows with its review count, and tapping it opens ReviewActivity. A zero rating shows
     * the write-review link instead.
     */
    private void setupRatings() {
        try {


            if (!AppConfig.ratingsEnabled) {
                return;
            }

            RelativeLayout ratingLayout = findViewById(R.id.rating_layout);
            CustomRatingBar ratingBar = findViewById(R.id.rating_bar);
            FontTextView ratingCountTextView = findViewById(R.id.rating_count_textview);
            if (product.getRating() > 0) {
                ratingBar.setScore(product.getRating());
                ratingBar.setVisibility(View.VISIBLE);
                ratingLayout.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.GONE);
                ratingLayout.setVisibility(View.GONE);
                ApiClient.fetchRatings(product.getProductId(), new ApiCallback<Product2>() {
                    @Override
                    public void onSuccess(Product2 result) {
                        product.setReviews(result.getReviews());
                        product.setRatingBreakdown(result.getRatingBreakdown());
                        product.setReviewCount(result.getReviewCount());
                        product.setRating(result.getRating());
                        if (product.getRating() > 0) {
                            ratingBar.setScore(product.getRating());
                            ratingBar.setVisibility(View.VISIBLE);
                            ratingLayout.setVisibility(View.VISIBLE);
                            ratingCountTextView.setText(" (" + product.getReviewCount() + " reviews) ");
                            ratingBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The review screen reads the product from a static field set
                                    // just before it starts.
                                    ReviewActivity.product = product;
                                    Intent reviewIntent = new Intent(ProductDetailsActivity.this, ReviewActivity.class);
                                    startActivity(reviewIntent);
                                }
                            });
                            ratingCountTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ReviewActivity.product = product;
                                    Intent reviewIntent = new Intent(ProductDetailsActivity.this, ReviewActivity.class);
                                    startActivity(reviewIntent);
                                }
                            });
                        } else {
                            writeReviewLink.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(String error) {

                    }
                });
            }
            // Both write-review controls open the same dialog. They are wired whatever the rating
            // is, as long as ratings are on.
            writeReviewLink.setOnClickListener(v -> onWriteReviewClick(v));
            writeReviewTextView.setOnClickListener(v -> onWriteReviewTextClick(v));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onWriteReviewClick(View v) {
        showReviewDialog();
    }

    private void onWriteReviewTextClick(View v) {
        showReviewDialog();
    }

    /**
     * Without an image list, the single image URL becomes a one-item list and no indicator adapter
     * is created. With a list, the indicator gets one dot per image, starting at the first. Dots
     * are shown only for more than one image.
     */
    private void setupImages() {
        try {
            List<Product2.ProductImage> imageList = new ArrayList<>();
            if (product.getImages() == null) {
                imageList.add(new Product2.ProductImage(product.getImageUrl()));
                product.setImages(imageList);
            } else if (product.getImages().size() == 0) {
                imageList.add(new Product2.ProductImage(product.getImageUrl()));
                product.setImages(imageList);
            } else {
                imageList = product.images;
                CustomLinearLayoutManager indicatorLayoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                indicatorLayoutManager.setAutoMeasureEnabled(true);
                indicatorRecyclerView.setLayoutManager(indicatorLayoutManager);
                indicatorAdapter = new IndicatorAdapter(this);
                indicatorAdapter.setSelectedPosition(0);
                indicatorAdapter.setItemCount(product.getImages().size());
                indicatorRecyclerView.setAdapter(indicatorAdapter);
            }

            if (imageList.size() > 1) {
                indicatorRecyclerView.setVisibility(View.VISIBLE);
            } else {
                indicatorRecyclerView.setVisibility(View.GONE);
            }

            imagePagerAdapter = new ProductImagePagerAdapter(this, product, imageList, widgets);
            imageViewPager.setAdapter(imagePagerAdapter);

            try {
                if (productImageHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = imageViewPager.getLayoutParams();
                    layoutParams.height = (int) productImageHeight;
                    imageViewPager.setLayoutParams(layoutParams);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows option images in the pager. On KartRocket, URLs that contain a particular storage host
     * are rewritten into a resized-fetch address built from the decoded rest of the URL, and a
     * decoding failure keeps the original URL.
     */
    private void showOptionImages(List<String> imageUrls) {
        try {
            // A product whose images came only as its image url has no indicator yet.
            if (indicatorAdapter == null) {
                indicatorRecyclerView.setLayoutManager(new CustomLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                indicatorAdapter = new IndicatorAdapter(this);
            }
            List<Product2.ProductImage> imageList = new ArrayList<>();
            if (AppConstants.platform.equals("KartRocket")) {
                Integer index;
                String image;
                for (int i = 0; i < imageUrls.size(); i++) {
                    image = imageUrls.get(i).toString();
                    index = image.indexOf("kartrocket-mtp.s3.amazonaws.com");

                    if (index > -1) {
                        try {
                            Product2.ProductImage productImage = new Product2.ProductImage("http://img.kartrocket.co/image/fetch/w_512/http://" + URLDecoder.decode(image.substring(index), "UTF-8"));
                            imageList.add(productImage);
                        } catch (UnsupportedEncodingException ex) {
                            imageList.add(new Product2.ProductImage(image));
                        }
                    } else {
                        imageList.add(new Product2.ProductImage(image));
                    }
                }
            } else {
                for (String name : imageUrls) {
                    imageList.add(new Product2.ProductImage(name));
                }
            }


            // A single option image that already exists in the product's own list only moves the
            // pager to it. For example, an image at index 3 selects page 3 and leaves the pager's
            // contents unchanged.
            if (imageList.size() == 1) {
                int pos = product.getImageIndex(imageList.get(0).url);
                if (pos != -1) {
                    indicatorAdapter.setSelectedPosition(pos);
                    imageViewPager.setCurrentItem(pos, false);
                    indicatorRecyclerView.setVisibility(View.VISIBLE);
                    return;
                }
            }

            // Otherwise the option images replace the pager contents, and the indicator restarts
            // at the first dot.
            indicatorAdapter.setItemCount(imageList.size());
            indicatorAdapter.setSelectedPosition(0);
            indicatorRecyclerView.setAdapter(indicatorAdapter);
            indicatorRecyclerView.setVisibility(View.VISIBLE);

            imagePagerAdapter = new ProductImagePagerAdapter(this, product, imageList, widgets);
            imageViewPager.setAdapter(imagePagerAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the options list and attaches one listener type for the platform. Every listener
     * writes the selection into product.getOptions() by position. With an empty option list, only
     * the size chart link is decided, shown when its URL is longer than two characters.
     */
    void setupOptions() {
        if (product.getOptions() == null) {
            variantsLayout.setVisibility(View.GONE);
        } else if (product.getOptions().size() > 0) {
            variantsLayout.setVisibility(View.VISIBLE);
            HorizontalOptionsAdapter optionsAdapter = new HorizontalOptionsAdapter(this, product, sizeChartEnabled, sizeChartConfig);
            try {
                if (widgets.has("options")) {
                    // When the options widget is present, both gridLayoutEnabled and columnCount
                    // are required, or the grid setup is skipped.
                    Boolean isGridEnabled = widgets.getJSONObject("options").getBoolean("gridLayoutEnabled");
                    int columnCount = widgets.getJSONObject("options").getInt("columnCount");
                    optionsAdapter.setMultiSelectConfig(isGridEnabled, columnCount);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (AppConstants.platform.equals("Shopify") || AppConstants.platform.equals("StoreHippo")) {
                optionsAdapter.setSelectionListener(new HorizontalOptionsAdapter.TextSelectionListener() {
                    @Override
                    public void onTextSelected(ProductOption parentOption, OptionValue value, int position, String stringValue) {

                        // A null option or value clears the selection at that position and
                        // refreshes prices.
                        if (parentOption == null || value == null) {
                            updatePrices();
                            product.setOptionName("");
                            product.getOptions().get(position).setSelectedValue(null);
                            return;
                        }

                        try {
                            product.getOptions().get(position).setSelectedValue(value);

                            // Custom properties are stored in product.properties under the option
                            // name rather than selecting a variant. Checkboxes store the
                            // listener's string, and other types store the value name and refresh
                            // the button.
                            if (parentOption.isCustomProperty()) {

                                if (product.properties == null) {
                                    product.properties = new JSONObject();
                                }
                                if (parentOption.getDisplayType().equalsIgnoreCase("checkbox")) {
                                    product.properties.put(parentOption.getName(), stringValue);
                                } else {
                                    product.properties.put(parentOption.getName(), value.getName());
                                    updateBuyButton();
                                }


                            } else {
                                // updateVariantAvailability then resets the selling price to
                                // basePrice and, if a variant title matches, to that variant's
                                // price.
                                product.setSellingPrice(value.getPrice());

                                if (product.getOptions() != null) {
                                    if (product.getOptions().size() > 0) {
                                        selectShopifyVariant();
                                    }
                                } else {
                                    product.setOptionString("");
                                    product.setOptionName("");
                                }

                                updateVariantAvailability();
                                updatePrices();
                                setupQuantityEditor();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            } else if (AppConstants.platform.equals("KartRocket") || AppConstants.platform.equals("Opencart")) {

                // The option named "Dpo" is taken out of the list and kept separately, so the
                // adapter receives it as the parent option instead of a row.
                for (int i = 0; i < product.getOptions().size(); ++i) {
                    ProductOption productOption = product.getOptions().get(i);
                    if (productOption.getName().equals("Dpo")) {
                        dpoOption = productOption;
                        product.getOptions().remove(i);

                    }
                }

                optionsAdapter.setParentOption(dpoOption);

                optionsAdapter.setValueListener(new HorizontalOptionsAdapter.ValueListener() {
                    @Override
                    public void onOptionSelected(ProductOption option, OptionValue value, int position) {


                        if (option == null || value == null) {
                            updatePrices();
                            product.setOptionName("");
                            product.getOptions().get(position).setSelectedValue(null);
                            return;
                        }

                        try {
                            product.getOptions().get(position).setSelectedValue(value);

                            // The value's quantity replaces the product's available quantity, so
                            // the quantity editor clamps against the stock of the chosen option.
                            if (optionSpecificQuantity) {
                                product.setAvailableQuantity(Integer.valueOf(value.getQuantity()));
                            }

                            if (optionsSpecificImage && value.getImages().size() > 0) {
                                List<String> imgList = value.getImages();
                                showOptionImages(imgList);
                                product.setImageUrl(imgList.get(0));
                            }
                            buildOptionString();
                            updatePrices();
                            setupQuantityEditor();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onOptionUpdated(ProductOption option, OptionValue value, int position) {
                        if (option == null || value == null) {
                            updatePrices();
                            product.setOptionName("");
                            product.getOptions().get(position).setSelectedValue(null);
                            return;
                        }

                        // Choosing the value that is already selected clears it. The comparison is
                        // by object identity.
                        if (product.getOptions().get(position).getSelectedValue() == value) {
                            product.getOptions().get(position).setSelectedValue(null);
                        } else {
                            product.getOptions().get(position).setSelectedValue(value);
                        }

                        buildOptionString();
                        updatePrices();
                        setupQuantityEditor();
                    }
                });


            } else if (AppConstants.platform.equals("WooCommerce")) {

                // WooCommerce only records name to value pairs here. handleBuy checks them, and
                // addToCart stores them on the product.
                optionsAdapter.setClickListener(new HorizontalOptionsAdapter.ClickListener() {
                    @Override
                    public void onOptionClicked(ProductOption option, OptionValue value, int position) {
                        try {
                            product.getOptions().get(position).setSelectedValue(value);
                            wooAttributes.put(option.getName(), value.getName());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            variantsListView.setAdapter(optionsAdapter);
            optionsAdapter.notifyDataSetChanged();
            // Sized after the adapter is set.
            AppUtils.fitListViewHeightFixedWidth(variantsListView);

        } else {
            variantsLayout.setVisibility(View.GONE);
            if (sizeChartEnabled) {
                if (product.getSizeChartUrl().length() > 2) {
                    sizeChartTextView.setVisibility(View.VISIBLE);
                } else {
                    sizeChartTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the option string, which also sets the option name, and then checks in this order:
     * valid options, product in stock, selected option in stock, not already in the cart. Each
     * failure shows its popup and returns false. True means the product can be added.
     */
    private boolean validateOpencartOptions() {

        try {
            buildOptionString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!product.hasValidOptions()) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_option_message));
            return false;
        } else if (product.isInStock()) {
            if (product.isSelectedOptionInStock()) {

                if (CartManager.isProductInCart(product, cartDatabase)) {
                    showAlreadyInCart();
                    return false;
                } else {
                    return true;
                }

            } else {
                PopupHelper popupHelper = new PopupHelper();
                popupHelper.showBasicPopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.option_outofstock_message), false);
                return false;
            }
        } else {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showBasicPopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.option_outofstock_message), false);
            return false;
        }

    }


    /**
     * Only runs when every option is selected, and custom properties are skipped. For Red and M
     * the loop builds " Red / M /", and the substring drops the leading space and the trailing "
     * /" to give "Red / M". With showQuantityInName and quantity 3 it gives "Red 3+ / M 3+".
     */
    private void selectShopifyVariant() {
        String variant = "";
        if (product.areAllOptionsSelected()) {
            for (ProductOption productOption : product.getOptions()) {
                if (productOption.isCustomProperty()) {
                    continue;
                }
                String value = productOption.getSelectedValue().getName();
                if (AppConfig.showQuantityInName) {
                    if (product.quantity > 1) {
                        value = value + " " + product.quantity + "+";
                    }
                }
                variant = variant + " " + value + " /";
            }

            if (variant.length() > 0) {
                if (AppConstants.platform.equals("Shopify") || AppConstants.platform.equals("StoreHippo")) {
                    applyVariant(variant.substring(1, variant.length() - 2).trim());
                }
            }
        }
    }

    /**
     * The first variant whose title matches, ignoring case, copies its id, quantity, sku, weight,
     * barcode and text onto the product. Its images replace the pager only when it has some and
     * option images are on.
     */
    private void applyVariant(String variant) {
        for (OptionQuantity optionQuantity : product.getVariants()) {
            if (optionQuantity.getTitle().toLowerCase().equalsIgnoreCase(variant.toLowerCase())) {
                product.variantId = optionQuantity.variantId;
                product.variant = variant;
                product.availableQuantity = optionQuantity.getQuantity();
                product.variantSku = optionQuantity.sku;
                product.variantWeight = optionQuantity.weight;
                product.barcode = optionQuantity.barcode;
                product.variantText = optionQuantity.variantText;
                if (optionQuantity.images.size() > 0) {
                    if (optionsSpecificImage) {
                        try {
                            List<String> imgList = optionQuantity.images;
                            showOptionImages(imgList);
                            product.setImageUrl(imgList.get(0));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }
        }
    }


    /**
     * Builds the same "Red / M" title as selectShopifyVariant. A matching variant makes the
     * product available and takes that variant's price and compare price. A complete selection
     * with no match leaves variantAvailable false, so the button shows sold out. When not every
     * option is selected, the title stays empty and the button is not refreshed here.
     */
    private void updateVariantAvailability() {
        variantAvailable = false;
        product.setSellingPrice(basePrice);
        String productOptionName = "";
        if (product.areAllOptionsSelected()) {
            for (ProductOption productOption : product.getOptions()) {
                if (productOption.isCustomProperty()) {
                    continue;
                }
                String value = productOption.getSelectedValue().getName();
                if (AppConfig.showQuantityInName) {
                    if (product.quantity > 1) {
                        value = value + " " + product.quantity + "+";
                    }
                }
                productOptionName = productOptionName + " " + value + " /";
            }

            productOptionName = productOptionName.substring(1, productOptionName.length() - 2);
        }

        for (OptionQuantity optionQuantity : product.getVariants()) {
            if (optionQuantity.getTitle().equalsIgnoreCase(productOptionName)) {
                variantAvailable = true;
                updateBuyButton();
                setupExtraDetails();
                updateVariantText();
                product.setSellingPrice(Float.valueOf(optionQuantity.getPrice()));
                product.setRetailPrice(Float.valueOf(optionQuantity.getComparePrice()));
                break;
            }
        }

        if (productOptionName.length() > 0) {
            if (!variantAvailable) {
                updateBuyButton();
                updateVariantText();
                setupExtraDetails();
            }
        }

    }

    /**
     * variantText is HTML from the chosen variant. An empty text hides the line, and an error
     * leaves the view as it was.
     */
    private void updateVariantText() {
        try {

            if (product.variantText.length() > 0) {
                variantTextView.setText(Html.fromHtml(product.variantText));
                variantTextView.setVisibility(View.VISIBLE);
            } else {
                variantTextView.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts from basePrice and, for each selected option that affects price, subtracts the
     * adjustment when the prefix is "-" and adds it otherwise. For example, base 500 with +50 and
     * -20 gives 530.
     */
    private void applyOptionPrices() {

        product.setSellingPrice(basePrice);
        if (product.getOptions() == null) return;
        for (ProductOption productOption : product.getOptions()) {
            if (productOption.getSelectedValue() == null) {
                continue;
            } else if (productOption.affectsPrice()) {
                if (productOption.getSelectedValue().getPricePrefix().equals("-")) {
                    product.setSellingPrice(product.getSellingPrice() - productOption.getSelectedValue().getPriceAdjustment());
                } else {
                    product.setSellingPrice(product.getSellingPrice() + productOption.getSelectedValue().getPriceAdjustment());
                }
            }
        }
        updateBuyButton();

    }

    /**
     * Returns false without a popup when the product is out of stock. An incomplete selection
     * shows the invalid-option popup. A product already in the cart opens the cart instead of
     * adding it again.
     */
    private boolean validateShopifyOptions() {
        PopupHelper popupHelper = new PopupHelper();

        if (!product.isInStock()) {
            return false;
        } else if (!product.areAllOptionsSelected()) {
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_option_message));
            popupHelper.setCallback(new PopupHelper.PopupCallback() {
                @Override
                public void onOk() {

                }

                @Override
                public void onCancel() {

                }
            });

            return false;
        } else if (CartManager.isProductInCart(product, cartDatabase)) {
            Intent intent = new Intent(this, CartActivity.class);
            startActivity(intent);
            return false;
        }

        return true;

    }

    /**
     * Picks one of three states. Variant unavailable gives sold out. In stock gives the buy title,
     * or view-in-cart if the product is already there. Otherwise the button shows out of stock.
     * The sold-out and out-of-stock buttons get listeners that do nothing.
     */
    private void updateBuyButton() {
        inCart = false;
        String title = "";
        if (!variantAvailable) {
            title = getResources().getString(R.string.sold_out_button_title);
            buttonColor = getResources().getColor(R.color.out_of_stock_color);
            buyButton.setOnClickListener(v -> onSoldOutClick(v));
            secondaryBuyButton.setOnClickListener(v -> onSoldOutSecondaryClick(v));
        } else if (product.isInStock()) {
            title = buyButtonTitle;
            buttonColor = Color.parseColor(AppConstants.primaryColor);
            if (CartManager.isProductInCart(product, cartDatabase)) {
                inCart = true;
                title = getResources().getString(R.string.view_in_cart_button_title);
            } else {
                inCart = false;
            }
            buyButton.setOnClickListener(v -> onBuyClick(v));
            secondaryBuyButton.setOnClickListener(v -> onSecondaryBuyClick(v));
        } else {
            title = getResources().getString(R.string.out_of_stock_text);
            buttonColor = getResources().getColor(R.color.out_of_stock_color);
            buyButton.setOnClickListener(v -> onOutOfStockClick(v));
            secondaryBuyButton.setOnClickListener(v -> onOutOfStockSecondaryClick(v));
        }

        // The title and colour reach the views 50 ms later on the main thread, and the runnable
        // clears the handler's whole queue when it runs. handleBuy reads the shown text, so
        // view-in-cart takes effect only after this update.
        final String shownTitle = getButtonTitle(title);
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                secondaryBuyButton.setBackgroundColor(buttonColor);
                buyButton.setBackgroundColor(buttonColor);
                addCartTextView.setText(shownTitle);
                addCartSecondaryTextView.setText(shownTitle);
                mainHandler.removeCallbacks(this);
                mainHandler.removeCallbacksAndMessages(null);
            }
        };
        mainHandler.postDelayed(updateRunnable, 50);

        // The notify-me form follows the stock state whenever the button changes.
        updateNotifyVisibility();

    }

    private void onBuyClick(View v) {
        handleBuy();
    }

    private void onSecondaryBuyClick(View v) {
        handleBuy();
    }

    /**
     * A subscription checkout takes priority. A button showing view-in-cart opens the cart.
     * Otherwise each platform checks its own way. Shopify, StoreHippo, KartRocket and Opencart
     * treat a null quantity, from an empty editor, as invalid and raise any quantity below 1 to 1.
     * Any exception is only logged.
     */
    private void handleBuy() {
        try {

            if (handleSubscriptionCheckout()) {
                return;
            }

            if (addCartTextView.getText().equals(getResources().getString(R.string.view_in_cart_button_title))) {
                Intent intent = new Intent(this, CartActivity.class);
                startActivity(intent);
                return;
            }

            if (AppConstants.platform.equals("Shopify") || AppConstants.platform.equals("StoreHippo")) {
                if (validateShopifyOptions()) {
                    if (product.getQuantity() != null) {
                        if (product.getQuantity() < 1) {
                            product.setQuantity(Integer.valueOf(1));
                        }
                        addToCart();
                    } else {
                        PopupHelper popupHelper = new PopupHelper();
                        popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_quantity_message));
                    }
                }
            } else if (AppConstants.platform.equals("KartRocket") || AppConstants.platform.equals("Opencart")) {
                if (validateOpencartOptions()) {
                    if (product.getQuantity() != null) {
                        if (product.getQuantity() < 1) {
                            product.setQuantity(Integer.valueOf(1));
                        }
                        addToCart();
                    } else {
                        PopupHelper popupHelper = new PopupHelper();
                        popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_quantity_message));
                    }
                }
            } else if (AppConstants.platform.equals("WooCommerce")) {
                if (product.getQuantity() < 1) {
                    product.setQuantity(Integer.valueOf(1));
                }
                // WooCommerce products with options must pass hasValidAttributes, and products
                // without options have their variant fields cleared before adding. Either way, a
                // product already in the cart shows the already-in-cart popup.
                if (product.getOptions() != null && product.getOptions().size() != 0) {
                    if (product.hasValidAttributes() && product.getOptions().size() > 0) {
                        if (CartManager.isProductInCart(product, cartDatabase)) {
                            showAlreadyInCart();
                        } else {
                            addToCart();
                        }
                    } else {
                        PopupHelper popupHelper = new PopupHelper();
                        popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_error), getResources().getString(R.string.invalid_option_message));
                    }
                } else {
                    product.setSelectedVariantId("");
                    product.setSelectedVariantTitle("");
                    product.setOptionString("");
                    if (CartManager.isProductInCart(product, cartDatabase)) {
                        showAlreadyInCart();
                    } else {
                        addToCart();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Prepares the product for its platform first. Shopify selects the variant again, KartRocket
     * and Opencart store the option string, and WooCommerce stores its attributes as JSON text
     * when any are chosen. Subscription data is then merged in before the database write.
     */
    private void addToCart() {
        if (AppConstants.platform.equals("Shopify")) {
            if (product.getOptions() != null) {
                if (product.getOptions().size() > 0) {
                    selectShopifyVariant();
                }
            } else {
                product.setOptionString("");
                product.setOptionName("");
            }
        } else if (AppConstants.platform.equals("KartRocket") || AppConstants.platform.equals("Opencart")) {
            product.setOptionString(buildOptionString());

        } else if (AppConstants.platform.equals("WooCommerce")) {
            if (wooAttributes.length() > 0) {
                product.selectedAttributes = wooAttributes.toString();
            }
        }
        applySubscriptionData();
        if (CartManager.addToCart(product, cartDatabase)) {

            try {
                // After a successful add, the cart opens unless autoCartNavigate is present and
                // false, in which case a success popup shows instead.
                if (flags.has("autoCartNavigate")) {
                    if (!flags.getBoolean("autoCartNavigate")) {
                        PopupHelper popupHelper = new PopupHelper();
                        popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.addcart_success_message));
                    } else {
                        Intent intent = new Intent(this, CartActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, CartActivity.class);
                    startActivity(intent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            updateBuyButton();
            AppUtils.updateCartBadge(this, this);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Name", product.getName());
            jsonObject.put("App Name", AppConstants.appName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The add-to-cart event is tracked whether or not the database add succeeded.
        AnalyticsTracker.trackAddToCart(product, source, this);
    }

    /**
     * An existing entry is removed and saved again, which moves the product to the newest position
     * in the recently viewed order.
     */
    private void saveRecentlyViewed() {
        if (cartDatabase.isOpen()) {
            if (!CartManager.isRecentlyViewed(product.getProductId(), cartDatabase)) {
                CartManager.saveRecentlyViewed(product, cartDatabase);
            } else {
                CartManager.removeRecentlyViewed(product.getProductId(), cartDatabase);
                CartManager.saveRecentlyViewed(product, cartDatabase);
            }
        } else {
            Log.e("Error:", "Sqlite");
        }
    }

    /**
     * Entries are written as "id":"valueId", and checkbox options as "id":["v1"^,^"v2"], joined by
     * "^,^". For example, Dpo 7/70, option 12/120 and checkbox 15 with 150 and 151 give
     * "7":"70"^,^"12":"120"^,^"15":["150"^,^"151"]. The return value is set only inside the loop,
     * so Dpo alone returns "". The option name, such as "Size: M", lists single-choice options
     * only.
     */
    private String buildOptionString() {
        if (product.getOptions().size() == 0) {
            product.setOptionName("");
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        String productOptionName = "";
        String option = "";
        if (dpoOption != null && dpoOption.getSelectedValue() != null) {
            stringBuilder.append(String.format("\"%s\":\"%s\"^,^", dpoOption.getId(), dpoOption.getSelectedValue().getId()));
        }

        // Entries are joined with "^,^"; the trailing separator is cut off each time.
        for (ProductOption productOption : product.getOptions()) {

            if (productOption.getDisplayType().equals(ProductOption.DisplayType.CHECK_BOX) && productOption.getSelectedValues() != null) {
                if (productOption.getSelectedValues().size() == 0)
                    continue;

                stringBuilder.append(String.format("\"%s\":[", productOption.getId()));
                for (OptionValue optionValue : productOption.getSelectedValues()) {
                    stringBuilder.append(String.format("\"%s\"^,^", optionValue.getId()));
                }

                stringBuilder.replace(stringBuilder.length() - 3, stringBuilder.length(), "]^,^");
                option = stringBuilder.substring(0, stringBuilder.length() - 3).trim();
                continue;
            }

            if (productOption.getSelectedValue() != null) {
                productOptionName = productOptionName + productOption.getName() + ": " + productOption.getSelectedValue().getName() + "^,^";
                stringBuilder.append(String.format("\"%s\":\"%s\"^,^", productOption.getId(), productOption.getSelectedValue().getId()));
                option = stringBuilder.substring(0, stringBuilder.length() - 3).trim();
            }
        }


        if (productOptionName.length() > 0) {
            product.setOptionName(productOptionName.substring(0, productOptionName.length() - 3).trim());
        } else {
            product.setOptionName("");
        }


        return option;
    }


    /**
     * A product already in the cart shows its cart quantity, with 0 or less shown as 1. When the
     * quantity is above 1, the editor value is clamped to the range from 1 to the available
     * quantity and the bulk price is applied. For example, 8 typed with 5 available becomes 5.
     */
    private void setupQuantityEditor() {
        try {
            Integer quantityInCart = CartManager.getCartQuantity(product, cartDatabase);
            if (CartManager.isProductInCart(product, cartDatabase)) {
                if (quantityInCart <= 0) {
                    quantityEditText.setText(String.valueOf(1));
                    product.setQuantity(Integer.valueOf(Integer.parseInt(quantityEditText.getText().toString())));
                } else {
                    quantityEditText.setText(quantityInCart.toString());
                }
            }

            if (product.getQuantity() > 1) {
                Integer newCartQuantity = Integer.parseInt(quantityEditText.getText().toString());
                if (newCartQuantity > product.getAvailableQuantity()) {
                    quantityEditText.setText(String.format(product.getAvailableQuantity().toString()));
                    product.setQuantity(Integer.valueOf(Integer.parseInt(quantityEditText.getText().toString())));
                } else if (newCartQuantity < 1) {
                    quantityEditText.setText("1");
                    product.setQuantity(Integer.valueOf(1));
                } else {
                    product.setQuantity(newCartQuantity);
                }
                applyBulkDiscount();
            }

            // Input handling is attached only while stock is above zero.
            if (product.getAvailableQuantity() > 0) {
                quantityEditText.setSelectAllOnFocus(true);
                quantityEditText.setOnClickListener(v -> onQuantityClick(v));
                quantityEditText.setOnEditorActionListener((v, actionId, event) -> onQuantityEditorAction(v, actionId, event));
                quantityEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            quantityEditText.setCursorVisible(true);
                            if (quantityEditText.getText().length() > 0) {
                                Integer newCartQuantity = Integer.parseInt(quantityEditText.getText().toString());
                                if (newCartQuantity > product.getAvailableQuantity()) {
                                    quantityEditText.setText(String.format(product.getAvailableQuantity().toString()));
                                    product.setQuantity(Integer.valueOf(Integer.parseInt(quantityEditText.getText().toString())));
                                } else if (newCartQuantity < 1) {
                                    quantityEditText.setText("1");
                                    product.setQuantity(Integer.valueOf(1));
                                } else {
                                    product.setQuantity(newCartQuantity);
                                }
                                applyBulkDiscount();
                            } else {
                                product.setQuantity(null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void onQuantityClick(View view) {
        quantityEditText.requestFocus();
        quantityEditText.setCursorVisible(true);
    }

    /**
     * Done hides the keyboard and cursor and consumes the action. Other actions pass through.
     */
    private boolean onQuantityEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            View view = getCurrentFocus();
            if (view != null) {
                quantityEditText.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            return true;
        }
        return false;
    }

    /**
     * OK opens the cart, and both buttons end any progress state.
     */
    private void showAlreadyInCart() {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_oops), getResources().getString(R.string.product_already_exist_message));
        popupHelper.setCallback(new PopupHelper.PopupCallback() {

            @Override
            public void onOk() {
                hideProgress();
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        });
    }


    /**
     * Shares plain text built from the product through the system chooser.
     */
    private void shareProduct() {

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ProductParser.buildShareText(product));
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via_text)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on the main thread after ProductFetchTask has parsed deliveryInfoItems. Success hides
     * the keyboard, shows the saved-pincode row, saves the pincode and lists the delivery info.
     * Any other status shows the invalid-pincode popup. A missing status is only logged.
     */
    private void onDeliveryInfoLoaded(JSONObject pincodeDeliveryInfoJSON) {
        try {
            if (pincodeDeliveryInfoJSON.getString("status").equals("success")) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                pincodeEditText.clearFocus();
                newPincodeLayout.setVisibility(View.GONE);
                existingPincodeLayout.setVisibility(View.VISIBLE);

                pincodeTextView.setText(pincode);
                AppUtils.savePincode(this, pincode);
                DeliveryInfoAdapter adapter = new DeliveryInfoAdapter(this);
                adapter.setItems(deliveryInfoItems);
                deliveryInfoListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                AppUtils.fitListViewHeight(deliveryInfoListView);

            } else {
                showInvalidPincode();
            }


        } catch (JSONException ex) {
            ex.printStackTrace();
        }


    }

    /**
     * The warning's OK opens the cart screen, and both buttons end any progress state.
     */
    private void showNoInternet() {
        final PopupHelper popupHelper = new PopupHelper();
        popupHelper.showPopup(this, getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.no_internet_message));
        popupHelper.setCallback(new PopupHelper.PopupCallback() {

            @Override
            public void onOk() {
                hideProgress();
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        });
    }

    /**
     * A new dialog is built on each call, and the review fields are rebound to it. A logged-in
     * customer's name and email are filled in but hidden, so submission still has them. Each
     * rating change writes the value, for example "4.0", to the text that is later submitted.
     */
    private void showReviewDialog() {
        reviewDialog = new Dialog(this);

        reviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reviewDialog.setContentView(R.layout.write_review_dialog);
        reviewDescriptionEditText = reviewDialog.findViewById(R.id.review_description);
        reviewTitleEditText = reviewDialog.findViewById(R.id.title_edittext);
        reviewCancelImage = reviewDialog.findViewById(R.id.cancel_text);
        RatingBar reviewRatingBar = reviewDialog.findViewById(R.id.review_rating_bar);
        ratingTextView = reviewDialog.findViewById(R.id.rating_text);
        FontButton rateDone = reviewDialog.findViewById(R.id.rate_btn);
        reviewDescriptionEditText.setText(reviewDescriptionEditText.getText().toString());

        reviewNameEditText = reviewDialog.findViewById(R.id.name_edittext);
        reviewEmailEditText = reviewDialog.findViewById(R.id.email_edittext);

        reviewCancelImage.setOnClickListener(v -> onReviewCancelClick(v));
        reviewRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingTextView.setText(String.valueOf(rating));
                ratingBar.setStepSize(1);
            }
        });

        rateDone.setOnClickListener(v -> onRateClick(reviewRatingBar, v));

        reviewDialog.show();
        try {
            if (CustomerSession.getCustomer() != null) {
                reviewNameEditText.setVisibility(View.GONE);
                reviewEmailEditText.setVisibility(View.GONE);
                reviewNameEditText.setText(CustomerSession.getCustomer().name);
                reviewEmailEditText.setText(CustomerSession.getCustomer().email);
            } else {
                reviewNameEditText.setVisibility(View.VISIBLE);
                reviewEmailEditText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void onReviewCancelClick(View v) {
        reviewDialog.dismiss();
    }

    /**
     * Checks the fields in order: rating, title and description all empty; rating missing; title;
     * email present; email valid; description. The first failure shows its message. The name is
     * never checked.
     */
    private void onRateClick(RatingBar reviewRatingBar, View v) {

        if (reviewRatingBar.getRating() == 0 && reviewTitleEditText.getText().toString().isEmpty() && reviewDescriptionEditText.getText().toString().isEmpty()) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.fields_cant_empty_text));
        } else if (reviewRatingBar.getRating() == 0) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.ratings_cant_empty_text));
        } else if (reviewTitleEditText.getText().toString().isEmpty()) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.title_for_review));
        } else if (reviewEmailEditText.getText().toString().isEmpty()) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.email_for_review));
        } else if (!AppUtils.isValidEmail(reviewEmailEditText.getText().toString())) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.validemail_for_review));
        } else if (reviewDescriptionEditText.getText().toString().isEmpty()) {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.enter_comment_text));
        } else {
            submitReview();
        }


    }

    /**
     * The rating is sent as the text of ratingTextView, not read from the bar. Success closes the
     * dialog and thanks the user, and failure keeps the dialog open with an error popup.
     */
    private void submitReview() {
        final JSONObject postData = new JSONObject();
        showProgressDelayed();
        try {
            postData.put("appid", AppConstants.appId);
            postData.put("author", reviewNameEditText.getText().toString());
            postData.put("email", reviewEmailEditText.getText().toString());
            postData.put("productId", productId);
            postData.put("reviewRating", ratingTextView.getText().toString());
            postData.put("reviewTitle", reviewTitleEditText.getText().toString());
            postData.put("reviewMessage", reviewDescriptionEditText.getText().toString());
            postData.put("productTitle", product.getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String url = AppConstants.apiBaseUrl + "/v1/reviews";
        ApiClient.post(url, postData, new ApiCallback<JSONObject>() {

            @Override
            @SuppressLint("NewApi")
            public void onSuccess(JSONObject result) {
                hideProgress();
                reviewDialog.dismiss();
                Toast.makeText(ProductDetailsActivity.this, getResources().getString(R.string.thanks_for_review), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String error) {
                try {
                    hideProgress();
                    PopupHelper popupHelper = new PopupHelper();
                    popupHelper.showOptionalTitlePopup(ProductDetailsActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.review_error));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

    }

    /**
     * Sends the decoded variant id, product id and typed email. The email is not checked here, and
     * the server's message is shown on success.
     */
    private void subscribeBackInStock() {

        try {
            showProgressDelayed();
            String variantID = AppUtils.decodeProductVariantId(product.variantId);
            String email = notifyEmailEditText.getText().toString();

            final JSONObject postData = new JSONObject();
            postData.put("variant_id", variantID);
            postData.put("product_id", product.getProductId());
            postData.put("email", email);
            postData.put("alert_type", "email");
            String url = AppConstants.apiBaseUrl + "/subscribe_backtostock_alert?appid=" + AppConstants.appId;
            ApiClient.post(url, postData, new ApiCallback<JSONObject>() {

                @Override
                @SuppressLint("NewApi")
                public void onSuccess(JSONObject result) {
                    hideProgress();
                    try {
                        String msg = result.getString("message");
                        Toast.makeText(ProductDetailsActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(String error) {
                    hideProgress();
                    Toast.makeText(ProductDetailsActivity.this, error, Toast.LENGTH_SHORT).show();
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Binds the notify views whether or not the feature is on. The click is wired only when notify
     * is enabled.
     */
    public void setupNotifyButton() {
        try {

            notifyEmailEditText = findViewById(R.id.notify_email_edittext);
            notifyEmailButton = findViewById(R.id.email_button);
            notifyLayout = findViewById(R.id.notify_frame_layout);
            if (AppConfig.notifyEnabled) {
                notifyEmailButton.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));
                notifyEmailButton.setOnClickListener(v -> onNotifyClick(v));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onNotifyClick(View v) {
        subscribeBackInStock();
    }


    /**
     * updateBuyButton can run before setupNotifyButton inside bindProduct, so the views are bound
     * here if needed. The form is shown only when notify is on and the product is out of stock.
     */
    private void updateNotifyVisibility() {

        try {

            if (notifyLayout == null) {
                setupNotifyButton();
            }

            if (AppConfig.notifyEnabled) {
                if (product.isInStock()) {
                    notifyLayout.setVisibility(View.GONE);
                } else {
                    notifyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                notifyLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The controller's change callback refreshes the buy button title and the floating bar.
     */
    private void setupSubscription() {
        if (AppConfig.subscriptionEnabled) {
            subscriptionController = new BoldSubscriptionController(this, this, product);
            subscriptionController.listener = () -> onSubscriptionChanged();
        }
    }

    private void onSubscriptionChanged() {
        updateBuyButton();
        updateCheckoutButtonVisibility();
    }

    /**
     * True means the subscription controller took over checkout, and handleBuy stops. The quantity
     * is raised to at least 1 first.
     */
    private boolean handleSubscriptionCheckout() {
        try {
            if (AppConfig.subscriptionEnabled) {
                if (subscriptionController != null) {
                    if (subscriptionController.hasSubscription()) {
                        if (product.getQuantity() < 1) product.setQuantity(Integer.valueOf(1));
                        return subscriptionController.startCheckout(product);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Applies only when the controller has no subscription chosen. The returned object replaces
     * product.properties, including any custom properties set earlier.
     */
    private void applySubscriptionData() {
        try {
            if (AppConfig.subscriptionEnabled) {
                if (subscriptionController != null) {
                    if (!subscriptionController.hasSubscription()) {
                        product.properties = subscriptionController.addSubscriptionData(product);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Once the controller has a subscription for a single product or with prepaid selected, the
     * button reads "Complete Subscription" whatever state was passed in.
     */
    private String getButtonTitle(String capLabel) {
        try {
            if (AppConfig.subscriptionEnabled) {
                if (subscriptionController != null) {
                    if (subscriptionController.subscription != null) {
                        if (subscriptionController.subscription.singleProduct || subscriptionController.subscription.prepaidSelected) {
                            return LanguageUtils.translateOrDefault("static_key_complete_subscription_text", "Complete Subscription");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return capLabel;
    }

    /**
     * Receives each frame of the wish animation and does nothing with it.
     */
    private static void onWishAnimationUpdate(ValueAnimator animation) {
    }

    /**
     * The out-of-stock and sold-out buttons are wired to these handlers, so a tap on them does
     * nothing.
     */
    private static void onOutOfStockSecondaryClick(View v) {
    }

    private static void onOutOfStockClick(View v) {
    }

    private static void onSoldOutSecondaryClick(View v) {
    }

    private static void onSoldOutClick(View v) {
    }

    /**
     * Looks up delivery info for the current pincode. productId and pincode are read from the
     * activity when the background step runs, not when the task is created.
     */
    public class ProductFetchTask extends AsyncTask<String, Void, Void> {

        JSONObject pincodeDeliveryInfoJSON;

        @Override
        protected Void doInBackground(String... params) {
            // Runs off the main thread because it makes a network call.
            pincodeDeliveryInfoJSON = ApiClient.fetchDeliveryInfo(productId, pincode);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            // A null response is dropped silently, with neither a list nor an error popup.
            if (pincodeDeliveryInfoJSON != null) {
                deliveryInfoItems = ConfigLoader.parseDeliveryInfo(pincodeDeliveryInfoJSON);
                onDeliveryInfoLoaded(pincodeDeliveryInfoJSON);
            }

        }
    }
}
