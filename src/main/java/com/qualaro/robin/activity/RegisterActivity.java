/*
 * Drives the sign-up screen. onCreate reads the "source" and "guestcheckout" extras and shapes the
 * form. Pressing the loading button calls onSubmit, which branches on AppConstants.platform. For
 * "Shopify" the fields are validated and registerUser calls CheckoutApi.register, animating the
 * button through success or error. For "StoreHippo" sendRegistration posts the fields as JSON
 * behind a blocking progress dialog. Both success paths save the email and password in
 * PreferenceStore and open NewAddressActivity when source is "cart", so the source and
 * guestCheckout fields set in onCreate must be filled before any submit.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.squareup.picasso.Callback;
import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.CustomerSession;
import com.qualaro.carplus.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CartFetcher;
import com.qualaro.robin.network.CheckoutApi;
import com.qualaro.robin.database.PreferenceStore;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.ButtonLoadingCircular.MyLoadingButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.PopupHelper;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SubmitListener so the register button's submit callback arrives in onSubmit.
 */
public class RegisterActivity extends LocalizationActivity implements  MyLoadingButton.SubmitListener{
  EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText passwordField;
    EditText phoneField;

    MyLoadingButton registerButton;

    LinearLayout formLayout;
    FontTextView loginTextView;
    FontTextView alreadyAccountTextView;

    AlertDialog progressDialog;
    /**
     * Holds the "source" extra; onCreate replaces a null with "" so the later
     * source.equals("cart") checks never dereference null.
     */
    String source = "";
    /**
     * True when the caller asked for guest checkout; it hides the name and password fields and
     * lets the Shopify check skip them.
     */
    Boolean guestCheckout = false;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //get selected language
        String selectedLanguage = LanguageUtils.getSelectedLanguage();
        // The language is applied before super.onCreate and setContentView, so the views below are
        // inflated after the locale is chosen.
        setLanguage(selectedLanguage);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        firstNameField = findViewById(R.id.user_first_name);
        lastNameField = findViewById(R.id.user_last_name);
        emailField = findViewById(R.id.email_edittext);
        passwordField = findViewById(R.id.user_password);
        phoneField = findViewById(R.id.user_phonenumber);
        loginTextView = findViewById(R.id.login_textview);
        alreadyAccountTextView = findViewById(R.id.already_account_text);
        formLayout = findViewById(R.id.linear);
        registerButton = findViewById(R.id.register_button);

