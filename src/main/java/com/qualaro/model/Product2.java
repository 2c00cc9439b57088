/*
 * A mutable product with public fields and accessors, used both for catalogue products and for
 * lines of the cart, wishlist and orders. getMaxQuantity picks the order cap or else the stock,
 * increaseQuantity and decreaseQuantity keep the chosen count between 0 and that maximum, and
 * isInStock combines the product's flag with the chosen variant's stock. The option methods read
 * options and optionString to check and serialise what the shopper picked.
 */
package com.qualaro.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the shop, and also a line of the cart, wishlist or an order: the product with the
 * variant, options and quantity chosen.
 */
public class Product2 {

    public String id = "";
    public String name = "";
    public String handle = "";
    public String url = "";
    public String description = "";
    public String subtitle = "";
    public String brand = "";
    public String category = "";
    /**
     * Unlike the text fields above, these start as null rather than "", so readers must allow for
     * null.
     */
    public String model;
    public String sku;
    public String barcode;
    public String rewardPoints;
    public String priceInRewardPoints;
    public String sizeChartUrl = "";
    public String deliveryText = "";

    /** The chosen variant. */
    public String variantId = "";
    public String originalVariantId;
    public String variant = "";
    public String variantSku;
    public String variantWeight;
    public String variantText = "";
    public String variantInfo;
    /**
     * Every variant of the product, each with its own price and stock; the list starts empty.
     */
    public List<OptionQuantity> variants = new ArrayList<>();

    /** The selling price; retailPrice is the price before discount (MRP), null when none. */
    public Float price = 0f;
    public Float retailPrice;
    /**
     * Both are primitives that read 0 until set; setUnitPrice writes both at once.
     */
    public float basePrice;
    public float unitPrice;
    public List<BulkDiscount> bulkDiscounts = new ArrayList<>();

    /** Units chosen, and the units in the cart for a cart line or the page's stepper. */
    public Integer quantity = 0;
    /** Units in stock, null when not known; maxQuantity caps an order (0: no cap). */
    public Integer availableQuantity;
    public int maxQuantity;
    public int optionQuantity;
    /**
     * The product's own stock flag, true by default; isInStock also needs the chosen variant to
     * have units left.
     */
    public boolean available = true;

    public String imageUrl = "";
    public boolean imageHidden;
    public List<ProductImage> images = new ArrayList<>();

    public List<ProductOption> options = new ArrayList<>();
    /** The chosen option values as "\"id\":\"value\"^,^..." (see getOptionsJson). */
    public String optionString = "";
    /**
     * Starts as "", so getSelectedOptionTitle returns "" rather than null until a name is set.
     */
    public String optionName = "";
    public String selectedAttributes;
    /** Line-item properties of the cart line: custom options chosen on the page and subscription data. */
    public JSONObject properties;
    public List<Attribute> attributes = new ArrayList<>();

    /**
     * rating and reviewCount start at 0 rather than null, so a product without ratings shows
     * zeros.
     */
    public Float rating = 0f;
    public Integer reviewCount = 0;
    public List<Review> reviews = new ArrayList<>();
    public JSONObject ratingBreakdown;

    public static class ProductImage {
        public String url;

        public ProductImage(String url) {
            this.url = url;
        }
    }

    /** A specification line (name: value). */
    public static class Attribute {
        public String name;
        public String value;
    }

    public static class Review {
        public String title;
        public String message;
        public String author;
        public String date;
        public float rating;
    }

    public String getProductId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getVendor() {
        return brand;
    }

    public String getCategory() {
        return category;
    }

    public String getModel() {
        return model;
    }

    /** The chosen variant's SKU once the page has set one, else the product's. */
    public String getSku() {
        // An empty variant SKU counts as none, so the product's SKU is returned until a real one
        // is set, e.g. variantSku "" with sku "AB-1" gives "AB-1".
        if (variantSku != null && variantSku.length() > 0) {
            return variantSku;
        }
        return sku;
    }

    public String getRewardPoints() {
        return rewardPoints;
    }

    public String getPriceInRewardPoints() {
        return priceInRewardPoints;
    }

    public String getSizeChartUrl() {
        return sizeChartUrl;
    }

    public String getDeliveryText() {
        return deliveryText;
    }

    public void setDeliveryText(String deliveryText) {
        this.deliveryText = deliveryText;
    }

    public String getSelectedVariantId() {
        return variantId;
    }

    public void setSelectedVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getVariant() {
        return variant;
    }

    public void setSelectedVariantTitle(String variant) {
        this.variant = variant;
    }

    public List<OptionQuantity> getVariants() {
        return variants;
    }

    public Float getSellingPrice() {
        return price;
    }

    public void setSellingPrice(Float price) {
        this.price = price;
    }

    public Float getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(Float retailPrice) {
        this.retailPrice = retailPrice;
    }

    /** The MRP: the retail price, or the selling price when the product has none. */
    public float getMrp() {
        // e.g. price 80 with retailPrice 100 gives 100; with no retail price it gives 80, so the
        // MRP is never missing.
        return retailPrice != null ? retailPrice : price;
    }

