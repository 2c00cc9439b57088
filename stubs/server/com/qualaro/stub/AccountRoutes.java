/*
 * Part of the stand-in for the shop's app server: customers (login, register, reset password),
 * addresses, orders, cart and wishlist sync, store credits, Shopify checkout with shipping rates
 * and coupons, pickup (Zapiet), the payment push and the web pages these lead to.
 */
package com.qualaro.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

class AccountRoutes {

    private final StubServer s;
    private int seq = 700;

    AccountRoutes(StubServer server) {
        s = server;
    }

    void register() {
        s.routes.put("/v1/login", this::login);
        s.routes.put("/shopify/login", this::login);
        s.routes.put("/v1/register", this::signUp);
        s.routes.put("/shopify/register", this::signUp);
        s.routes.put("/shopify/reset_password", this::resetPassword);
        s.routes.put("/v1/reset_password", this::resetPassword);
        s.routes.put("/v1/customer", req -> customerJson(customer(req.get("customer_id"))));
        s.routes.put("/shopify/customer/update", this::updateCustomer);
        s.routes.put("/putAddress", req -> saveAddress(req, false));
        s.routes.put("/v1/updateAddress", req -> saveAddress(req, true));
        s.routes.put("/shopify/address/create", req -> saveAddress(req, false));
        s.routes.put("/shopify/address/update", req -> saveAddress(req, true));
        s.routes.put("/v1/deleteAddress", this::deleteAddress);
        s.routes.put("/shopify/address/delete", this::deleteAddress);
        s.routes.put("/v1/orders", this::orders);
        s.routes.put("/v1/sync", this::sync);
        s.routes.put("/v1/cart", this::cart);
        s.routes.put("/v1/get_store_credits", this::credits);
        s.routes.put("/v1/apply_store_credits", this::applyCredits);
        s.routes.put("/shopify/checkout", this::createCheckout);
        s.routes.put("/shopify/checkout/shipping_rates", req -> new JSONObject().put("shipping_rates", rates(checkout(req))));
        s.routes.put("/shopify/checkout/shipping_rate", this::chooseRate);
        s.routes.put("/shopify/checkout/coupon", this::applyCoupon);
        s.routes.put("/shopify/checkout/coupon/remove", req -> orderJson(total(checkout(req).put("coupon", ""))));
        s.routes.put("/zapiet/checkout", this::zapiet);
        s.routes.put("/pushorder", this::pushOrder);
        s.routes.put("/getRecurringOrderBodyFormat", this::recurringBody);
    }

    String next() {
        return String.valueOf(++seq);
    }

    // ---- customers ----

    JSONArray customers() throws Exception {
        return s.people.getJSONArray("customers");
    }

    /** A customer by id; the id may also come as a Shopify gid, base64 or not. */
    JSONObject customer(String id) throws Exception {
        JSONObject found = findCustomer(id);
        if (found == null) {
            throw new StubServer.Fail(404, "customer not found");
        }
        return found;
    }

