/*
 * An immutable record of one gateway, built with all five values. It keeps baseUrl, path and
 * orderId apart and leaves the caller to join them into the address to open.
 */
package com.qualaro.model;

/** A payment gateway offered for an order: opened at baseUrl + path for the order id. */
public class PaymentGateway {

    private final String name;
    private final String path;
    private final String logo;
    private final String baseUrl;
    private final String orderId;

    public PaymentGateway(String name, String path, String logo, String baseUrl, String orderId) {
        this.name = name;
        this.path = path;
        this.logo = logo;
        this.baseUrl = baseUrl;
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getLogo() {
        return logo;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getOrderId() {
        return orderId;
    }
}
