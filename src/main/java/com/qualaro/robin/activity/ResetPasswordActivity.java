/*
 * Lets a user request a password-reset email. onCreate wires the button: a valid address shows a
 * non-cancelable progress dialog and calls CheckoutApi.resetPassword, while an invalid one only
 * gets a toast. Both callbacks post to the main looper and dismiss the dialog. Success then shows
 * a confirmation popup whose OK leads to LoginActivity, and failure shows a toast. The
 * progressDialog field links showProgress to dismissProgress.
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
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.squareup.picasso.Callback;
import com.qualaro.model.AppConstants;
import com.qualaro.carplus.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.CheckoutApi;
import com.qualaro.utils.AnalyticsTracker;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.LanguageUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.PopupHelper;

public class ResetPasswordActivity extends LocalizationActivity {

    FontButton resetButton;
    EditText emailField;
    AlertDialog progressDialog;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String selectedLanguage = LanguageUtils.getSelectedLanguage();
        // The language is applied before super.onCreate and setContentView, so the layout is
        // inflated after the locale is chosen.
        setLanguage(selectedLanguage);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        resetButton = findViewById(R.id.button_reset_password);
        emailField = findViewById(R.id.email_edittext);

        AppUtils.setupToolbarWithTitle(this, getResources().getString(R.string.title_reset_password));

        try {
            // A background that is not a GradientDrawable, or a color string parseColor rejects,
            // is logged and the button keeps its default look.
            GradientDrawable drawable = (GradientDrawable) resetButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.buttonColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackGoogleScreen(getResources().getString(R.string.screen_reset_psswd));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                // An invalid address only toasts; no dialog is shown and no request is sent.
                if (AppUtils.isValidEmail(email)) {
                    showProgress();

                    CheckoutApi.resetPassword(email, new ApiCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isSuccess) {
                            // Posted to the main looper because the dialog and popup must be
                            // touched on the UI thread, whichever thread delivers the callback.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The isSuccess value is not read, so every onSuccess call
                                    // shows the link-sent popup.
                                    dismissProgress();
                                    PopupHelper popup = new PopupHelper();
                                    popup.showOptionalTitlePopup(ResetPasswordActivity.this, getResources().getString(R.string.title_message_text),
                                            getResources().getString(R.string.reset_psswd_link_text));
                                    popup.setCallback(new PopupHelper.PopupCallback() {
                                        @Override
                                        public void onOk() {

                                            // finish only schedules the close, so startActivity
                                            // below still launches LoginActivity, which takes this
                                            // screen's place.
                                            ResetPasswordActivity.this.finish();

                                            Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                                            intent.putExtra("source", "");
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(String error) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows a fixed message; the error text from the callback is
                                    // not displayed.
                                    Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.reset_password_message), Toast.LENGTH_LONG).show();
                                    dismissProgress();
                                }
                            });
                        }
                    });
                } else {
                    Toast.makeText(ResetPasswordActivity.this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
                }

            }
        });

        loadStoreLogo();
    }

    private void loadStoreLogo() {
        try {
            // An empty storeLogoUrl keeps the layout's own image; a failed load falls back to
            // ic_splash and is only logged.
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
        // The null and isShowing checks make this a no-op if showProgress never created a dialog.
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
            // Not cancelable, so the dialog stays until one of the callbacks dismisses it.
            alertDialog.setCancelable(false);
            progressDialog = alertDialog.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
