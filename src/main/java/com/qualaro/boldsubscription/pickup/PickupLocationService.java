/*
 * fetch requests /zapiet/locations and turns each entry of the answer's locations array into a
 * Location, which reuses ZapietRequests.PickupStore's fields and getters so the cart can keep it
 * as the selected store. The caller's callback gets the whole list on success, or the same error
 * text on failure.
 */
package com.qualaro.boldsubscription.pickup;

import com.qualaro.boldsubscription.zapiet.ZapietRequests;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's pickup stores, from the server.
 */
public class PickupLocationService {

    /**
     * Starts with an empty list, so a caller never sees a null locations field.
     */
    public static class LocationList {
        public List<Location> locations = new ArrayList<>();
    }

    /** A pickup store; the cart shows it as the chosen ZapietRequests.PickupStore. */
    public static class Location extends ZapietRequests.PickupStore {
    }

    public static void fetch(final ApiCallback<LocationList> callback) {
        ApiClient.get(ApiClient.url("/zapiet/locations"), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                LocationList list = new LocationList();
                JSONArray array = data.optJSONArray("locations");
                // A missing locations array ends the loop at once and reports an empty list as a
                // success.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    Location location = new Location();
                    // optString gives "" for a missing key, matching the empty defaults of
                    // PickupStore.
                    location.id = item.optString("id");
                    location.name = item.optString("name");
                    location.address1 = item.optString("address1");
                    location.address2 = item.optString("address2");
                    location.city = item.optString("city");
                    location.state = item.optString("state");
                    location.zip = item.optString("zip");
                    location.country = item.optString("country");
                    list.locations.add(location);
                }
                callback.onSuccess(list);
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }
}
