// Stand-in for com.google.android.gms.analytics.HitBuilders (play-services-analytics, not served by Maven
// Central): plain builders whose hit map names the hit type, event category/action/label, ecommerce
// action and the products of a screen view.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Keys here are plain words, whereas the library's hit map uses its parameter keys such as
     * &ec, &ea, &el and &t.
     */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            hit.put("type", "event");
            return hit;
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        /**
         * Ignores the product and the list, whereas the library adds them to the hit as
         * impressions.
         */
        public ScreenViewBuilder addImpression(Product product, String impressionList) {
            return this;
        }

        public ScreenViewBuilder addProduct(Product product) {
            hit.put("products", hit.getOrDefault("products", "") + product);
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.put("productAction", action.toString());
            return this;
        }

        public Map<String, String> build() {
            hit.put("type", "screenview");
            return hit;
        }
    }
}
