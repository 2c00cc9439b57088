/*
 * Holds the cart's pickup-or-delivery state: enabled and checkoutMethod come from
 * AppConfig.zapietEnabled when the helper is built, and promptCheckoutMethod overwrites the method
 * and the checkout attributes from the user's choice. ZapietRequests later reads checkoutMethod to
 * build its request.
 */
package com.qualaro.boldsubscription.zapiet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.qualaro.carplus.R;
import com.qualaro.model.Address;
import com.qualaro.model.AppConfig;
import com.qualaro.model.CustomerSession;
import com.qualaro.robin.activity.StoreListActivity;

import org.json.JSONObject;

/**
 * The cart's Zapiet choice: pickup from a store or local delivery.
 */
public class ZapietHelper {

    public static final int PICKUP = 1;
    public static final int DELIVERY = 2;

    public boolean enabled;
    /** Cart attributes of the chosen method; null until the user has chosen. */
    public JSONObject checkoutAttributes;
    /** 0 when Zapiet is off, otherwise PICKUP or DELIVERY. */
    public int checkoutMethod;
    private final Activity activity;
    private final Context context;

    public ZapietHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        enabled = AppConfig.zapietEnabled;
        // A Zapiet cart starts on PICKUP, so a cart that is never prompted still sends "pickup".
        checkoutMethod = enabled ? PICKUP : 0;
    }

    /** Asks for pickup or delivery; pickup then opens the store list. */
    public void promptCheckoutMethod() {
        // The array order fixes the mapping below: index 0 is pickup, 1 is delivery.
        String[] methods = {context.getString(R.string.zapiet_pickup), context.getString(R.string.zapiet_delivery)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.zapiet_choose_method)
                .setItems(methods, (dialog, which) -> {
                    checkoutMethod = which == 0 ? PICKUP : DELIVERY;
                    try {
                        // Each choice replaces the attributes with a fresh object holding only
                        // Checkout-Method.
                        checkoutAttributes = new JSONObject().put("Checkout-Method", which == 0 ? "pickup" : "delivery");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (checkoutMethod == PICKUP) {
                        activity.startActivity(new Intent(activity, StoreListActivity.class));
                    }
                })
                .show();
    }

    /** Delivery goes to the customer's default address. */
    public Address getDeliveryAddress() {
        // Null for a guest, and also when the customer's defaultAddress is null.
        return CustomerSession.getCustomer() == null ? null : CustomerSession.getCustomer().defaultAddress;
    }
}