    public float getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(float basePrice) {
        this.basePrice = basePrice;
    }

    /** The server's price for the line's variant; the cart charges it as the base price. */
    public void setUnitPrice(float unitPrice) {
        // Sets both fields to the same value, so any base price set earlier is overwritten; to
        // keep a different base, call setBasePrice afterwards.
        this.unitPrice = basePrice = unitPrice;
    }

    public List<BulkDiscount> getBulkDiscounts() {
        return bulkDiscounts;
    }

    public void setBulkDiscounts(List<BulkDiscount> bulkDiscounts) {
        this.bulkDiscounts = bulkDiscounts;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        // Stores the value as given, whether null or above the maximum; only increaseQuantity and
        // decreaseQuantity keep the count in range.
        this.quantity = quantity;
    }

    public Integer getAvailableQuantity() {
        return availableQuantity;
    }

    public void setAvailableQuantity(Integer availableQuantity) {
        this.availableQuantity = availableQuantity;
    }

    /** The most units one can order: the cap, else the stock, 0 when neither is known. */
    public int getMaxQuantity() {
        // A positive cap always wins, even over a smaller stock: a cap of 10 with 3 in stock gives
        // 10.
        if (maxQuantity > 0) {
            return maxQuantity;
        }
        // Unknown stock gives 0, which increaseQuantity treats as no limit.
        return availableQuantity != null ? availableQuantity : 0;
    }

    public void setMaxQuantity(int maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    /** Adds one unit; false when the maximum is reached. */
    public boolean increaseQuantity() {
        // A null quantity counts as 0, so the first increase sets it to 1.
        int count = quantity != null ? quantity : 0;
        int max = getMaxQuantity();
        // Only a positive maximum blocks: with a maximum of 5 and a count of 5 it returns false,
        // while a maximum of 0 lets the count grow without bound.
        if (max > 0 && count >= max) {
            return false;
        }
        quantity = count + 1;
        return true;
    }

    /** Takes one unit off; false at zero. */
    public boolean decreaseQuantity() {
        int count = quantity != null ? quantity : 0;
        // The count never goes below 0; at 0 or less it stays unchanged and the call returns
        // false.
        if (count <= 0) {
            return false;
        }
        quantity = count - 1;
        return true;
    }

    /** In stock, and so is the chosen variant when its units are known (the page sets them from the variant). */
    public boolean isInStock() {
        // Both must hold: a product marked available with availableQuantity 0 is out of stock,
        // while unknown stock counts as in stock.
        return available && isSelectedOptionInStock();
    }

    /** The chosen variant has units left (or its stock is not known). */
    public boolean isSelectedOptionInStock() {
        return availableQuantity == null || availableQuantity > 0;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isImageHidden() {
        return imageHidden;
    }

    public List<ProductImage> getImages() {
        return images;
    }

    public void setImages(List<ProductImage> images) {
        this.images = images;
    }

    /** The position of the image with that url, -1 when the product has none. */
    public int getImageIndex(String url) {
        // The null check in the loop condition makes a null list return -1 rather than throw; when
        // urls repeat, the first match wins.
        for (int i = 0; images != null && i < images.size(); i++) {
            if (images.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public List<ProductOption> getOptions() {
        return options;
    }

    public void setOptionString(String optionString) {
        this.optionString = optionString;
    }

    /** The chosen options as the body of a JSON object: "\"id\":\"value\",...". */
    public String getOptionsJson() {
        // Turns the stored separators into commas so the result can be wrapped in braces and
        // parsed, e.g. "\"12\":\"Red\"^,^\"13\":\"M\"" becomes "\"12\":\"Red\",\"13\":\"M\"".
        return optionString.replace("^,^", ",");
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    /** The name of the chosen option value (e.g. a unit such as "kg"), "" when none. */
    public String getSelectedOptionTitle() {
        return optionName;
    }

    /** Every required variant option has a value chosen. */
    public boolean areAllOptionsSelected() {
        for (ProductOption option : options) {
            // Custom properties and optional options are skipped; any other option without a
            // selected value makes the check fail, and an empty list passes.
            if (!option.isCustomProperty() && !option.isOptional() && option.getSelectedValue() == null) {
                return false;
            }
        }
        return true;
    }

    /** The choices can be bought: none are needed, or all required ones are made. */
    public boolean hasValidOptions() {
        // A null options list counts as valid before areAllOptionsSelected would walk it.
        return options == null || areAllOptionsSelected();
    }

    /** The WooCommerce attributes: every required option has a value. */
    public boolean hasValidAttributes() {
        // Applies the same rule as areAllOptionsSelected, so the two give the same answer whenever
        // the list is not null.
        return areAllOptionsSelected();
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public Integer getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public JSONObject getRatingBreakdown() {
        return ratingBreakdown;
    }

    public void setRatingBreakdown(JSONObject ratingBreakdown) {
        this.ratingBreakdown = ratingBreakdown;
    }
}
