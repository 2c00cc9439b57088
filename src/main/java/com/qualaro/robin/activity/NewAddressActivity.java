/*
 * Lets the user enter a new address or edit one passed in through the static existingAddress, then
 * checks it and saves it by the route AppConstants.platform selects. onCreate reads per-field
 * modes and digit counts from the page config and fills the form. It also starts an asynchronous
 * country-list load, whose reply picks a starting country and fills the state list. The country
 * and state pickers write into the text fields. submitAddress copies every field into the shared
 * Address object, checks it against the modes, and hands it to a remote checkout API, a JSON post
 * to the app's API, or the local cart database. Each route ends in a popup whose OK either puts
 * the address into checkout and opens the order summary when launched from the cart, or closes the
 * screen.
 */
package com.qualaro.robin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.country.picker.CountryItem;
import com.country.picker.CountryPicker;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.qualaro.carplus.R;
import com.qualaro.model.Address;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Country;
import com.qualaro.model.CustomerSession;
import com.qualaro.robin.adapter.StateAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CheckoutApi;
import com.qualaro.robin.network.ConfigLoader;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below are shared between onCreate, the picker handlers and the network callbacks, which
 * all read or replace them on the same activity instance.
 */
public class NewAddressActivity extends LocalizationActivity {

    //UI element declaration
    MaterialEditText firstNameEditText, lastNameEditText, address1EditText;
    MaterialEditText address2EditText, cityEditText, countryEditText;
    MaterialEditText postalCodeEditText, phoneEditText;
    FontTextView countryTextView;
    ImageView stateArrowImageView, countryArrowImageView, countryFlagImageView;
    Button saveButton;
    AlertDialog progressDialog;
    View progressWheelView;


    /**
     * Local store that saveDefaultAddress passes to CartManager.saveAddress.
     */
    CartDatabase addressHelper;
    /**
     * The object that submitAddress fills and every save route sends. In edit mode it is the same
     * reference as existingAddress, so the setters change that object directly.
     */
    Address address;
    /**
     * Static handoff between screens. When it is non-null at onCreate, the form is filled from it,
     * the country is chosen by name, and saving updates rather than creates.
     */
    public static Address existingAddress;

    /**
     * Launch mode taken from the "source" extra. The value "cart" makes the success popups push
     * the address into checkout instead of finishing.
     */
    String source = "";
    /**
     * Upper-cased SIM country ISO code, set only for a new address. It feeds the country fallback
     * chain in loadCountryCodes.
     */
    String simCountryCode = "";
    /**
     * Rebuilt on each showStatePicker call; the item handlers dismiss whichever dialog was built
     * last.
     */
    public static Dialog stateDialog;
    /**
     * From the "guestcheckout" extra. On the remote checkout create path it also sends the entered
     * names as customer info.
     */
    Boolean guestCheckout = false;

    //Lists
    List<Country> countries = new ArrayList<Country>();
    /**
     * Both lists start empty and are replaced later: countries by the load reply and states by
     * applyCountry. Until then, the empty-list guards in the click and focus handlers keep the
     * pickers closed.
     */
    List<Country.State> states = new ArrayList<Country.State>();

    // Address config modes: 1 = hide, 2 = not required, 3 = required
    private int address2Mode = 2;
    private int lastNameMode = 3;
    private int phoneMode = 3;
    private int stateMode = 3;
    private int cityMode = 3;
    private int zipcodeMode = 3;
    /**
     * -1 means no fixed length. Any other value sets both the minimum and maximum character count,
     * and submitAddress then requires exactly that many. For example, a count of 6 turns "12345"
     * into an error.
     */
    private int pincodeDigitCount = -1;
    private int phoneDigitCount = -1;

    /**
     * Static, so the same reference survives outside this instance. onCreate reassigns it on every
     * launch.
     */
    public static MaterialEditText stateEditText;

    //Custom Popup elements
    PopupWindow progressPopup;
    View popupView;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The language is applied before super.onCreate so that the layout inflated next uses the
        // selected locale's resources.
        setLanguage(LanguageUtils.getSelectedLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);

