/*
 * Shows a dialog that back presses and outside taps cannot close while
 * AppConfig.subscriptionStatus is not "active". Check again fetches the config, lets
 * ConfigLoader.parse refresh the shared state, then either shows the same dialog anew or calls the
 * listener's onProceed. A failed fetch also shows it again, so the dialog returns until the status
 * is active or the user closes it, which calls onCancel.
 */
package com.qualaro.boldsubscription;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.qualaro.model.AppConfig;
import com.qualaro.carplus.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ConfigLoader;

import org.json.JSONObject;

/**
 * The start-up gate on the shop's app subscription. The subscription status comes with the app
 * config from the server (AppConfig.subscriptionStatus); only "active" lets the app run. The dialog
 * offers to check again (the config is fetched anew) and proceeds only once the status is active;
 * closing it cancels.
 */
public class SubscriptionCheck {

    public interface Listener {
        void onProceed();

        void onCancel();
    }

    private Context context;
    private Activity activity;
    private Listener listener;

    public static boolean isRequired() {
        // Any status other than exactly "active", the empty default or null included, requires the
        // check.
        return !"active".equals(AppConfig.subscriptionStatus);
    }

    /**
     * The listener is not set here; setListener must run before a button is tapped, as both
     * buttons call it.
     */
    public static SubscriptionCheck with(Context context, Activity activity) {
        SubscriptionCheck check = new SubscriptionCheck();
        check.context = context;
        check.activity = activity;
        return check;
    }

    public SubscriptionCheck setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle(R.string.subscription_inactive_title)
                .setMessage(R.string.subscription_inactive_message)
                .setCancelable(false)
                .setPositiveButton(R.string.subscription_check_again_text, (dialog, which) -> checkAgain())
                .setNegativeButton(R.string.subscription_close_text, (dialog, which) -> listener.onCancel())
                .show();
    }

    private void checkAgain() {
        ApiClient.fetchConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                ConfigLoader.parse(response, activity);
                if (isRequired()) {
                    show();
                } else {
                    listener.onProceed();
                }
            }

            @Override
            public void onFailure(String error) {
                show();
            }
        });
    }
}
