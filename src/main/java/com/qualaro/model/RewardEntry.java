/*
 * Holds one rewards-screen row built by one of two constructors. The credit-history constructor
 * keeps only the credits, their source and the creation time, and drops its other arguments. The
 * code constructor keeps only the code and its amount.
 */
package com.qualaro.model;

/** A line of the rewards screen: a store-credit history entry, or a discount code. */
public class RewardEntry {

    private String credits;
    private String creditFrom;
    private String createdAt;
    /**
     * A credit entry keeps this empty string and a null amount. A code entry leaves credits,
     * creditFrom and createdAt null.
     */
    private String code = "";
    private String amount;

    /** A store-credit history entry. */
    public RewardEntry(String customerId, String credits, String usedCredits, String creditFrom, String expiryDate,
                       String createdAt, String updatedAt, String deletedAt, String comment) {
        this.credits = credits;
        this.creditFrom = creditFrom;
        this.createdAt = createdAt;
    }

    /** A discount code and what it is worth. */
    public RewardEntry(String code, String amount) {
        this.code = code;
        this.amount = amount;
    }

    public String getCredits() {
        return credits;
    }

    public String getCreditFrom() {
        return creditFrom;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCode() {
        return code;
    }

    public String getAmount() {
        return amount;
    }
}
