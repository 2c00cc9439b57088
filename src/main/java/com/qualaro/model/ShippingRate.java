/*
 * Holds a shipping rate's code, title and price. getPrice boxes the float into a Float, and code
 * is public but has no getter.
 */
package com.qualaro.model;

/** A shipping rate a checkout offers. */
public class ShippingRate {

    public String code;
    public String title;
    public float price;

    public ShippingRate(String code, String title, float price) {
        this.code = code;
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public Float getPrice() {
        return price;
    }
}
