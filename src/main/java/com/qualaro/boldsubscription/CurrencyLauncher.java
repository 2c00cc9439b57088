/*
 * Requests /currency_rates and, on success, keeps the answer's base and rates in static fields
 * that the currency dialog and PriceFormatter read.
 */
package com.qualaro.boldsubscription;

import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import org.json.JSONObject;

/**
 * Loads the shop's currency rates once at start. PriceFormatter converts with them:
 * rates maps each currency code to its value in one common unit.
 */
public class CurrencyLauncher {

    public static String baseCurrency = "";
    public static JSONObject rates;

    public static void launch() {
        ApiClient.get(ApiClient.url("/currency_rates"), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                baseCurrency = data.optString("base");
                rates = data.optJSONObject("rates");
            }

            // A failed request leaves both fields as they were: rates null and baseCurrency empty
            // if nothing loaded before.
            @Override
            public void onFailure(String error) {
            }
        });
    }
}
