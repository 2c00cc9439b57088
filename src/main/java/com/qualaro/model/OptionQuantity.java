/*
 * A public-field record with getters for title, price, compare price and quantity. images starts
 * as an empty list, and every number starts at zero until filled.
 */
package com.qualaro.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A variant of a product (one combination of option values) with its own id, price, stock and
 * images; also a price option of a cart line (quantity at a price).
 */
public class OptionQuantity {

    public String title;
    public String variantId;
    public String sku;
    public String barcode;
    public String weight;
    public String variantText;
    public List<String> images = new ArrayList<>();
    public float price;
    /**
     * Both prices are primitive floats, so an unset price reads as 0, never null.
     */
    public float comparePrice;
    /** Units in stock (or, for a price option, the units it is sold in). */
    public int quantity;

    public String getTitle() {
        return title;
    }

    public float getPrice() {
        return price;
    }

    public float getComparePrice() {
        return comparePrice;
    }

    public int getQuantity() {
        return quantity;
    }
}
