/*
 * Sends Shopify customer-account and checkout requests to the app server through ApiClient.call,
 * mostly via the private post helper. Request bodies are built by json from alternating keys and
 * values. Account answers pass through customer, which stores them in CustomerSession on the
 * background thread before the callback is posted, and checkout answers pass through parseOrder.
 * The shipping and coupon calls need the checkoutId that parseOrder reads from createCheckout's
 * answer, and each of them answers a fresh Order.
 */
package com.qualaro.robin.network;

import android.net.Uri;

import com.qualaro.model.Address;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.Order;
import com.qualaro.model.ShippingRate;
import com.qualaro.robin.database.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shopify customer accounts and native checkout, through the app server.
 */
public class CheckoutApi {

    /**
     * A successful login makes the answer the session customer before the callback runs.
     */
    public static void login(String email, String password, final ApiCallback<CustomerSession> callback) {
        post("/shopify/login", json("email", email, "password", password), CheckoutApi::customer, callback);
    }

    /** Logs in again with the saved credentials; true when a customer is logged in. */
    public static void initCheckout(final ApiCallback<Boolean> callback) {
        String email = PreferenceStore.getString("CustomerEmailPrefs");
        String password = PreferenceStore.getString("CustomerPassword");
        // Missing credentials fail at once, on the caller's thread, without sending a request.
        if (email == null || password == null || email.length() == 0 || password.length() == 0) {
            callback.onFailure("no_credentials");
            return;
        }
        // Sends the same request as login, but the callback only learns whether a customer was
        // stored.
        post("/shopify/login", json("email", email, "password", password), data -> customer(data) != null, callback);
    }

    public static void register(String firstName, String lastName, String email, String password, ApiCallback<CustomerSession> callback) {
        post("/shopify/register", json("first_name", firstName, "last_name", lastName, "email", email, "password", password),
                CheckoutApi::customer, callback);
    }

    public static void resetPassword(String email, ApiCallback<Boolean> callback) {
        // Any answer without an error counts as success, and its content is not read.
        post("/shopify/reset_password", json("email", email), data -> true, callback);
    }

    public static void updateCustomerInfo(String firstName, String lastName, ApiCallback<Boolean> callback) {
        // The answer is stored as the session customer. With no one logged in, the customer id is
        // sent empty.
        post("/shopify/customer/update", json("customer_id", customerId(), "first_name", firstName, "last_name", lastName),
                data -> customer(data) != null, callback);
    }

    public static void createAddress(Address address, ApiCallback<Address> callback) {
        // Create and update send the same body and parse the returned "address" object the same
        // way; only the path differs.
        post("/shopify/address/create", json("customer_id", customerId(), "address", addressJson(address)),
                data -> CustomerSession.address(data.getJSONObject("address")), callback);
    }

    public static void updateAddress(Address address, ApiCallback<Address> callback) {
        post("/shopify/address/update", json("customer_id", customerId(), "address", addressJson(address)),
                data -> CustomerSession.address(data.getJSONObject("address")), callback);
    }

    /** Answers the deleted address id. */
    public static void deleteAddress(String addressId, ApiCallback callback) {
        // The raw callback receives the String from the answer's "id" key.
        post("/shopify/address/delete", json("customer_id", customerId(), "address_id", addressId), data -> data.getString("id"), callback);
    }

    public static void createCheckout(Order order, ApiCallback<Order> callback) {
        try {
            // Keys whose value is null are left out of the body; for example, a null order note is
            // not sent.
            JSONObject body = json("customer_id", customerId(), "email", CustomerSession.getCustomer() == null ? "" : CustomerSession.getCustomer().email,
                    "items", CartFetcher.cartLines(order.getItems()), "pickup", order.pickupFromStore, "note", order.orderNote, "attributes", order.attributes);
            // The address key is sent only when the order has an address.
            if (order.getAddress() != null) {
                body.put("address", addressJson(order.getAddress()));
            }
            ApiClient.call("POST", ApiClient.url("/shopify/checkout"), body, CheckoutApi::parseOrder, callback);
        } catch (JSONException e) {
            // A JSON error from the cart lines fails synchronously with "generic".
            callback.onFailure("generic");
        }
    }

