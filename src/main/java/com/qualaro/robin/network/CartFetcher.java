/*
 * Moves the customer's cart between the local CartDatabase and the app server in both directions.
 * The one-argument fetchCart merges the server cart into the local one. The three-argument
 * fetchCart replaces the server cart with a given list. cartLines builds the JSON lines that
 * fetchCart and ApiClient.syncData both send.
 */
package com.qualaro.robin.network;

import android.content.Context;
import android.net.Uri;

import com.qualaro.model.CustomerSession;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The logged-in customer's cart on the server (Shopify cart sync).
 */
public class CartFetcher {

    /** Adds the customer's server cart lines that the local cart lacks. */
    public static void fetchCart(final Context context) {
        if (CustomerSession.getCustomer() == null) {
            return;
        }
        // The request is made only for a logged-in customer. The answer arrives on the main
        // thread, where the database work below runs.
        ApiClient.get(ApiClient.url("/v1/cart?customer_id=" + Uri.encode(CustomerSession.getCustomer().customerId)), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject cart) {
                try {
                    // A new CartDatabase is opened from the given context for each answer.
                    CartDatabase database = new CartDatabase(context);
                    for (Product2 product : ProductParser2.parseLines(cart.getJSONArray("items"))) {
                        // A product already in the local cart is skipped, so its local quantity
                        // and options win over the server's; only lines missing locally are added.
                        if (!CartManager.isProductInCart(product, database)) {
                            CartManager.addToCart(product, database);
                        }
                    }
                } catch (Exception e) {
                    // A missing "items" array or a parse error stops the merge, and lines added
                    // before the error stay in the cart.
                    e.printStackTrace();
                }
            }

            // On failure the local cart stays unchanged.
            @Override
            public void onFailure(String error) {
            }
        });
    }

    /** Replaces the customer's server cart with these products and answers the cart JSON. */
    public static void fetchCart(Context context, List<Product2> products, ApiCallback<JSONObject> callback) {
        try {
            JSONObject body = new JSONObject();
            // A logged-out user sends an empty customer id instead of skipping the request.
            body.put("customer_id", CustomerSession.getCustomer() == null ? "" : CustomerSession.getCustomer().customerId);
            body.put("items", cartLines(products));
            ApiClient.post(ApiClient.url("/v1/cart"), body, callback);
        } catch (JSONException e) {
            // Errors building the body are reported synchronously on the caller's thread, not
            // posted like server errors.
            callback.onFailure("generic");
        }
    }

    /** The cart lines the server takes: [{product_id, variant_id, title, price, quantity, properties}]. */
    public static JSONArray cartLines(List<Product2> products) throws JSONException {
        JSONArray lines = new JSONArray();
        for (Product2 product : products) {
            // An "image" key is sent as well. A null value, such as missing properties, drops its
            // key, because JSONObject.put removes a key when given null.
            lines.put(new JSONObject()
                    .put("product_id", product.getProductId())
                    .put("variant_id", product.variantId)
                    .put("title", product.getName())
                    .put("image", product.getImageUrl())
                    .put("price", product.getSellingPrice())
                    .put("quantity", product.getQuantity())
                    .put("properties", product.properties));
        }
        return lines;
    }
}
