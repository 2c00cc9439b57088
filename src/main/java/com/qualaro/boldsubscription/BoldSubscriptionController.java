/*
 * Shows and manages the recurring-order choices on a product screen and turns the chosen options
 * into cart properties or a checkout request. The constructor binds views from the given Activity,
 * localizes and tints them, then fetches recurring-order info for the product. The success
 * callback parses that info into a SubscriptionInfo, fills the length and frequency spinners and
 * decides which radio buttons and prepay controls are visible. User choices then change the shared
 * `subscription` object and call `listener.onUpdated`, after which the host reads the selection
 * through addSubscriptionData, hasSubscription or startCheckout. The static methods serve a
 * cart-wide path that fetches the cart, posts it with customer data to the server and opens the
 * checkout that comes back.
 */
package com.qualaro.boldsubscription;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.qualaro.carplus.R;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Product2;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CartFetcher;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;
import com.qualaro.widget.other.RecursiveRadioGroup;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built with an Activity, Context and Product2. Every view reference below comes
 * from that Activity's current layout, so the layout must already be set when the constructor
 * runs.
 */
public class BoldSubscriptionController extends com.akexorcist.localizationactivity.ui.LocalizationActivity {

    /**
     * Called after each change to the selection (radio choice, length, frequency, prepay), so the
     * host can read `subscription` or hasSubscription again.
     */
    public interface UpdateListener {
        void onUpdated();
    }
    /**
     * Must be assigned before the first radio change, spinner selection or prepay toggle, because
     * every handler calls onUpdated without a null check.
     */
    public UpdateListener listener;

    /**
     * lengthSpinner lists the recurrence lengths and frequencyTypeSpinner the frequency types;
     * both are filled in parseSubscriptionData.
     */
    private Spinner lengthSpinner, frequencyTypeSpinner;

    private RecursiveRadioGroup subscriptionGroup;
    private RadioButton subscriptionRadio, oneTimeRadio;
    private CheckBox giftCheckbox, prepayCheckbox;
    private FontTextView headerTitle;
    private FrameLayout oneTimeLayout;

    private LinearLayout subscriptionTextContainer;
    private LinearLayout prepayContainer;

    private FontTextView discountedPriceView;

    private FontTextView subscriptionTitleView;
    private FontTextView subscriptionLengthView;

    private Activity activity = null;
    private Context context = null;

    /**
     * Holds the parsed subscription while the one-time option is checked, so that checking the
     * subscription radio again restores the same object with its spinner and prepay choices.
     */
    private SubscriptionInfo storedSubscription = null;

    /**
     * Null means no recurring order applies: before the fetch succeeds, after a failure status, or
     * while one-time purchase is checked. addSubscriptionData and hasSubscription both treat null
     * as "no subscription".
     */
    public SubscriptionInfo subscription = null;

    /**
     * Static, so every instance and both static checkout paths share one dialog reference.
     */
    private static AlertDialog progressDialog;

    private Product2 product = null;