    public static void fetchShippingRates(String checkoutId, ApiCallback<List<ShippingRate>> callback) {
        ApiClient.call("GET", ApiClient.url("/shopify/checkout/shipping_rates?checkout_id=" + Uri.encode(checkoutId)), null, data -> {
            List<ShippingRate> rates = new ArrayList<>();
            JSONArray array = data.getJSONArray("shipping_rates");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Prices arrive as JSON numbers and are narrowed to float.
                rates.add(new ShippingRate(item.getString("code"), item.getString("title"), (float) item.getDouble("price")));
            }
            return rates;
        }, callback);
    }

    /** Chooses the rate with that code; the answer keeps the given rates. */
    public static void updateShippingRate(String checkoutId, final List<ShippingRate> rates, String code, ApiCallback<Order> callback) {
        post("/shopify/checkout/shipping_rate", json("checkout_id", checkoutId, "code", code), data -> {
            // parseOrder does not read shipping rates, so the list passed in is attached to keep
            // the choices available.
            Order order = parseOrder(data);
            order.shippingRates = rates;
            return order;
        }, callback);
    }

    public static void applyCoupon(String code, Order order, ApiCallback<Order> callback) {
        post("/shopify/checkout/coupon", json("checkout_id", order.checkoutId, "code", code), CheckoutApi::parseOrder, callback);
    }

    /** The second way to apply a code, tried when applyCoupon fails. */
    public static void applyCouponAlternative(String code, Order order, ApiCallback<Order> callback) {
        // Uses the same endpoint as applyCoupon, with "alternative": true added to the body.
        post("/shopify/checkout/coupon", json("checkout_id", order.checkoutId, "code", code, "alternative", true),
                CheckoutApi::parseOrder, callback);
    }

    public static void removeCoupon(Order order, ApiCallback<Order> callback) {
        post("/shopify/checkout/coupon/remove", json("checkout_id", order.checkoutId), CheckoutApi::parseOrder, callback);
    }

    /** Order (a checkout or a placed order) from the server's order JSON. */
    static Order parseOrder(JSONObject data) throws JSONException {
        Order order = new Order();
        // The display name wins over the raw id: {"name":"#1001","id":"42"} gives "#1001", while
        // an empty or missing name gives "42".
        order.orderId = data.optString("name").isEmpty() ? data.optString("id") : data.optString("name");
        order.status = data.optString("status");
        order.date = data.optString("created_at");
        order.checkoutId = data.optString("checkout_id");
        order.checkoutUrl = data.optString("web_url");
        // A missing total becomes 0.
        order.setTotal((float) data.optDouble("total", 0));
        order.pickupFromStore = data.optBoolean("pickup");
        JSONObject address = data.optJSONObject("address");
        if (address != null) {
            // The address is set only when the answer contains one.
            order.setAddress(CustomerSession.address(address));
        }
        // When "items" is missing, optJSONArray passes null on to ProductParser2.parseLines.
        order.setProducts(ProductParser2.parseLines(data.optJSONArray("items")));
        return order;
    }

    /**
     * Null address fields drop out of the object, because json hands them to JSONObject.put, which
     * removes keys with null values.
     */
    static JSONObject addressJson(Address address) {
        return json("id", address.getId(), "first_name", address.getFirstName(), "last_name", address.getLastName(),
                "company", address.getCompany(), "address1", address.getAddress1(), "address2", address.getAddress2(),
                "city", address.getCity(), "state", address.getState(), "zip", address.getZip(),
                "country", address.getCountry(), "phone", address.getPhone(), "email", address.getEmail());
    }

    /** Makes the answer the logged-in customer. */
    private static CustomerSession customer(JSONObject data) throws Exception {
        // Runs inside the parser on the background thread, so the session changes before the
        // callback is posted.
        CustomerSession.update(data);
        return CustomerSession.getCustomer();
    }

    private static String customerId() {
        // Returns an empty string when logged out, so requests still go out.
        return CustomerSession.getCustomer() == null ? "" : CustomerSession.getCustomer().customerId;
    }

    private static <T> void post(String path, JSONObject body, ApiClient.Parser<T> parser, ApiCallback<T> callback) {
        ApiClient.call("POST", ApiClient.url(path), body, parser, callback);
    }

    /**
     * Arguments alternate key then value, and keys must be Strings. A pair with a null value
     * leaves its key out. A JSONException, such as one from a NaN number, is printed, and the
     * object built so far is returned.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
