/*
 * Serves both as a checkout in progress and as a past order, so many fields stay at their defaults
 * for one use or the other. The items list and its lineItems wrappers go together: setProducts
 * rebuilds lineItems from the products it is given, so the lines match the items when they are set
 * that way. getTotal returns grandTotal when it is set and otherwise adds up price times quantity
 * over the items.
 */
package com.qualaro.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An order: the cart being checked out (a checkout) or one placed earlier. */
public class Order {

    /** The order number: the server's order name ("#707"), the checkout's id until it has one, or the payment server's order id. */
    public String orderId = "";
    public String status = "";
    public String date = "";
    public String checkoutId = "";
    public String checkoutUrl = "";
    public String orderNote = "";
    public JSONObject attributes;
    public boolean pickupFromStore;
    public boolean hasAddress;
    public boolean zapietAddressSet;
    public Address customerAddress;

    public List<Product2> items = new ArrayList<>();
    public List<LineItem> lineItems = new ArrayList<>();
    public List<ShippingRate> shippingRates = new ArrayList<>();
    public String shippingRateTitle;

    /** The amount to pay; null until set, when getTotal adds up the items. */
    public Float grandTotal;
    public Float shippingAmount = 0f;
    public Float taxAmount = 0f;

    /** A line of the checkout: its product and the extra properties sent with it. */
    public static class LineItem {
        public Product2 product;
        public JSONObject extraData;

        public LineItem(Product2 product) {
            this.product = product;
            // extraData refers to the product's own properties object, not a copy, so a change
            // made through either one shows in both.
            this.extraData = product.properties;
        }
    }

    public String getOrderNumber() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public Address getAddress() {
        return customerAddress;
    }

    public void setAddress(Address address) {
        this.customerAddress = address;
    }

    public List<Product2> getItems() {
        return items;
    }

    /** Sets the items, one line each. */
    public void setProducts(List<Product2> products) {
        items = products;
        // A new list is built on each call, so lines from earlier products never linger.
        lineItems = new ArrayList<>();
        for (Product2 product : products) {
            lineItems.add(new LineItem(product));
        }
    }

    public Float getTotal() {
        if (grandTotal != null) {
            return grandTotal;
        }
        float total = 0f;
        for (Product2 item : items) {
            // e.g. two items, one at 100 with quantity 2 and one at 50 with quantity 1, give 250.
            total += item.getSellingPrice() * item.getQuantity();
        }
        return total;
    }

    public void setTotal(Float total) {
        this.grandTotal = total;
    }

    /** Readies the order for checkout: it has an address once one is set on it. */
    public void prepare() {
        // Can only turn hasAddress on: once it is true, it stays true even if the address is later
        // set to null.
        hasAddress = hasAddress || customerAddress != null;
    }
}
