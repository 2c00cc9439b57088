/*
 * Maps the server's product JSON onto Product2 and its helper models. parseProducts walks the
 * array under a key and calls parseProduct for each element, skipping any element that throws.
 * parseProduct fills the scalar fields, images, bulk discounts, attributes, options (through
 * parseOption) and variants, then selects the first variant. parseRatings and parseLines build
 * separate, partial Product2 objects for the ratings answer and for cart or order lines. Required
 * keys are read with getString, getInt or getDouble and throw JSONException when missing; every
 * other key uses an opt default.
 */
package com.qualaro.robin.network;

import com.qualaro.model.BulkDiscount;
import com.qualaro.model.OptionQuantity;
import com.qualaro.model.OptionValue;
import com.qualaro.model.Product2;
import com.qualaro.model.ProductOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the server's product JSON into Product2.
 */
public class ProductParser2 {

    /** The "products" list of an answer; null when it has none. */
    public static List<Product2> parseProducts(JSONObject response) {
        return parseProducts(response, "products");
    }

    /**
     * A missing or non-array key gives null, while a present but empty array gives an empty list;
     * ProductParser relies on telling these two cases apart.
     */
    static List<Product2> parseProducts(JSONObject response, String key) {
        JSONArray array = response.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<Product2> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // One malformed product, for example one without "id" or "title", is logged and left
            // out. Three items with one bad item give a list of two instead of failing the whole
            // answer.
            try {
                products.add(parseProduct(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return products;
    }

    public static Product2 parseProduct(JSONObject json) throws JSONException {
        Product2 product = new Product2();
        // id and title are the only required top-level product keys; if either is absent, this
        // method throws and parseProducts drops the product.
        product.id = json.getString("id");
        product.name = json.getString("title");
        // optString yields "" for absent keys, so these string fields are never null after
        // parsing.
        product.handle = json.optString("handle");
        product.url = json.optString("url");
        product.brand = json.optString("vendor");
        product.category = json.optString("category");
        product.subtitle = json.optString("subtitle");
        product.description = json.optString("description");
        product.imageUrl = json.optString("image");
        JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            product.images.add(new Product2.ProductImage(images.getString(i)));
        }
        // A missing price reads as 0, and basePrice starts out equal to price.
        product.price = (float) json.optDouble("price", 0);
        product.basePrice = product.price;
        // retailPrice is set only for a positive compare_at_price, so 0 or an absent key leaves
        // the field at its Product2 default.
        if (json.optDouble("compare_at_price", 0) > 0) {
            product.retailPrice = (float) json.getDouble("compare_at_price");
        }
        // A product counts as in stock when in_stock is absent.
        product.available = json.optBoolean("in_stock", true);
        // availableQuantity is touched only when the key exists, so a missing quantity keeps the
        // Product2 default instead of the 0 that optInt would give.
        if (json.has("quantity")) {
            product.availableQuantity = json.getInt("quantity");
        }
        // optInt gives 0 when max_quantity is absent.
        product.maxQuantity = json.optInt("max_quantity");
        product.sku = json.optString("sku");
        product.barcode = json.optString("barcode");
        product.model = json.optString("model");
        product.rewardPoints = json.optString("reward_points");
        product.priceInRewardPoints = json.optString("price_in_reward_points");
        product.deliveryText = json.optString("delivery_text");
        product.sizeChartUrl = json.optString("size_chart_url");
        // The rating is left at 0: the product page then loads rating, count and reviews from /v1/ratings.
        JSONArray discounts = json.optJSONArray("bulk_discounts");
        for (int i = 0; discounts != null && i < discounts.length(); i++) {
            BulkDiscount discount = new BulkDiscount();
            // Every discount entry must carry min_quantity and price; a missing one throws and
            // drops the whole product in parseProducts.
            discount.minQuantity = discounts.getJSONObject(i).getInt("min_quantity");
            discount.price = (float) discounts.getJSONObject(i).getDouble("price");
            product.bulkDiscounts.add(discount);
        }
        JSONArray attributes = json.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            Product2.Attribute attribute = new Product2.Attribute();
            // Attribute name and value are both required, so one incomplete attribute drops the
            // whole product.
            attribute.name = attributes.getJSONObject(i).getString("name");
            attribute.value = attributes.getJSONObject(i).getString("value");
            product.attributes.add(attribute);
        }
        JSONArray options = json.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            product.options.add(parseOption(options.getJSONObject(i)));
        }
        JSONArray variants = json.optJSONArray("variants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject item = variants.getJSONObject(i);
            OptionQuantity variant = new OptionQuantity();
            // The variant id is required, and the variant title fills both title and variantText.
            variant.variantId = item.getString("id");
            variant.title = item.optString("title");
            variant.sku = item.optString("sku");
            variant.barcode = item.optString("barcode");
            variant.weight = item.optString("weight");
            variant.variantText = item.optString("title");
            // A variant without its own price inherits the product price parsed above, so this
            // step must stay after the price step. For example, a product price of 12.5 and no
            // variant price give a variant price of 12.5.
            variant.price = (float) item.optDouble("price", product.price);
            // A missing compare price reads as 0 here, whereas at product level a missing one
            // leaves retailPrice untouched.
            variant.comparePrice = (float) item.optDouble("compare_at_price", 0);
            variant.quantity = item.optInt("quantity");
            JSONArray variantImages = item.optJSONArray("images");
            for (int j = 0; variantImages != null && j < variantImages.length(); j++) {
                variant.images.add(variantImages.getString(j));
            }
            product.variants.add(variant);
        }
        // The first variant becomes the selected one; a product with no variants keeps variantId
        // unset.
        if (product.variants.size() > 0) {
            product.variantId = product.variants.get(0).variantId;
        }
        return product;
    }