    /**
     * Any of these view ids missing from the Activity's layout makes a later setText or
     * setOnCheckedChangeListener throw, and the constructor fails.
     */
    public BoldSubscriptionController(Activity activity, Context context, Product2 product) {
        this.activity = activity;
        this.context = context;
        this.product = product;

        lengthSpinner = activity.findViewById(R.id.spinner);
        frequencyTypeSpinner = activity.findViewById(R.id.spinner1);

        final LinearLayout spinnerContainer = activity.findViewById(R.id.spinner_container_layout);

        subscriptionGroup = activity.findViewById(R.id.bold_subscription_layout);

        subscriptionRadio = activity.findViewById(R.id.subscription_radio_button);
        oneTimeRadio = activity.findViewById(R.id.one_time_purchase_radio_button);
        giftCheckbox = activity.findViewById(R.id.gifting_checkbox);
        prepayCheckbox = activity.findViewById(R.id.prepay_checkbox);
        headerTitle = activity.findViewById(R.id.header_boldsubs_title);

        oneTimeLayout = activity.findViewById(R.id.one_time_purchase_radio_button_layout);

        // Subscription text container in case the subscription option is only available
        subscriptionTextContainer = activity.findViewById(R.id.subscription_text_container_layout);

        prepayContainer = activity.findViewById(R.id.prepay_container_layout);
        discountedPriceView = activity.findViewById(R.id.discounted_prepay_price_textview);

        subscriptionTitleView = activity.findViewById(R.id.subscription_title_textview);
        subscriptionLengthView = activity.findViewById(R.id.subscription_length_textview);

        // Localize the strings
        oneTimeRadio.setText(LanguageUtils.translateOrDefault("static_key_bold_subscription_one_time_purchase", context.getString(R.string.one_time_purchase_text)));
        prepayCheckbox.setText(LanguageUtils.translateOrDefault("static_key_bold_subscription_prepay", context.getString(R.string.prepay_text)));
        giftCheckbox.setText(LanguageUtils.translateOrDefault("static_key_bold_subscription_is_this_gift", context.getString(R.string.gifting_text)));

        // Unlike the three labels above, the header has no fallback resource string.
        headerTitle.setText(LanguageUtils.translate("static_key_bold_subscription_title"));

        // Attached before the fetch starts, because the fetch callback toggles the one-time radio
        // and relies on this handler to react.
        subscriptionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            onSubscriptionChecked(spinnerContainer, group, checkedId);
        });

        // For Android 5 and above change the checkbox color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked}, // unchecked
                            new int[]{android.R.attr.state_checked}  // checked
                    },
                    new int[]{

                            Color.DKGRAY,
                            Color.parseColor(AppConstants.themeColor)
                    }
            );

            oneTimeRadio.setButtonTintList(colorStateList);
            subscriptionRadio.setButtonTintList(colorStateList);
            prepayCheckbox.setButtonTintList(colorStateList);
            giftCheckbox.setButtonTintList(colorStateList);
        }

        // Runs last because its callback writes to every view bound above.
        fetchRecurringOrderInfo(product);
    }

    // Logic to handle checking one or another
    //region Subscription Checked Handler
    private void onSubscriptionChecked(LinearLayout spinnerContainer, RecursiveRadioGroup group, int checkedId) {
        if (checkedId == R.id.one_time_purchase_radio_button) {
            // Set those to null to restore them when ever the user checks the subscription button
            storedSubscription = subscription;
            subscription = null;
            spinnerContainer.setVisibility(View.GONE);
        } else if (checkedId == R.id.subscription_radio_button) {
            subscription = storedSubscription;
            spinnerContainer.setVisibility(View.VISIBLE);
        }

        listener.onUpdated();
    }
    //endregion

    // Handler to update the prepaid section in the UI
    //region Update Prepay View
    private void updatePrepayView() {
        try
        {
            if (subscription == null)
                return;

            if (subscription.prepaidEnabled == true)
            {
                prepayContainer.setVisibility(View.VISIBLE);

                prepayCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onPrepayChanged(buttonView, isChecked);
                });
                giftCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onGiftChanged(buttonView, isChecked);
                });

                // Calculate the percentage discount
                float calculatedPrice = product.price - ((product.price * subscription.selectedLength.discount) / 100);

                // Fills the three placeholders of the prepay label. The amount is formatted once
                // with the true flag and once with the false flag.
                String checkboxString = LanguageUtils.translateOrDefault("static_key_bold_subscription_prepay", context.getString(R.string.prepay_text))
                        .replace("{{percentage}}", subscription.selectedLength.discount + "")
                        .replace("{{amount}}", PriceFormatter.formatPriceOptionalDecimals(calculatedPrice, true))
                        .replace("{{decimal_amount}}", PriceFormatter.formatPriceOptionalDecimals(calculatedPrice, false));

                prepayCheckbox.setText(checkboxString);
            }
            else
            {
                // If the box was checked, unchecking it fires onPrepayChanged, which resets
                // prepaidSelected and hides the gift and total views.
                prepayCheckbox.setChecked(false);
                prepayContainer.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

    //region Prepay Changed Handler
    private void onPrepayChanged(CompoundButton buttonView, boolean isChecked) {
        setPrepaidSelected(isChecked, product);
    }
    //endregion

    //region Gift Changed Handler
    private static void onGiftChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d("Gift", isChecked + "");
    }
    //endregion

    //region Prepay State Refresher
    private void refreshPrepayState()
    {
        try
        {
            // When prepaid is disabled nothing changes, because updatePrepayView already hid the
            // container.
            if (subscription.prepaidEnabled == true)
            {
                // Check whether the selected length is ongoing and hide the prepaid selector
                if (subscription.totalRecurrences.equalsIgnoreCase("ongoing"))
                {
                    prepayCheckbox.setChecked(false);
                    prepayContainer.setVisibility(View.GONE);
                }
                else
                {
                    prepayCheckbox.setChecked(false);
                    prepayContainer.setVisibility(View.VISIBLE);
                    updatePrepayView();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

    // Set the prepaid status, show the gift option & calculate the discounted total
    //region Set Prepaid Selected
    private void setPrepaidSelected(Boolean selected, Product2 product)
    {
        try
        {
            subscription.prepaidSelected = selected;

            listener.onUpdated();

            if (selected)
            {
                if(subscription.enableIsGift == true)
                {
                    giftCheckbox.setVisibility(View.VISIBLE);
                }

                discountedPriceView.setVisibility(View.VISIBLE);

                // With a zero discount the total view is made visible above but keeps whatever
                // text it had.
                if (subscription.selectedLength.discount > 0)
                {
                    // Prepay lengths are expected to be numeric strings. A non-numeric length
                    // throws NumberFormatException, which is caught, so the flag stays set but no
                    // total is shown.
                    int numberOfRecurrences = Integer.parseInt(subscription.selectedLength.length);
                    float discountedPrice = PriceFormatter.roundToDecimals(product.price.floatValue() - ((product.price.floatValue() * subscription.selectedLength.discount) / 100));
                    float totalPrice = discountedPrice * numberOfRecurrences;

                    if (totalPrice > 0)
                    {
                        String priceToShow;

                        // Chooses the total's format by whether the prepay label template uses the
                        // {{decimal_amount}} placeholder.
                        if (LanguageUtils.translateOrDefault("static_key_bold_subscription_prepay", context.getString(R.string.prepay_text)).contains("{{decimal_amount}}"))
                            priceToShow = PriceFormatter.formatPriceWithOptions(totalPrice, false, true);
                        else
                            priceToShow = PriceFormatter.formatPriceOptionalDecimals(totalPrice, true );

                        discountedPriceView.setText( priceToShow );

                        discountedPriceView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        discountedPriceView.setVisibility(View.GONE);
                    }
                }
            }
            else
            {
                // Unchecking hides both gift and total. Gift visibility is also gated by
                // enableIsGift when prepay is checked.
                giftCheckbox.setVisibility(View.GONE);
                discountedPriceView.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

    // API call will make a get request to see the data if there is any subscription
    //region fetchRecurringOrderInfo
    private void fetchRecurringOrderInfo(final Product2 product)
    {
        PopupHelper.showProgress(context);
        String variantID = AppUtils.decodeProductVariantId(product.variantId);

        try
        {
            String url = AppConstants.apiBaseUrl + "/get_recurring_order_info?appid=" + AppConstants.appId + "&product_id=" + product.getProductId() + "&variant_id=" + variantID;

            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject result) {
                    PopupHelper.dismissProgress();
                    try
                    {
                        // A missing "status" key throws, and the catch below absorbs it, so the
                        // group keeps its earlier visibility.
                        String status = result.getString("status");

                        // Only "failure", compared case-insensitively, counts as a rejection; any
                        // other status is parsed as data.
                        if (status.equalsIgnoreCase("failure"))
                        {
                            subscription = null;
                            subscriptionGroup.setVisibility(View.GONE);

                            return;
                        }

                        // parseSubscriptionData catches its own errors, so subscription exists
                        // after this call even when some fields kept their defaults.
                        parseSubscriptionData(result);

                        // Check if there is a discount
                        if (subscription.discountPercentage > 0)
                        {
                            // Price with the general subscription discount. Example: price 50 and
                            // 20 percent gives 50 - 10 = 40. This value later goes to the cart
                            // through addSubscriptionData.
                            subscription.discountedPrice = product.price - ((product.price * subscription.discountPercentage) / 100);

                            String subscribeSaveTitle = LanguageUtils.translate("static_key_bold_subscription_subscribe_save")
                                    .replace("{{discount}}", subscription.discountPercentage + "")
                                    .replace("{{amount}}", PriceFormatter.formatPriceOptionalDecimals(subscription.discountedPrice, true))
                                    .replace("{{decimal_amount}}", PriceFormatter.formatPriceOptionalDecimals(subscription.discountedPrice, false));

                            subscriptionTitleView.setText(subscribeSaveTitle);
                            subscriptionRadio.setText(subscribeSaveTitle);
                        }
                        else
                            subscriptionTitleView.setText(LanguageUtils.translate("static_key_bold_subscription_title_no_discount"));

                        // frequencyTypeText here is the first frequency option set during parsing,
                        // not a later spinner choice.
                        String frequencyText = LanguageUtils.translate("static_key_bold_subscription_order_shipping_frequency_text")
                                .replace("{{FREQUENCY_NUM}}", subscription.frequencyNum)
                                .replace("{{FREQUENCY_TYPE}}", subscription.frequencyTypeText);

                        subscriptionLengthView.setText(frequencyText);

                        subscriptionGroup.setVisibility(View.VISIBLE);

                        // If there is only subscription
                        if (subscription.subscriptionOnly == true)
                        {
                            oneTimeLayout.setVisibility(View.GONE);
                            subscriptionRadio.setVisibility(View.GONE);
                            subscriptionTextContainer.setVisibility(View.VISIBLE);

                            subscriptionLengthView.setGravity(4);
                        }
                        else
                        {
                            oneTimeLayout.setVisibility(View.VISIBLE);
                            subscriptionRadio.setVisibility(View.VISIBLE);
                            subscriptionTextContainer.setVisibility(View.GONE);

                            // Makes one-time the default choice, which through the group handler
                            // moves subscription into storedSubscription and clears it.
                            oneTimeRadio.toggle();

                            subscriptionLengthView.setGravity(2);
                        }

                        // Runs after the toggle, so in the two-option case it does nothing until
                        // the user picks the subscription radio.
                        updatePrepayView();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    PopupHelper.dismissProgress();
                    subscriptionGroup.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

    // Parse the subscription data and add the spinner values
    //region parseSubscriptionData
    private void parseSubscriptionData(JSONObject result)
    {
        try
        {
            subscription = new SubscriptionInfo();

            ArrayList<String> lengthList = new ArrayList<>();

            JSONObject dataObject = result.getJSONObject("data");
            JSONArray lengthArray = dataObject.getJSONObject("limited_subscription").getJSONArray("lengths");

            for (int i = 0; i < lengthArray.length(); i ++)
            {
                // toString turns numeric entries into strings such as "6", alongside textual ones
                // such as "ongoing".
                String currentLength = lengthArray.get(i).toString();
                lengthList.add(currentLength);

                // Check if the prepaid lengths are received and parse them
                PrepaidLength lengthObject = new PrepaidLength();
                lengthObject.length = currentLength;

                // Check the prepaid length details and discount value
                lengthObject.discount = resolvePrepaid(dataObject, lengthObject).discount;
                lengthObject.id = resolvePrepaid(dataObject, lengthObject).id;

                // Add the prepaid lengths
                subscription.lengths.add(lengthObject);
            }

            // Spinner positions match indices in subscription.lengths because both lists are
            // appended in the same loop. The selection handler depends on that.
            ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, lengthList );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            lengthSpinner.setAdapter(adapter);

            // totalRecurrences stays empty until this handler reports a position. Every selection
            // refreshes the prepay state and then notifies the listener.
            lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != AdapterView.INVALID_POSITION)
                    {
                        try {
                            subscription.selectedLength = subscription.lengths.get(position);
                            subscription.totalRecurrences = subscription.selectedLength.length;

                            refreshPrepayState();
                            listener.onUpdated();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // frequencyOptions and frequencyList are filled together, so a spinner position
            // indexes both.
            final List<FrequencyOption> frequencyOptions = new ArrayList<>();
            ArrayList<String> frequencyList = new ArrayList<>();

            final JSONArray frequencyTypeArray = dataObject.getJSONArray("frequency_type");
            for (int i = 0; i < frequencyTypeArray.length(); i ++)
            {
                String currentFrequencyType = frequencyTypeArray.getJSONObject(i).getString("frequency_type_translation");
                String currentFrequencyID = frequencyTypeArray.getJSONObject(i).getString("frequency_type_id");

                frequencyOptions.add(new FrequencyOption(currentFrequencyType, currentFrequencyID));
                frequencyList.add(currentFrequencyType);
            }

            ArrayAdapter frequencyAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, frequencyList);
            frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            frequencyTypeSpinner.setAdapter(frequencyAdapter);

            frequencyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != AdapterView.INVALID_POSITION)
                    {
                        try {
                            subscription.frequencyType = frequencyOptions.get(position).frequencyTypeId;
                            subscription.frequencyTypeText = frequencyOptions.get(position).label;
                            listener.onUpdated();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Sets the first option as the default so the frequency text and checkout have values
            // before any spinner selection. An empty array leaves both fields empty.
            if (frequencyOptions.size() > 0)
            {
                subscription.frequencyType = frequencyOptions.get(0).frequencyTypeId;
                subscription.frequencyTypeText = frequencyOptions.get(0).label;
            }

            subscription.discountPercentage = (float)dataObject.getDouble("discount_percentage");
            subscription.subscriptionOnly = dataObject.getBoolean("subscription_only");
            subscription.csrfToken = dataObject.getString("csrf_token");
            subscription.shopUrl = dataObject.getString("shop_url");
            // Strips the domain suffix to build the checkout path. Example: "demo.myshopify.com"
            // becomes "demo".
            subscription.shopName = subscription.shopUrl.replace(".myshopify.com", "");
            subscription.frequencyNum = dataObject.getString("frequency_num");
            subscription.groupId = dataObject.getString("group_id");
            subscription.fixedInterval = dataObject.getBoolean("fixed_interval");

            JSONObject singleProductObject = dataObject.getJSONObject("recurring_mode");
            subscription.singleProduct = singleProductObject.getBoolean("single_product");

            // Reached only when every field above parsed, so a later subscription-radio check
            // restores this object.
            storedSubscription = subscription;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    //endregion

    // Resolve the type of the prepaid object to see if we can use it or not
    //region resolvePrepaid
    private PrepaidLength resolvePrepaid(JSONObject dataObject, PrepaidLength prepaidLength)
    {
        PrepaidLength prepaid = new PrepaidLength();

        try
        {
            if (dataObject.has("prepaid"))
            {
                try
                {
                    // If prepaid indeed exists
                    if (dataObject.get("prepaid") instanceof JSONObject)
                    {
                        subscription.prepaidEnabled = true;
                        JSONObject prepaidObject = dataObject.getJSONObject("prepaid");

                        for (int i = 0; i < prepaidObject.getJSONArray("lengths").length(); i ++)
                        {
                            JSONObject lengthObject = (JSONObject) prepaidObject.getJSONArray("lengths").get(i);

                            // The comparison ignores case, so "Ongoing" matches "ongoing".
                            if (lengthObject.getString("length").equalsIgnoreCase(prepaidLength.length))
                            {
                                prepaid.discount = (float)lengthObject.getDouble("discount");
                                prepaid.length = lengthObject.getString("length");
                                prepaid.id = lengthObject.getString("id");

                                break;
                            }
                        }

                        // Read after the loop. If the key is missing, the JSONException below
                        // leaves prepaidEnabled true and the matched values in place.
                        subscription.enableIsGift = prepaidObject.getBoolean("enable_is_gift");

                    }
                    else
                    {
                        subscription.prepaidEnabled = false;
                        subscription.enableIsGift = false;

                        return  prepaidLength;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return prepaid;
    }
    //endregion

    // parsing the checkout object to build the request string
    //region buildCheckoutRequest
    private JSONObject buildCheckoutRequest(Product2 product)
    {
        JSONObject checkoutInfo;
        try {
            checkoutInfo = buildCustomerJson();

            if (checkoutInfo == null) {
                return null;
            }
            String boldUrl = AppConstants.recurringCheckoutUrl + "/s/" + this.subscription.shopName +
                    "/checkout/recurring_product?shop_url=" + this.subscription.shopUrl;
            checkoutInfo.put("url", boldUrl);
            String postData = "product_id[]=" + product.getProductId();
            String variantId = AppUtils.decodeProductVariantId(product.getSelectedVariantId());
            postData += "&variant_id[]=" + variantId;
            postData += "&quantities[]=" + product.getQuantity();
            postData += "&quantity=" + product.getQuantity();

            // A fixed interval sends the server's frequency_num. Otherwise it sends the selected
            // length, for example "6".
            if (this.subscription.fixedInterval) {
                postData += "&frequency_num=" + this.subscription.frequencyNum;
            } else {
                postData += "&frequency_num=" + this.subscription.totalRecurrences;
            }

            // Prepay adds the length's id. The gift flag is sent only together with prepay.
            if(this.subscription.prepaidSelected == true)
            {
                postData += "&is_prepaid=on";
                postData += "&prepaid_length_id=" + subscription.selectedLength.id;

                if(giftCheckbox.isChecked())
                    postData += "&is_gift=on";
            }

            postData += "&frequency_type=" + this.subscription.frequencyType;
            postData += "&frequency_type_text=" + this.subscription.frequencyTypeText;

            // "ongoing" is sent as an empty total_recurrences; any other length is sent as is, for
            // example "6".
            if (this.subscription.totalRecurrences.equalsIgnoreCase("ongoing")) {
                postData += "&total_recurrences=";
            }else{
                postData += "&total_recurrences=" + this.subscription.totalRecurrences;
            }
            postData += "&csrf_bold_token=" + this.subscription.csrfToken;
            postData += "&group_id=" + this.subscription.groupId;
            // Appends the URL-encoded customer and address fields, or nothing when no customer is
            // signed in.
            postData += buildCustomerQuery();

            checkoutInfo.put("post_data", postData);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return checkoutInfo;
    }
    //endregion

    //region buildCustomerQuery()
    private static String buildCustomerQuery(){
        String customerInfo = "";
        try {
            if (CustomerSession.getCustomer() != null) {
                customerInfo += "&shopify_customer_id=" + URLEncoder.encode(CustomerSession.getCustomer().customerId, "UTF-8");
                customerInfo += "&email=" + URLEncoder.encode(CustomerSession.getCustomer().email, "UTF-8");
                customerInfo += "&first_name=" + URLEncoder.encode(CustomerSession.getCustomer().firstName, "UTF-8");
                customerInfo += "&last_name=" + URLEncoder.encode(CustomerSession.getCustomer().lastName, "UTF-8");
                if (CustomerSession.getCustomer().defaultAddress == null && CustomerSession.getCustomer().addresses.size() > 0) {
                    CustomerSession.getCustomer().defaultAddress =CustomerSession.getCustomer().addresses.get(0);
                }
                if (CustomerSession.getCustomer().defaultAddress != null) {
                    com.qualaro.model.Address defaultAddress = CustomerSession.getCustomer().defaultAddress;
                    customerInfo += "&address1=" + URLEncoder.encode(defaultAddress.getAddress1(), "UTF-8");
                    customerInfo += "&address2=" + URLEncoder.encode(defaultAddress.getAddress2(), "UTF-8");
                    customerInfo += "&city=" + URLEncoder.encode(defaultAddress.getCity(), "UTF-8");
                    customerInfo += "&province=" + URLEncoder.encode(defaultAddress.getState(), "UTF-8");
                    customerInfo += "&country=" + URLEncoder.encode(defaultAddress.getCountry(), "UTF-8");
                    customerInfo += "&zip=" + URLEncoder.encode(defaultAddress.getZip(), "UTF-8");
                    customerInfo += "&phone=" + URLEncoder.encode(defaultAddress.getPhone(), "UTF-8");
                    customerInfo += "&company=" + URLEncoder.encode(defaultAddress.getCompany(), "UTF-8");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
        return  customerInfo;
    }
    //endregion

    // Build the customer json
    //region buildCustomerJson()
    private static JSONObject buildCustomerJson(){
        JSONObject customerInfo = new JSONObject();
        try {
            customerInfo.put("shopify_customer_id", "");
            customerInfo.put("email", "");
            customerInfo.put("address1", "");
            customerInfo.put("address2", "");
            customerInfo.put("city", "");
            customerInfo.put("company", "");
            customerInfo.put("country", "");
            customerInfo.put("first_name", "");
            customerInfo.put("last_name", "");
            customerInfo.put("phone", "");
            customerInfo.put("province", "");
            customerInfo.put("zip", "");
            if (CustomerSession.getCustomer() != null) {
                customerInfo.put("shopify_customer_id", CustomerSession.getCustomer().customerId);
                customerInfo.put("email", CustomerSession.getCustomer().email);
                customerInfo.put("first_name", CustomerSession.getCustomer().firstName);
                customerInfo.put("last_name", CustomerSession.getCustomer().lastName);
                if (CustomerSession.getCustomer().defaultAddress == null && CustomerSession.getCustomer().addresses.size() > 0) {
                    CustomerSession.getCustomer().defaultAddress =CustomerSession.getCustomer().addresses.get(0);
                }
                if (CustomerSession.getCustomer().defaultAddress != null) {
                    com.qualaro.model.Address defaultAddress = CustomerSession.getCustomer().defaultAddress;
                    customerInfo.put("address1", defaultAddress.getAddress1());
                    customerInfo.put("address2", defaultAddress.getAddress2());
                    customerInfo.put("city", defaultAddress.getCity());
                    customerInfo.put("province", defaultAddress.getState());
                    customerInfo.put("country", defaultAddress.getCountry());
                    customerInfo.put("zip", defaultAddress.getZip());
                    customerInfo.put("phone", defaultAddress.getPhone());
                    customerInfo.put("company", defaultAddress.getCompany());
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return new JSONObject();
        }
        return  customerInfo;
    }
    //endregion

    //region startCheckout() Method
    public boolean startCheckout(Product2 product)
    {
        boolean result = false;
        try {
            JSONObject checkout = buildCheckoutRequest( product);

            if (checkout != null) {
                String url = checkout.getString("url");
                checkout.remove("url");
                Intent mIntent = new Intent(context, BrowserActivity.class);
                mIntent.putExtra("url", url);
                mIntent.putExtra("screenName", "");
                mIntent.putExtra("should_post_url", true);

                String postData = checkout.getString("post_data");
                mIntent.putExtra("post_data", postData);
                context.startActivity(mIntent);
                result = true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
    //endregion

    //region startCheckoutBrowser() static method
    private static void startCheckoutBrowser(Context context, JSONObject checkout){
        if (checkout != null) {
            try {
                String url = checkout.getString("url");
                checkout.remove("url");
                Intent mIntent = new Intent(context, BrowserActivity.class);
                mIntent.putExtra("url", url);
                mIntent.putExtra("screenName", "");
                mIntent.putExtra("should_post_url", true);

                String postData = checkout.getString("body");
                mIntent.putExtra("post_data", postData);
                context.startActivity(mIntent);

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region addSubscriptionData()
    public JSONObject addSubscriptionData(Product2 product){
        try {
            if (this.subscription != null) {
                if (product.properties == null) {
                    product.properties = new JSONObject();
                }
                String frequencyNum = "";
                if (this.subscription.fixedInterval) {
                    frequencyNum = this.subscription.frequencyNum;
                } else {
                    frequencyNum = this.subscription.totalRecurrences;
                }
                product.properties.put("frequency_num", frequencyNum);

                product.properties.put("frequency_type", this.subscription.frequencyType);
                product.properties.put("frequency_type_text", this.subscription.frequencyTypeText);
                product.properties.put("group_id", this.subscription.groupId);
                if (this.subscription.totalRecurrences.equalsIgnoreCase("ongoing")) {
                    product.properties.put("total_recurrences", "");
                }else{
                    product.properties.put("total_recurrences", this.subscription.totalRecurrences);
                }
                product.properties.put("_ro_discount_percentage", this.subscription.discountPercentage);
                // The discounted price times 100. Example: 40.0 becomes 4000.0.
                product.properties.put("_ro_unformatted_price", this.subscription.discountedPrice * 100);

                product.properties.put("discounted_price", PriceFormatter.formatPriceOptionalDecimals(this.subscription.discountedPrice, true));
                product.properties.put("csrf_token", this.subscription.csrfToken);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return product.properties;
    }
    //endregion

    //region hasSubscription()
    public boolean hasSubscription(){
        try {
            if (this.subscription != null) {
                return (subscription.singleProduct || this.subscription.prepaidSelected);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
       return false;
    }
    //endregion

    //region containsSubscription()
    public static boolean containsSubscription(List<Product2> products){
        for (Product2 product: products) {
            try {
                if (product.properties.has("csrf_token")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    //endregion

    // Checkout with the subscriptions
    //region checkoutWithSubscriptions()
    public static void checkoutWithSubscriptions(final Context context, final Activity activity, final List<Product2> products){

        try {
            showProgress(activity);
            CartFetcher.fetchCart(context, products, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject cart) {
                    try {
                        JSONObject subscriptions = new JSONObject();
                        for (Product2 product:products) {
                            try {
                                // Every product writes the same key, so the last product that has
                                // a token decides the value. Products without one throw and are
                                // skipped.
                                subscriptions.put("csrf_token", product.properties.getString("csrf_token"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        JSONObject customerInfo = buildCustomerJson();
                        JSONObject params = new JSONObject();
                        params.put("customer_object", customerInfo);
                        params.put("cart_object", cart);
                        params.put("bold_subscription_object", subscriptions);
                        params.put("domain", AppConstants.storeDomain);
                        ApiClient.post(AppConstants.apiBaseUrl + "/getRecurringOrderBodyFormat", params, new ApiCallback<JSONObject>() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onSuccess(JSONObject result) {
                                hideProgress(activity);
                                startCheckoutBrowser(context, result);
                            }
                            @Override
                            public void onFailure(String error) {
                                hideProgress(activity);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    hideProgress(activity);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion

    // Show progress update
    //region showProgress
    private static void showProgress(Activity activity) {
        try {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View progressView = inflater.inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            builder.setView(progressView);
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region hide progress
    private static void hideProgress(Activity activity) {
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region FrequencyOption class
    public class FrequencyOption
    {
        String label;
        String frequencyTypeId;

        FrequencyOption(String label, String frequencyType)
        {
            this.label = label;
            this.frequencyTypeId = frequencyType;
        }
    }
    //endregion

    //region PrepaidLength class
    public static class PrepaidLength
    {
        String length = "";
        String id = "";
        float discount = 0.0f;
    }
    //endregion

    //region SubscriptionInfo class
    public static class SubscriptionInfo
    {
        Boolean subscriptionOnly = false;
        float discountPercentage = 0.0f;
        float discountedPrice = 0.0f;
        /**
         * Defaults to true, so without parsed data frequency_num comes from frequencyNum.
         */
        Boolean fixedInterval = true;
        public Boolean singleProduct = false;
        public Boolean prepaidSelected = false;
        Boolean prepaidEnabled = false;
        Boolean enableIsGift = false;
        Boolean prepayAvailable = false;
        String csrfToken = "";
        String groupId = "";
        String shopUrl = "";
        String shopName = "";
        String note = "";
        String frequencyType = "";
        String frequencyTypeText = "";
        String frequencyNum = "";
        /**
         * Holds the selected length string, for example "6" or "ongoing". It is empty until a
         * length is selected.
         */
        String totalRecurrences = "";
        PrepaidLength selectedLength = new PrepaidLength();
        List<PrepaidLength> lengths = new ArrayList<>();
    }
    //endregion
}
