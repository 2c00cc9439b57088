/*
 * Adapts ProductParser2's raw product list for search screens. In keyword results it drops
 * products that are out of stock when AppConfig.hideOutOfStock is set, and it stamps every kept
 * product with the quantity CartManager reports for the given database. buildShareText makes a
 * two-line share message and falls back to a storeUrl-based product page when the product has no
 * URL.
 */
package com.qualaro.robin.network;

import com.qualaro.model.AppConfig;
import com.qualaro.model.AppConstants;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Search result lists with the cart state of each product, and the share text of a product.
 */
public class ProductParser {

    /**
     * The products of a search answer, each with its quantity in the cart. Keyword results leave
     * out the products that are out of stock when the shop hides them.
     */
    public static List<Product2> parseProducts(JSONObject response, CartDatabase database, boolean keywordSearch) {
        List<Product2> products = new ArrayList<>();
        List<Product2> parsed = ProductParser2.parseProducts(response);
        // Unlike ProductParser2, an answer without a "products" array gives an empty list and
        // never null, so callers can loop over it directly.
        if (parsed == null) {
            return products;
        }
        for (Product2 product : parsed) {
            if (keywordSearch && AppConfig.hideOutOfStock && !product.isInStock()) {
                continue;
            }
            // The quantity is looked up once per product, so the result list carries cart state
            // alongside the catalogue data.
            product.quantity = CartManager.getCartQuantity(product, database);
            products.add(product);
        }
        return products;
    }

    /** "<name>\n<product page URL>". */
    public static String buildShareText(Product2 product) {
        String url = product.getUrl();
        // ProductParser2 reads url with optString, which gives "" when the key is absent, so the
        // empty check matters as much as the null check. For example, handle "red-mat" gives
        // storeUrl + "/products/red-mat".
        if (url == null || url.length() == 0) {
            url = AppConstants.storeUrl + "/products/" + product.handle;
        }
        return product.getName() + "\n" + url;
    }
}
