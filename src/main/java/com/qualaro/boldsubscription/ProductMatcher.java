/*
 * Scans the list in order and returns the first product whose id and variantId both match,
 * otherwise the given product itself.
 */
package com.qualaro.boldsubscription;

import com.qualaro.model.Product2;

import java.util.List;

/**
 * Finds the catalogue entry of a cart line (KartRocket): same product and same variant. A line
 * with no entry is its own match.
 */
public class ProductMatcher {

    public static Product2 findMatchingProduct(Product2 product, List<Product2> products) {
        // Two null variantIds count as equal, so a line without a variant matches an entry without
        // one.
        for (Product2 candidate : products) {
            if (candidate.getProductId().equals(product.getProductId())
                    && (candidate.variantId == null ? product.variantId == null : candidate.variantId.equals(product.variantId))) {
                return candidate;
            }
        }
        return product;
    }
}