    JSONObject findCustomer(String id) throws Exception {
        String plain = id.trim();
        if (!plain.matches("\\d+") && plain.matches("[A-Za-z0-9+/=_-]+") && plain.length() % 4 == 0) {
            try {
                plain = new String(java.util.Base64.getMimeDecoder().decode(plain), "UTF-8");
            } catch (Exception e) {
                plain = id.trim();
            }
        }
        plain = plain.substring(plain.lastIndexOf('/') + 1).split("\\?")[0];
        JSONArray list = customers();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(plain)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject byEmail(String email) throws Exception {
        JSONArray list = customers();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject customerJson(JSONObject c) throws Exception {
        JSONArray addresses = new JSONArray();
        JSONArray stored = c.getJSONArray("addresses");
        for (int i = 0; i < stored.length(); i++) {
            addresses.put(addressJson(stored.getJSONObject(i)));
        }
        return new JSONObject().put("id", c.getString("id")).put("email", c.getString("email"))
                .put("first_name", c.getString("first_name")).put("last_name", c.getString("last_name"))
                .put("phone", c.getString("phone")).put("access_token", c.optString("access_token"))
                .put("addresses", addresses).put("default_address", addresses.length() > 0 ? addresses.get(0) : JSONObject.NULL)
                .put("store_credits", c.getDouble("credits")).put("credits", c.getDouble("credits"))
                .put("wishlist", c.getJSONArray("wishlist"));
    }

    static JSONObject addressJson(JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getString("id")).put("first_name", a.optString("first_name"))
                .put("last_name", a.optString("last_name")).put("address1", a.optString("address1"))
                .put("address2", a.optString("address2")).put("city", a.optString("city"))
                .put("province", a.optString("province")).put("state", a.optString("province"))
                .put("country", a.optString("country")).put("country_code", a.optString("country_code"))
                .put("zip", a.optString("zip")).put("phone", a.optString("phone"));
    }

    private Object login(StubServer.Req req) throws Exception {
        JSONObject c = byEmail(req.get("email"));
        if (c == null || !c.getString("password").equals(req.get("password"))) {
            throw new StubServer.Fail(401, "invalid_credentials");
        }
        c.put("access_token", "tok-" + c.getString("id") + "-" + next());
        return customerJson(c);
    }

    /** Stores a new customer: a valid email not yet taken and a password of 5 or more characters. */
    private Object signUp(StubServer.Req req) throws Exception {
        String email = req.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new StubServer.Fail(400, "Email is invalid");
        }
        if (byEmail(email) != null) {
            throw new StubServer.Fail(409, "Email has already been taken");
        }
        if (req.get("password").length() < 5) {
            throw new StubServer.Fail(400, "Password is too short (minimum is 5 characters)");
        }
        JSONObject c = new JSONObject().put("id", next()).put("email", email).put("password", req.get("password"))
                .put("first_name", req.get("first_name").trim()).put("last_name", req.get("last_name").trim())
                .put("phone", req.get("phone")).put("credits", 0.0).put("credit_history", new JSONArray())
                .put("discount_codes", new JSONArray()).put("addresses", new JSONArray()).put("orders", new JSONArray())
                .put("wishlist", new JSONArray()).put("cart", new JSONArray());
        c.put("access_token", "tok-" + c.getString("id") + "-" + next());
        customers().put(c);
        return customerJson(c);
    }

    private Object resetPassword(StubServer.Req req) throws Exception {
        JSONObject c = byEmail(req.get("email"));
        if (c == null) {
            throw new StubServer.Fail(404, "Could not find customer");
        }
        c.put("reset_requested", true);
        return StubServer.ok();
    }

    private Object updateCustomer(StubServer.Req req) throws Exception {
        JSONObject c = customer(req.get("customer_id"));
        if (req.get("first_name").trim().isEmpty()) {
            throw new StubServer.Fail(400, "First name can't be blank");
        }
        c.put("first_name", req.get("first_name").trim()).put("last_name", req.get("last_name").trim());
        return customerJson(c);
    }

    // ---- addresses ----

    /**
     * New or changed address. NewAddressActivity sends {address:{user_id, full_name, address1, address2, city,
     * state, country, zip, phone, address_id?}}; CheckoutApi sends {customer_id, address:Address}.
     */
    private Object saveAddress(StubServer.Req req, boolean update) throws Exception {
        JSONObject in = req.body.optJSONObject("address");
        if (in == null) {
            throw new StubServer.Fail(400, "address missing");
        }
        String owner = !req.get("customer_id").isEmpty() ? req.get("customer_id") : in.optString("user_id");
        JSONObject c = customer(owner);
        String id = in.optString("address_id", in.optString("id"));
        JSONObject a = null;
        if (update) {
            a = addressOf(c, id);
            if (a == null) {
                throw new StubServer.Fail(404, "address not found");
            }
        }
        String first = in.optString("first_name");
        String last = in.optString("last_name");
        if (in.has("full_name")) {
            String full = in.getString("full_name").trim();
            first = full.contains(" ") ? full.substring(0, full.indexOf(' ')) : full;
            last = full.contains(" ") ? full.substring(full.indexOf(' ') + 1) : "";
        }
        if (in.optString("address1").trim().isEmpty() || in.optString("city").trim().isEmpty()
                || in.optString("zip").trim().isEmpty()) {
            throw new StubServer.Fail(400, "Please fill in the address, city and zip");
        }
        if (a == null) {
            a = new JSONObject().put("id", next());
            c.getJSONArray("addresses").put(a);
        }
        String country = in.optString("country");
        a.put("first_name", first).put("last_name", last).put("address1", in.optString("address1"))
                .put("address2", in.optString("address2")).put("city", in.optString("city"))
                .put("province", in.optString("province", in.optString("state"))).put("country", country)
                .put("country_code", in.optString("country_code", countryCode(country))).put("zip", in.optString("zip"))
                .put("phone", in.optString("phone"));
        return StubServer.ok().put("address", addressJson(a));
    }

