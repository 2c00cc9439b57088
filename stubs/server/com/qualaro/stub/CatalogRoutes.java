/*
 * Part of the stand-in for the shop's app server: products, search, ratings and reviews,
 * back-in-stock alerts, delivery by pincode, cross-sell, stock, size chart and subscriptions.
 */
package com.qualaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class CatalogRoutes {

    static final int PAGE_SIZE = 4;

    private final StubServer s;

    CatalogRoutes(StubServer server) {
        s = server;
    }

    void register() {
        s.routes.put("/v1/search", this::search);
        s.routes.put("/v1/search_category_by_id", this::categoryUrl);
        s.routes.put("/v1/product", this::product);
        s.routes.put("/v1/ratings", this::ratings);
        s.routes.put("/v1/reviews", this::postReview);
        s.routes.put("/subscribe_backtostock_alert", this::alert);
        s.routes.put("/v1/delivery_info", this::deliveryInfo);
        s.routes.put("/v3/cross-sell", this::crossSell);
        s.routes.put("/v1/stock", this::stock);
        s.routes.put("/v0.7/sizechart", this::sizeChart);
        s.routes.put("/get_recurring_order_info", this::recurringInfo);
    }

    // ---- lookups ----

    JSONArray products() throws Exception {
        return s.catalog.getJSONArray("products");
    }

    /** The product with this id or handle, or whose variant has this id; null if none. */
    JSONObject find(String key) throws Exception {
        JSONArray products = products();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getString("id").equals(key) || p.getString("handle").equals(key) || variant(p, key) != null) {
                return p;
            }
        }
        return null;
    }

    static JSONObject variant(JSONObject p, String id) throws Exception {
        JSONArray variants = p.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            if (variants.getJSONObject(i).getString("id").equals(id)) {
                return variants.getJSONObject(i);
            }
        }
        return null;
    }

    static int stock(JSONObject p) throws Exception {
        int total = 0;
        JSONArray variants = p.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            total += variants.getJSONObject(i).getInt("stock");
        }
        return total;
    }

    /** Rating and review count from the stored reviews. */
    JSONObject ratingOf(String productId) throws Exception {
        JSONArray reviews = s.catalog.getJSONArray("reviews");
        JSONArray mine = new JSONArray();
        int[] breakdown = new int[5];
        double sum = 0;
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject r = reviews.getJSONObject(i);
            if (r.getString("product_id").equals(productId)) {
                int stars = (int) Math.round(r.getDouble("rating"));
                breakdown[5 - Math.max(1, Math.min(5, stars))]++;
                sum += r.getDouble("rating");
                mine.put(new JSONObject().put("author", r.getString("author")).put("title", r.getString("title"))
                        .put("message", r.getString("message")).put("rating", r.getDouble("rating")).put("date", r.getString("date")));
            }
        }
        JSONObject counts = new JSONObject();
        for (int i = 0; i < 5; i++) {
            counts.put("" + (5 - i), breakdown[i]);
        }
        double rating = mine.length() == 0 ? 0 : Math.round(sum / mine.length() * 10) / 10.0;
        return new JSONObject().put("rating", rating).put("review_count", mine.length()).put("breakdown", counts).put("reviews", mine);
    }

    /** The product's pictures: <prefix>-1.png ... (image_count in the seed, 2 when absent). */
    private static JSONArray images(String prefix, int count) {
        JSONArray images = new JSONArray();
        for (int i = 1; i <= count; i++) {
            images.put(prefix + "-" + i + ".png");
        }
        return images;
    }

    /** A product in the shape ProductParser2 reads. */
    JSONObject productJson(JSONObject p, JSONObject shop) throws Exception {
        String base = s.baseUrl();
        String handle = p.getString("handle");
        int stock = stock(p);
        JSONObject first = p.getJSONArray("variants").getJSONObject(0);
        JSONObject rating = ratingOf(p.getString("id"));
        double price = p.getDouble("price");
        String category = "";
        JSONArray categories = s.catalog.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("id").equals(p.getString("category"))) {
                category = categories.getJSONObject(i).getString("name");
            }
        }
        JSONObject json = new JSONObject()
                .put("id", p.getString("id")).put("handle", handle).put("title", p.getString("title"))
                .put("vendor", p.getString("vendor")).put("subtitle", category).put("description", p.getString("description"))
                .put("url", s.storeUrl(shop.getString("appid")) + "/products/" + handle)
                .put("image", base + "/img/" + handle + "-1.png")
                .put("images", images(base + "/img/" + handle, p.optInt("image_count", 2)))
                .put("price", price).put("compare_at_price", p.getDouble("compare_price"))
                .put("in_stock", stock > 0).put("quantity", stock).put("max_quantity", Math.min(stock, 5))
                .put("sku", first.getString("sku")).put("barcode", "").put("model", "")
                .put("reward_points", String.valueOf((int) price)).put("price_in_reward_points", "")
                .put("delivery_text", stock > 0 ? "Ships in 2-3 days" : "").put("size_chart", "").put("size_chart_url", "")
                .put("rating", rating.getDouble("rating")).put("review_count", rating.getInt("review_count"))
                .put("category_id", p.getString("category")).put("created_at", p.getString("created"))
                .put("bulk_discounts", new JSONArray().put(new JSONObject().put("min_quantity", 3).put("price", Math.round(price * 90) / 100.0)))
                .put("attributes", new JSONArray().put(new JSONObject().put("name", "Category").put("value", category)));
        JSONArray options = p.getJSONArray("options");
        JSONArray variants = p.getJSONArray("variants");
        JSONArray optionsOut = new JSONArray();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            JSONArray values = option.getJSONArray("values");
            JSONArray valuesOut = new JSONArray();
            for (int j = 0; j < values.length(); j++) {
                String name = values.getString(j);
                int count = 0;
                for (int k = 0; k < variants.length(); k++) {
                    JSONObject v = variants.getJSONObject(k);
                    // A line-item property (custom_property in the seed) is in no variant: it is always available.
                    if (option.optBoolean("custom_property") || v.getJSONArray("options").getString(i).equals(name)) {
                        count += v.getInt("stock");
                    }
                }
                valuesOut.put(new JSONObject().put("id", (i + 1) + "" + (j + 1)).put("name", name).put("code", "")
                        .put("price", 0).put("price_prefix", "+").put("quantity", String.valueOf(count))
                        .put("images", new JSONArray()).put("available", count > 0));
            }
            // Typed rows are drawn on KartRocket and Opencart only (and for line-item properties everywhere); the others get a plain picker.
            boolean typed = option.optBoolean("custom_property") || shop.getString("platform").matches("KartRocket|Opencart");
            optionsOut.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", option.getString("name"))
                    .put("type", typed ? option.optString("type", "picker") : "picker").put("display_type", typed ? option.optString("display_type") : "")
                    .put("required", true).put("values", valuesOut)
                    .put("custom_property", option.optBoolean("custom_property")));
        }
        json.put("options", optionsOut);
        JSONArray variantsOut = new JSONArray();
        for (int k = 0; k < variants.length(); k++) {
            JSONObject v = variants.getJSONObject(k);
            JSONArray names = v.getJSONArray("options");
            StringBuilder title = new StringBuilder();
            for (int i = 0; i < names.length(); i++) {
                title.append(i > 0 ? " / " : "").append(names.getString(i));
            }
            variantsOut.put(new JSONObject().put("id", v.getString("id")).put("title", title.toString()).put("sku", v.getString("sku"))
                    .put("price", v.getDouble("price")).put("compare_at_price", v.getDouble("compare_price"))
                    .put("quantity", v.getInt("stock")).put("weight", "0.5").put("barcode", "")
                    .put("images", v.has("images") ? v.getJSONArray("images") : new JSONArray()).put("options", names));
        }
        json.put("variants", variantsOut);
        return json;
    }

    // ---- search ----

    /** One of q / category / vendor / handle, then filter, sort and a page (page= or cursor=). */
    private Object search(StubServer.Req req) throws Exception {
        JSONObject shop = s.shopOrFirst(req);
        JSONObject answer = new JSONObject();
        String q = req.get("q").trim().toLowerCase();
        String category = req.get("category");
        String vendor = req.get("vendor");
        String handle = req.get("handle");
        if (req.get("suggest").equals("true") && q.isEmpty()) {
            // nothing typed: no suggestions
            return answer.put("products", new JSONArray()).put("keywords", new JSONArray());
        }
        if (!handle.isEmpty()) {
            if (handle.startsWith("pages/")) {
                return answer.put("webpage", true).put("url", s.storeUrl(shop.getString("appid")) + "/" + handle);
            }
            JSONObject collection = collection(handle);
            if (collection == null && !handle.equals("all")) {
                JSONObject single = find(handle);
                if (single != null && shop.getString("platform").equals("KartRocket")) {
                    return answer.put("product", productJson(single, shop));
                }
                throw new StubServer.Fail(404, "no such collection");
            }
            answer.put("title", collection == null ? "All products" : collection.getString("title"))
                    .put("handle", collection == null ? "all" : collection.getString("handle"));
        }
        List<JSONObject> found = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        JSONArray products = products();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            int score = q.isEmpty() ? 1 : score(p, q);
            boolean match = score > 0
                    && (category.isEmpty() || p.getString("category").equals(category) || categoryNamed(p, category))
                    && (vendor.isEmpty() || p.getString("vendor").equalsIgnoreCase(vendor))
                    && (handle.isEmpty() || handle.equals("all") || inCollection(p, answer.getString("handle")));
            if (match) {
                found.add(p);
                scores.add(score);
            }
        }
        if (!category.isEmpty()) {
            JSONArray categories = s.catalog.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                if (categories.getJSONObject(i).getString("id").equals(category)) {
                    answer.put("title", categories.getJSONObject(i).getString("name"));
                }
            }
        }
        answer.put("filters", filters(found));
        answer.put("keywords", keywords(found, q));
        List<JSONObject> kept = new ArrayList<>();
        List<Integer> keptScores = new ArrayList<>();
        JSONObject filter = req.get("filter").trim().startsWith("{") ? new JSONObject(req.get("filter")) : new JSONObject();
        for (int i = 0; i < found.size(); i++) {
            if (passes(found.get(i), filter)) {
                kept.add(found.get(i));
                keptScores.add(scores.get(i));
            }
        }
        sort(kept, keptScores, req.get("sort"));
        int size = req.get("limit").isEmpty() ? PAGE_SIZE : Integer.parseInt(req.get("limit"));
        int from;
        if (!req.get("cursor").isEmpty()) {
            from = Integer.parseInt(req.get("cursor"));
        } else {
            int page = req.get("page").isEmpty() ? 1 : Integer.parseInt(req.get("page"));
            from = (Math.max(page, 1) - 1) * size;
        }
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(from + size, kept.size()); i++) {
            list.put(productJson(kept.get(i), shop));
        }
        // the cursor is the place after the last product answered, also on the last page: the app keeps the
        // last cursor it got, and a request from the end gets an empty page
        answer.put("products", list).put("total", kept.size()).put("cursor", String.valueOf(from + list.length()));
        return answer;
    }

    /** How well a product matches the words of q: 0 means it does not (every word must match). */
    static int score(JSONObject p, String q) throws Exception {
        String title = p.getString("title").toLowerCase();
        String rest = (p.getString("vendor") + " " + p.getString("handle") + " " + p.getJSONArray("tags").join(" ") + " "
                + p.getString("description").replaceAll("<[^>]*>", " ")).toLowerCase();
        int score = 0;
        for (String word : q.split("\\s+")) {
            int points = (title.contains(word) ? 3 : 0) + (rest.contains(word) ? 1 : 0);
            if (points == 0) {
                return 0;
            }
            score += points;
        }
        return score;
    }

    JSONObject collection(String handle) throws Exception {
        JSONArray collections = s.catalog.getJSONArray("collections");
        for (int i = 0; i < collections.length(); i++) {
            JSONObject c = collections.getJSONObject(i);
            // links like "/collections/all?q=summer+sale" give "summer sale"
            if (c.getString("handle").equals(handle) || c.getString("handle").equals(handle.trim().replace(' ', '-'))
                    || c.getString("title").equalsIgnoreCase(handle.trim())) {
                return c;
            }
        }
        return null;
    }

    /** In the collection itself or in one of its sub-collections. */
    boolean inCollection(JSONObject p, String handle) throws Exception {
        JSONArray mine = p.getJSONArray("collections");
        for (int i = 0; i < mine.length(); i++) {
            for (JSONObject c = collection(mine.getString(i)); c != null; c = collection(c.getString("parent"))) {
                if (c.getString("handle").equals(handle)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean categoryNamed(JSONObject p, String name) throws Exception {
        JSONArray categories = s.catalog.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.getString("id").equals(p.getString("category"))
                    && (c.getString("name").equalsIgnoreCase(name) || c.getString("handle").equals(name))) {
                return true;
            }
        }
        return false;
    }

    /** Filter groups built from the matching products: vendor, each option, price band, availability. */
    static JSONArray filters(List<JSONObject> found) throws Exception {
        JSONArray groups = new JSONArray();
        Set<String> vendors = new LinkedHashSet<>();
        List<String> optionNames = new ArrayList<>();
        List<Set<String>> optionValues = new ArrayList<>();
        for (JSONObject p : found) {
            vendors.add(p.getString("vendor"));
            JSONArray options = p.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                String name = options.getJSONObject(i).getString("name");
                if (options.getJSONObject(i).optBoolean("custom_property")) {
                    continue;
                }
                if (!optionNames.contains(name)) {
                    optionNames.add(name);
                    optionValues.add(new LinkedHashSet<String>());
                }
                JSONArray values = options.getJSONObject(i).getJSONArray("values");
                for (int j = 0; j < values.length(); j++) {
                    optionValues.get(optionNames.indexOf(name)).add(values.getString(j));
                }
            }
        }
        groups.put(group("Vendor", "vendor", vendors));
        for (int i = 0; i < optionNames.size(); i++) {
            groups.put(group(optionNames.get(i), optionNames.get(i).toLowerCase(), optionValues.get(i)));
        }
        groups.put(new JSONObject().put("name", "Price").put("key", "price").put("values", new JSONArray()
                .put(new JSONObject().put("label", "Under 50").put("value", "0-50"))
                .put(new JSONObject().put("label", "50 to 100").put("value", "50-100"))
                .put(new JSONObject().put("label", "Over 100").put("value", "100-1000000"))));
        groups.put(new JSONObject().put("name", "Availability").put("key", "availability").put("values", new JSONArray()
                .put(new JSONObject().put("label", "In stock").put("value", "in_stock"))));
        return groups;
    }

    static JSONObject group(String name, String key, Set<String> values) throws Exception {
        JSONArray list = new JSONArray();
        for (String value : values) {
            list.put(new JSONObject().put("label", value).put("value", value));
        }
        return new JSONObject().put("name", name).put("key", key).put("values", list);
    }

    /** Keyword suggestions: tags and title words of the matches that hold the typed text. */
    static JSONArray keywords(List<JSONObject> found, String q) throws Exception {
        Set<String> words = new LinkedHashSet<>();
        String last = q.contains(" ") ? q.substring(q.lastIndexOf(' ') + 1) : q;
        for (JSONObject p : found) {
            JSONArray tags = p.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getString(i).contains(last)) {
                    words.add(tags.getString(i));
                }
            }
            for (String word : p.getString("title").toLowerCase().split("\\s+")) {
                if (word.contains(last)) {
                    words.add(word);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (String word : words) {
            list.put(word);
        }
        return list;
    }

    /** The filter is {key: value} or {key: [values]}; a product passes when each key matches one value. */
    static boolean passes(JSONObject p, JSONObject filter) throws Exception {
        for (String key : StubServer.keys(filter)) {
            Object raw = filter.get(key);
            JSONArray wanted = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray().put(raw);
            boolean any = false;
            for (int i = 0; i < wanted.length() && !any; i++) {
                any = matches(p, key.toLowerCase(), wanted.getString(i));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(JSONObject p, String key, String value) throws Exception {
        if (key.equals("vendor")) {
            return p.getString("vendor").equalsIgnoreCase(value);
        }
        if (key.equals("price")) {
            String[] band = value.split("-");
            double price = p.getDouble("price");
            return price >= Double.parseDouble(band[0]) && price <= Double.parseDouble(band[1]);
        }
        if (key.equals("availability")) {
            return stock(p) > 0;
        }
        JSONArray options = p.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("name").equalsIgnoreCase(key)) {
                JSONArray variants = p.getJSONArray("variants");
                for (int k = 0; k < variants.length(); k++) {
                    if (variants.getJSONObject(k).getJSONArray("options").getString(i).equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** recent: newest first; pricea / priced: by price; relevance (or "relevence"): best match first. */
    static void sort(List<JSONObject> list, final List<Integer> scores, String sort) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            order.add(i);
        }
        final List<JSONObject> items = new ArrayList<>(list);
        final String by = sort.toLowerCase();
        Collections.sort(order, (a, b) -> {
            try {
                if (by.equals("recent")) {
                    return items.get(b).getString("created").compareTo(items.get(a).getString("created"));
                } else if (by.equals("pricea")) {
                    return Double.compare(items.get(a).getDouble("price"), items.get(b).getDouble("price"));
                } else if (by.equals("priced")) {
                    return Double.compare(items.get(b).getDouble("price"), items.get(a).getDouble("price"));
                }
                return scores.get(b) - scores.get(a);
            } catch (Exception e) {
                return 0;
            }
        });
        list.clear();
        for (int i : order) {
            list.add(items.get(i));
        }
    }

    private Object categoryUrl(StubServer.Req req) throws Exception {
        JSONArray categories = s.catalog.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("id").equals(req.get("id"))) {
                return new JSONObject().put("url", "/collections/" + categories.getJSONObject(i).getString("handle"));
            }
        }
        throw new StubServer.Fail(404, "no such category");
    }

    // ---- product page ----

    private Object product(StubServer.Req req) throws Exception {
        String key = !req.get("productID").isEmpty() ? req.get("productID")
                : !req.get("product_handle").isEmpty() ? req.get("product_handle") : req.get("id");
        JSONObject p = find(key);
        if (p == null) {
            throw new StubServer.Fail(404, "product not found");
        }
        return new JSONObject().put("product", productJson(p, s.shopOrFirst(req)));
    }

    private Object ratings(StubServer.Req req) throws Exception {
        JSONObject p = find(req.get("product_id"));
        if (p == null) {
            throw new StubServer.Fail(404, "product not found");
        }
        return ratingOf(p.getString("id"));
    }

    /** Stores the review; it shows in /v1/ratings at once. */
    private Object postReview(StubServer.Req req) throws Exception {
        JSONObject p = find(req.get("productId"));
        double rating = req.get("reviewRating").isEmpty() ? 0 : Double.parseDouble(req.get("reviewRating"));
        if (p == null || rating < 1 || rating > 5 || req.get("author").trim().isEmpty()) {
            throw new StubServer.Fail(400, "invalid review");
        }
        s.catalog.getJSONArray("reviews").put(new JSONObject().put("product_id", p.getString("id")).put("author", req.get("author"))
                .put("email", req.get("email")).put("rating", rating).put("title", req.get("reviewTitle"))
                .put("message", req.get("reviewMessage")).put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        return StubServer.ok();
    }

    private Object alert(StubServer.Req req) throws Exception {
        String email = req.get("email").trim();
        if (!email.contains("@") || find(req.get("product_id")) == null) {
            throw new StubServer.Fail(400, "Please enter a valid email");
        }
        s.catalog.getJSONArray("alerts").put(new JSONObject().put("variant_id", req.get("variant_id"))
                .put("product_id", req.get("product_id")).put("email", email).put("alert_type", req.get("alert_type")));
        return new JSONObject().put("message", "We will email " + email + " when it is back in stock");
    }

    /** Known pincodes deliver (unless the product is out of stock); others fail. */
    private Object deliveryInfo(StubServer.Req req) throws Exception {
        JSONObject pincodes = s.misc.getJSONObject("pincodes");
        String pincode = req.get("pincode").trim();
        if (!pincodes.has(pincode)) {
            return new JSONObject().put("status", "failure").put("message", "We do not deliver to " + pincode);
        }
        JSONObject p = find(req.get("product_id"));
        boolean inStock = p != null && stock(p) > 0;
        JSONArray data = new JSONArray()
                .put(new JSONObject().put("available", inStock).put("message", inStock ? pincodes.getString(pincode) : "Out of stock"))
                .put(new JSONObject().put("available", !pincode.startsWith("9")).put("message", "Cash on delivery"));
        return new JSONObject().put("status", "success").put("data", data);
    }

    /** Products on sale and in stock, cheapest first; ids= (optional) leaves out those already in the cart. */
    private Object crossSell(StubServer.Req req) throws Exception {
        List<String> skip = java.util.Arrays.asList(req.get("ids").split(","));
        JSONArray list = new JSONArray();
        List<JSONObject> picks = new ArrayList<>();
        JSONArray products = products();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getDouble("compare_price") > p.getDouble("price") && stock(p) > 0 && !skip.contains(p.getString("id"))) {
                picks.add(p);
            }
        }
        List<Integer> none = Collections.nCopies(picks.size(), 0);
        sort(picks, new ArrayList<>(none), "pricea");
        for (int i = 0; i < Math.min(4, picks.size()); i++) {
            list.put(productJson(picks.get(i), s.shopOrFirst(req)));
        }
        return new JSONObject().put("products", list);
    }

    /** Fresh data for each id (product or variant id); alerts hold the ones out of stock. */
    private Object stock(StubServer.Req req) throws Exception {
        JSONArray fresh = new JSONArray();
        JSONArray alerts = new JSONArray();
        for (String id : req.get("ids").split(",")) {
            JSONObject p = find(id.trim());
            if (p == null) {
                continue;
            }
            JSONObject json = productJson(p, s.shopOrFirst(req));
            JSONObject v = variant(p, id.trim());
            if (v != null) {
                json.put("variant_id", v.getString("id")).put("price", v.getDouble("price"))
                        .put("compare_at_price", v.getDouble("compare_price")).put("quantity", v.getInt("stock"))
                        .put("in_stock", v.getInt("stock") > 0).put("max_quantity", Math.min(v.getInt("stock"), 5));
            }
            json.put("id", id.trim());
            fresh.put(json);
            if (!json.getBoolean("in_stock")) {
                alerts.put(json);
            }
        }
        return new JSONObject().put("products", fresh).put("alerts", alerts);
    }

    /** An HTML size table for the product's Size option. */
    private Object sizeChart(StubServer.Req req) throws Exception {
        JSONObject p = find(req.get("productid"));
        StringBuilder html = new StringBuilder("<html><body><h3>Size chart</h3><table border=\"1\"><tr><th>Size</th><th>Chest (cm)</th></tr>");
        if (p != null) {
            JSONArray options = p.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                if (options.getJSONObject(i).getString("name").equals("Size")) {
                    JSONArray values = options.getJSONObject(i).getJSONArray("values");
                    for (int j = 0; j < values.length(); j++) {
                        html.append("<tr><td>").append(values.getString(j)).append("</td><td>").append(86 + 6 * j).append("</td></tr>");
                    }
                }
            }
        }
        return StubServer.Resp.html(html.append("</table></body></html>").toString());
    }

    /** Subscription options for the listed products on Shopify shops; "failure" otherwise. */
    private Object recurringInfo(StubServer.Req req) throws Exception {
        JSONObject shop = s.shopOrFirst(req);
        JSONObject recurring = s.misc.getJSONObject("recurring");
        JSONObject p = find(req.get("product_id"));
        boolean listed = p != null && recurring.getJSONArray("products").join(",").contains("\"" + p.getString("id") + "\"");
        if (!listed || !shop.getString("platform").equals("Shopify")) {
            return new JSONObject().put("status", "failure");
        }
        return new JSONObject().put("status", "success").put("data", new JSONObject(s.fill(recurring.getJSONObject("data").toString(), shop)));
    }
}
