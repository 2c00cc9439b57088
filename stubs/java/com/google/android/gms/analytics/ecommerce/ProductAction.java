// Stand-in for com.google.android.gms.analytics.ecommerce.ProductAction (play-services-analytics, not
// served by Maven Central): a plain ecommerce action for a hit; nothing is sent.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {

    public static final String ACTION_ADD = "add";
    public static final String ACTION_CHECKOUT = "checkout";
    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_PURCHASE = "purchase";

    private final String action;

    public ProductAction(String action) {
        this.action = action;
    }

    /**
     * These setters drop their argument, whereas the library adds transaction and checkout fields
     * to the hit.
     */
    public ProductAction setTransactionId(String transactionId) {
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return this;
    }

    public ProductAction setTransactionTax(double tax) {
        return this;
    }

    public ProductAction setTransactionShipping(double shipping) {
        return this;
    }

    public ProductAction setTransactionCouponCode(String couponCode) {
        return this;
    }

    public ProductAction setCheckoutStep(int step) {
        return this;
    }

    @Override
    public String toString() {
        return action;
    }
}