    /**
     * The option name and every value's name are required. type falls back to GENERAL_PICKER, and
     * flags such as required default to false.
     */
    private static ProductOption parseOption(JSONObject json) throws JSONException {
        ProductOption option = new ProductOption();
        option.id = json.optString("id");
        option.name = json.getString("name");
        option.type = json.optString("type", ProductOption.OptionType.GENERAL_PICKER);
        option.displayType = json.optString("display_type");
        option.required = json.optBoolean("required");
        option.customProperty = json.optBoolean("custom_property");
        option.affectsPrice = json.optBoolean("affects_price");
        JSONArray values = json.optJSONArray("values");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            OptionValue value = new OptionValue();
            value.id = item.optString("id");
            value.name = item.getString("name");
            value.code = item.optString("code");
            // A value without price and price_prefix reads as "+" with 0.
            value.price = (float) item.optDouble("price", 0);
            value.pricePrefix = item.optString("price_prefix", "+");
            // The value quantity stays a string here, unlike the variant quantity, which is an
            // int.
            value.quantity = item.optString("quantity");
            // A value counts as available unless the server says otherwise.
            value.available = item.optBoolean("available", true);
            JSONArray images = item.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                value.images.add(images.getString(j));
            }
            option.addValue(value);
        }
        return option;
    }

    /** Rating, review count, breakdown and reviews of a product. */
    static Product2 parseRatings(JSONObject json) throws JSONException {
        // Only the rating fields and reviews are filled, so the result carries ratings data, not a
        // full product with an id or name.
        Product2 product = new Product2();
        product.rating = (float) json.optDouble("rating", 0);
        product.reviewCount = json.optInt("review_count");
        // The breakdown is kept as raw JSON and is null when absent.
        product.ratingBreakdown = json.optJSONObject("breakdown");
        JSONArray reviews = json.optJSONArray("reviews");
        for (int i = 0; reviews != null && i < reviews.length(); i++) {
            JSONObject item = reviews.getJSONObject(i);
            Product2.Review review = new Product2.Review();
            review.author = item.optString("author");
            review.title = item.optString("title");
            review.message = item.optString("message");
            review.date = item.optString("date");
            review.rating = (float) item.optDouble("rating", 0);
            product.reviews.add(review);
        }
        return product;
    }

    /** Cart or order lines: [{product_id, variant_id, title, image, price, quantity, properties}]. */
    static List<Product2> parseLines(JSONArray lines) throws JSONException {
        List<Product2> products = new ArrayList<>();
        // A null lines array gives an empty list, because the null check sits in the loop
        // condition.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            Product2 product = new Product2();
            // product_id is the only required line key; unlike parseProducts, one bad line throws
            // out of the whole call.
            product.id = line.getString("product_id");
            product.variantId = line.optString("variant_id");
            product.name = line.optString("title");
            product.imageUrl = line.optString("image");
            product.price = (float) line.optDouble("price", 0);
            product.basePrice = product.price;
            // The quantity defaults to 1 when a line omits it.
            product.quantity = line.optInt("quantity", 1);
            product.properties = line.optJSONObject("properties");
            products.add(product);
        }
        return products;
    }
}
