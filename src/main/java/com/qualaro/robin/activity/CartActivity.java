/*
 * Shows the saved cart, keeps its totals and stock in line with the server, collects delivery,
 * pickup and rewards choices, and hands the order to the checkout flow for the store's platform.
 * onCreate reads the cart_page flags into fields and builds the fixed parts of the screen.
 * onResume then loads the lines from the database, and the list view's callbacks feed edits back
 * through cartProducts, updateTotals and refreshCartViewState. On-screen choices live in fields
 * (deliveryDate, deliveryTimeSlot, deliveryArea, dateShifted) and in static state such as
 * selectedStore and OrderSummaryActivity.couponCode, and the Shopify path reads them when it
 * builds the checkout URL and the Order. The KartRocket path first replays the cart into a
 * WebView, one page load at a time, before it opens the browser.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jetradarmobile.snowfall.SnowfallView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.boldsubscription.BoldSubscriptionController;
import com.qualaro.boldsubscription.zapiet.ZapietHelper;
import com.qualaro.boldsubscription.zapiet.ZapietRequests;
import com.qualaro.carplus.R;
import com.qualaro.model.Address;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.BulkDiscount;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Order;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CartFetcher;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.LinkNavigator;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;
import com.qualaro.widget.verticallist.cart.CartListView;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cart screen. Items are read from CartDatabase on every resume, the view switches between the
 * list and an empty-cart layout, and the checkout button routes the order by
 * AppConstants.platform: Shopify, KartRocket, or the shared WooCommerce path that StoreHippo and
 * Opencart also use.
 */
public class CartActivity extends LocalizationActivity {

