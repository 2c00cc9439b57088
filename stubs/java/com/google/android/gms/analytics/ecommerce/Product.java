// Stand-in for com.google.android.gms.analytics.ecommerce.Product (play-services-analytics, not served by
// Maven Central): a plain product description for a hit, its price and quantity shown in the hit; nothing is sent.
package com.google.android.gms.analytics.ecommerce;

public class Product {
    private final java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();

    /**
     * Only price and quantity are kept; the other setters ignore their argument, whereas the
     * library puts each one into the hit.
     */
    public Product setId(String id) {
        return this;
    }

    public Product setName(String name) {
        return this;
    }

    public Product setCategory(String category) {
        return this;
    }

    public Product setBrand(String brand) {
        return this;
    }

    public Product setVariant(String variant) {
        return this;
    }

    public Product setPrice(double price) {
        fields.put("price", price);
        return this;
    }

    public Product setQuantity(int quantity) {
        fields.put("quantity", quantity);
        return this;
    }

    public Product setPosition(int position) {
        return this;
    }

    public Product setCouponCode(String couponCode) {
        return this;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
