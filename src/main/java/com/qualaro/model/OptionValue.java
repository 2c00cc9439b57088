/*
 * One option value with public fields and getters. A value the shopper typed has no id or name, so
 * its text stands in for both. The price defaults to 0 with a "+" prefix, so a value without a
 * price leaves the total unchanged.
 */
package com.qualaro.model;

import java.util.ArrayList;
import java.util.List;

/** One value of a product option (e.g. "Red" of "Colour"), or the text a shopper typed. */
public class OptionValue {

    public String id;
    public String name;
    public String code;
    public String text;
    public Float price = 0f;
    public String pricePrefix = "+";
    public String quantity = "";
    public boolean available = true;
    public boolean custom;
    public List<String> images = new ArrayList<>();

    /** The value's id; for a typed value, the text. */
    public String getId() {
        // Falls back to the text only when id is null; an empty id is returned as it is.
        return id != null ? id : text;
    }

    /** The value's label; for a typed value, the text. */
    public String getName() {
        return name != null ? name : text;
    }

    public void setLabel(String label) {
        this.name = label;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public Float getPrice() {
        return price;
    }

    public String getPricePrefix() {
        return pricePrefix;
    }

    /** The price change this value makes, signed by its prefix ("+" or "-"). */
    public float getPriceAdjustment() {
        float amount = price != null ? price : 0f;
        // Any prefix other than "-" counts as an increase, e.g. price 50 with "-" gives -50, and
        // with "+" or anything else gives 50; a null price counts as 0.
        return "-".equals(pricePrefix) ? -amount : amount;
    }

    /** Units in stock, as the server sends it. */
    public String getQuantity() {
        return quantity;
    }

    public List<String> getImages() {
        return images;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isSoldOut() {
        // Reads the same flag as isAvailable, so the two always disagree.
        return !available;
    }
}
