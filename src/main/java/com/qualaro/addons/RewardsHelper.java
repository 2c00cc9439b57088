/*
 * Sends a signed-in customer to RewardsActivity and a guest to LoginActivity, the choice resting
 * on whether CustomerSession holds a customer.
 */
package com.qualaro.addons;

import android.content.Context;
import android.content.Intent;

import com.qualaro.model.CustomerSession;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.RewardsActivity;

/**
 * Opens the customer's rewards (store credits); a guest logs in first.
 */
public class RewardsHelper {

    public static void openRewards(Context context) {
        Intent intent;
        if (CustomerSession.getCustomer() != null) {
            intent = new Intent(context, RewardsActivity.class);
        } else {
            intent = new Intent(context, LoginActivity.class);
            // Only the login intent carries the "source" extra, set to "account".
            intent.putExtra("source", "account");
        }
        context.startActivity(intent);
    }
}
