/*
 * Unit tests that set Product2 and ProductOption fields directly and check what isInStock,
 * increaseQuantity, decreaseQuantity and areAllOptionsSelected return, with no screen or server
 * involved.
 */
package com.qualaro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The product rules the product page and the cart steppers rest on: stock of the chosen variant, unit caps, required options. */
public class ProductRulesTest {

    @Test
    public void stockFollowsTheChosenVariant() {
        Product2 product = new Product2();
        product.available = true;
        assertTrue(product.isInStock());
        // An untouched availableQuantity does not block stock. A quantity of 0 blocks it and 3
        // does not, and available set to false wins over any quantity.
        product.availableQuantity = 0;
        assertFalse(product.isInStock());
        product.availableQuantity = 3;
        assertTrue(product.isInStock());
        product.available = false;
        assertFalse(product.isInStock());
    }

    @Test
    public void unitsStopAtTheOrderCapThenTheStockAndAtZero() {
        Product2 product = new Product2();
        product.availableQuantity = 2;
        assertTrue(product.increaseQuantity() && product.increaseQuantity());
        assertFalse(product.increaseQuantity());
        product.maxQuantity = 3;
        // With the stock of 2 already reached, a cap of 3 lets one more unit through and then
        // refuses, so once the cap is set it decides the limit.
        assertTrue(product.increaseQuantity());
        assertFalse(product.increaseQuantity());
        product.quantity = 1;
        assertTrue(product.decreaseQuantity());
        // From 1 a decrease reaches 0; the next decrease is refused and the count stays at 0.
        assertFalse(product.decreaseQuantity());
        assertEquals(0, (int) product.quantity);
    }

    @Test
    public void onlyRequiredNonCustomOptionsMustBeChosen() {
        Product2 product = new Product2();
        ProductOption size = option(true, false);
        ProductOption note = option(true, true);
        ProductOption wrap = option(false, false);
        product.options.add(size);
        product.options.add(note);
        product.options.add(wrap);
        // Only the required, non-custom size option blocks the answer. The unselected required
        // custom note and the optional wrap do not.
        assertFalse(product.areAllOptionsSelected());
        size.setSelectedValue(new OptionValue());
        assertTrue(product.areAllOptionsSelected());
    }

    private static ProductOption option(boolean required, boolean customProperty) {
        ProductOption option = new ProductOption();
        option.required = required;
        option.customProperty = customProperty;
        return option;
    }
}
