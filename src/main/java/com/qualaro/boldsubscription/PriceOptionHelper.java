/*
 * Picks the price tier for a cart line by first summing the quantities of all cart lines with the
 * same product id, then scanning that product's variants in the catalogue for the highest minimum
 * the sum reaches.
 */
package com.qualaro.boldsubscription;

import com.qualaro.model.OptionQuantity;
import com.qualaro.model.Product2;

import java.util.List;

/**
 * Quantity price options (Shopify): a product's variants are price tiers, each from a minimum
 * quantity (OptionQuantity.quantity). The tier that applies to a cart line is the one with the
 * highest minimum the cart's total quantity of that product reaches.
 */
public class PriceOptionHelper {

    /** When set (by the config), a change reprices every cart line, not only the changed one. */
    public static boolean enabled = false;

    public static OptionQuantity findPriceOption(List<Product2> products, List<Product2> cart, Product2 item) {
        int totalQuantity = 0;
        for (Product2 line : cart) {
            if (line.getProductId().equals(item.getProductId())) {
                totalQuantity += line.getQuantity();
            }
        }
        OptionQuantity found = null;
        for (Product2 product : products) {
            if (!product.getProductId().equals(item.getProductId()) || product.getVariants() == null) {
                continue;
            }
            for (OptionQuantity option : product.getVariants()) {
                // With minima 1, 10 and 50 and cart lines of 6 and 5, the sum 11 picks the 10
                // tier; below every minimum the result stays null, and of two equal minima the
                // first found is kept.
                if (option.quantity <= totalQuantity && (found == null || option.quantity > found.quantity)) {
                    found = option;
                }
            }
        }
        return found;
    }
}
