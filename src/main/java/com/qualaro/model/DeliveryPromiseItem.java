/*
 * A mutable pair filled through setters; available is false and message is null until set, so a
 * fresh item reads as bad news with no text.
 */
package com.qualaro.model;

/** One line of a pincode delivery check: a message and whether it is good news. */
public class DeliveryPromiseItem {

    private boolean available;
    private String message;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