        //initialize
        firstNameEditText = findViewById(R.id.first_name_edittext);
        lastNameEditText = findViewById(R.id.last_name_edittext);
        address1EditText = findViewById(R.id.address_edittext);
        address2EditText = findViewById(R.id.address1_edittext);
        cityEditText = findViewById(R.id.city_edittext);
        stateEditText = findViewById(R.id.state_edittext);
        countryEditText = findViewById(R.id.country_edittext);
        postalCodeEditText = findViewById(R.id.postal_code_edittext);
        phoneEditText = findViewById(R.id.phone_edittext);

        countryTextView = findViewById(R.id.country_textview);
        stateArrowImageView = findViewById(R.id.state_arrow_imageview);
        countryArrowImageView = findViewById(R.id.country_arrow_imageview);
        countryFlagImageView = findViewById(R.id.country_flag_imageview);

        RelativeLayout container = findViewById(R.id.country_container_layout);

        saveButton = findViewById(R.id.save_button);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        progressWheelView = layoutInflater.inflate(R.layout.template_progress_wheel, null);

        popupView = findViewById(R.id.popup_view);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupLayout = inflater.inflate(R.layout.template_progress_popup, null, false);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The popup width is the display width in pixels minus 125. For example, a 1080-pixel
        // screen gives a 955-pixel popup; the height wraps its content.
        int width = size.x - 125;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // The popup is focusable and closes on an outside touch, and its dismiss listener routes
        // through dismissPopup.
        progressPopup = new PopupWindow(popupLayout, width, height, true);
        progressPopup.setFocusable(true);
        progressPopup.setOutsideTouchable(true);
        progressPopup.setOnDismissListener(() -> dismissPopup());

        // Apply address configuration from app config
        initAddressConfig();

        addressHelper = new CartDatabase(this);

