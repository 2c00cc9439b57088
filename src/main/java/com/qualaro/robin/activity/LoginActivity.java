/*
 * onCreate reads where the shopper came from, styles the screen and wires the buttons.
 * onLoginClicked validates the form, shows a blocking progress dialog and calls one of two
 * backends. Both successes lead to onLoggedIn and both failures to onLoginFailed, and each of
 * these dismisses the dialog held in progressDialog. The saved source decides whether a
 * guest-checkout link appears, where onLoggedIn goes next, and what the registration screen
 * receives.
 */
package com.qualaro.robin.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.squareup.picasso.Callback;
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
import com.qualaro.utils.LinkNavigator;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the customer in: Shopify through CheckoutApi, the other platforms through the app server's
 * /v1/login (as the auto-login at start does). The saved credentials are the ones the splash
 * screen logs in with next time. Then it goes where the "source" extra says: "cart" to the
 * address choice of the checkout, "account" to my account; otherwise it just closes. From the cart,
 * the shopper may go on as a guest instead (registration in guest mode).
 */
public class LoginActivity extends LocalizationActivity {

    EditText emailField;
    EditText passwordField;
    FontButton loginButton;
    FontTextView registerTextView;
    FontTextView forgotPasswordTextView;
    FontTextView guestCheckoutTextView;

    AlertDialog progressDialog;
    /**
     * Never null after onCreate; an empty value means login just closes afterwards.
     */
    String source = "";

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String selectedLanguage = LanguageUtils.getSelectedLanguage();
        setLanguage(selectedLanguage);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailField = findViewById(R.id.email_edittext);
        passwordField = findViewById(R.id.user_password);
        loginButton = findViewById(R.id.login_button);
        registerTextView = findViewById(R.id.register_textview);
        forgotPasswordTextView = findViewById(R.id.forgot_password_textview);
        guestCheckoutTextView = findViewById(R.id.guest_checkout_textview);

        AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_activity_login));
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_login));

        // A missing extra becomes "" so the later equals checks cannot throw.
        source = getIntent().getStringExtra("source");
        if (source == null) {
            source = "";
        }

        // The cast fails if the button's background is not a GradientDrawable, and parseColor
        // throws on a malformed colour. Either way the error is caught and the button keeps its
        // layout colour.
        try {
            GradientDrawable drawable = (GradientDrawable) loginButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.buttonColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerTextView.setTextColor(Color.parseColor(AppConstants.accentColor));

        loginButton.setOnClickListener(v -> onLoginClicked(v));
        registerTextView.setOnClickListener(v -> openRegister(false));
        forgotPasswordTextView.setOnClickListener(v -> openResetPassword(v));
        // A shopper on the way to checkout may go on as a guest instead.
        if (source.equals("cart")) {
            guestCheckoutTextView.setVisibility(View.VISIBLE);
            guestCheckoutTextView.setOnClickListener(v -> openRegister(true));
        }

        loadStoreLogo();
    }

    private void onLoginClicked(View v) {
        // The email is trimmed but the password is not, so spaces in a password count.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The email is checked before the password. Each failed check shows a toast and returns
        // before any request or progress dialog.
        if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();
            return;
        }
        showProgress();
        // Only the exact string "Shopify" uses CheckoutApi; every other platform value goes to the
        // app server.
        if (AppConstants.platform.equals("Shopify")) {
            CheckoutApi.login(email, password, new ApiCallback<CustomerSession>() {
                @Override
                public void onSuccess(CustomerSession customerSession) {
                    // The cart is fetched for the new session before onLoggedIn finishes this
                    // screen.
                    CartFetcher.fetchCart(LoginActivity.this);
                    onLoggedIn(email, password);
                }

                @Override
                public void onFailure(String error) {
                    onLoginFailed(error);
                }
            });
        } else {
            JSONObject loginData = new JSONObject();
            try {
                loginData.put("email", email);
                loginData.put("password", password);
                // The app server is also told which app is logging in, through AppConstants.appId.
                loginData.put("appid", AppConstants.appId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiClient.post(AppConstants.apiBaseUrl + "/v1/login", loginData, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // On this path the response is stored as the session here. On the Shopify path
                    // the session object passed to onSuccess is not used in this class.
                    CustomerSession.update(response);
                    onLoggedIn(email, password);
                }

                @Override
                public void onFailure(String error) {
                    onLoginFailed(error);
                }
            });
        }
    }

    private void onLoggedIn(String email, String password) {
        dismissProgress();
        // Both values go into PreferenceStore under these keys whichever backend logged in.
        PreferenceStore.putString("CustomerEmailPrefs", email);
        PreferenceStore.putString("CustomerPassword", password);
        AnalyticsTracker.trackLogin(this);

        // Any source other than "cart" or "account" leaves intent null, so the screen only
        // finishes and returns to its caller. The cart path passes "cart" on so the address screen
        // continues the checkout.
        Intent intent = null;
        if (source.equals("cart")) {
            intent = new Intent(this, MyAddressActivity.class);
            intent.putExtra("source", "cart");
        } else if (source.equals("account")) {
            intent = new Intent(this, MyAccountActivity.class);
        }
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    private void onLoginFailed(String error) {
        dismissProgress();
        Log.d("Login error", error);
        Toast.makeText(this, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
    }

    /**
     * The current source is passed to registration, with guestCheckout true only from the guest
     * link. Login then finishes, so Back from registration skips it.
     */
    private void openRegister(boolean guestCheckout) {
        LinkNavigator.openRegister(this, false, guestCheckout, source);
        finish();
    }

    private void openResetPassword(View v) {
        startActivity(new Intent(this, ResetPasswordActivity.class));
    }

    /**
     * Nothing loads when the logo URL is empty. A null URL makes length() throw, which the catch
     * absorbs. A failed download shows ic_splash and is only logged.
     */
    private void loadStoreLogo() {
        try {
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

    private void dismissProgress() {
        // Does nothing when no dialog was created or it is already closed, so both callbacks can
        // call it unconditionally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        try {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.template_progress_popup, null, false);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            alertDialog.setView(view);
            // Not cancelable, so the shopper cannot dismiss it while the request runs; only
            // dismissProgress closes it.
            alertDialog.setCancelable(false);
            progressDialog = alertDialog.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