    /**
     * Delivery choices made on screen. deliveryDate is the text shown in dateText, and
     * deliveryTimeSlot and deliveryArea come from the spinners. Each stays empty until chosen,
     * which checkoutShopify tests with length() == 0. checkoutButtonText keeps the translated
     * label so refreshCartViewState can restore it after showEmptyCart swaps in the start-shopping
     * text.
     */
    String deliveryArea = "", deliveryDate = "", deliveryTimeSlot = "", orderComments = "", checkoutButtonText = "";
    FrameLayout notesLayout,wishlistLayout;
    FontTextView topTotalText, bottomTotalText, discountTotalText, mrpTotalText, itemsCountText, dateText,
            cartTotalText, finalPayableText, discountText, rewardsText, emptyCartTitleText, emptyCartDescriptionText;
    ScrollView cartItemsScrollView;
    LinearLayout emptyCartLayout, timeSlotLayout, areaLayout;
    MaterialSpinner timeSlotSpinner, areaSpinner;
    EditText commentsEdit;
    /**
     * Created lazily by showProgress and reused until dismissed. It is null until the first
     * showProgress call.
     */
    AlertDialog progressDialog;
    View progressPopupView;
    Button checkoutButton;
    WebView webView;
    CartListView cartListView;
    StringBuilder productNames;
    List<String> deliveryAreas, timeSlots;
    /**
     * cartSubtotal is the selling-price total written by updateTotals and read by the
     * minimum-order check, the Order totals and the credit amount. maxRedeemPoints holds the
     * customer's store credits once setupRewards has set them, and stays 0 otherwise.
     */
    Float cartSubtotal = 0f, maxRedeemPoints = 0f;
    CheckBox redeemCheckBox, termsCheckBox;
    /**
     * Flags read from cart_page.flags in onCreate. Each keeps the default shown here when its key
     * is absent or the config cannot be read.
     */
    boolean kartRocketCheckout = false, alternateCheckoutFlow = false, addWishlistEnabled = true, tcCheckboxEnabled = false;
    boolean forceEncodeCartItems = false, minOrderPopupEnabled = false, checkoutDisabled = false, deliveryAreaAvailable = false;
    /**
     * dateShifted turns true when loadTimeSlots moves past a day that has no slots, so checkout
     * asks the user to confirm the new date. dateAttempts counts those moves, and a manual date
     * pick resets both.
     */
    boolean dateShifted = false;
    int dateAttempts = 0;
    /**
     * Picker of the dialog last opened by showDatePicker. loadTimeSlots raises its minimum date as
     * it skips empty days.
     */
    DatePicker datePicker;
    CardView rewardsCheckboxContainer;
    /**
     * The cart_page object from AppConstants.pageConfigs. It stays null when that lookup throws,
     * and then the checkout-disabled, minimum-order and clear-cart features are all off.
     */
    JSONObject cartConfig;
    /**
     * cartProducts is the working list of lines, replaced as a whole on load, on list edits and on
     * clear. cartAlerts comes from the stock check and is passed to the list view alongside it.
     */
    List<Product2> cartProducts = new ArrayList<>(), cartAlerts = new ArrayList<>();
    CartDatabase cartDatabase;
    /**
     * Static, so a pickup store set from another screen is still here when this activity resumes,
     * and updateStoreLocation shows it.
     */
    public static ZapietRequests.PickupStore selectedStore;
    CardView termsWebViewContainer;
    /**
     * Built in onCreate. checkoutShopify reads its enabled flag, chosen checkoutMethod and
     * checkoutAttributes.
     */
    ZapietHelper zapietHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate and before the layout and the translated
        // strings below are loaded.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        AppUtils.setupToolbar(this);
        cartDatabase = new CartDatabase(this);
        webView = findViewById(R.id.webview);
        cartItemsScrollView = findViewById(R.id.cart_items_scrollview);
        cartListView = findViewById(R.id.cartlist);
        checkoutButton = findViewById(R.id.checkout_button);
        emptyCartLayout = findViewById(R.id.empty_cart_layout);
        wishlistLayout = findViewById(R.id.wishlist_layout);
        topTotalText = findViewById(R.id.top_total_textview);
        bottomTotalText = findViewById(R.id.bottom_total_textview);
        discountTotalText = findViewById(R.id.discount_total_textview);
        mrpTotalText = findViewById(R.id.mrp_total_textview);
        itemsCountText = findViewById(R.id.items_count_textview);
        dateText = findViewById(R.id.date_text);
        timeSlotSpinner = findViewById(R.id.time_slot_spinner);
        timeSlotLayout = findViewById(R.id.time_slot_layout);
        areaLayout = findViewById(R.id.area_layout);
        areaSpinner = findViewById(R.id.area_spinner);
        notesLayout = findViewById(R.id.notes_layout);
        commentsEdit = findViewById(R.id.add_comments_edit);
        cartTotalText = findViewById(R.id.cart_total_text);
        finalPayableText = findViewById(R.id.final_payable_text);
        discountText = findViewById(R.id.discount_text);
        rewardsText = findViewById(R.id.text_rewards);
        redeemCheckBox = findViewById(R.id.check_box);
        rewardsCheckboxContainer = findViewById(R.id.checkbox_rewards);
        emptyCartTitleText = findViewById(R.id.empty_cart_title_textview);
        emptyCartDescriptionText = findViewById(R.id.empty_cart_description_textview);
        deliveryAreas = new ArrayList<>();
        timeSlots = new ArrayList<>();
        // CookieManager is process-wide, so this turns on cookies for every WebView, including the
        // one that replays the KartRocket cart.
        CookieManager.getInstance().setAcceptCookie(true);
        SnowfallView snowfallView = findViewById(R.id.snowfall_view);
        if (AppConfig.snowfallEnabled) {
        	snowfallView.setVisibility(View.VISIBLE);
        } else {
        	snowfallView.setVisibility(View.GONE);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressPopupView = inflater.inflate(R.layout.template_progress_popup, null, false);
        cartDatabase = new CartDatabase(this);
        cartProducts = new ArrayList<>();
        FontTextView titleText = findViewById(R.id.text_view_toolbar_title);
        // Each label uses the translated key when one exists and falls back to the bundled string
        // resource otherwise.
        titleText.setText(LanguageUtils.translateOrDefault("cart_name", getResources().getString(R.string.title_activity_cart)));
        cartTotalText.setText(LanguageUtils.translateOrDefault("static_key_cart_total_text", getResources().getString(R.string.cart_total_text)));
        itemsCountText.setText(LanguageUtils.translateOrDefault("static_key_cart_items_text", getResources().getString(R.string.cart_items_title)));
        finalPayableText.setText(LanguageUtils.translateOrDefault("static_key_final_price_text", getResources().getString(R.string.final_payable_text)));
        discountText.setText(LanguageUtils.translateOrDefault("static_key_discount_text", getResources().getString(R.string.cart_discounts_text)));
        commentsEdit.setHint(LanguageUtils.translateOrDefault("static_key_order_note_hint", getResources().getString(R.string.add_comments_text)));
        emptyCartTitleText.setText(LanguageUtils.translateOrDefault("static_key_empty_cart_title", getResources().getString(R.string.empty_cart_title)));
        emptyCartDescriptionText.setText(LanguageUtils.translateOrDefault("static_key_empty_cart_description", getResources().getString(R.string.empty_cart_action_text)));
        // An empty translation leaves the button's layout label in place instead of blanking it.
        try {
            checkoutButtonText = LanguageUtils.translateOrDefault("static_key_checkout_button_text", getResources().getString(R.string.checkout_button_title));
            if (checkoutButtonText.length() > 0) {
                checkoutButton.setText(checkoutButtonText);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_cart));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unchecked boxes are tinted dark gray and checked ones take the accent colour. Button
            // tint lists need API 21, so older devices keep the default look.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.DKGRAY,
                            Color.parseColor(AppConstants.accentColor)
                    }
            );
            redeemCheckBox.setButtonTintList(colorStateList);
        }
        // Order notes are shown only on Shopify, because checkoutShopify is the only path that
        // reads commentsEdit.
        if (AppConfig.notesEnabled && AppConstants.platform.equals("Shopify")) {
            notesLayout.setVisibility(View.VISIBLE);
        } else {
            notesLayout.setVisibility(View.GONE);
        }
        try {
            // getJSONObject throws when cart_page, flags or config is absent. The catch then
            // leaves every flag not yet read at its default.
            cartConfig = AppConstants.pageConfigs.getJSONObject("cart_page");
            if (cartConfig != null) {
                if (cartConfig.getJSONObject("flags").has("cartMinValuePopupEnabled")) {
                    minOrderPopupEnabled = cartConfig.getJSONObject("flags").getBoolean("cartMinValuePopupEnabled");
                }
                if (cartConfig.getJSONObject("flags").has("checkout_disabled")) {
                    checkoutDisabled = cartConfig.getJSONObject("flags").getBoolean("checkout_disabled");
                }
                if (cartConfig.getJSONObject("flags").has("alrKRCheckout")) {
                    kartRocketCheckout = cartConfig.getJSONObject("flags").getBoolean("alrKRCheckout");
                }
                if (cartConfig.getJSONObject("flags").has("add_wishlist_enabled")) {
                    addWishlistEnabled = cartConfig.getJSONObject("flags").getBoolean("add_wishlist_enabled");
                }
                if (cartConfig.getJSONObject("flags").has("alternate_checkout_flow")) {
                    alternateCheckoutFlow = cartConfig.getJSONObject("flags").getBoolean("alternate_checkout_flow");
                }
                if (cartConfig.getJSONObject("flags").has("force_encode_cartitems")) {
                    forceEncodeCartItems = cartConfig.getJSONObject("flags").getBoolean("force_encode_cartitems");
                }
                if (cartConfig.getJSONObject("flags").has("show_line_price")) {
                    // show_line_price is written to the app-wide AppConfig rather than a field of
                    // this screen, so it applies beyond the cart.
                    AppConfig.showLinePrice = cartConfig.getJSONObject("flags").getBoolean("show_line_price");
                }
                if (cartConfig.getJSONObject("flags").has("tc_checkbox_enabled")) {
                    tcCheckboxEnabled = cartConfig.getJSONObject("flags").getBoolean("tc_checkbox_enabled");
                }
                if (cartConfig.getJSONObject("config").has("page_title")) {
                    AppUtils.setToolbarTitle(this, cartConfig.getJSONObject("config").getString("page_title"));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // Listeners are attached before the button background is tinted. If the background is
            // not a GradientDrawable, the cast failure then only skips the colour and the buttons
            // still work.
            checkoutButton.setOnClickListener(this::onCheckoutClick);
            if (addWishlistEnabled) {
                wishlistLayout.setOnClickListener(this::onWishlistClick);
                wishlistLayout.setVisibility(View.VISIBLE);
            } else {
                wishlistLayout.setVisibility(View.GONE);
            }
            ((GradientDrawable) checkoutButton.getBackground()).setColor(Color.parseColor(AppConstants.buttonColor));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only the KartRocket flow loads pages into the checkout WebView, so JavaScript and the
        // page-load client are set up only for it.
        if (AppConstants.platform.equals("KartRocket")) {
            configureWebView();
        }
        // These run once per creation. The cart lines themselves are loaded later, in onResume.
        showClearCart();
        loadBottomTerms();
        initZapiet();
        // Runs while cartProducts is still the empty list set above.
        setupRewards();
        loadCrossSell();
    }

    /**
     * Checks run in a fixed order: the checkout-disabled popup, then the minimum-order popup, then
     * an empty cart sends the user home, since the button reads start shopping in that state. For
     * example, a subtotal of 40 against a min_order_value of 50 shows min_order_popup_text and
     * stops. A config without min_order_value throws inside the inner try, and checkout goes on.
     */
    private void onCheckoutClick(View view) {
        try {
            if (cartConfig != null) {
                if (checkoutDisabled) {
                    String message = cartConfig.getJSONObject("config").getString("checkout_disabled_text");
                    new PopupHelper().showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), message);
                    return;
                }
                if (minOrderPopupEnabled) {
                    try {
                        float minOrderValue = (float) cartConfig.getJSONObject("config").getDouble("min_order_value");
                        if (cartSubtotal < minOrderValue) {
                            String message = cartConfig.getJSONObject("config").getString("min_order_popup_text");
                            new PopupHelper().showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), message);
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (cartProducts.size() == 0) {
                Intent intent = new Intent(this, HomeActivity.class);
                // With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
                // screens above it, this one included, are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                productNames = new StringBuilder();
                for (Product2 product : cartProducts) {
                    productNames.append(product.getName() + ", ");
                }
                productNames.deleteCharAt(productNames.length() - 1);
                // WooCommerce, StoreHippo and Opencart share checkoutWooCommerce. A platform value
                // not listed here makes the button do nothing.
                if (AppConstants.platform.equals("WooCommerce")) {
                    checkoutWooCommerce();
                } else if (AppConstants.platform.equals("StoreHippo")) {
                    checkoutWooCommerce();
                } else if (AppConstants.platform.equals("Shopify")) {
                    checkoutShopify();
                } else if (AppConstants.platform.equals("KartRocket")) {
                    loadKartRocketCart();
                } else if (AppConstants.platform.equals("Opencart")) {
                    checkoutWooCommerce();
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    private void onWishlistClick(View view) {
        Intent intent = new Intent(this, WishlistActivity.class);
        startActivity(intent);
    }

    /**
     * Runs after onCreate and on every return to this screen, so changes made elsewhere (a product
     * page, the pickup store list) show up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the pickup card first, independently of whether the cart has items.
        updateStoreLocation();
        try {
            // Items are loaded only when the database has some, and the delivery options are set
            // up then too. A cart emptied elsewhere shows the empty layout.
            if(cartDatabase.hasItems()) {
                loadCartItems();
                showDeliveryOptions();
            } else {
                cartProducts = new ArrayList<>();
                refreshCartViewState();
            }
        } catch (Exception exception){
            exception.printStackTrace();
            // Even after a failed load, the screen still ends up in either the list state or the
            // empty state.
            refreshCartViewState();
        }
        try {
            // The checkout WebView is resumed here and paused in onPause, in step with the
            // activity.
            webView.onResume();
            webView.resumeTimers();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database connection opened in onCreate.
        cartDatabase.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            webView.onPause();
            pauseWebView();
            webView.pauseTimers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause by reflection and only logs a failure. onPause calls this after the
     * direct onPause call.
     */
    private void pauseWebView() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the JavaScript and file-access settings and installs webViewClient, whose
     * onPageFinished drives the KartRocket add-to-cart sequence.
     */
    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.setWebViewClient(webViewClient);

    }

    /**
     * Page-load driven KartRocket flow. loadKartRocketCart loads the checkout page, and its finish
     * calls proceedCheckout. Each finished add-to-cart page then either posts the next product or
     * leaves for goToCheckout.
     */
    WebViewClient webViewClient = new WebViewClient() {
        // Number of add-to-cart pages finished in one-product-at-a-time mode. It resets to 0 each
        // time the checkout page finishes loading.
        int pageIndex = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // KartRocket flow: the cart page is loaded first, then products are posted one by one or all at once
            if (url.contains(AppConstants.KR_ADD_PATH)) {
                if (kartRocketCheckout) {
                    pageIndex++;
                    if (pageIndex == cartProducts.size()) {
                        goToCheckout();
                    } else {
                        postCartProduct(pageIndex);

                    }
                } else {
                    goToCheckout();
                }
            } else if (url.contains(AppConstants.KR_CHECKOUT_PATH)) {
                // Resetting here makes a repeated checkout start posting from the first line
                // again.
                pageIndex = 0;
                proceedCheckout();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        // Returning true stops the WebView from following links on its own. Only the postUrl and
        // loadUrl calls in this class load pages into it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    };

    /**
     * Chosen by the alrKRCheckout flag: one POST per product, chained through onPageFinished, or
     * one POST that carries every line.
     */
    private void proceedCheckout() {
        if (kartRocketCheckout) {
            postCartProduct(0);
        } else {
            postAllProducts();
        }
    }

    /**
     * Posts a single product as payload={"products":[{"product_id":"12","quantity":"2"}]}. The
     * "option" block is added only when getOptionsJson() has a length above 1.
     */
    private void postCartProduct(int productIndex) {
        try {
            String url = AppConstants.KR_BASE_URL + AppConstants.KR_ADD_PATH;
            Product2 product = cartProducts.get(productIndex);
            StringBuilder formBuilder = new StringBuilder();
            formBuilder.append("{\"products\":[");
            if (product.getOptionsJson().length() > 1) {
                formBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},", product.getProductId(), product.getQuantity().toString(), product.getOptionsJson()));
            } else {
                formBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},", product.getProductId(), product.getQuantity().toString()));
            }
            // Drops the comma after the single entry so the products array closes as valid JSON.
            formBuilder.deleteCharAt(formBuilder.length() - 1);
            formBuilder.append("]}");
            String formData = "payload=" + formBuilder.toString();
            webView.postUrl(url, EncodingUtils.getBytes(formData, "BASE64"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void postAllProducts() {
        try {
            String url = AppConstants.KR_BASE_URL + AppConstants.KR_ADD_PATH;
            StringBuilder formBuilder = new StringBuilder();
            formBuilder.append("{\"products\":[");
            for (Product2 product : cartProducts) {
                if (product.getOptionsJson().length() > 1) {
                    formBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\",\"option\":{%s}},", product.getProductId(), product.getQuantity().toString(), product.getOptionsJson()));
                } else {
                    formBuilder.append(String.format("{\"product_id\":\"%s\",\"quantity\":\"%s\"},", product.getProductId(), product.getQuantity().toString()));
                }
            }
            // Removes the comma after the last entry. onCheckoutClick starts this flow only when
            // the cart has at least one line.
            formBuilder.deleteCharAt(formBuilder.length() - 1);
            formBuilder.append("]}");
            String formData = "payload=" + formBuilder.toString();
            webView.postUrl(url, EncodingUtils.getBytes(formData, "BASE64"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the store's checkout page in BrowserActivity, closes the progress dialog and stores
     * the cart as the current Order for analytics. This is the last step of the KartRocket flow,
     * after every product has been posted.
     */
    void goToCheckout() {
        String checkoutPath = "";
        if (AppConstants.pageConfigs.has("cart_page")) {
            try {
                if (AppConfig.useMappParam == false) {
                    // The split keeps only the text before the first "&mapp=1". A path
                    // "/checkout?x=1&mapp=1&y=2" becomes "/checkout?x=1", so any parameters after
                    // it are dropped too.
                    checkoutPath = AppConstants.CHECKOUT_PATH.split("\\&mapp=1")[0];
                } else {
                    checkoutPath = AppConstants.CHECKOUT_PATH;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            checkoutPath = AppConstants.CHECKOUT_PATH;
        }
        String checkoutUrl = AppConstants.storeUrl;
        // One trailing slash is cut from the store URL so that joining it with a path that starts
        // with "/" gives a single slash.
        if(checkoutUrl.endsWith("/")) {
            checkoutUrl = checkoutUrl.substring(0, checkoutUrl.length()-1);
        }
        checkoutUrl = checkoutUrl + checkoutPath;
        Intent intent = new Intent(CartActivity.this, BrowserActivity.class);
        intent.putExtra("url", checkoutUrl);
        intent.putExtra("screenName", LanguageUtils.translateOrDefault("static_key_checkout_button_text", getResources().getString(R.string.checkout_button_title)));
        startActivity(intent);
        // Closes the dialog that loadKartRocketCart opened when the flow began.
        dismissProgress();
        try {
            // The Order is built after the browser has started, so a failure here only skips the
            // order record and tracking, not the navigation.
            Order order = new Order();
            order.setProducts(cartProducts);
            order.setTotal(cartSubtotal);
            order.prepare();
            AppConfig.setCurrentOrder(order);
            AnalyticsTracker.trackCheckoutStep(order,1,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates delivery input, then takes one of three routes: Bold subscription checkout, the
     * in-app order flow (remoteCheckout on and alternate_checkout_flow off), or the web cart URL
     * through checkoutDefault. Only the first enabled mode among local delivery, delivery area and
     * Zapiet is validated, and the terms checkbox is enforced only when none of them is on.
     */
    private void checkoutShopify() {
        orderComments = commentsEdit.getText().toString();
        // Local delivery needs both a date and a slot. The date is checked first, so a user
        // missing both sees only the date warning.
        if (AppConfig.localDeliveryEnabled) {
            if (deliveryDate.length() == 0) {
                showInvalidDateDialog();
                return;
            }
            if (deliveryTimeSlot.length() == 0) {
                showInvalidSlotDialog();
                return;
            }
        } else if (AppConfig.deliveryAreaEnabled) {
            // A missing area blocks checkout only when the server has reported that delivery areas
            // are available.
            if (deliveryArea.length() == 0 && deliveryAreaAvailable) {
                showInvalidAreaDialog();
                return;
            }
        } else if (AppConfig.zapietEnabled) {
            if (zapietHelper.enabled) {
                // With Zapiet on, checkout is held until a method has produced checkout
                // attributes, unless checkoutMethod is 0.
                if (zapietHelper.checkoutAttributes == null && zapietHelper.checkoutMethod != 0) {
                    zapietHelper.promptCheckoutMethod();
                    return;
                }
            }
        } else {
            // The terms warning has no title and uses the translated popup text, which is empty
            // when no translation exists.
            if (tcCheckboxEnabled && !termsCheckBox.isChecked()) {
                String message = LanguageUtils.translateOrDefault("static_key_tc_checkbox_popup_text", "");
                new PopupHelper().showOptionalTitlePopup(this, "", message);
                return;
            }
        }
        // Any subscription line sends the whole cart through BoldSubscriptionController, ahead of
        // every other route.
        if (BoldSubscriptionController.containsSubscription(cartProducts)) {
            BoldSubscriptionController.checkoutWithSubscriptions(this, this, cartProducts);
        } else if (AppConfig.remoteCheckout && !alternateCheckoutFlow) {
            Order order = new Order();
            order.setProducts(cartProducts);
            order.setTotal(cartSubtotal);
            // The typed note is appended to whatever note the new Order already holds.
            order.orderNote = order.orderNote + orderComments;
            // The same list is also published app-wide as AppConfig.selectedProducts for the
            // screens that follow.
            AppConfig.selectedProducts = cartProducts;
            if (AppConfig.localDeliveryEnabled) {
                String deliverRequest = encodedDeliveryRequest();
                try {
                    if (order.attributes == null) {
                        order.attributes = new JSONObject();
                    }
                    order.attributes.put("local_delivery_request",deliverRequest);
                    order.attributes.put("language",LanguageUtils.getSelectedLanguage());
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                // If the date was moved past empty days, the user must first confirm the new date.
                // Cancelling ends checkout with no message.
                if (dateShifted) {
                    confirmDeliveryDate(new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            submitOrder(order);
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                } else {
                    submitOrder(order);
                }
            } else if (AppConfig.zapietEnabled) {
                // Zapiet attributes, when present, replace any attributes the order already had.
                JSONObject attributes = zapietHelper.checkoutAttributes;
                if (attributes != null) {
                    if (order.attributes == null) {
                        order.attributes = attributes;
                    } else {
                        order.attributes = attributes;
                    }
                }
                // For the DELIVERY method, a Zapiet delivery address becomes the order address.
                // hasAddress then lets openCheckoutScreen go straight to the order summary.
                if (zapietHelper.checkoutMethod == ZapietHelper.DELIVERY) {
                    Address deliveryAddress = zapietHelper.getDeliveryAddress();
                    if (deliveryAddress != null) {
                        order.setAddress(deliveryAddress);
                        order.hasAddress = true;
                        order.zapietAddressSet = true;
                    }
                }
                // The progress dialog covers the Zapiet id request and is closed in both callbacks
                // before submitOrder.
                showProgress();
                ZapietRequests.requestZapietId(zapietHelper, cartProducts, new ApiCallback<String>() {
                    @Override
                    public void onSuccess(String zapietId) {
                        try {
                            if (zapietId.length() > 0) {
                                // The id goes into the extraData of the line item at the last cart
                                // index, added to any extraData it already has. An empty id adds
                                // nothing. A failed request still submits the order, only without
                                // the id.
                                if (order.lineItems.get(cartProducts.size()-1).extraData != null) {
                                    order.lineItems.get(cartProducts.size()-1).extraData.put("_ZapietId", zapietId);
                                } else {
                                    order.lineItems.get(cartProducts.size()-1).extraData = new JSONObject().put("_ZapietId", zapietId);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dismissProgress();
                        submitOrder(order);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        Log.e("Zapiet", errorMessage);
                        dismissProgress();
                        submitOrder(order);
                    }
                });
            } else {
                // Remote checkout with no local delivery or Zapiet submits the order directly.
                submitOrder(order);
            }
        } else {
            checkoutDefault();
        }
    }

    /**
     * Builds the web cart URL from the store domain, then "/cart/", then one "variant:quantity," pair
     * per line, then "?" and "&"-prefixed parameters. Two lines give
     * "/cart/111:2,222:1,?&note=hi". The callback's onSuccess is always called with this URL,
     * even when the cart sync fails; onFailure is never called here.
     */
    private void buildCheckoutUrl(ApiCallback<String> callback) {
        final StringBuilder stringURL = new StringBuilder();
        stringURL.append("https://" + AppConstants.storeDomain + "/cart/");
        for (Product2 product : cartProducts) {
            stringURL.append(extractVariantId(product.variantId) + ":" + product.getQuantity() + ",");
        }
        stringURL.append("?");
        if (AppConfig.channelTracking) {
            stringURL.append("&channel_id=" + AppConstants.CHANNEL_ID + "&channel=mobile_app&os=android");
        }
        if (AppConfig.localDeliveryEnabled) {
            stringURL.append("&attributes[local_delivery_request]=" + encodedDeliveryRequest());
            stringURL.append("&attributes[language]=" + LanguageUtils.getSelectedLanguage());
        }
        try {
            stringURL.append("&note=" + URLEncoder.encode(orderComments, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String coupon = OrderSummaryActivity.couponCode;
        if (coupon == null) {
            coupon = "";
        }
        if (coupon.length() > 0) {
            stringURL.append("&discount=" + coupon);
        }
        if (AppConstants.ACCESS_TOKEN != null && AppConstants.ACCESS_TOKEN.length() > 0) {
            stringURL.append("&access_token=" + AppConstants.ACCESS_TOKEN);
        }
        if (AppConfig.shopifyCartSync) {
            showProgress();
            CartFetcher.fetchCart(getApplicationContext(), cartProducts, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject status) {
                    callback.onSuccess(stringURL.toString());
                    dismissProgress();
                }

                @Override
                public void onFailure(String errorMessage) {
                    Log.d("Shopify Checkout", errorMessage);
                    callback.onSuccess(stringURL.toString());
                    dismissProgress();
                }
            });
        } else {
            callback.onSuccess(stringURL.toString());
        }
    }

    /**
     * Web-cart checkout: builds the cart URL, asks to confirm a shifted delivery date when local
     * delivery is on, and then finishCheckout opens the URL. Declining the confirmation ends the
     * flow silently, because the onFailure handler does nothing.
     */
    private void checkoutDefault() {
        buildCheckoutUrl(new ApiCallback<String>() {
            @Override
            public void onSuccess(final String url) {
                if (AppConfig.localDeliveryEnabled && dateShifted) {
                    confirmDeliveryDate(new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            finishCheckout(url);
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                } else {
                    finishCheckout(url);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * Stores an Order carrying the cart URL as the current order, tracks checkout step 1, and lets
     * LinkNavigator open the checkout for that order.
     */
    private void finishCheckout(String url) {
        try {
            Order order = new Order();
            order.setProducts(cartProducts);
            order.setTotal(cartSubtotal);
            order.checkoutUrl = url;
            order.prepare();
            AppConfig.setCurrentOrder(order);
            AnalyticsTracker.trackCheckoutStep(order,1,this);
            LinkNavigator.openCheckout(order, this);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Puts the cart URL on the order before opening the in-app checkout screens. If building the
     * URL throws, the screens still open, without a checkoutUrl.
     */
    private void submitOrder(final Order order) {
        try {
            buildCheckoutUrl(new ApiCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    order.checkoutUrl = url;
                    openCheckoutScreen(order);

                }

                @Override
                public void onFailure(String errorMessage) {
                    openCheckoutScreen(order);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            openCheckoutScreen(order);
        }
    }

    /**
     * Routes by state. Multi-vendor stores go to MultiVendorActivity. A guest goes to login. A
     * customer goes to the order summary if the order or their profile has an address, and
     * otherwise to the address screen. Every screen but the multi-vendor one receives source=cart.
     */
    private void openCheckoutScreen(Order order) {
        try {
            order.prepare();
            AppConfig.setCurrentOrder(order);
            // The multi-vendor route runs before any login or address check.
            if (AppConfig.multiVendorEnabled) {
                startActivity(new Intent(this, MultiVendorActivity.class));
            } else if (CustomerSession.getCustomer() != null) {
                // hasAddress is set by the Zapiet delivery branch when it copies the Zapiet
                // address onto the order.
                if (order.hasAddress) {
                    Intent intent = new Intent(this, OrderSummaryActivity.class);
                    intent.putExtra("source","cart");
                    startActivity(intent);
                } else {
                    if (CustomerSession.getCustomer().defaultAddress != null) {
                        // The profile's default address is put on the current order before the
                        // summary opens, so the summary has an address to show.
                        AppConfig.getCheckout().setAddress(CustomerSession.getCustomer().defaultAddress);
                        Intent intent = new Intent(this, OrderSummaryActivity.class);
                        intent.putExtra("source","cart");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, MyAddressActivity.class);
                        intent.putExtra("source","cart");
                        startActivity(intent);
                    }
                }
            } else {
                // Guests are sent to login with source=cart.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("source","cart");
                startActivity(intent);
            }
            AnalyticsTracker.trackCheckoutStep(order,1,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checkout for WooCommerce, StoreHippo and Opencart. The Order is stored as current first,
     * then the user goes to login if not signed in, to MyAddressActivity if they have no default
     * address, or otherwise to OrderSummaryActivity.
     */
    private void checkoutWooCommerce() {
        Address billingAddress;
        int addressID = 0;
        Order order = new Order();
        order.setProducts(cartProducts);
        order.setTotal(cartSubtotal);
        AppConfig.setCurrentOrder(order);
        try {
            if (CustomerSession.getCustomer() != null) {
                if (CustomerSession.getCustomer().defaultAddress != null) {
                    order.setAddress(CustomerSession.getCustomer().defaultAddress);
                }
                // The order's address here is the customer's default address, set just above when
                // there is one.
                if (order.getAddress() != null) {
                    billingAddress = new Address();
                    billingAddress.setFirstName(CustomerSession.getCustomer().defaultAddress.getFirstName());
                    billingAddress.setLastName(CustomerSession.getCustomer().defaultAddress.getLastName());
                    billingAddress.setCompany(CustomerSession.getCustomer().defaultAddress.getCompany());
                    billingAddress.setAddress1(CustomerSession.getCustomer().defaultAddress.getAddress1());
                    billingAddress.setAddress2(CustomerSession.getCustomer().defaultAddress.getAddress2());
                    billingAddress.setCity(CustomerSession.getCustomer().defaultAddress.getCity());
                    billingAddress.setZip(CustomerSession.getCustomer().defaultAddress.getZip());
                    billingAddress.setState(CustomerSession.getCustomer().defaultAddress.getState());
                    billingAddress.setCountry(CustomerSession.getCustomer().defaultAddress.getCountry());
                    billingAddress.setPhone(CustomerSession.getCustomer().defaultAddress.getPhone());
                    Intent intent = new Intent(this, OrderSummaryActivity.class);
                    intent.putExtra("source","cart");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, MyAddressActivity.class);
                    intent.putExtra("source","cart");
                    startActivity(intent);
                }
            } else {
                // Guests are sent to login with source=cart, the same as on the Shopify route.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("source","cart");
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onResume when the cart has items. It sets up the area picker and the date and
     * slot pickers for Shopify stores according to the deliveryAreaEnabled and
     * localDeliveryEnabled flags, and hides the whole section when neither applies.
     */
    private void showDeliveryOptions() {
        try {
            LinearLayout deliveryLayout = findViewById(R.id.delivery_options_layout);
            LinearLayout deliverySlotsLayout = findViewById(R.id.deliveryslots_layout);
            FontTextView headerText = findViewById(R.id.delivery_option_textview);
            String chooseText = LanguageUtils.translateOrDefault("static_key_choose_date_text", getResources().getString(R.string.choose_date_hint));
            dateText.setText(chooseText);
            // The area picker is Shopify-only. Elsewhere the header shows the time-slot title.
            if (AppConfig.deliveryAreaEnabled && AppConstants.platform.equals("Shopify")) {
                loadAreas();
            } else {
                areaLayout.setVisibility(View.GONE);
                headerText.setText(LanguageUtils.translateOrDefault("static_key_delivery_slot_header_text", getResources().getString(R.string.delivery_time_slot_title)));
            }
            // config.delivery_slot_header_text and delivery_slot_header_bold, when present,
            // override the header text and its weight.
            if (AppConfig.localDeliveryEnabled && AppConstants.platform.equals("Shopify")) {
                try {
                    if (cartConfig.getJSONObject("config").has("delivery_slot_header_text")) {
                        headerText.setText(cartConfig.getJSONObject("config").getString("delivery_slot_header_text"));
                    }
                    if (cartConfig.getJSONObject("config").has("delivery_slot_header_bold") && cartConfig.getJSONObject("config").getBoolean("delivery_slot_header_bold")) {
                        headerText.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                // The slot spinner stays hidden until loadTimeSlots finds slots for a picked date.
                timeSlotLayout.setVisibility(View.GONE);
                deliveryLayout.setVisibility(View.VISIBLE);
                dateText.setOnClickListener(this::showDatePicker);
                timeSlotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // deliveryTimeSlot is cleared when no valid item is selected, which
                        // checkoutShopify then reports as a missing slot.
                        if (position != AdapterView.INVALID_POSITION && timeSlots != null) {
                            deliveryTimeSlot = timeSlots.get(position);
                        } else {
                            deliveryTimeSlot = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                // Without local delivery the slot row is hidden. The section stays visible only
                // for the area picker, under the area title.
                deliverySlotsLayout.setVisibility(View.GONE);
                if (!AppConfig.deliveryAreaEnabled) {
                    deliveryLayout.setVisibility(View.GONE);
                } else {
                    headerText.setText(getResources().getString(R.string.delivery_area_slot_title));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opens a date dialog that starts at today, with earlier days disabled. A pick then loads the
     * slots for that day.
     */
    private void showDatePicker(View view) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar pickedCalendar = Calendar.getInstance();
                pickedCalendar.set(Calendar.YEAR, year);
                pickedCalendar.set(Calendar.MONTH, monthOfYear);
                pickedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // A manual pick clears the skip counter and dateShifted, so only dates moved
                // automatically by loadTimeSlots need confirming at checkout.
                dateAttempts = 0;
                dateShifted = false;
                loadTimeSlots(pickedCalendar);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, year, month, day);
        Calendar minDateCalendar = Calendar.getInstance();
        datePicker = datePickerDialog.getDatePicker();
        minDateCalendar.set(Calendar.YEAR, year);
        minDateCalendar.set(Calendar.MONTH, month);
        minDateCalendar.set(Calendar.DAY_OF_MONTH, day);
        minDateCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Sets the picker's earliest date to today's date, so earlier days cannot be chosen.
        datePicker.setMinDate(minDateCalendar.getTimeInMillis());
        datePickerDialog.onDateChanged(datePicker, year, month, day);
        datePickerDialog.setTitle(getResources().getString(R.string.continue_button_title));
        datePickerDialog.show();
    }

    /**
     * Shows the delivery description in a two-button popup. OK continues through
     * callback.onSuccess(true), and Cancel calls onFailure with an empty message, which both
     * callers ignore.
     */
    private void confirmDeliveryDate(final ApiCallback callback) {
        try {
            PopupHelper popupHelper = new PopupHelper();
            popupHelper.showTwoButtonPopup(this, getResources().getString(R.string.please_confirm_message), getResources().getString(R.string.ur_order_would_be_delivered_on_message) + " " + deliveryDescription());
            popupHelper.setCallback(new PopupHelper.PopupCallback() {
                @Override
                public void onOk() {
                    callback.onSuccess(true);
                }

                @Override
                public void onCancel() {
                    callback.onFailure("");
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows the day as "EEE MMM dd yyyy", stores that text as deliveryDate, and asks the server
     * for slots for it. Days without slots are skipped by calling this method again for the next
     * day.
     */
    private void loadTimeSlots(Calendar calendar) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
        dateText.setText(simpleDateFormat.format(calendar.getTime()));
        deliveryDate = dateText.getText().toString();
        long epochMillis = calendar.getTimeInMillis();
        // The server takes whole Unix seconds, so milliseconds are divided by 1000 and truncated:
        // 123456789 ms becomes "123456".
        String epochSeconds = "" + epochMillis/1000;
        ApiClient.fetchTimeSlots(epochSeconds, new ApiCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> slots) {
                // Slots replace the stored list, and the spinner gets a new adapter over the same
                // values, so positions in timeSlots match the spinner.
                if (slots.size() > 0) {
                    timeSlotLayout.setVisibility(View.VISIBLE);
                    timeSlots.clear();
                    timeSlots.addAll(slots);
                    ArrayAdapter adapter = new ArrayAdapter(CartActivity.this, android.R.layout.simple_spinner_item, slots);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    timeSlotSpinner.setAdapter(adapter);
                    timeSlotSpinner.setSelection(1);
                    adapter.notifyDataSetChanged();
                } else {
                    // no slots on this day: try the next one, at most seven times
                    dateAttempts++;
                    if (dateAttempts == 7) {
                        return;
                    }
                    // Calendar is lenient, so adding one to the day of the month rolls over: day
                    // 31 plus one becomes the first of the next month.
                    calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH) + 1));
                    // The earliest date of the last shown picker moves past the skipped day.
                    datePicker.setMinDate(calendar.getTimeInMillis());
                    dateShifted = true;
                    loadTimeSlots(calendar);
                }
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    private void showInvalidDateDialog() {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showBasicPopup(this, getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.invalid_delivery_date_message), false);
    }

    private void showInvalidSlotDialog() {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showBasicPopup(this, getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.invalid_delivery_slot_message), false);
    }

    /**
     * deliveryDescription with every space replaced by "+", so "D between 9 and 11" becomes
     * "D+between+9+and+11". Other characters, such as "&", are left as they are.
     */
    private String encodedDeliveryRequest() {
        String localDeliveryRequest = "";
        try {
            localDeliveryRequest = deliveryDescription();
            localDeliveryRequest = localDeliveryRequest.replaceAll(" ", "+");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return localDeliveryRequest;
    }

    /**
     * Rewrites deliveryTimeSlot in place, turning "-" and "to" into "and": "9 - 11" becomes "9 and
     * 11" and "9 to 11" becomes "9 and 11". A second call changes nothing more. An area longer
     * than one character is appended after "&area=".
     */
    private String deliveryDescription() {
        String localDeliveryRequest = "";
        try {
            deliveryTimeSlot = deliveryTimeSlot.replace("-", "and");
            deliveryTimeSlot = deliveryTimeSlot.replace("to", "and");
            // A one-character area counts as none and is not appended.
            if (deliveryArea.length() > 1) {
                localDeliveryRequest = deliveryDate + " between " + deliveryTimeSlot + "&area=" + deliveryArea;
            } else {
                localDeliveryRequest = deliveryDate + " between " + deliveryTimeSlot;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return localDeliveryRequest;
    }

    /**
     * Shows the area picker and fills it from the server. The second callback records whether
     * areas apply, which decides in checkoutShopify whether an area is required. The selection
     * listener is attached at once, before the list arrives.
     */
    void loadAreas() {
        areaLayout.setVisibility(View.VISIBLE);
        ApiClient.fetchDeliveryAreas(new ApiCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                areaLayout.setVisibility(View.VISIBLE);
                deliveryAreas.clear();
                // The stored list and the adapter hold the same values, so spinner positions index
                // into deliveryAreas.
                deliveryAreas.addAll(result);
                ArrayAdapter adapter = new ArrayAdapter(CartActivity.this, android.R.layout.simple_spinner_item, result);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                areaSpinner.setAdapter(adapter);
                areaSpinner.setSelection(1);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.d("Error", errorMessage);
            }
        }, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Stays false when this request fails, and then checkout does not require an area.
                deliveryAreaAvailable = result;
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
        // Selecting an area stores it in deliveryArea, which deliveryDescription appends and
        // checkoutShopify checks.
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != AdapterView.INVALID_POSITION && deliveryAreas != null) {
                    // An invalid position keeps the previous area, whereas the slot spinner clears
                    // its value in that case.
                    deliveryArea = deliveryAreas.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    void showInvalidAreaDialog() {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showBasicPopup(this, getResources().getString(R.string.popup_title_warning), getResources().getString(R.string.invalid_delivery_area_message), false);
    }

    void initZapiet() {
        zapietHelper = new ZapietHelper(this, this);
    }

    /**
     * Shows the static selectedStore as a pickup card, or hides the card when none is set. The
     * change link opens the store list.
     */
    private void updateStoreLocation() {
        try {
            FontTextView addressLine1View = findViewById(R.id.store_address1);
            FontTextView addressLine2View = findViewById(R.id.store_address2);
            FontTextView cityLine = findViewById(R.id.store_city);
            FontTextView postalCodeLine = findViewById(R.id.store_postal_code);
            FontTextView countryLine = findViewById(R.id.store_country);
            LinearLayout pickupLocationLayout = findViewById(R.id.selected_pickup_location_layout);
            // The card is hidden first, so a missing store or a failure part way through never
            // leaves stale address text showing.
            pickupLocationLayout.setVisibility(View.GONE);
            FontTextView changeText = findViewById(R.id.change_text);
            changeText.setOnClickListener(this::openStoreList);
            if (selectedStore != null) {
                pickupLocationLayout.setVisibility(View.VISIBLE);
                addressLine1View.setText(selectedStore.getAddressLine1());
                addressLine2View.setText(selectedStore.getAddressLine2());
                String city = selectedStore.getCity();
                // A region is added after the city with a comma, giving "City, Region". An empty
                // region leaves the city alone.
                if (selectedStore.getRegion().length() > 0) {
                    city = city + ", " + selectedStore.getRegion();
                }
                cityLine.setText(city);
                postalCodeLine.setText(selectedStore.getPostalCode());
                countryLine.setText(selectedStore.getCountry());
            } else {
                pickupLocationLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens the pickup store list. The static selectedStore is read again on the next onResume.
     */
    private void openStoreList(View view) {
        Intent intent = new Intent(this, StoreListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Starts the KartRocket flow by loading the checkout page. The webViewClient posts the
     * products once that page finishes, and goToCheckout closes the progress dialog shown here.
     */
    private void loadKartRocketCart() {
        showProgress();
        try {
            String url = AppConstants.KR_BASE_URL + AppConstants.KR_CHECKOUT_PATH;
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored cart, attaches the list callbacks and draws the lines and totals from local
     * data. The stock refresh and the variant-id conversion then run, each when its flag is on.
     */
    private void loadCartItems() {
        try {
            if(cartDatabase.hasItems()) {
                cartProducts = CartManager.fetchCart(cartDatabase, "");
                refreshCartViewState();
                cartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });
                cartListView.setListener(new CartListView.CartListener() {
                    @Override
                    public void onCartChanged(List<Product2> products) {
                        cartProducts = products;
                        // Totals are recomputed only when lines remain. An emptied cart switches
                        // to the empty layout instead.
                        if (!refreshCartViewState()) {
                            updateTotals();
                        }
                    }

                    @Override
                    public void onViewProduct(Product2 product) {
                        LinkNavigator.openProduct(CartActivity.this, product.handle, "Cart Page");
                    }

                    @Override
                    public void onRemoveProduct(final Product2 product, int position) {
                        try {
                            PopupHelper popupHelper = new PopupHelper();
                            popupHelper.setCallback(new PopupHelper.PopupCallback() {
                                @Override
                                public void onOk() {
                                    try {
                                        // A position of -1 cancels the removal without touching
                                        // the cart.
                                        if (position == -1) {
                                            return;
                                        }
                                        // The line is removed from the stored cart first, then
                                        // from the in-memory list by index, and then the list
                                        // view, totals and empty state are refreshed.
                                        CartManager.removeCartItem(product);
                                        cartProducts.remove(position);
                                        cartListView.setData(cartProducts, cartAlerts, CartActivity.this);
                                        updateTotals();
                                        refreshCartViewState();
                                        AnalyticsTracker.trackCartView(product);
                                    } catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            // A translated template may contain {{PRODUCT_NAME}}, which the next
                            // line fills. The built-in fallback already includes the name.
                            String message =LanguageUtils.translateOrDefault("def_key_remove_product_alert",getResources().getString(R.string.ur_about_to_remove_message) + product.getName() + getResources().getString(R.string.are_you_sure_message));
                            message = message.replace("{{PRODUCT_NAME}}",product.getName());
                            popupHelper.showTwoButtonPopup(CartActivity.this, getResources().getString(R.string.popup_title_warning), message);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // The list gets the current alerts, which are empty until a stock check has filled
                // them.
                cartListView.setData(cartProducts, cartAlerts, this);
                updateTotals();
                // The stock refresh runs after the list is first drawn from local data, so the
                // user sees the cart while the request is pending.
                if (AppConfig.stockCheckEnabled) {
                    refreshCartFromServer();
                }
                if (forceEncodeCartItems && AppConstants.platform.equalsIgnoreCase("Shopify")) {
                    convertVariantIds();
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    void convertVariantIds() {
        try {
            for (Product2 product: cartProducts) {
                try {
                    byte[] data = Base64.decode(product.variantId, Base64.DEFAULT);
                    String text = new String(data, "UTF-8");
                    if (!text.contains("ProductVariant")) {
                        byte[] bytesEncoded = Base64.encode(("gid://shopify/ProductVariant/" + product.variantId).getBytes("UTF-8"), Base64.DEFAULT);
                        // Base64.DEFAULT breaks its output with newlines, which are stripped so
                        // the id stays a single token.
                        product.variantId = new String(bytesEncoded).replaceAll("\n", "");
                    }
                } catch (Exception ex) {
                    try {
                        String variantId = product.variantId;
                        // When decoding throws, only all-digit ids of three or more characters are
                        // wrapped. Any other id keeps its value.
                        if (variantId.matches("[0-9]+") && variantId.length() > 2) {
                            byte[] bytesEncoded = Base64.encode(("gid://shopify/ProductVariant/" + product.variantId).getBytes("UTF-8"), Base64.DEFAULT);
                            product.variantId = new String(bytesEncoded).replaceAll("\n", "");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Asks the server for current stock and prices of every line, keyed by variant id or by
     * product id, and keeps checkout disabled until the answer arrives. The answer updates prices
     * and bulk discounts, removes unavailable lines, and redraws the list and totals.
     */
    private void refreshCartFromServer() {
        if (cartProducts.size() == 0) {
            return;
        }
        // Checkout is blocked while the stock answer is pending and enabled again inside the
        // callback.
        checkoutButton.setEnabled(false);
        String productIds = "";
        for (Product2 product : cartProducts) {
            productIds = productIds + stockId(product) + ",";
        }
        // Drops the final comma: lines with ids 111 and 222 request "111,222".
        productIds = productIds.substring(0, productIds.length()-1).trim();
        ApiClient.fetchStock(productIds, new ApiClient.StockCallback() {
            @Override
            public void onStockResult(List<Product2> freshProducts, List<Product2> updatedAlerts) {
                checkoutButton.setEnabled(true);
                // Alerts from this answer replace the previous ones and go to the list view
                // together with the lines.
                cartAlerts = updatedAlerts;
                for (Product2 cartProduct : cartProducts){
                    for (Product2 product : freshProducts) {
                        if(extractVariantId(stockId(cartProduct)).equals(product.getProductId())){
                            // The cart id is decoded with extractVariantId before it is compared,
                            // so a Base64 global id matches the plain id of the fresh product.
                            // Availability, max quantity and retail price are copied over, and a
                            // delivery text the line already has is kept.
                            cartProduct.setAvailableQuantity(product.getAvailableQuantity());
                            cartProduct.setUnitPrice(product.getBasePrice());
                            cartProduct.setMaxQuantity(product.getMaxQuantity());
                            if (cartProduct.getDeliveryText().length() == 0) {
                                cartProduct.setDeliveryText(product.getDeliveryText());
                            }
                            // setUnitPrice has already made the server price of the line's variant
                            // its base price, so this check lowers nothing further.
                            if(cartProduct.getSellingPrice()>product.getBasePrice()){
                                cartProduct.setBasePrice(product.getBasePrice());
                            }
                            cartProduct.setRetailPrice(product.getRetailPrice());
                            cartProduct.setBulkDiscounts(product.getBulkDiscounts());
                            Boolean discountApplied = false;
                            float discountPrice = 0f;
                            // The last tier in list order whose minimum the quantity reaches wins.
                            // With tiers (5, 9) and (10, 8) and a quantity of 12, both match and
                            // the price ends at 8. With a quantity of 3, neither matches and the
                            // base price stays.
                            if (cartProduct.getBulkDiscounts()==null || cartProduct.getBulkDiscounts().size() == 0){
                                discountPrice = cartProduct.getBasePrice();
                            } else {
                                for (BulkDiscount bulkDiscount: cartProduct.getBulkDiscounts()) {
                                    if (cartProduct.getQuantity() >= bulkDiscount.getMinQuantity()) {
                                        discountPrice = bulkDiscount.getPrice();
                                        discountApplied = true;
                                    }
                                }
                                if (!discountApplied) {
                                    discountPrice = cartProduct.getBasePrice();
                                }
                            }
                            // The bulk price can only lower the base price, never raise it.
                            if(cartProduct.getBasePrice()>discountPrice) {
                                cartProduct.setBasePrice(discountPrice);
                            }
                        }
                    }
                }
                int cartProductsCount = cartProducts.size();
                boolean removedAtleastOne = false;
                // Removal walks a copy by index, so taking lines out of cartProducts does not
                // shift the positions being read.
                List<Product2> clonedList = new ArrayList<>();
                clonedList.addAll(cartProducts);
                for (int i = 0; i < cartProductsCount; i++) {
                    Product2 clonedProduct = clonedList.get(i);
                    for (Product2 product : freshProducts) {
                        if(extractVariantId(stockId(clonedProduct)).equals(product.getProductId())){
                            // A line whose fresh product is unavailable is deleted from the stored
                            // cart and from the list.
                            if (!product.available){
                                CartManager.removeCartItem(clonedProduct);
                                cartProducts.remove(clonedProduct);
                                removedAtleastOne = true;
                            } else {
                                clonedProduct.setAvailableQuantity(product.getAvailableQuantity());
                            }
                        }
                    }
                }
                // One toast covers any number of removed lines.
                if (removedAtleastOne) {
                    Toast.makeText(CartActivity.this, getResources().getText(R.string.cart_products_auto_remove_message), Toast.LENGTH_LONG).show();
                }
                cartListView.setData(cartProducts, cartAlerts, CartActivity.this);
                cartListView.refresh();
                updateTotals();
                checkoutButton.setEnabled(true);
            }
        });
    }

    /**
     * Sums MRP and selling price times quantity over all lines. Two of an item with MRP 100 and
     * selling price 80 give an MRP total of 200, a total of 160 and a discount line of -40. It
     * also refreshes the app-wide line count and the redeem label.
     */
    private void updateTotals() {
        try {
            Float total = 0f;
            Float mrpTotal = 0f;
            for (Product2 product: cartProducts) {
                mrpTotal = mrpTotal + (product.getMrp() * product.getQuantity());
                total = total + (product.getSellingPrice() * product.getQuantity());
            }
            mrpTotalText.setText(PriceFormatter.formatPrice(mrpTotal));
            cartSubtotal = total;
            bottomTotalText.setText(PriceFormatter.formatPrice(total));
            topTotalText.setText(PriceFormatter.formatPrice(total));
            Float discountTotal = mrpTotal - total;
            discountTotalText.setText("-" + PriceFormatter.formatPrice(discountTotal));
            discountTotalText.setTextColor(Color.parseColor(AppConstants.discountColor));
            // Counts lines, not units: one line with quantity 3 counts as 1.
            AppConstants.CART_ITEM_COUNT = cartProducts.size();
            String text;
            // With a subtotal above the credits, the label offers all the credits: subtotal 50 and
            // credits 20 show 20 for both placeholders. Otherwise the subtotal caps the offer:
            // subtotal 10 and credits 20 show 10 of 20.
            if (cartSubtotal > maxRedeemPoints) {
                text = LanguageUtils.translate("static_key_redeem_full_points_template")
                        .replace("{{points}}", PriceFormatter.formatPriceTruncated(maxRedeemPoints))
                        .replace("{{max_points}}", PriceFormatter.formatPriceTruncated(maxRedeemPoints));
                redeemCheckBox.setText(text);
            } else {
                text = LanguageUtils.translate("static_key_redeem_partial_points_template")
                        .replace("{{points}}", PriceFormatter.formatPriceTruncated(cartSubtotal))
                        .replace("{{max_points}}", PriceFormatter.formatPriceTruncated(maxRedeemPoints));
                redeemCheckBox.setText(text);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /** A line without a variant, such as a WooCommerce product without options, is asked for by its product id. */
    private String stockId(Product2 product) {
        return product.variantId.length() > 0 ? product.variantId : product.getProductId();
    }

    private String extractVariantId(String variantId) {
        try {
            byte[] data = Base64.decode(variantId, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            if (text.contains("ProductVariant")) {
                // Everything after "/ProductVariant/" is kept.
                variantId = text.split("/ProductVariant/")[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return variantId;
    }

    /**
     * Returns true when the cart is null or empty and the empty layout is showing, and false when
     * lines are shown with the checkout label restored.
     */
    private boolean refreshCartViewState(){
        if(cartProducts!=null){
            if(cartProducts.size()==0) {
                showEmptyCart();
                return true;
            } else {
                cartItemsScrollView.setVisibility(View.VISIBLE);
                emptyCartLayout.setVisibility(View.GONE);
                checkoutButton.setText(checkoutButtonText);
            }
        } else {
            showEmptyCart();
            return true;
        }
        return false;
    }

    /**
     * The checkout button turns into a start-shopping button here, and onCheckoutClick follows it
     * by sending an empty cart home.
     */
    private void showEmptyCart() {
        cartItemsScrollView.setVisibility(View.GONE);
        emptyCartLayout.setVisibility(View.VISIBLE);
        checkoutButton.setText(getResources().getString(R.string.start_shopping_button_title));
        try {
            // The configured empty-cart image is loaded with a cross-fade only when its URL is
            // non-empty. Otherwise the layout's own image stays.
            if (AppConstants.EMPTY_CART_IMAGE.imageUrl.length() > 0) {
                ImageView cartImage = findViewById(R.id.empty_cart_imageview);
                Glide.with(this).load(AppConstants.EMPTY_CART_IMAGE.imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(cartImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before any showProgress call the dialog is null. The exception that raises is caught and
     * only logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Returns early while a dialog is showing, so overlapping calls share one non-cancelable
     * dialog that a single dismissProgress closes.
     */
    private void showProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    return;
                }
            }
            // A fresh progress view is inflated for each new dialog, since an inflated view can
            // have only one parent.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressView = inflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            alertDialogBuilder.setView(progressView);
            alertDialogBuilder.setCancelable(false);
            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows the clear-cart card when cart_page.flags.empty_cart is true or clearCartAlways is set.
     * Without a cart_page config the card stays hidden, whatever clearCartAlways says.
     */
    void showClearCart(){
        CardView clearCartView = findViewById(R.id.clear_cart_view);
        FontTextView headingText = findViewById(R.id.tv_clearcart);
        CardView emptyCartBtn = findViewById(R.id.empty_cart_button);
        clearCartView.setVisibility(View.GONE);
        try{
            if(cartConfig==null){
                return;
            }
            // A missing empty_cart flag counts as false. A missing empty_cart_text falls back to a
            // fixed English heading.
            if((cartConfig.getJSONObject("flags").has("empty_cart")?cartConfig.getJSONObject("flags").getBoolean("empty_cart"):false) || AppConfig.clearCartAlways){
                headingText.setText(cartConfig.getJSONObject("config").has("empty_cart_text")?cartConfig.getJSONObject("config").getString("empty_cart_text"):"Want to clear your Cart");
                clearCartView.setVisibility(View.VISIBLE);
                emptyCartBtn.setCardBackgroundColor(Color.parseColor(AppConstants.buttonColor));
                emptyCartBtn.setOnClickListener(this::onClearCartClick);
            } else {
                clearCartView.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then empties the stored cart and reloads the list from it.
     */
    private void onClearCartClick(View view) {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.setCallback(new PopupHelper.PopupCallback() {
            @Override
            public void onOk() {
                // Re-reading the cleared database gives an empty list, so refreshCartViewState
                // switches to the empty layout.
                CartManager.clearCart(cartDatabase);
                cartProducts = CartManager.fetchCart(cartDatabase, "");
                refreshCartViewState();
            }

            @Override
            public void onCancel() {

            }
        });
        popupHelper.showTwoButtonPopup(CartActivity.this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.empty_cart_warning_message));
    }

    /**
     * Fetches cross-sell products for this app and shows them in a horizontal list. A tap opens
     * the product page. A failure, a null result or an empty result hides the whole block.
     */
    private void loadCrossSell(){
        ProgressWheel progressWheel = findViewById(R.id.crosssell_progress_wheel);
        HorizontalRecyclerView csListView = findViewById(R.id.crosssell_listview);
        LinearLayout csLayout = findViewById(R.id.content_container);
        FrameLayout horizontalListContain = findViewById(R.id.linear_horrizontal_list);
        FontTextView crosssellTitle = findViewById(R.id.cross_sell_title);
        csLayout.setVisibility(View.GONE);
        csListView.setHasFixedSize(true);
        // With cross-sell off, no request is made.
        if (!AppConfig.crossSellEnabled) {
            horizontalListContain.setVisibility(View.GONE);
            return;
        }
        horizontalListContain.setVisibility(View.VISIBLE);
        crosssellTitle.setText(LanguageUtils.translateOrDefault("static_key_cart_crosssell_title", getResources().getString(R.string.cross_sell_title)+":"));
        progressWheel.spin();
        progressWheel.setVisibility(View.VISIBLE);
        // The content stays hidden and the wheel spins until one of the callbacks runs.
        ApiClient.get(AppConstants.apiBaseUrl + "/v3/cross-sell?appid=" + AppConstants.appId, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
                try {
                    final List<Product2> products = ProductParser2.parseProducts(result);
                    // The parser's null and empty results are handled the same way.
                    if (products == null) {
                        horizontalListContain.setVisibility(View.GONE);
                        return;
                    }
                    if( products.size() == 0){
                        horizontalListContain.setVisibility(View.GONE);
                        return;
                    }
                    csLayout.setVisibility(View.VISIBLE);
                    csListView.setItems(products,R.color.transparent);
                    csListView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(int position) {
                            try {
                                Intent intent = new Intent(CartActivity.this, ProductDetailsActivity.class);
                                // The product is looked up by the tapped position in the parsed
                                // list and opened by id, with source "Cross Sell Cart".
                                Product2 product = products.get(position);
                                intent.putExtra("source", "Cross Sell Cart");
                                intent.putExtra("productID", product.getProductId());
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onItemRemoved(int position) { }
                        @Override
                        public void onCartUpdated(Product2 product, boolean selected) { }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(String errorMessage) {
                progressWheel.stopSpinning();
                progressWheel.setVisibility(View.GONE);
                horizontalListContain.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets up the terms checkbox and the bottom HTML block. The checkbox shows only with
     * tc_checkbox_enabled, and the HTML card only when a translation provides content.
     */
    private void loadBottomTerms() {
        try {
            WebView bottomTermsWebView = findViewById(R.id.terms_webview);
            termsWebViewContainer = findViewById(R.id.terms_webview_container);
            termsCheckBox = findViewById(R.id.terms_conditions_check_box);
            // Same tint rule as the redeem checkbox: dark gray when unchecked, accent when
            // checked, from API 21.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_checked},
                                new int[]{android.R.attr.state_checked}
                        },
                        new int[]{
                                Color.DKGRAY,
                                Color.parseColor(AppConstants.accentColor)
                        }
                );
                termsCheckBox.setButtonTintList(colorStateList);
            }
            // checkoutShopify reads termsCheckBox, so it is looked up here even when hidden.
            if (tcCheckboxEnabled) {
                termsCheckBox.setVisibility(View.VISIBLE); bottomTermsWebView.setVisibility(View.VISIBLE);
                // Tapping the terms card ticks the box. It never unticks it.
                termsWebViewContainer.setOnClickListener(this::onTermsClick);
            } else {
                termsCheckBox.setVisibility(View.GONE); bottomTermsWebView.setVisibility(View.VISIBLE);
            }
            // The card is shown only when the translated HTML is non-empty.
            String htmlText = LanguageUtils.translateOrDefault("static_key_bottom_html_content", "");
            if (htmlText.length() > 0) {
                termsWebViewContainer.setVisibility(View.VISIBLE);
                bottomTermsWebView.loadData(htmlText, "text/html", null);
                // Links in the terms HTML go to LinkNavigator and never load inside this WebView.
                // Both overloads return true, and the request-based one is what newer WebView
                // versions call.
                bottomTermsWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        try {
                            LinkNavigator.openUri(new URI(url), CartActivity.this, CartActivity.this, "Product Description", "");
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LinkNavigator.openUri(new URI(request.getUrl().toString()), CartActivity.this, CartActivity.this, "Product Description", "");
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        super.onReceivedSslError(view, handler, error);
                    }
                });
            } else {
                termsWebViewContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            termsWebViewContainer.setVisibility(View.GONE);
        }
    }

    private void onTermsClick(View view) {
        termsCheckBox.setChecked(true);
    }

    /**
     * Shows the credit checkbox for signed-in customers when rewards or store credits are enabled,
     * and loads their credits into maxRedeemPoints. In onCreate the cart is still empty, so
     * refreshCartViewState returns true, the empty layout stays until onResume loads items, and
     * this setup runs.
     */
    private void setupRewards() {
        try {
            if (refreshCartViewState()) {
                if ((AppConfig.rewardsEnabled || AppConfig.storeCreditsEnabled) && CustomerSession.getCustomer() != null) {
                    // Credits of exactly zero hide the checkbox, but maxRedeemPoints and the
                    // listener are still set.
                    if (CustomerSession.getCustomer().storeCredits == 0f) {
                        rewardsCheckboxContainer.setVisibility(View.GONE);
                    } else {
                        rewardsCheckboxContainer.setVisibility(View.VISIBLE);
                    }
                    redeemCheckBox.setHighlightColor(Color.parseColor(AppConstants.accentColor));
                    maxRedeemPoints = CustomerSession.getCustomer().storeCredits;
                    redeemCheckBox.setOnCheckedChangeListener(this::onRedeemChanged);
                } else {
                    rewardsCheckboxContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Ticking asks the server for a discount code worth the credits and stores it in
     * OrderSummaryActivity.couponCode, which buildCheckoutUrl adds as "&discount=". Unticking, an
     * empty code or any failure clears it.
     */
    private void onRedeemChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            applyStoreCredits(new ApiCallback<String>() {
                @Override
                public void onSuccess(String code) {
                    if (code.length() > 0) {
                        OrderSummaryActivity.couponCode = code;
                    } else {
                        OrderSummaryActivity.couponCode = "";
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    OrderSummaryActivity.couponCode = "";
                }
            });
        } else {
            OrderSummaryActivity.couponCode = "";
        }
    }

    /**
     * Redeems the smaller of credits and subtotal, with checkout disabled and a progress dialog
     * showing until the answer arrives. Credits 20 and subtotal 15 send "15.0". Every exit,
     * including an exception, re-enables checkout and reports through the callback.
     */
    private void applyStoreCredits(final ApiCallback<String> callback) {
        try {
            showProgress();
            checkoutButton.setEnabled(false);
            // The session's customer id goes through AppUtils.decodeCustomerId before it is placed
            // in the query string.
            String customerId = AppUtils.decodeCustomerId(CustomerSession.getCustomer().customerId);
            String rewards = "" + maxRedeemPoints;
            // The amount is built by string concatenation of a Float, so it always carries a
            // decimal part, as in "20.0".
            if (cartSubtotal < maxRedeemPoints) {
                rewards = "" + cartSubtotal;
            }
            JSONObject params = new JSONObject();
            params.put("credit_redeem_amount", rewards);
            ApiClient.post(AppConstants.apiBaseUrl + "/v1/apply_store_credits?appid=" + AppConstants.appId + "&customer_id=" + customerId,
                    params, new ApiCallback<JSONObject>() {
                @Override
                @SuppressLint("NewApi")
                public void onSuccess(JSONObject response) {
                    dismissProgress();
                    checkoutButton.setEnabled(true);
                    try {
                        // A response without discount_code counts as a failure, which clears the
                        // coupon.
                        String code = response.getString("discount_code");
                        callback.onSuccess(code);
                    } catch(Exception ex) {
                        callback.onFailure("");
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    dismissProgress();
                    checkoutButton.setEnabled(true);
                    callback.onFailure("");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            checkoutButton.setEnabled(true);
            callback.onFailure("");
        }
    }
}