        // This runs after initAddressConfig, so the flag it reads already reflects the config when
        // the page config supplies one. A true value allows letters in the postal code.
        if (AppConfig.textZipcodeEnabled) {
            postalCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        Intent intent = getIntent();
        // A missing extra gives null, which is replaced by "" just below, so the later
        // source.equals calls never receive null.
        source = intent.getStringExtra("source");
        guestCheckout = intent.getBooleanExtra("guestcheckout", false);

        if (source == null)
            source = "";

        loadCountryCodes();

        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_newaddress));

        // Edit mode fills every field from the handed-over address. The country text is set again
        // by name once the country list arrives.
        if (existingAddress != null) {
            address = existingAddress;
            firstNameEditText.setText(address.getFirstName());
            lastNameEditText.setText(address.getLastName());
            phoneEditText.setText(address.getPhone());
            address1EditText.setText(address.getAddress1());
            address2EditText.setText(address.getAddress2());
            cityEditText.setText(address.getCity());
            stateEditText.setText(address.getState());
            countryTextView.setText(address.getCountry());
            postalCodeEditText.setText(address.getZip());
        } else {

            // getSimCountryIso returns a lower-case code, for example "in". Upper-casing gives
            // "IN", which matches the country codes that applyCountry compares with equals.
            simCountryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
            address = new Address();
            if (CustomerSession.getCustomer() != null) {
                firstNameEditText.setText(CustomerSession.getCustomer().firstName);
                lastNameEditText.setText(CustomerSession.getCustomer().lastName);

                // The session phone is copied only when it is non-empty, so an empty value never
                // clears the field.
                if (CustomerSession.getCustomer().phone.length() > 0)
                    phoneEditText.setText(CustomerSession.getCustomer().phone);
            }
        }
        addressHelper = new CartDatabase(this);



        // All click and focus handlers are method references to the small private methods below.
        saveButton.setOnClickListener((View v) -> onSaveClicked(v));


        container.setOnClickListener((View v) -> onCountryContainerClicked(v));

        // A View holds a single click listener, so this one replaces the handler set on the line
        // above. Both handlers open the picker only when countries are loaded.
        container.setOnClickListener((View v) -> onCountryContainerTapped(v));

        countryEditText.setOnClickListener((View v) -> onCountryEditClicked(v));

        stateEditText.setOnClickListener(v -> onStateEditClicked(v));

        // Giving the state field focus opens the picker, the same as tapping it, but only when the
        // selected country has states.
        stateEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> onStateFocusChanged(v, hasFocus));


        AppUtils.isNetworkConnected(this);

        try {

            // The background is cast to GradientDrawable so it can take the theme colour. A
            // different drawable type, or a colour string that cannot be parsed, throws, is
            // caught, and leaves the default background.
            GradientDrawable buttonDrawable = (GradientDrawable) saveButton.getBackground();
            buttonDrawable.setColor(Color.parseColor(AppConstants.primaryColor));

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Called from the popup's dismiss listener.
     */
    private void dismissPopup() {
        progressPopup.dismiss();
    }

    private void onSaveClicked(View v) {
        submitAddress();
    }

    /**
     * Each country handler is a no-op until loadCountryCodes has filled the list.
     */
    private void onCountryContainerClicked(View v) {
        if (countries.size() > 0)
            showCountryPicker();
    }

    private void onCountryContainerTapped(View v) {
        if (countries.size() > 0)
            showCountryPicker();
    }

    private void onCountryEditClicked(View v) {
        if (countries.size() > 0)
            showCountryPicker();
    }

    /**
     * States exist only after applyCountry has run for a country that has them.
     */
    private void onStateEditClicked(View v) {
        if (states.size() > 0)
            showStatePicker();
    }

    /**
     * The picker opens only on gaining focus; losing focus does nothing.
     */
    private void onStateFocusChanged(View v, boolean hasFocus) {
        if (hasFocus && states.size() > 0)
            showStatePicker();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static handoff so the next launch starts as a new address; a screen recreated
        // for a configuration change keeps editing the same address.
        if (!isChangingConfigurations())
            existingAddress = null;
    }

    /**
     * Reads per-field modes from pageConfigs "address_page" -> "config". Without "address_page" the
     * defaults above are kept. A missing key throws, so every setting after it keeps its default
     * and applyFieldVisibility is skipped.
     */
    private void initAddressConfig() {
        try {
            if (!AppConstants.pageConfigs.has("address_page")) return;
            JSONObject config = AppConstants.pageConfigs.getJSONObject("address_page").getJSONObject("config");
            address2Mode = parseFieldMode(config.getString("address2"));
            lastNameMode = parseFieldMode(config.getString("last_name"));
            phoneMode = parseFieldMode(config.getString("phone_number"));
            stateMode = parseFieldMode(config.getString("state"));
            cityMode = parseFieldMode(config.getString("city"));
            zipcodeMode = parseFieldMode(config.getString("zipcode"));
            pincodeDigitCount = config.getInt("pincode_digit_count");
            phoneDigitCount = config.getInt("phone_digit_count");
            AppConfig.textZipcodeEnabled = config.getBoolean("text_zipcode_enabled");

            if (pincodeDigitCount != -1) {
                postalCodeEditText.setMinCharacters(pincodeDigitCount);
                postalCodeEditText.setMaxCharacters(pincodeDigitCount);
            }
            if (phoneDigitCount != -1) {
                phoneEditText.setMinCharacters(phoneDigitCount);
                phoneEditText.setMaxCharacters(phoneDigitCount);
            }

            applyFieldVisibility();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Only mode 1 acts here, removing the view from the layout. Modes 2 and 3 leave it visible and
     * matter only in submitAddress.
     */
    private void applyFieldVisibility() {
        try {
            if (address2Mode == 1) {
                address2EditText.setVisibility(View.GONE);
            }
            if (cityMode == 1) {
                cityEditText.setVisibility(View.GONE);
            }
            if (stateMode == 1) {
                stateEditText.setVisibility(View.GONE);
            }
            if (phoneMode == 1) {
                phoneEditText.setVisibility(View.GONE);
            }
            if (zipcodeMode == 1) {
                postalCodeEditText.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * "hidden" maps to 1, "optional" to 2 and "required" to 3. Null or any other string falls back
     * to 2, so an unknown setting makes the field optional.
     */
    private int parseFieldMode(String mode) {
        if (mode == null) return 2;
        try {
            if (mode.equals("hidden")) return 1;
            if (mode.equals("optional")) return 2;
            if (mode.equals("required")) return 3;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 2;
    }

    /**
     * Copies all fields into address, runs the checks in order, and stops at the first failure
     * with an error popup. Only a fully valid address reaches one of the three save routes.
     */
    private void submitAddress() {

        // getText().toString() gives "" for an empty field, so the length checks below see zero
        // rather than null.
        address.setFirstName(firstNameEditText.getText().toString());
        address.setLastName(lastNameEditText.getText().toString());
        address.setPhone(phoneEditText.getText().toString());
        // Saving reads the email from CustomerSession.getCustomer(); without a session it is empty,
        // and the email check below refuses it.
        address.setEmail(CustomerSession.getCustomer() == null ? "" : CustomerSession.getCustomer().email);
        address.setCountry(countryTextView.getText().toString());
        address.setAddress1(address1EditText.getText().toString());
        address.setAddress2(address2EditText.getText().toString());
        address.setCity(cityEditText.getText().toString());
        address.setState(stateEditText.getText().toString());
        // An empty postal code is stored as "0". The zipcode check further down still tests the
        // raw zipCode text, so a required zip is caught even though the stored value is non-empty.
        String zipCode = postalCodeEditText.getText().toString();
        if (zipCode.equals("")) {
            address.setZip("0");
        }
        else {
            address.setZip(postalCodeEditText.getText().toString());
        }

        // Validity is checked before the separate empty check below, using AppUtils.isValidEmail
        // on the session email.
        if (!AppUtils.isValidEmail(address.getEmail())) {

            showErrorDialog(getResources().getString(R.string.invalid_mail_message));
            return;

        }

        if (address.getAddress1().length() == 0) {
            showErrorDialog(getResources().getString(R.string.enter_address_message));
            return;
        }
        if (address.getAddress2().length() == 0 && address2Mode == 3) {
            showErrorDialog(getResources().getString(R.string.enter_address_message));
            return;
        }
        if (address.getCity().length() == 0 && cityMode == 3) {
            showErrorDialog(getResources().getString(R.string.enter_city_message));
            return;
        }
        // In required mode with no digit count, any non-empty phone passes. With a count, the
        // length must match exactly. For example, with a count of 10, "98765" (length 5) fails and
        // "9876543210" passes. Modes 1 and 2 skip the check.
        if (phoneMode == 3 && (address.getPhone().length() == 0 && phoneDigitCount == -1 || address.getPhone().length() != phoneDigitCount && phoneDigitCount != -1)) {
            showErrorDialog(getResources().getString(R.string.enter_phone_message));
            return;
        }
        // stateMode may have been lowered to 2 by applyCountry, for a country that has no state
        // list.
        if (stateMode == 3 && address.getState().length() == 0) {
            showErrorDialog(getResources().getString(R.string.enter_state_message));
            return;
        }
        if (address.getCountry().length() == 0) {
            showErrorDialog(getResources().getString(R.string.enter_country_message));
            return;
        }
        if (address.getEmail().length() == 0 ) {
            showErrorDialog(getResources().getString(R.string.enter_email_message));
            return;
        }
        // This mirrors the phone rule. With pincodeDigitCount 6, "560001" passes and "5600" fails.
        // With -1, only an empty entry fails.
        if (zipcodeMode == 3 && (zipCode.length() != pincodeDigitCount && pincodeDigitCount != -1
                || pincodeDigitCount == -1 && zipCode.length() == 0)) {
            showErrorDialog(getResources().getString(R.string.enter_zipcode_message));
            return;
        }

        // The platform string chooses the save route; any value other than the two named goes to
        // the local database.
        if (AppConstants.platform.equals("Shopify"))
            saveShopifyAddress();
        else if (AppConstants.platform.equals("StoreHippo"))
            saveStoreHippoAddress();
        else
            saveDefaultAddress();

    }

    /**
     * existingAddress decides between create and update. Both calls show the progress dialog first
     * and hide it in every callback.
     */
    private void saveShopifyAddress() {

        showProgress();

        if (existingAddress == null) {

            // For a guest, the names are sent as customer info alongside the address. The result
            // is only logged, and createAddress does not wait for it.
            if (guestCheckout) {

                CheckoutApi.updateCustomerInfo(address.getFirstName(), address.getLastName(), new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        Log.e("Update Customer Info", "success");
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.e("Update Customer Info", "failure");
                    }
                });
            }

            CheckoutApi.createAddress(address, new ApiCallback<Address>() {

                @Override
                public void onSuccess(Address data) {

                    // A session is created if none exists, so the new address can be stored. The
                    // first address saved becomes the default.
                    if (CustomerSession.getCustomer() == null)
                        CustomerSession.create();

                    if (CustomerSession.getCustomer().defaultAddress == null)
                        CustomerSession.getCustomer().defaultAddress = data;

                    CustomerSession.getCustomer().addresses.add(data);

                    // Posting to the main looper runs hideProgress and the dialog on the UI
                    // thread, whichever thread delivers the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            showAddressUpdateSuccessDialog(data);
                        }
                    });

                }

                @Override
                public void onFailure(String error) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            hideProgress();

                            String errorMessage = error;
                            // The error code "generic" is replaced by a localised message; any
                            // other text is shown as received.
                            if (error.equals("generic"))
                                errorMessage = NewAddressActivity.this.getResources().getString(R.string.generic_create_address_error_message);
                            showErrorDialog(errorMessage);
                        }
                    });

                }
            });
        }
        else {


            // An update sends the edited address, which is the same object that existingAddress
            // holds.
            CheckoutApi.updateAddress(address, new ApiCallback<Address>() {

                @Override
                public void onSuccess(Address data) {

                    // The session copy is refreshed only when a default address is set. The
                    // default is replaced if its id matches, and the matching list entry is
                    // swapped at the same index, so the list order is kept.
                    if (CustomerSession.getCustomer().defaultAddress != null) {

                        if (CustomerSession.getCustomer().defaultAddress.getId().equals(data.getId())) {
                            CustomerSession.getCustomer().defaultAddress = data;
                        }

                        int i = 0;
                        for (Address address : CustomerSession.getCustomer().addresses) {

                            if (address.getId().equals(data.getId())) {
                                CustomerSession.getCustomer().addresses.remove(i);
                                CustomerSession.getCustomer().addresses.add(i, data);
                                // Stopping right after changing the list keeps the for-each loop
                                // from advancing its iterator over the modified list.
                                break;
                            }
                            i++;
                        }
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            showAddressUpdatedDialog(data);
                        }
                    });

                }

                @Override
                public void onFailure(String error) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            hideProgress();

                            String errorMessage = error;
                            if (error.equals("generic"))
                                errorMessage = NewAddressActivity.this.getResources().getString(R.string.generic_create_address_error_message);
                            showErrorDialog(errorMessage);
                        }
                    });


                }
            });



        }
    }

    /**
     * A false result from CartManager.saveAddress shows nothing and leaves the screen open.
     */
    private void saveDefaultAddress() {

        if (CartManager.saveAddress(address, addressHelper)) {

            PopupHelper popup = new PopupHelper();
            popup.showOptionalTitlePopup(this, getResources().getString(R.string.popup_title_success), getResources().getString(R.string.shipping_address_update_success_message));
            popup.setCallback(new PopupHelper.PopupCallback() {
                @Override
                public void onOk() {

                    // From the cart, the address becomes the checkout address and the order
                    // summary opens; this screen is not finished. From anywhere else, the screen
                    // closes.
                    if (source.equals("cart")) {

                        AppConfig.getCheckout().setAddress(address);

                        Intent intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                        startActivity(intent);
                    } else {

                        finish();

                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * The request body wraps the address under "address", with the app id beside it. A
     * JSONException is printed, and whatever was built so far is still sent.
     */
    private void saveStoreHippoAddress() {

        JSONObject postdata = new JSONObject();

        try {
            postdata.put("appid", AppConstants.appId);

            JSONObject addressJSON = new JSONObject();

            // This reads the session customer directly; submitAddress has already required a
            // session email to get this far.
            addressJSON.put("user_id", CustomerSession.getCustomer().customerId);
            addressJSON.put("phone", address.getPhone());
            addressJSON.put("address2", address.getAddress2());
            // The two name fields are joined with one space into full_name. For example, "Ana" and
            // "Ruiz" become "Ana Ruiz".
            addressJSON.put("full_name", address.getFirstName() + " " + address.getLastName());
            addressJSON.put("address1", address.getAddress1());
            addressJSON.put("city", address.getCity());
            addressJSON.put("country", address.getCountry());
            addressJSON.put("zip", address.getZip());
            // address_id carries the id of the edited address, which lets the server match the
            // update.
            addressJSON.put("address_id", address.getId());
            addressJSON.put("state", address.getState());

            postdata.put("address", addressJSON);

            Log.e("request", "body" + postdata.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same body goes to the update endpoint when editing, and to the create endpoint
        // otherwise.
        if (existingAddress != null) {
            updateAddressRequest(postdata);
        } else {
            postAddress(postdata);
        }

    }

    /**
     * Creates the address remotely. On success, the local object, not the server reply, is added
     * to the session and becomes the default if there is none.
     */
    private void postAddress(JSONObject body) {

        showProgress();

        ApiClient.post(AppConstants.apiBaseUrl + "/putAddress", body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {

                hideProgress();

                try {

                    CustomerSession.getCustomer().addresses.add(address);

                    if (CustomerSession.getCustomer().defaultAddress == null)
                        CustomerSession.getCustomer().defaultAddress = address;

                    showAddressUpdatedDialog(address);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error) {

                // On failure, the progress dialog closes and an error popup appears whose OK
                // finishes the screen.
                hideProgress();
                PopupHelper popup = new PopupHelper();
                popup.showOptionalTitlePopup(NewAddressActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_error_message));
                popup.setCallback(new PopupHelper.PopupCallback() {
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

    }

    /**
     * Same reply handling as postAddress, but without a progress dialog and without touching the
     * session, since the edited object is already shared with it.
     */
    private void updateAddressRequest(JSONObject body) {

        ApiClient.post(AppConstants.apiBaseUrl + "/v1/updateAddress", body, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {

                try {

                    showAddressUpdatedDialog(address);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error) {

                PopupHelper popup = new PopupHelper();
                popup.showOptionalTitlePopup(NewAddressActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_error_message));
                popup.setCallback(new PopupHelper.PopupCallback() {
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

    }

    /**
     * Fetches the country list for this app. A failure leaves the lists empty, so both pickers
     * stay closed.
     */
    private void loadCountryCodes() {

        ApiClient.get(AppConstants.apiBaseUrl + "/v1/getCountryCode?appid=" + AppConstants.appId, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {

                countries = ConfigLoader.parseCountries(data);

                if (countries.size() > 0) {

                    // The starting country is chosen in priority order: the edited address's
                    // country by name, then the forced default, then the SIM code, then a
                    // non-empty default code, and finally the first country in the list. For
                    // example, a new address with no forced default and SIM "IN" selects "IN".
                    if (existingAddress != null) {
                        selectCountryByName(existingAddress.getCountry());
                    } else if (AppConstants.useDefaultCountry) {

                        selectCountry(AppConstants.defaultCountryCode);

                    } else if (simCountryCode.length() > 0) {
                        selectCountry(simCountryCode);
                    } else if (AppConstants.defaultCountryCode.length() > 0) {
                        selectCountry(AppConstants.defaultCountryCode);
                    } else {
                        selectCountry(countries.get(0).getCode());
                    }
                } else {
                    // With no countries, the picker arrow is hidden; the handlers already ignore
                    // taps.
                    countryArrowImageView.setVisibility(View.GONE);
                }


            }

            @Override
            public void onFailure(String error) {

            }
        });

    }

    /**
     * Shows the third-party picker fragment limited to the loaded countries. Any error while
     * building or showing it is printed and the picker does not open.
     */
    public void showCountryPicker() {
        try {
            final CountryPicker picker = CountryPicker.newInstance("Select Country");
            picker.setCountriesList(buildCountryItems(countries));
            picker.setListener((String name, String code, String dialCode, int flagResId) ->
                    onCountryPicked(picker, name, code, dialCode, flagResId));
            picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker supplies its own flag resource, so applyCountry skips the lookup by name.
     */
    private void onCountryPicked(CountryPicker picker, String name, String code, String dialCode, int flagResId) {
        applyCountry(code, flagResId);
        picker.dismiss();
    }

    /**
     * Each code is converted separately. A code the picker library does not know gives null, is
     * logged and dropped, so the picker can list fewer entries than countries holds.
     */
    private List<CountryItem> buildCountryItems(List<Country> entries) {
        List<CountryItem> items = new ArrayList<>();
        try {
            for (Country entry : entries) {
                try {
                    CountryItem item = CountryItem.fromCode(entry.getCode());
                    if (item != null) {
                        items.add(item);
                    } else {
                        Log.d("null country", entry.getCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Names are compared without regard to case. If no name matches, nothing is selected and the
     * text set in onCreate stays.
     */
    private void selectCountryByName(String countryName) {
        for (Country country : countries) {
            if (country.getName().equalsIgnoreCase(countryName)) {
                selectCountry(country.getCode());
                break;
            }
        }
    }

    /**
     * Passing -1 tells applyCountry to find the flag drawable by country code.
     */
    private void selectCountry(String countryCode) {
        applyCountry(countryCode, -1);
    }

    /**
     * Sets the country text, the flag, and the state list and field for a code. An unknown code
     * returns before anything changes.
     */
    private void applyCountry(String countryCode, int flagResId) {
        Country country = null;

        try {
            // The loop does not stop at the first match, so if codes repeat, the last matching
            // entry wins.
            for (int i = 0; i < countries.size(); i++) {
                if (countryCode.equals(countries.get(i).getCode())) {
                    country = countries.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (country == null)
            return;

        countryTextView.setText(country.getName());

        try {


            // A flagResId of -1 is the marker for "look it up"; any other value is used directly
            // as a drawable resource.
            if (flagResId != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    countryFlagImageView.setImageDrawable(getDrawable(flagResId));
                } else {
                    countryFlagImageView.setImageDrawable(getResources().getDrawable(flagResId));
                }
                countryFlagImageView.setVisibility(View.VISIBLE);
            } else {
                Resources res = getResources();
                // The drawable name is "flag_" plus the lower-cased code; for example, "US" gives
                // "flag_us". getIdentifier returns 0 when there is no such drawable, and
                // getDrawable(0) then throws NotFoundException, which is caught, leaving the flag
                // view as it was.
                final int resId = res.getIdentifier("flag_" + countryCode.toLowerCase(), "drawable", getPackageName());
                final Drawable flag = res.getDrawable(resId);

                if (flag != null) {
                    countryFlagImageView.setImageDrawable(flag);
                    countryFlagImageView.setVisibility(View.VISIBLE);
                } else {
                    countryFlagImageView.setVisibility(View.GONE);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From here on, the state picker and its guards use this country's list.
        states = country.getStates();

        // With no state list, the state becomes free text and is made optional by setting
        // stateMode to 2. When editing, it keeps the saved state text; otherwise it is cleared.
        if (states.size() == 0) {

            stateArrowImageView.setVisibility(View.GONE);

            if (existingAddress != null)
                stateEditText.setText(existingAddress.getState());
            else
                stateEditText.setText("");

            stateEditText.setEnabled(true);
            stateEditText.setFocusable(true);
            stateMode = 2;
        } else if (states.size() > 0) {

            stateArrowImageView.setVisibility(View.VISIBLE);

            // With a list, a new address defaults to its first state name, while an edit keeps the
            // saved text even if that text is not in the list.
            if (existingAddress != null)
                stateEditText.setText(existingAddress.getState());
            else
                stateEditText.setText(states.get(0).getName());

        }
    }

    /**
     * Builds a fresh dialog each time around the current states list. Either selecting or clicking
     * an item writes that state's name into the field and closes the dialog.
     */
    private void showStatePicker() {

        stateDialog = new Dialog(this);
        stateDialog.setContentView(R.layout.dialog_state_picker);
        stateDialog.setTitle(getResources().getString(R.string.state_hint));

        ListView stateListView = stateDialog.findViewById(R.id.state_listview);
        StateAdapter adapter = new StateAdapter(this, states);

        stateListView.setAdapter(adapter);

        adapter.setStates(states);
        adapter.notifyDataSetChanged();
        stateDialog.show();

        // The selection listener covers keyboard or trackball selection; touch taps arrive through
        // the click listener set below.
        stateListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                stateEditText.setText(states.get(i).getName());
                stateDialog.dismiss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

                stateDialog.dismiss();

            }
        });

        stateListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                onStateItemClicked(parent, view, position, id));


    }

    private void onStateItemClicked(AdapterView<?> parent, View view, int position, long id) {
        stateEditText.setText(states.get(position).getName());
        stateDialog.dismiss();
    }

    /**
     * Shown after an update, and after a create through the JSON post; its OK follows the same
     * cart-or-finish rule as the other success popups.
     */
    private void showAddressUpdatedDialog(Address address) {
        PopupHelper popup = new PopupHelper();
        popup.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_updation_text));
        popup.setCallback(new PopupHelper.PopupCallback() {
            @Override
            public void onOk() {

                if (source.equals("cart")) {

                    AppConfig.getCheckout().setAddress(address);

                    Intent intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    startActivity(intent);
                } else {

                    finish();

                }

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Shown after a remote checkout create; it differs from showAddressUpdatedDialog only in the
     * message.
     */
    private void showAddressUpdateSuccessDialog(Address address) {

        PopupHelper popup = new PopupHelper();
        popup.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.address_update_success_message));
        popup.setCallback(new PopupHelper.PopupCallback() {
            @Override
            public void onOk() {

                if (source.equals("cart")) {

                    AppConfig.getCheckout().setAddress(address);

                    Intent intent = new Intent(NewAddressActivity.this, OrderSummaryActivity.class);
                    startActivity(intent);
                } else {

                    finish();

                }

            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Shows an error popup with no callback, so closing it leaves the form as entered.
     */
    private void showErrorDialog(String message) {

        PopupHelper popup = new PopupHelper();
        popup.showOptionalTitlePopup(this, getResources().getString(R.string.title_message_text), message);
    }

    /**
     * This is a no-op when no dialog has been built yet or it is already closed, so failure paths
     * can call it unconditionally.
     */
    private void hideProgress(){
        if(progressDialog!=null &&progressDialog.isShowing())


            progressDialog.dismiss();
    }

    /**
     * Each call builds a new non-cancellable dialog and stores it in progressDialog, so
     * hideProgress always closes the one shown most recently.
     */
    private void showProgress(){

        try {

            final View progressWheel = LayoutInflater.from(NewAddressActivity.this)
                    .inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(NewAddressActivity.this, R.style.MyDialogTheme);
            builder.setView(progressWheel);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }


    }


}
