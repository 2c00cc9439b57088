/*
 * Entry points for KartRocket collection answers that hand the JSON straight to ProductParser2.
 * The list call passes the whole answer, and the single-product call first unwraps its "product"
 * object.
 */
package com.qualaro.robin.network;

import com.qualaro.model.Product2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * KartRocket answers of a collection handle: a product list, or one product.
 */
public class KartRocketParser {

    /** Null when the answer holds no product list. */
    public static List<Product2> parseProducts(JSONObject response) {
        return ProductParser2.parseProducts(response);
    }

    /**
     * Throws JSONException when the answer has no "product" object, or when that object lacks "id"
     * or "title".
     */
    public static Product2 parseProduct(JSONObject response) throws JSONException {
        return ProductParser2.parseProduct(response.getJSONObject("product"));
    }
}
