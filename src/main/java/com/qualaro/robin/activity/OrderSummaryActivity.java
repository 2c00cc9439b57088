/*
 * Shows the order summary: the delivery or pickup address, the ordered items and the total, and
 * runs the coupon, shipping-rate and payment steps against a remote checkout API. onCreate binds
 * the views and calls loadOrderDetails, which reads the shared checkout from AppConfig. On the
 * Shopify platform it then creates a remote checkout, loads shipping rates, selects the first rate
 * and applies a pending or automatic coupon, each step started from the previous step's success
 * callback. The `checkout` field is the shared state: each API success replaces it with the
 * returned Order, and network callbacks post their UI work to the main looper. Completing the
 * order either opens the checkout URL in a browser screen or posts the order to a payment server
 * and lists the gateways it returns in a dialog.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.model.Address;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.PaymentGateway;
import com.qualaro.model.Order;
import com.qualaro.model.ShippingRate;
import com.qualaro.carplus.R;
import com.qualaro.robin.adapter.GatewayAdapter;
import com.qualaro.robin.adapter.OrderItemAdapter;
import com.qualaro.robin.adapter.ShippingRateAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CheckoutApi;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSummaryActivity extends LocalizationActivity {

	/**
	 * Current order. Each successful API response replaces the whole object, so the views must be
	 * refreshed from it after every replacement.
	 */
	Order checkout = null;
	/**
	 * Static, so a code stays set across instances of this screen. onCreate copies a non-empty
	 * value into the coupon field, and applyPendingCoupon uses it to decide whether to re-apply
	 * the typed code.
	 */
	public static String couponCode = "";
	/**
	 * Set to true when an automatic coupon request is sent, so later shipping-rate updates do not
	 * submit it a second time.
	 */
	Boolean autoCouponPending  = false;
	/**
	 * True while the applied discount came from the automatic coupon. It decides whether
	 * updateAutoCouponCard shows or hides the card.
	 */
	Boolean autoCouponApplied =false;
	/**
	 * Success text from the auto_coupon app setting, rendered as HTML. An empty value falls back
	 * to a string resource.
	 */
	String autoCouponMessage="";

	FrameLayout shippingAddressLayout;
	FrameLayout changeAddressLayout;

	FontTextView changeAddressText;
	Button completeOrderButton;
	ListView orderedItemsList;
	FontTextView totalPriceText;
	FontTextView addressHeadingText;
	/**
	 * Only one dialog reference is kept. Each showProgress or showPaymentProgress call overwrites
	 * it, so hideProgress can only dismiss the most recently shown dialog.
	 */
	AlertDialog progressDialog;

	FontTextView loadingText;
    com.qualaro.robin.database.CartDatabase cartDatabase;

	// Gateways for StoreHippo
	List<PaymentGateway> paymentGateways;
	String gatewayPath;

	SnowfallView snowfallView;
	GatewayAdapter gatewayAdapter;

	EditText couponEditText;
	FontButton couponButton;

	CardView priceBreakupCard, shippingRatesCard;
	ListView shippingRatesList;
	ShippingRateAdapter shippingRatesAdapter;
	LinearLayout shippingRatesLayout;
	LinearLayout couponEditorLayout;

	/**
	 * Shared popup used by showMessageDialog. The other popups in this class each create their own
	 * PopupHelper.
	 */
	com.qualaro.widget.other.PopupHelper messageDialog = new com.qualaro.widget.other.PopupHelper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The language must be set before super.onCreate so the localization base class applies it
		// before the layout below is inflated.
		setLanguage(LanguageUtils.getSelectedLanguage());
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_summary);

		shippingAddressLayout = findViewById(R.id.shipping_address_layout);
		changeAddressLayout = findViewById(R.id.change_address_layout);
		changeAddressText = findViewById(R.id.change_address_textview);
		completeOrderButton = findViewById(R.id.complete_order_button);
		orderedItemsList = findViewById(R.id.ordered_items_listview);
		totalPriceText = findViewById(R.id.total_price_textview);
		addressHeadingText = findViewById(R.id.address_heading_text);
		LayoutInflater inflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.template_progress_popup, null, false);
		loadingText = layout.findViewById(R.id.loading_textview);

		couponEditText = findViewById(R.id.coupon_edittext);
		couponButton = findViewById(R.id.coupon_button);
		priceBreakupCard = findViewById(R.id.price_breakup_cardview);
		shippingRatesList = findViewById(R.id.shipping_rates_listview);
		shippingRatesLayout = findViewById(R.id.shipping_rates_layout);
		shippingRatesCard = findViewById(R.id.shipping_rates_cardview);
		couponEditorLayout = findViewById(R.id.coupon_code_editor_layout);

        cartDatabase = new com.qualaro.robin.database.CartDatabase(this);

		snowfallView = findViewById(R.id.snowfall_view);

		try{
			// Restores a coupon code kept in the static field from an earlier visit, so
			// applyPendingCoupon can apply it again once the checkout is ready.
			if (couponCode != null && couponCode.length() > 0) {
				couponEditText.setText(couponCode);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		AnalyticsTracker.trackGoogleScreen("Order Summary Page");
		if (AppConfig.snowfallEnabled){
			snowfallView.setVisibility(View.VISIBLE);
		}else{
			snowfallView.setVisibility(View.GONE);
		}

		// The casts assume both buttons use GradientDrawable shape backgrounds. Any failure,
		// including a theme color string that Color.parseColor rejects, is caught and the default
		// colors stay.
		try {
			GradientDrawable shape = (GradientDrawable) completeOrderButton.getBackground();
			shape.setColor(Color.parseColor(AppConstants.themeColor));

			shape = (GradientDrawable) couponButton.getBackground();
			shape.setColor(Color.parseColor(AppConstants.themeColor));
		}catch (Exception e){
			e.printStackTrace();
		}

		AppUtils.setupToolbar(this);

		changeAddressLayout.setOnClickListener(v -> openMyAddress(v));
		couponButton.setOnClickListener(v -> onCouponButtonClick(v));
		completeOrderButton.setOnClickListener(v -> onCompleteOrderClick(v));

		// Runs last because it writes into the views bound above.
		loadOrderDetails();
	}

	private void openMyAddress(View v) {
		Intent intent = new Intent(this,MyAddressActivity.class);
		intent.putExtra("source","order_summary");
		// Request code 1 is the only code onActivityResult acts on.
		startActivityForResult(intent, 1);

	}

	private void onCouponButtonClick(View v) {
		applyEnteredCoupon();
	}

	private void onCompleteOrderClick(View v) {
		try {
			// Without a network connection, only a popup is shown and no checkout step is sent to
			// analytics.
			if (AppUtils.isNetworkConnected(this)) {
				if (AppConstants.platform.equals("Shopify")) {
					openPaymentBrowser();
				} else {
					pushOrderToGateway();
				}
				// The analytics step number is 3 when the config enables a third checkout step,
				// and 2 otherwise. It is sent after the payment flow has been started.
				if (AppConfig.thirdCheckoutStep) {
					AnalyticsTracker.trackCheckoutStep(checkout, 3, this);
				} else {
					AnalyticsTracker.trackCheckoutStep(checkout, 2, this);
				}
			}else {
				showMessageDialog(getResources().getString(R.string.popup_title_network_unavailable),getResources().getString(R.string.network_unavailable_text));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResume(){
		super.onResume();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// State changes only when the address picker returns RESULT_OK with address_changed set to
		// true. The new address is taken from the shared checkout in AppConfig, and on Shopify a
		// fresh remote checkout is created so that rates and totals follow the new address.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				try{
					Boolean isAddressChanged =data.getBooleanExtra("address_changed",false);
					if(isAddressChanged){
						checkout.customerAddress = AppConfig.getCheckout().customerAddress; // Update address in checkout
						refreshAddressViews();
						if (AppConstants.platform.equals("Shopify")){
							initiateShopifyCheckout();
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	//#region Load Order Details
	void loadOrderDetails (){

		// Reads the shared checkout, then fills the coupon card, the address and the item list
		// before any network call. The Shopify chain then updates the same views once responses
		// arrive.
		try {
			checkout = AppConfig.getCheckout();
			updateCouponVisibility();
			refreshAddressViews();
			refreshOrderItems();

			if (AppConstants.platform.equals("Shopify")){
				initiateShopifyCheckout();
			}


			// For store pickup, the change-address text is hidden and the click listener set in
			// onCreate is removed, so the address cannot be changed from this screen.
			if (checkout.pickupFromStore) { // for pick from store only
				changeAddressText.setVisibility(View.GONE);
				changeAddressLayout.setOnClickListener(null);
			} else {
				changeAddressText.setTextColor(Color.parseColor(AppConstants.accentColor));
				changeAddressText.setVisibility(View.VISIBLE);
			}

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides the coupon card from a global flag. The card is looked up on each call
	 * instead of being kept in a field.
	 */
	void updateCouponVisibility(){
		try{
			CardView couponCodeCard = findViewById(R.id.couponcode_cardview);
			if (AppConstants.hideCouponCode){
				couponCodeCard.setVisibility(View.GONE);
			}else{
				couponCodeCard.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	void refreshOrderItems(){
		try {
			// A new adapter is built on every call so the list always reflects the items of the
			// current checkout object.
			OrderItemAdapter orderItemAdapter = new OrderItemAdapter(this);
			orderItemAdapter.setItems(checkout.getItems());
			orderedItemsList.setAdapter(orderItemAdapter);

			AppUtils.fitListViewHeight(orderedItemsList);

			// The same address block is labelled as the pickup address or the delivery address,
			// depending on the order type.
			if (checkout.pickupFromStore) {
				addressHeadingText.setText(getResources().getString(R.string.pickup_address_text));
			} else {
				addressHeadingText.setText(getResources().getString(R.string.delivery_address_text));
			}

			checkout.setTotal(checkout.getTotal() + 0.0f);
			totalPriceText.setText(PriceFormatter.formatPrice(checkout.getTotal()));
			String paymentButtonText = LanguageUtils.translateOrDefault("static_key_make_payment_text", getResources().getString(R.string.make_payment_text));
			// The button label is the translated payment text, or the string resource if there is
			// no translation, followed by " - " and the formatted total.
			completeOrderButton.setText(paymentButtonText + " - " + (PriceFormatter.formatPrice(checkout.getTotal())));

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	void refreshAddressViews(){
		try{
			Address address = checkout.getAddress();
			checkout.getAddress().setCountryCode("IN");
			FontTextView name = findViewById(R.id.name_textview);
			FontTextView address1 = findViewById(R.id.address1_textview);
			FontTextView address2 = findViewById(R.id.address2_textview);
			FontTextView city = findViewById(R.id.city_textview);
			FontTextView state = findViewById(R.id.state_textview);
			FontTextView country = findViewById(R.id.country_textview);
			FontTextView phone = findViewById(R.id.phonenumber_textview);
			FontTextView pincode = findViewById(R.id.pincode_textview);

			// The name falls back to the contact name. If both are empty, the name row is hidden.
			if(address.getName().isEmpty()){
				if(!address.getContactName().isEmpty()){
					name.setText(address.getContactName());
				}else{
					name.setVisibility(View.GONE);
				}
			}else{
				name.setText(address.getName());
			}

			address1.setText(address.getAddress1());
			address2.setText(address.getAddress2());
			city.setText(address.getCity());
			state.setText(address.getState());
			country.setText(address.getCountry());
			// The phone row shows a localized prefix followed by the number. It is hidden below
			// when the number is empty.
			phone.setText(getResources().getString(R.string.phone_string_text) + address.getPhone());
			pincode.setText(address.getZip().toString());

			if(address.getPhone().length() == 0){
				phone.setVisibility(View.GONE);
			}
			if(address.getAddress2().length() == 0){
				address2.setVisibility(View.GONE);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//#region Create Shopify Checkout
	void initiateShopifyCheckout(){

		// Shows progress, then sends the local checkout to the API. On success the returned Order
		// becomes the checkout and shipping rates are loaded next. On failure the error is shown
		// in a popup whose OK button closes this screen.
		showProgress(getResources().getString(R.string.initiate_checkoutdetails_text));

		CheckoutApi.createCheckout(checkout,new ApiCallback<Order>() {
			@Override
			public void onSuccess(Order order) {
				checkout = order;
				loadShippingRates();
				// The dismissal is posted to the main looper because this callback does its UI
				// work through Handler posts rather than directly.
				hideProgressAsync();
			}

			@Override
			public void onFailure(String error) {

				new Handler(Looper.getMainLooper()).post(() -> {

					try {
						String message = error;
						// The "generic" error key is swapped for a localized message. Any other
						// error text is shown as it is.
						if (message.equals("generic")) {
							message = getResources().getString(R.string.generic_create_order_error_message);
						}
						showErrorAndExit(message);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
				Log.e("Shopify Checkout Error",error);
				hideProgressAsync();

			}
		});
	}
	//#endregion


	private void loadShippingRates() {
		// Shipping rates use the checkoutId from the remote checkout, so this runs only after
		// initiateShopifyCheckout has succeeded.
		try {
			// When shipping rates are hidden, the flow goes straight to the coupon step.
			if (AppConstants.hideShippingRates) {
				applyPendingCoupon();
			} else {

				CheckoutApi.fetchShippingRates(checkout.checkoutId, new ApiCallback<List<ShippingRate>>() {
					@Override
					public void onSuccess(List<ShippingRate> data) {
						// The rates are stored on the checkout before the UI post, because
						// selectShippingRate and the click handler read them from there.
						checkout.shippingRates = data;
						new Handler(Looper.getMainLooper()).post(() -> {

							// An empty list leaves the rates card hidden and returns here, so the
							// coupon step is not reached on this path.
							if (checkout.shippingRates.size() == 0) {
								return;
							}

							shippingRatesCard.setVisibility(View.VISIBLE);
							shippingRatesAdapter = new ShippingRateAdapter(OrderSummaryActivity.this, checkout.shippingRates);
							shippingRatesList.setAdapter(shippingRatesAdapter);

							AppUtils.fitListViewHeight(shippingRatesList);

							// The first rate is selected automatically. Its update callback
							// continues the flow to the coupon step.
							selectShippingRate(0);

							shippingRatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View selectedView, int position, long id) {

									// Guards against invalid or stale positions before the rate
									// list is indexed.
									if (position != AdapterView.INVALID_POSITION && checkout.shippingRates.size() > (position)) {
										shippingRatesAdapter.setSelectedPosition(position);
										showProgress(getResources().getString(R.string.popup_title_updateshipping_charges));
										selectShippingRate(position);
									}

								}
							});
						});
					}

					@Override
					public void onFailure(String error) {
						// A failed rate fetch still moves on to the coupon step, so coupons work
						// without shipping rates.
						Log.e("error", error);
						applyPendingCoupon();
					}

				});
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the full rate list together with the chosen rate's code. For example, index 1 sends
	 * rates.get(1).code. On success the returned order takes over, keeping the current item list,
	 * and its title is set from the same index.
	 */
	private void selectShippingRate(int index) {
		List<ShippingRate> rates = checkout.shippingRates;
		String selectedCode = checkout.shippingRates.get(index).code;
		CheckoutApi.updateShippingRate(checkout.checkoutId, rates, selectedCode, new ApiCallback<Order>() {
			@Override
			public void onSuccess(Order order) {
				order.items = checkout.items;
				checkout = order;
				// The title is read at the same index of the returned order's rate list, so this
				// depends on the response listing the rates in the same order.
				checkout.shippingRateTitle = checkout.shippingRates.get(index).title;
				new Handler(Looper.getMainLooper()).post(() -> onRatesUpdated());
			}

			private void onRatesUpdated() {
				// Dismisses the progress shown by an item click, then applies the coupon again
				// because totals changed with the rate, then redraws the items and totals.
				hideProgress();
				applyPendingCoupon();
				refreshOrderItems();
			}

			@Override
			public void onFailure(String error) {
				applyPendingCoupon();
				Log.e("error", error);
				hideProgressAsync();
			}
		});
	}

	private void applyPendingCoupon() {
		try {
			// A stored manual code takes priority, but the text currently in the edit field is
			// what gets applied. Otherwise the automatic coupon is tried once, when it is enabled.
			if (couponCode.length() > 0){
				applyCoupon(couponEditText.getText().toString());
			}else if ((!autoCouponPending) && AppConfig.autoCouponEnabled){
				applyAutoCoupon();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	//endregion

	//#region Coupon code region
	private void applyEnteredCoupon() {
		// An enabled editor means no manual coupon is applied, so the button applies the typed
		// code. A disabled editor means one is applied, and the button, titled remove, sends an
		// empty code.
		if (couponEditText.isEnabled()){
			applyCoupon(couponEditText.getText().toString());
		} else {
			applyCoupon(""); // To remove coupon
		}
	}

	/**
	 * Returns the coupon controls to the apply state: apply title, full opacity and the theme
	 * color on the button.
	 */
	private void enableCouponEditor() {
		couponButton.setText(getResources().getString(R.string.apply_button_title));
		couponEditText.setAlpha(1);
		try {
			GradientDrawable shape =  (GradientDrawable) couponButton.getBackground();
			shape.setColor(Color.parseColor(AppConstants.themeColor));
		}catch (Exception e){
			e.printStackTrace();
		}
		couponEditText.setEnabled(true);
	}


	/**
	 * Locks the field and switches the button to remove with a grey color while a manual coupon is
	 * applied.
	 */
	private void disableCouponEditor() {
		couponButton.setText(getResources().getString(R.string.remove_button_title));
		couponEditText.setAlpha(0.5f);
		try {
			GradientDrawable shape =  (GradientDrawable) couponButton.getBackground();
			shape.setColor(Color.parseColor("#474747"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		couponEditText.setEnabled(false);
	}

	private void applyCoupon(String code) {

		submitCoupon(code, false);
	}

	/**
	 * A non-empty code applies a coupon and an empty code removes the current one. Automatic
	 * coupons skip the progress dialog and set autoCouponPending instead. If the first apply call
	 * fails, applyCouponAlternative is tried with the same code. Only when both fail is an error
	 * toast shown, and never for automatic coupons.
	 */
	private void submitCoupon(String code, boolean isAutoCoupon) {
		try {
			if (code.length() > 0) {

				if (isAutoCoupon) {
					autoCouponPending = true;
				} else {
					showProgress(getResources().getString(R.string.coupon_applying_loading_text));
				}

				CheckoutApi.applyCoupon(code, checkout, new ApiCallback<Order>() {
					@Override
					public void onSuccess(Order order) {
						onCouponApplied(order, isAutoCoupon);
					}

					@Override
					public void onFailure(String firstError) {



						CheckoutApi.applyCouponAlternative(code, checkout, new ApiCallback<Order>() {
							@Override
							public void onSuccess(Order order) {
								onCouponApplied(order, isAutoCoupon);
							}

							@Override
							public void onFailure(String error) {

								new Handler(Looper.getMainLooper()).post(() ->{
									if (isAutoCoupon) { // To restrict auto coupon popups
										return;
									}

									// "invalid_coupon" from the second call maps to a localized
									// message. Any other failure shows the first call's error
									// text.
									if (error.equals("invalid_coupon")) {
										Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.invalid_coupon_message), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(OrderSummaryActivity.this,  firstError ,Toast.LENGTH_SHORT).show();
									}
								});
								// The progress dialog is dismissed whether or not a toast was
								// shown.
								hideProgressAsync();
							}
						});
					}
				});
			}else{ // Trying removing coupon

				showProgress(getResources().getString(R.string.coupon_removing_loading_text));
				CheckoutApi.removeCoupon(checkout, new ApiCallback<Order>() {
					@Override
					public void onSuccess(Order order) {
						try {
							hideProgress();
							// The rates and items are copied from the current checkout so the new
							// object still has the item list and rates that the views and the rate
							// selection use.
							order.shippingRates = checkout.shippingRates;
							order.items = checkout.items;
							checkout = order;

							new Handler(Looper.getMainLooper()).post(() -> onRemoveSuccess());
							hideProgressAsync();
						}catch (Exception e){
							e.printStackTrace();
						}

					}

					private void onRemoveSuccess() {
						refreshOrderItems();
						// Removing a coupon also hides the auto-coupon card if it was showing,
						// then re-enables the editor for a new code.
						if (autoCouponApplied){
							autoCouponApplied = false;
							updateAutoCouponCard();
						}
						enableCouponEditor();
						Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.coupon_remove_success_message), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(String error) {
						new Handler(Looper.getMainLooper()).post(() -> showRemoveError(error, isAutoCoupon));
						hideProgressAsync();
					}

					private void showRemoveError(String error, boolean isAutoCoupon) {
						// The localized invalid-coupon text is used only for manual coupons. Every
						// other error is shown as returned, in a long toast.
						if (error.equals("invalid_coupon") && (!isAutoCoupon)) {
							Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.invalid_coupon_remove_message), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(OrderSummaryActivity.this, error, Toast.LENGTH_LONG).show();
						}
					}
				});


			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Like the removal path, this keeps the current rates and items on the returned order before
	 * it replaces the checkout. The result UI is then posted to the main looper.
	 */
	private void onCouponApplied(Order newOrder, boolean isAutoCoupon) {

		try {
			hideProgress();
			newOrder.shippingRates = checkout.shippingRates;
			newOrder.items = checkout.items;
			checkout = newOrder;

			new Handler(Looper.getMainLooper()).post(() -> showCouponResult(isAutoCoupon));
			hideProgressAsync();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * An automatic coupon shows its card and leaves the editor usable. A manual coupon hides any
	 * auto-coupon card, locks the editor and confirms with a toast.
	 */
	private void showCouponResult(boolean isAutoCoupon) {
		refreshOrderItems();
		if (isAutoCoupon){
			autoCouponApplied = true;
			updateAutoCouponCard();
		}else {
			if (autoCouponApplied){
				autoCouponApplied= false;
				updateAutoCouponCard();
			}
			//Disable editor
			disableCouponEditor();

			Toast.makeText(OrderSummaryActivity.this, getResources().getString(R.string.coupon_success_message), Toast.LENGTH_SHORT).show();
		}
	}

	private void applyAutoCoupon() {

		try {
			// Reads success_message and coupon_code from the auto_coupon settings object. If
			// either key is missing, a JSONException is swallowed and no coupon is sent.
			if (AppConfig.appSettings.has("auto_coupon")){

				JSONObject coupon = AppConfig.appSettings.getJSONObject("auto_coupon");
				autoCouponMessage= coupon.getString("success_message");
				// This local variable hides the static couponCode field, so the automatic code is
				// never stored there.
				String couponCode = coupon.getString("coupon_code");
				submitCoupon(couponCode, true);

			}
		}catch (Exception e){
		}
	}


	private void updateAutoCouponCard() {
		try {
			CardView autoCouponCard = findViewById(R.id.auto_couponcode_cardview);
			FontTextView text = findViewById(R.id.auto_coupon_success_textview);
			if (autoCouponApplied) {
				autoCouponCard.setVisibility(View.VISIBLE);
				if (autoCouponMessage.length() > 0) {
					// The configured message may contain HTML, so it is rendered as spanned text.
					text.setText(Html.fromHtml(autoCouponMessage), TextView.BufferType.SPANNABLE);
				}else{
					text.setText(getResources().getString(R.string.autocoupon_success_message));
				}
			} else {
				autoCouponCard.setVisibility(View.GONE);
				// The text is cleared when the card is hidden, so an old message cannot reappear.
				text.setText("");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// Pushes the order to the payment gateways

	private void pushOrderToGateway() {

		// Reloads the checkout from AppConfig, builds the order JSON with customer, totals,
		// address and items, and posts it to the payment server. A "success" status stores the
		// returned order id on the shared checkout and opens a dialog listing the gateways. Any
		// other status or a failed request shows a popup whose OK button closes the screen.
		try {

			showPaymentProgress();
			checkout = AppConfig.getCheckout();

			Address address = checkout.getAddress();

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("appid", AppConstants.appId);
			jsonBody.put("merchant_name", AppConstants.appName);
			jsonBody.put("customer_id", com.qualaro.model.CustomerSession.getCustomer().customerId);
			// Amounts go out as strings, but pre_tax is numeric. For example, a total of 110.0
			// with a tax of 10.0 gives the string "110.0" and a pre_tax of 100.0.
			jsonBody.put("order_amount", "" + checkout.getTotal());
			jsonBody.put("currency", AppConfig.currencyCode);
			jsonBody.put("platform", AppConstants.platform);
			jsonBody.put("tax", "" + checkout.taxAmount);
			jsonBody.put("pre_tax", checkout.getTotal() - checkout.taxAmount);
			jsonBody.put("referrer", AppConstants.CHANNEL_ID);
			jsonBody.put("country", address.getCountry());
			jsonBody.put("tags", AppConstants.CHANNEL_ID);
			jsonBody.put("phone_number", address.getPhone());
			jsonBody.put("name", address.getName());
			jsonBody.put("email", address.getEmail());
			jsonBody.put("lastname", address.getLastName());
			jsonBody.put("domain", AppConstants.storeUrl);
			jsonBody.put("item_count", checkout.getItems().size());

			JSONObject payload = new JSONObject();
			payload.put("address_1", address.getAddress1());
			payload.put("address_2", address.getAddress2());
			payload.put("city", address.getCity());
			payload.put("country", address.getCountry());
			payload.put("state", address.getState());
			payload.put("zip", address.getZip());
			jsonBody.put("address", payload);

			JSONArray items = new JSONArray();
			for (com.qualaro.model.Product2 product : checkout.getItems()) {
			JSONObject item = new JSONObject();
			// A failed put leaves that item partially filled, but it is still added to the array.
			try {
				item.put("product_id", product.getProductId());
				item.put("quantity", product.getQuantity());
				item.put("price", "" + product.getSellingPrice());
				item.put("sku", product.sku);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			items.put(item);
			}
			jsonBody.put("items", items);

			ApiClient.post(AppConstants.paymentServerUrl, jsonBody, new ApiCallback<JSONObject>() {
				@Override
				@SuppressLint("NewApi")
				public void onSuccess(JSONObject jsonObject) {

					hideProgress();
					// If the status key is missing, status stays null and the failure popup branch
					// runs.
					String status = null;

					try {
						status = jsonObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					} // getting String

					if ("success".equals(status)) {
						try {
							paymentGateways = new ArrayList<>();
							String orderId = jsonObject.getString("orderid");
							String baseGatewayUrl = jsonObject.getString("base_gateway_url");
							AppConfig.getCheckout().setOrderId(orderId);
							JSONArray gateways = jsonObject.getJSONArray("gateways");

							for (int i = 0; i < gateways.length(); i++) {
								// A gateway entry with a missing field is skipped on its own, and
								// the rest of the list is still shown.
								try {
									String gatewayName = gateways.getJSONObject(i).getString("gateway_name");
									// This field is overwritten on each loop pass, so it ends up
									// holding the path of the last gateway that parsed.
									gatewayPath = gateways.getJSONObject(i).getString("gateway_path");
									String gatewayLogo = gateways.getJSONObject(i).getString("gateway_logo");
									paymentGateways.add(new PaymentGateway(gatewayName, gatewayPath, gatewayLogo, baseGatewayUrl, orderId));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							final Dialog dialog = new Dialog(OrderSummaryActivity.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.gateway_dialog);
							ListView gatewayList = dialog.findViewById(R.id.gateway_list);
							ImageView closeIcon = dialog.findViewById(R.id.close_icon);

							gatewayAdapter = new GatewayAdapter(OrderSummaryActivity.this, paymentGateways);
							gatewayList.setAdapter(gatewayAdapter);
							dialog.show();

							closeIcon.setOnClickListener(view -> closeDialog(dialog, view));

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Any status other than "success" is treated as a failed payment. OK on
						// the popup closes this screen.
						hideProgress();
						com.qualaro.widget.other.PopupHelper messageDialog = new com.qualaro.widget.other.PopupHelper();
						messageDialog.showOptionalTitlePopup(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.payment_response_failed_msg));
						messageDialog.setCallback(new com.qualaro.widget.other.PopupHelper.PopupCallback() {
							@Override
							public void onOk() {
								finish();
							}

							@Override
							public void onCancel() {

							}
						});
					}
				}

				private void closeDialog(Dialog dialog, View view) {
					dialog.dismiss();
				}

				@Override
				public void onFailure(String error) {

					// Same popup as a non-success status, so a network failure and a rejected
					// order look the same to the user.
					hideProgress();
					com.qualaro.widget.other.PopupHelper messageDialog = new com.qualaro.widget.other.PopupHelper();
					messageDialog.showOptionalTitlePopup(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.payment_response_failed_msg));
					messageDialog.setCallback(new com.qualaro.widget.other.PopupHelper.PopupCallback() {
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


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//#region Open Payment Page

	private void openPaymentBrowser() {
		try{

			// With a checkout present, the browser screen opens with its checkout URL and a
			// translated title. An empty URL does nothing.
			if (checkout != null) {
				if (checkout.checkoutUrl.length() == 0) {
					return;
				}

				if (checkout.checkoutUrl.contains("?")) {
					checkout.checkoutUrl += "&";
				} else {
					checkout.checkoutUrl += "?";
				}

				Intent intent = new Intent(OrderSummaryActivity.this, BrowserActivity.class);
				intent.putExtra("url", checkout.checkoutUrl);
				String activityTitle = LanguageUtils.translateOrDefault("static_key_complete_payment_text", getResources().getString(R.string.payment_method_title));
				intent.putExtra("screenName",activityTitle);
				startActivity(intent);
			}else {
				// With no checkout, a try-later popup is shown, and its OK button clears the
				// coupon field.
				try {
					com.qualaro.widget.other.PopupHelper messageDialog = new com.qualaro.widget.other.PopupHelper();
					messageDialog.showOptionalTitlePopup(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.try_payment_later_msg));
					messageDialog.setCallback(new com.qualaro.widget.other.PopupHelper.PopupCallback() {
						@Override
						public void onOk() {
							couponEditText.setText("");
						}

						@Override
						public void onCancel() {

						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	//#region Message Dialog management
	void showMessageDialog(String title, String message) {
		// Both callbacks are empty, so the popup just closes and the screen stays open.
		messageDialog.showOptionalTitlePopup(this,title, message);
		messageDialog.setCallback(new com.qualaro.widget.other.PopupHelper.PopupCallback() {
			@Override
			public void onOk() {

			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Inflates a fresh layout on every call so the message can differ each time. It cannot be
	 * cancelled, so only hideProgress or hideProgressAsync dismisses it.
	 */
	private void showProgress(String message){
		try {

			LayoutInflater inflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.template_progress_popup, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderSummaryActivity.this, R.style.MyDialogTheme);
			FontTextView loadingTextView = layout.findViewById(R.id.loading_textview);
			loadingTextView.setText(message);
			builder.setView(layout);
			builder.setCancelable(false);
			progressDialog = builder.create();
			progressDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The popup's OK button finishes this screen. Used when no checkout could be created.
	 */
	private void showErrorAndExit(String message){
		com.qualaro.widget.other.PopupHelper messageDialog = new com.qualaro.widget.other.PopupHelper();
		messageDialog.showOptionalTitlePopup(this,getResources().getString(R.string.title_message_text), message);
		messageDialog.setCallback(new com.qualaro.widget.other.PopupHelper.PopupCallback() {
			@Override
			public void onOk() {
				OrderSummaryActivity.this.finish();
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Same dialog as showProgress but without a message, so the layout's own loading text is
	 * shown.
	 */
	private void showPaymentProgress(){

		try {
			LayoutInflater inflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.template_progress_popup, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderSummaryActivity.this, R.style.MyDialogTheme);
			builder.setView(layout);
			builder.setCancelable(false);
			progressDialog = builder.create();
			progressDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses directly on the calling thread. If no dialog has been shown yet, the null
	 * reference throws and the exception is caught.
	 */
	private void hideProgress(){
		try {
			if (progressDialog.isShowing()) {

				progressDialog.dismiss();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts the dismissal to the main looper, so network callbacks can call it from any thread.
	 */
	private void hideProgressAsync(){
		new Handler(Looper.getMainLooper()).post(() -> {

			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	//#endregion
}
