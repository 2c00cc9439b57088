/*
 * A public-field pair for one quantity tier; getPrice returns the float boxed as a Float.
 */
package com.qualaro.model;

/** A tier price: from minQuantity units on, each unit costs price. */
public class BulkDiscount {

    public int minQuantity;
    public float price;

    public int getMinQuantity() {
        return minQuantity;
    }

    public Float getPrice() {
        return price;
    }
}