        //setup register button
        setupRegisterButton();
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_register));
        loginTextView.setTextColor(Color.parseColor(AppConstants.accentColor));

        // A click anywhere on the form layout goes to LoginActivity and closes this screen.
        formLayout.setOnClickListener(v -> navigateToLogin(v));

        Intent intent = getIntent();
        source = intent.getStringExtra("source");
        guestCheckout = intent.getBooleanExtra("guestcheckout", false);

        if (source == null) {
            source = "";
        }
        // Guest checkout hides the names and password and fills the hidden password with 10 random
        // characters, so the register call still receives a password the user never typed.
        if (guestCheckout) {
            loginTextView.setVisibility(View.GONE);
            alreadyAccountTextView.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            firstNameField.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            passwordField.setText(generateRandomString(10));
            // Replaces the button text set in setupRegisterButton, which ran earlier in onCreate.
            registerButton.setButtonText(getResources().getString(R.string.proceed_text));
            AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_guest_checkout));
        } else {
            loginTextView.setVisibility(View.VISIBLE);
            alreadyAccountTextView.setVisibility(View.VISIBLE);
            lastNameField.setVisibility(View.VISIBLE);
            firstNameField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            registerButton.setButtonText(getResources().getString(R.string.register_text));
            AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_activity_register));
        }

        try {
            // Paints the button with buttonColor; the empty catch swallows failures such as a
            // background that is not a GradientDrawable or a color string Color.parseColor
            // rejects.
            GradientDrawable drawable = (GradientDrawable) registerButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.buttonColor));
        } catch (Exception e) {
        }


        loadStoreLogo();
        // Runs last, so when both succeed the accent color applied here replaces the buttonColor
        // set above and in setupRegisterButton.
        applyButtonColor();
    }

    /**
     * Passes an empty "source" extra and finishes this activity, so Back from the login screen
     * does not return to this form.
     */
    private void navigateToLogin(View v) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("source", "");
        startActivity(intent);
        finish();
    }

    /**Loads store logo or splash screen image
     * */
    private void loadStoreLogo() {
        try {
            // An empty storeLogoUrl skips loading and keeps the layout's own image; a failed
            // download shows ic_splash and is only logged, and any exception here is caught below.
            if (AppConstants.storeLogoUrl.length() > 0) {
                ImageView storeLogo = findViewById(R.id.store_logo);
                ImageLoader.with(this).load(AppConstants.storeLogoUrl).error(R.drawable.ic_splash).into(storeLogo, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("Image error", "couldn't load " + AppConstants.storeLogoUrl);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyButtonColor() {

        GradientDrawable drawable = null;
        try {
            drawable = (GradientDrawable) registerButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.accentColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**Dismiss register progress
     */
    private void dismissProgress() {
        try {
            // The null and isShowing checks make this a no-op when showProgress never ran or
            // failed to build its dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Show register in progress
     */
    private void showProgress() {
        try {

            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            alertDialog.setView(view);
            // Not cancelable, so Back or an outside tap cannot close it; only dismissProgress
            // does.
            alertDialog.setCancelable(false);
            progressDialog = alertDialog.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**To register user
     * @param firstName
     *  @param lastName
     *  @param email
     *  @param password*/
    private void registerUser(String firstName, String lastName, final String email, final String password) {
      // Puts the button into its loading state; the callbacks below end it with showSuccess or
      // showError.
      registerButton.startLoading();

        CheckoutApi.register(firstName, lastName, email, password, new ApiCallback<CustomerSession>() {

            @Override
            public void onSuccess(CustomerSession customerSession) {

                // Refreshes the cart and client state first, then syncs only when a customer is
                // present and either cart flag is on.
                CartFetcher.fetchCart(RegisterActivity.this);
                ApiClient.refresh();

                if (CustomerSession.getCustomer() != null) {
                    if (AppConfig.cartSyncEnabled || AppConfig.remoteCartEnabled) {
                        ApiClient.syncData();
                    }

                }

                // Stores the credentials as entered; for a guest these are the email and the
                // generated random password.
                PreferenceStore.putString("CustomerEmailPrefs", email);
                PreferenceStore.putString("CustomerPassword", password);

                // From the cart, registration continues to the address form with guestCheckout
                // passed along; this activity still closes after the success animation below.
                if (source.equals("cart")) {
                    Intent intent = new Intent(RegisterActivity.this, NewAddressActivity.class);
                    intent.putExtra("userDetail", "New User");
                    intent.putExtra("source", source);
                    intent.putExtra("guestcheckout", guestCheckout);
                    startActivity(intent);
                }

                // The callback may arrive off the main thread, so the button update is moved onto
                // it; the no-argument Handler in onSuccessUi then binds to the main looper.
                runOnUiThread(() -> onSuccessUi());

            }

            private void onSuccessUi() {
                registerButton.showSuccess();
                // The 1500 ms delay lets the success state show before the screen closes.
                new Handler().postDelayed(()-> finishRegistration(),1500);
            }

            private void finishRegistration() {
                RegisterActivity.this.finish();
            }

            @Override
            public void onFailure(String error) {
                // Posted to the main looper because the toast and the button state must be changed
                // on the UI thread.
                new Handler(Looper.getMainLooper()).post(()-> showErrorAndReset(error));
                Log.d("Register error", error);
            }

            private void showErrorAndReset(String error) {
                resetButtonAfterDelay();
                Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            }

        });
    }
    /**To send user registration info to API
     * */
    private void sendRegistration() {

        // Shows the non-cancelable dialog before the request starts; onSuccess dismisses it.
        showProgress();
        JSONObject registrationData = new JSONObject();
        try {
            // Each value is the field text exactly as typed, plus the app id; no trimming or
            // format check beyond onSubmit's empty test.
            registrationData.put("email", emailField.getText().toString());
            registrationData.put("password", passwordField.getText().toString());
            registrationData.put("appid", AppConstants.appId);
            registrationData.put("first_name", firstNameField.getText().toString());
            registrationData.put("last_name", lastNameField.getText().toString());
            registrationData.put("phone", phoneField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiClient.post(AppConstants.apiBaseUrl + "/v1/register", registrationData, new ApiCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject json) {
                dismissProgress();

                try {
                    // Seeds a session with the form values, then updateFromJson merges the server
                    // reply into it.
                    CustomerSession session = new CustomerSession();
                    session.email = emailField.getText().toString();
                  session.firstName = firstNameField.getText().toString();
                  session.lastName = lastNameField.getText().toString();
                    session.password = passwordField.getText().toString();
                    CustomerSession.updateFromJson(json, session);

                    PreferenceStore.putString("CustomerEmailPrefs", emailField.getText().toString());
                    PreferenceStore.putString("CustomerPassword", passwordField.getText().toString());

                    // From the cart the address form opens with only the source extra; from
                    // anywhere else the screen closes.
                    if (source.equals("cart")) {
                        Intent intent = new Intent(RegisterActivity.this, NewAddressActivity.class);
                        intent.putExtra("source", source);
                        startActivity(intent);
                    } else {
                        finish();
                    }

                } catch (Exception e) {
                    // An exception while building the session or saving prefs is only logged,
                    // leaving this screen open.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error) {
                // Shows a fixed registration-error message whatever the server returned; OK closes
                // the screen, Cancel leaves it open.
                PopupHelper popup = new PopupHelper();
                popup.showOptionalTitlePopup(RegisterActivity.this, getResources().getString(R.string.title_message_text),
                        getResources().getString(R.string.reg_error_message));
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

    /**Create random string if customer wants to checkout as guest
     * */
    public String generateRandomString(int count) {

        // Sixty-two letters and digits, each picked uniformly by SecureRandom.nextInt(62); count
        // 10 yields a 10-character string, and a count of 0 or less yields an empty one.
        String data = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder();
        char arr[] = data.toCharArray();
        Random random = new SecureRandom();
        for (int i = 0; i < count; i++) {
            char ch = arr[random.nextInt(arr.length)];
            builder.append(ch);
        }

        return builder.toString();
    }

    @Override
    public void onSubmit() {
        //shopify

        if (AppConstants.platform.equals("Shopify")) {

            // Shopify path: read the four fields, validate, and hand valid input to registerUser.
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            Boolean isCorrect = true;
            // && binds tighter than ||, so guest checkout bypasses the name and password test and
            // only the email is checked; for example a guest with empty names and a valid email
            // reaches registerUser.
            if (firstName.length() > 0 && lastName.length() > 0 && password.length() > 0 || guestCheckout) {
                if (AppUtils.isValidEmail(email)) {

                    registerUser(firstName, lastName, email, password);

                } else {
                    Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
                    isCorrect = false;
                }

            } else {

                isCorrect = false;

                // Only the first empty field in this order gets a toast; an empty email with the
                // other three filled passes the outer test and is judged by isValidEmail instead.
                if (firstName.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.enter_your_first_name_message), Toast.LENGTH_LONG).show();
                } else if (lastName.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.enter_your_last_name_message), Toast.LENGTH_LONG).show();
                } else if (email.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.enter_your_email_message), Toast.LENGTH_LONG).show();
                } else if (password.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();
                }

            }
            // Failed validation cancels the button's loading state; valid input leaves it to
            // registerUser's callbacks.
            if (!isCorrect) {
                registerButton.cancelLoading();

            }

            //storehippo
        } else if (AppConstants.platform.equals("StoreHippo")) {

            // StoreHippo requires all four fields to be non-empty; the email format is not checked
            // on this path.
            if (emailField.getText().toString().equalsIgnoreCase("") || passwordField.getText().toString().equalsIgnoreCase("")
                    || firstNameField.getText().toString().equalsIgnoreCase("") || lastNameField.getText().toString().equalsIgnoreCase("")) {
                Toast.makeText(this, getResources().getString(R.string.enter_all_fields_text), Toast.LENGTH_LONG).show();
            } else {
                sendRegistration();
            }


        } else {
            // Any other platform value only shows the invalid-email toast and sends nothing.
            Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
        }

    }

    /**Sets up the register button's color, listener and states
     * */
    private void setupRegisterButton(){

        try {
            GradientDrawable drawable = (GradientDrawable) registerButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.buttonColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registers this activity as the listener, so pressing the button calls onSubmit.
        registerButton.setSubmitListener(this);
        registerButton.setAnimationDuration(300)
                .setSuccessDrawable(getDrawable(R.drawable.request_success))
                .setErrorDrawable(getDrawable(R.drawable.request_failure))
                .setButtonText(getResources().getString(R.string.register_button_title))
                .setLabelColor(Color.WHITE)
                .setProgressColorRes(R.color.white);

    }

    /**
     * Shows the error state, then clears it after 2000 ms; the no-argument Handler binds to the
     * main looper because showErrorAndReset runs there.
     */
    private void resetButtonAfterDelay() {
        registerButton.showError();
        new Handler().postDelayed(() -> clearButtonStyle(), 2000);
    }

    private void clearButtonStyle() {
        // Swaps in a transparent error drawable before resetState, so the error icon is hidden
        // while the button returns to its idle state.
        registerButton.setErrorDrawable(getDrawable(R.color.transparent));
        registerButton.resetState();

    }

}