    String countryCode(String name) throws Exception {
        JSONArray countries = s.misc.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject country = countries.getJSONObject(i);
            if (country.getString("name").equalsIgnoreCase(name) || country.getString("code").equalsIgnoreCase(name)) {
                return country.getString("code");
            }
        }
        return "";
    }

    static JSONObject addressOf(JSONObject c, String id) throws Exception {
        JSONArray list = c.getJSONArray("addresses");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Removes the address from whichever customer holds it (MyAddressActivity sends no customer id). */
    private Object deleteAddress(StubServer.Req req) throws Exception {
        String id = req.get("address_id");
        JSONArray list = customers();
        for (int i = 0; i < list.length(); i++) {
            JSONArray addresses = list.getJSONObject(i).getJSONArray("addresses");
            for (int j = 0; j < addresses.length(); j++) {
                if (addresses.getJSONObject(j).getString("id").equals(id)) {
                    addresses.remove(j);
                    return StubServer.ok().put("id", id);
                }
            }
        }
        throw new StubServer.Fail(404, "address not found");
    }

    // ---- orders, cart, wishlist ----

    private Object orders(StubServer.Req req) throws Exception {
        JSONArray stored = customer(req.get("customer_id")).getJSONArray("orders");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject order = stored.getJSONObject(i);
            list.add(orderJson(order.has("subtotal") ? order : total(order)));
        }
        java.util.Collections.sort(list, (a, b) -> {
            int byDate = b.optString("created_at").compareTo(a.optString("created_at"));
            return byDate != 0 ? byDate : b.optString("id").compareTo(a.optString("id"));
        });
        return new JSONObject().put("orders", new JSONArray(list));
    }

    /** Cart lines priced from the catalogue: {product_id, variant_id, quantity, price, title, image, properties}. */
    JSONArray priced(JSONArray lines) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject p = s.catalogRoutes.find(line.optString("variant_id"));
            if (p == null) {
                p = s.catalogRoutes.find(line.optString("product_id"));
            }
            if (p == null) {
                throw new StubServer.Fail(400, "generic");
            }
            JSONObject v = CatalogRoutes.variant(p, line.optString("variant_id"));
            if (v == null) {
                v = p.getJSONArray("variants").getJSONObject(0);
            }
            int quantity = line.optInt("quantity", 1);
            if (quantity < 1) {
                throw new StubServer.Fail(400, "generic");
            }
            out.put(new JSONObject().put("product_id", p.getString("id")).put("variant_id", v.getString("id"))
                    .put("quantity", quantity).put("price", v.getDouble("price")).put("title", p.getString("title"))
                    .put("image", s.baseUrl() + "/img/" + p.getString("handle") + "-1.png")
                    .put("properties", line.optJSONObject("properties") == null ? new JSONObject() : line.getJSONObject("properties")));
        }
        return out;
    }

    /** Merges the sent cart lines (sent quantity wins) and wishlist ids into the stored ones. */
    private Object sync(StubServer.Req req) throws Exception {
        JSONObject c = customer(req.get("customer_id"));
        JSONArray cart = c.getJSONArray("cart");
        JSONArray sent = priced(req.body.optJSONArray("cart") == null ? new JSONArray() : req.body.getJSONArray("cart"));
        for (int i = 0; i < sent.length(); i++) {
            JSONObject line = sent.getJSONObject(i);
            boolean merged = false;
            for (int j = 0; j < cart.length() && !merged; j++) {
                if (cart.getJSONObject(j).getString("variant_id").equals(line.getString("variant_id"))) {
                    cart.put(j, line);
                    merged = true;
                }
            }
            if (!merged) {
                cart.put(line);
            }
        }
        JSONArray wishlist = c.getJSONArray("wishlist");
        JSONArray wanted = req.body.optJSONArray("wishlist") == null ? new JSONArray() : req.body.getJSONArray("wishlist");
        for (int i = 0; i < wanted.length(); i++) {
            if (!wishlist.join(",").contains("\"" + wanted.getString(i) + "\"")) {
                wishlist.put(wanted.getString(i));
            }
        }
        return new JSONObject().put("cart", cart).put("wishlist", wishlist);
    }

    /** POST replaces the customer's (or the guest's) server cart; GET reads it. */
    private Object cart(StubServer.Req req) throws Exception {
        String id = req.get("customer_id");
        JSONObject holder = id.isEmpty() ? s.people : customer(id);
        if (req.method.equals("POST")) {
            holder.put(id.isEmpty() ? "guest_cart" : "cart",
                    priced(req.body.optJSONArray("items") == null ? new JSONArray() : req.body.getJSONArray("items")));
        }
        JSONArray items = holder.optJSONArray(id.isEmpty() ? "guest_cart" : "cart");
        items = items == null ? new JSONArray() : items;
        double total = 0;
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            total += items.getJSONObject(i).getDouble("price") * items.getJSONObject(i).getInt("quantity");
            count += items.getJSONObject(i).getInt("quantity");
        }
        return new JSONObject().put("token", "cart-" + (id.isEmpty() ? "guest" : id)).put("items", items)
                .put("total_price", round(total)).put("item_count", count);
    }

    // ---- store credits ----

    private Object credits(StubServer.Req req) throws Exception {
        JSONObject c = customer(req.get("customer_id"));
        JSONArray history = new JSONArray();
        double total = 0;
        double spent = 0;
        JSONArray stored = c.getJSONArray("credit_history");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject h = stored.getJSONObject(i);
            total += Double.parseDouble(h.getString("credits"));
            spent += Double.parseDouble(h.getString("used_credits"));
            history.put(new JSONObject().put("customer_id", c.getString("id")).put("credits", h.getString("credits"))
                    .put("used_credits", h.getString("used_credits")).put("credit_from", h.getString("credit_from"))
                    .put("expiry_date", h.optString("expiry_date")).put("created_at", h.getString("created_at"))
                    .put("updated_at", h.optString("updated_at", h.getString("created_at"))).put("deleted_at", "")
                    .put("comment", h.optString("comment")));
        }
        JSONArray codes = c.getJSONArray("discount_codes");
        for (int i = 0; i < codes.length(); i++) {
            history.put(codes.getJSONObject(i));
        }
        return new JSONObject().put("current_points", String.valueOf(c.getDouble("credits")))
                .put("total_points", String.valueOf(total)).put("spent_points", String.valueOf(spent)).put("history", history);
    }

    /** Uses the credits up and answers a one-time discount code worth them, valid at checkout; an unused earlier code is taken back first. */
    private Object applyCredits(StubServer.Req req) throws Exception {
        JSONObject c = customer(req.get("customer_id"));
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JSONObject coupons = s.misc.getJSONObject("coupons");
        for (String held : StubServer.keys(new JSONObject(coupons.toString()))) {
            if (held.startsWith("CREDIT-" + c.getString("id") + "-")) {
                double back = coupons.getJSONObject(held).getDouble("value");
                c.put("credits", round(c.getDouble("credits") + back));
                c.getJSONArray("credit_history").put(new JSONObject().put("credits", String.valueOf(back)).put("used_credits", "0")
                        .put("credit_from", "Returned").put("expiry_date", "").put("created_at", today).put("comment", "Returned from " + held));
                coupons.remove(held);
            }
        }
        double amount = Double.parseDouble(req.get("credit_redeem_amount").isEmpty() ? "0" : req.get("credit_redeem_amount"));
        if (amount <= 0 || amount > c.getDouble("credits") + 0.001) {
            throw new StubServer.Fail(400, "Not enough store credits");
        }
        String code = "CREDIT-" + c.getString("id") + "-" + next();
        c.put("credits", round(c.getDouble("credits") - amount));
        c.getJSONArray("credit_history").put(new JSONObject().put("credits", "0").put("used_credits", String.valueOf(amount))
                .put("credit_from", "Redeemed").put("expiry_date", "").put("created_at", today).put("comment", "Redeemed as " + code));
        s.misc.getJSONObject("coupons").put(code, new JSONObject().put("type", "fixed").put("value", amount)
                .put("min_subtotal", 0).put("single_use", true));
        return new JSONObject().put("discount_code", code);
    }

    // ---- Shopify checkout ----

    private Object createCheckout(StubServer.Req req) throws Exception {
        JSONArray sent = req.body.optJSONArray("items");
        if (sent == null || sent.length() == 0) {
            throw new StubServer.Fail(400, "generic");
        }
        JSONArray items = priced(sent);
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            JSONObject v = CatalogRoutes.variant(s.catalogRoutes.find(line.getString("variant_id")), line.getString("variant_id"));
            if (v.getInt("stock") < line.getInt("quantity")) {
                throw new StubServer.Fail(422, "Only " + v.getInt("stock") + " left of " + line.getString("title"));
            }
        }
        JSONObject shop = s.shopOrFirst(req);
        String id = "ck" + next();
        JSONObject address = req.body.optJSONObject("address");
        JSONObject attributes = req.body.has("attributes") ? req.body.getJSONObject("attributes") : new JSONObject();
        JSONObject order = new JSONObject().put("id", id).put("name", "").put("status", "open")
                .put("created_at", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()))
                .put("checkout_id", id).put("web_url", s.storeUrl(shop.getString("appid")) + "/checkouts/" + id)
                .put("customer_id", req.get("customer_id")).put("email", req.get("email")).put("note", req.get("note"))
                .put("items", items).put("address", address == null ? JSONObject.NULL : address)
                .put("attributes", attributes).put("pickup", req.body.optBoolean("pickup") || attributes.optString("Checkout-Method").equals("pickup"))
                .put("shipping", 0.0).put("shipping_rate", "").put("coupon", "");
        s.people.getJSONObject("checkouts").put(id, order);
        return orderJson(total(order));
    }

    JSONObject checkout(StubServer.Req req) throws Exception {
        JSONObject order = s.people.getJSONObject("checkouts").optJSONObject(req.get("checkout_id"));
        if (order == null) {
            throw new StubServer.Fail(404, "generic");
        }
        return order;
    }

    /** Pickup is free; otherwise standard and express, plus free shipping over the threshold. */
    JSONArray rates(JSONObject order) throws Exception {
        if (order.optBoolean("pickup")) {
            return new JSONArray().put(new JSONObject().put("code", "pickup").put("title", "Pick up in store").put("price", 0.0));
        }
        if (order.optJSONObject("address") == null) {
            throw new StubServer.Fail(422, "generic");
        }
        JSONArray rates = new JSONArray(s.misc.getJSONArray("shipping_rates").toString());
        if (subtotal(order) >= s.misc.getDouble("free_shipping_over")) {
            rates.put(0, new JSONObject().put("code", "free").put("title", "Free shipping").put("price", 0.0));
        }
        return rates;
    }

    private Object chooseRate(StubServer.Req req) throws Exception {
        JSONObject order = checkout(req);
        JSONArray rates = rates(order);
        for (int i = 0; i < rates.length(); i++) {
            if (rates.getJSONObject(i).getString("code").equals(req.get("code"))) {
                order.put("shipping_rate", req.get("code")).put("shipping", rates.getJSONObject(i).getDouble("price"));
                return orderJson(total(order));
            }
        }
        throw new StubServer.Fail(400, "generic");
    }

    private Object applyCoupon(StubServer.Req req) throws Exception {
        JSONObject order = checkout(req);
        String code = coupon(req.get("code"));
        if (code == null || subtotal(order) < s.misc.getJSONObject("coupons").getJSONObject(code).getDouble("min_subtotal")) {
            throw new StubServer.Fail(422, "invalid_coupon");
        }
        order.put("coupon", code);
        return orderJson(total(order));
    }

    /** The stored spelling of a known coupon code, any case; null if unknown. */
    String coupon(String code) throws Exception {
        for (String known : StubServer.keys(s.misc.getJSONObject("coupons"))) {
            if (known.equalsIgnoreCase(code.trim())) {
                return known;
            }
        }
        return null;
    }

    static double subtotal(JSONObject order) throws Exception {
        double sum = 0;
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            sum += items.getJSONObject(i).getDouble("price") * items.getJSONObject(i).getInt("quantity");
        }
        return round(sum);
    }

    /** subtotal from the items, shipping from the chosen rate, discount from the coupon. */
    JSONObject total(JSONObject order) throws Exception {
        JSONObject first = order.getJSONArray("items").optJSONObject(0);
        if (first != null && !first.has("price")) {
            order.put("items", priced(order.getJSONArray("items")));
        }
        double subtotal = subtotal(order);
        double shipping = order.optDouble("shipping", 0);
        double discount = 0;
        String code = order.optString("coupon");
        JSONObject coupon = code.isEmpty() ? null : s.misc.getJSONObject("coupons").optJSONObject(code);
        if (coupon != null) {
            String type = coupon.getString("type");
            if (type.equals("percent")) {
                discount = round(subtotal * coupon.getDouble("value") / 100);
            } else if (type.equals("fixed")) {
                discount = Math.min(subtotal, coupon.getDouble("value"));
            } else {
                shipping = 0;
            }
        }
        return order.put("subtotal", subtotal).put("shipping", shipping).put("discount", discount)
                .put("total", round(subtotal + shipping - discount));
    }

    JSONObject orderJson(JSONObject order) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "name", "status", "created_at", "checkout_id", "web_url", "subtotal", "shipping",
                "discount", "total", "coupon", "shipping_rate", "items", "address", "pickup"}) {
            json.put(key, order.has(key) ? order.get(key) : "");
        }
        if (order.optJSONObject("address") != null) {
            json.put("address", addressJson(new JSONObject(order.getJSONObject("address").toString())
                    .put("id", order.getJSONObject("address").optString("id"))
                    .put("province", order.getJSONObject("address").optString("province", order.getJSONObject("address").optString("state")))));
        } else {
            json.put("address", JSONObject.NULL);
        }
        if (order.optString("status").equals("open")) {
            try {
                json.put("shipping_rates", rates(order));
            } catch (StubServer.Fail noAddress) {
                json.put("shipping_rates", new JSONArray());
            }
        }
        json.put("pickup", order.optBoolean("pickup"));
        return json;
    }

    /** The thank-you page of a checkout: it becomes an order of its customer; stock and one-time coupons are used up. */
    void complete(JSONObject order) throws Exception {
        if (!order.getString("status").equals("open")) {
            return;
        }
        total(order).put("status", "paid").put("name", "#" + next());
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            JSONObject v = CatalogRoutes.variant(s.catalogRoutes.find(line.getString("variant_id")), line.getString("variant_id"));
            v.put("stock", Math.max(0, v.getInt("stock") - line.getInt("quantity")));
        }
        JSONObject coupon = s.misc.getJSONObject("coupons").optJSONObject(order.optString("coupon"));
        if (coupon != null && coupon.optBoolean("single_use")) {
            s.misc.getJSONObject("coupons").remove(order.getString("coupon"));
        }
        JSONObject c = findCustomer(order.optString("customer_id"));
        if (c != null) {
            c.getJSONArray("orders").put(order);
            c.put("cart", new JSONArray());
        }
    }

    // ---- pickup, payment push, subscriptions ----

    private Object zapiet(StubServer.Req req) throws Exception {
        String method = req.get("method");
        JSONArray items = req.body.optJSONArray("items");
        if (items == null || items.length() == 0) {
            throw new StubServer.Fail(400, "generic");
        }
        priced(items);
        if (method.equals("pickup")) {
            if (!s.misc.getJSONArray("pickup_locations").toString().contains("\"id\":\"" + req.get("location_id") + "\"")) {
                throw new StubServer.Fail(400, "Choose a pickup store");
            }
        } else {
            JSONObject address = req.body.optJSONObject("address");
            if (address == null || address.optString("zip").isEmpty()) {
                throw new StubServer.Fail(400, "Enter a delivery address");
            }
        }
        return new JSONObject().put("id", "z" + next());
    }

    /** Payment push: records the order and answers the gateways to pay it with. */
    private Object pushOrder(StubServer.Req req) throws Exception {
        JSONArray items = req.body.optJSONArray("items");
        double amount = req.get("order_amount").isEmpty() ? 0 : Double.parseDouble(req.get("order_amount"));
        if (items == null || items.length() == 0 || amount <= 0) {
            return new JSONObject().put("status", "failure").put("message", "Order has no items");
        }
        String id = "P" + next();
        s.people.getJSONArray("payments").put(new JSONObject(req.body.toString()).put("orderid", id).put("status", "pending"));
        return new JSONObject().put("status", "success").put("orderid", id).put("base_gateway_url", s.baseUrl() + "/pay/")
                .put("gateways", new JSONArray(s.fill(s.misc.getJSONArray("gateways").toString(), s.shopOrFirst(req))));
    }

    /** The form BrowserActivity posts for a Bold subscription checkout; the csrf token must match. */
    private Object recurringBody(StubServer.Req req) throws Exception {
        JSONObject bold = req.body.optJSONObject("bold_subscription_object");
        String token = s.misc.getJSONObject("recurring").getJSONObject("data").getString("csrf_token");
        if (bold == null || !token.equals(bold.optString("csrf_token"))) {
            throw new StubServer.Fail(403, "invalid csrf token");
        }
        JSONObject customer = req.body.optJSONObject("customer_object");
        JSONObject cart = req.body.optJSONObject("cart_object");
        StringBuilder form = new StringBuilder("csrf_bold_token=" + enc(token));
        JSONArray items = cart == null || cart.optJSONArray("items") == null ? new JSONArray() : cart.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            form.append("&product_id[]=").append(enc(line.optString("product_id"))).append("&variant_id[]=")
                    .append(enc(line.optString("variant_id"))).append("&quantities[]=").append(line.optInt("quantity", 1));
        }
        if (customer != null) {
            for (String key : StubServer.keys(customer)) {
                form.append('&').append(key).append('=').append(enc(customer.optString(key)));
            }
        }
        return new JSONObject().put("url", s.baseUrl() + "/recurring/checkout?shop=" + enc(req.get("domain"))).put("body", form.toString());
    }

    static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ---- web pages on this machine: the store, payment pages and their result pages ----

    Object webPage(StubServer.Req req) throws Exception {
        String path = req.path;
        String title;
        String body = "";
        if (path.startsWith("/orders/")) {
            boolean success = path.endsWith("success");
            JSONArray payments = s.people.getJSONArray("payments");
            for (int i = 0; i < payments.length(); i++) {
                if (payments.getJSONObject(i).getString("orderid").equals(req.get("orderid"))) {
                    payments.getJSONObject(i).put("status", success ? "paid" : "failed");
                }
            }
            title = success ? "Order placed" : "Payment failed";
        } else if (path.startsWith("/pay/")) {
            title = "Pay order " + req.get("orderid");
            body = "<a href=\"" + s.baseUrl() + "/orders/success?orderid=" + enc(req.get("orderid")) + "\">Pay</a> "
                    + "<a href=\"" + s.baseUrl() + "/orders/failure?orderid=" + enc(req.get("orderid")) + "\">Cancel</a>";
        } else if (path.startsWith("/recurring/")) {
            title = "Subscription checkout";
        } else if (path.contains("/checkouts/")) {
            String id = path.substring(path.indexOf("/checkouts/") + 11).split("/")[0];
            JSONObject order = s.people.getJSONObject("checkouts").optJSONObject(id);
            if (order == null) {
                throw new StubServer.Fail(404, "no such checkout");
            }
            // Reaching the thank-you page marks the checkout paid, uses up stock and one-time
            // coupons and files the order under its customer, and the checkout page below links
            // there with no payment step, unlike a Shopify checkout, which completes only after
            // payment is taken.
            if (path.endsWith("/thank_you")) {
                complete(order);
                title = "Thank you";
                body = "<p>Order " + order.getString("name") + " is confirmed. Total " + order.getDouble("total") + "</p>";
            } else {
                title = "Checkout";
                body = "<p>Total " + total(order).getDouble("total") + "</p><a href=\"" + order.getString("web_url") + "/thank_you\">Pay now</a>";
            }
        } else if (path.endsWith("/pages/contact")) {
            req.params.put("appid", path.split("/")[2]);
            JSONObject contact = new JSONObject(s.fill(s.misc.getJSONObject("contact").toString(), s.shopOrFirst(req)));
            title = contact.getString("title");
            body = contact.getString("html") + "<p>" + contact.getString("email") + "<br>" + contact.getString("phone") + "<br>"
                    + contact.getString("address") + "</p>";
        } else {
            String[] parts = path.split("/");
            title = parts.length > 3 ? parts[parts.length - 1].replace('-', ' ') : "Home";
            JSONObject p = path.contains("/products/") ? s.catalogRoutes.find(parts[parts.length - 1]) : null;
            if (p != null) {
                title = p.getString("title");
                body = p.getString("description");
            }
        }
        return StubServer.Resp.html("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }
}
