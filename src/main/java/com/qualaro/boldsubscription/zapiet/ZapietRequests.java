/*
 * Posts the cart's Zapiet checkout to /zapiet/checkout and passes on the id from the answer;
 * PickupStore is the store shape shared with the pickup list and the cart. The body takes its
 * method from ZapietHelper, its store from CartActivity.selectedStore and its lines from
 * CartFetcher.cartLines.
 */
package com.qualaro.boldsubscription.zapiet;

import com.qualaro.model.Product2;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.CartFetcher;

import org.json.JSONObject;

import java.util.List;

/**
 * Zapiet (store pickup / local delivery) calls to the app server.
 */
public class ZapietRequests {

    /** A pickup store as the cart shows it. */
    public static class PickupStore {
        /**
         * All fields start empty, so the getters give "" rather than null unless a field is set to
         * null.
         */
        public String id = "";
        public String name = "";
        public String address1 = "";
        public String address2 = "";
        public String city = "";
        public String state = "";
        public String zip = "";
        public String country = "";

        public String getName() {
            return name;
        }

        public String getAddressLine1() {
            return address1;
        }

        public String getAddressLine2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getRegion() {
            return state;
        }

        public String getPostalCode() {
            return zip;
        }

        public String getCountry() {
            return country;
        }
    }

    /** Registers the cart's pickup or delivery choice and answers the Zapiet id. */
    public static void requestZapietId(ZapietHelper helper, List<Product2> products, final ApiCallback<String> callback) {
        try {
            JSONObject body = new JSONObject();
            // Only DELIVERY sends "delivery"; PICKUP and the 0 of a disabled helper both send
            // "pickup".
            body.put("method", helper.checkoutMethod == ZapietHelper.DELIVERY ? "delivery" : "pickup");
            // With no store chosen the body simply has no location_id.
            if (CartActivity.selectedStore != null) {
                body.put("location_id", CartActivity.selectedStore.id);
            }
            body.put("items", CartFetcher.cartLines(products));
            ApiClient.post(ApiClient.url("/zapiet/checkout"), body, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    // An answer without an id passes "" to the callback as a success.
                    callback.onSuccess(data.optString("id"));
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        } catch (Exception e) {
            // Any exception while building the body or from the post call itself ends as the
            // failure "generic".
            callback.onFailure("generic");
        }
    }
}
