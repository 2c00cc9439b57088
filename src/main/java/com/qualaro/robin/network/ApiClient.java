/*
 * Wraps HttpURLConnection in one blocking request that reads the body into a JSONObject and throws
 * when the status is 400 or above or the answer has an "error" key. call runs that request and a
 * Parser on a shared pool of daemon threads, then posts the parsed value or an error text back
 * through ApiCallback. get and post are call with a parser that passes the answer through
 * unchanged, while the fetch methods supply their own parsers. The search and delivery-info
 * helpers go through requestOrNull instead, so they block the calling thread. Most URLs are built
 * with url, which appends the app id.
 */
package com.qualaro.robin.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qualaro.model.AppConstants;
import com.qualaro.model.Client;
import com.qualaro.model.CustomerSession;
import com.qualaro.model.NotificationItem;
import com.qualaro.model.Order;
import com.qualaro.model.Product2;
import com.qualaro.robin.database.CartDatabase;
import com.qualaro.robin.database.CartManager;
import com.qualaro.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls to the app server. The asynchronous calls run on a background thread and answer on the
 * main thread; the search and delivery-info calls are synchronous and return null on failure.
 */
public class ApiClient {

    /**
     * A cached pool starts a new thread whenever all threads are busy and reuses idle ones, so
     * parallel calls never queue behind each other. The threads are daemons, so they do not keep
     * the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ApiClient");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Receives fetchStock's two product lists on the main thread. It is never called when the
     * stock request fails.
     */
    public interface StockCallback {
        void onStockResult(List<Product2> freshProducts, List<Product2> updatedAlerts);
    }

    /**
     * Turns a successful answer into the callback's value and runs on the background thread. A
     * JSONException it throws becomes onFailure("generic").
     */
    interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    /** apiBaseUrl + path with the app id added to the query. */
    public static String url(String path) {
        // For path "/config" the result is apiBaseUrl + "/config?appid=" + the encoded app id. A
        // path that already has a query, such as "/v1/search?q=a", gets "&appid=" instead.
        return AppConstants.apiBaseUrl + path + (path.contains("?") ? "&" : "?") + "appid=" + Uri.encode(AppConstants.appId);
    }

    /** Blocking request; a non-2xx answer or an "error" key throws with the error text. */
    static JSONObject request(String method, String url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Timeouts are in milliseconds: 15 s to connect and 30 s per read. A timeout surfaces as
        // an IOException.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Only requests with a body switch to output mode and send JSON; GET calls pass null here.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        // For statuses of 400 and above the body is in the error stream, which may be null and
        // then leaves the text empty.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        String text = bytes.toString("UTF-8").trim();
        // Anything that is not a JSON object, including an empty body or an array, becomes an
        // empty object. A 2xx answer of that kind therefore returns {} instead of failing.
        JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        // An empty failing body has no "error" key, so the text falls back to "generic". For
        // example, a 500 with no body throws IOException("generic").
        if (code >= 400 || json.has("error")) {
            throw new IOException(json.optString("error", "generic"));
        }
        return json;
    }

    /**
     * Creates a fresh Handler on the main looper for each post, which is why every callback runs
     * on the main thread.
     */
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The request and the parser both run on the executor, and exactly one of onSuccess or
     * onFailure is posted. Only an IOException's message reaches onFailure, which covers server
     * error texts and connection failures alike. A parse error or any other exception gives
     * "generic".
     */
    static <T> void call(final String method, final String url, final JSONObject body, final Parser<T> parser, final ApiCallback<T> callback) {
        executor.execute(() -> {
            try {
                final T result = parser.parse(request(method, url, body));
                main().post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                e.printStackTrace();
                final String error = e instanceof IOException && e.getMessage() != null ? e.getMessage() : "generic";
                main().post(() -> callback.onFailure(error));
            }
        });
    }

    /**
     * This blocking variant serves the synchronous calls. Any exception, including a server error,
     * is printed and turned into null, so null stands for every kind of failure. On the main
     * thread Android refuses network access, and that also ends here as null.
     */
    static JSONObject requestOrNull(String url) {
        try {
            return request("GET", url, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The callback receives the raw answer object.
     */
    public static void get(String url, ApiCallback<JSONObject> callback) {
        call("GET", url, null, json -> json, callback);
    }

    public static void post(String url, JSONObject body, ApiCallback<JSONObject> callback) {
        call("POST", url, body, json -> json, callback);
    }

    public static void fetchConfig(ApiCallback<JSONObject> callback) {
        get(url("/config"), callback);
    }

    /**
     * keyType is used as the query parameter name exactly as given; only the value is encoded. If
     * the answer has no "product" object, the call fails with "generic".
     */
    public static void fetchProduct(String keyType, String value, ApiCallback<Product2> callback) {
        call("GET", url("/v1/product?" + keyType + "=" + Uri.encode(value)), null,
                json -> ProductParser2.parseProduct(json.getJSONObject("product")), callback);
    }

    /**
     * The whole answer object goes to ProductParser2.parseRatings.
     */
    public static void fetchRatings(String productId, ApiCallback<Product2> callback) {
        call("GET", url("/v1/ratings?product_id=" + Uri.encode(productId)), null,
                ProductParser2::parseRatings, callback);
    }

    /**
     * Blocks the calling thread and returns the raw answer, or null on any failure.
     */
    public static JSONObject fetchDeliveryInfo(String productId, String pincode) {
        return requestOrNull(url("/v1/delivery_info?product_id=" + Uri.encode(productId) + "&pincode=" + Uri.encode(pincode)));
    }

    /**
     * suggest is appended after the app id as "true" or "false". A null result means the search
     * failed.
     */
    public static JSONObject search(String query, int page, String filter, String sort, String cursor, boolean suggest) {
        return requestOrNull(searchUrl("q", query, page, filter, sort, cursor) + "&suggest=" + suggest);
    }

    /**
     * The searchBy methods differ only in the parameter name that searchUrl puts first: q,
     * category, vendor or handle.
     */
    public static JSONObject searchByKeyword(String keyword, int page, String filter, String sort, String cursor) {
        return requestOrNull(searchUrl("q", keyword, page, filter, sort, cursor));
    }

    public static JSONObject searchByCategory(String categoryId, int page, String filter, String sort, String cursor) {
        return requestOrNull(searchUrl("category", categoryId, page, filter, sort, cursor));
    }

    public static JSONObject searchByVendor(String vendor, int page, String filter, String sort, String cursor) {
        return requestOrNull(searchUrl("vendor", vendor, page, filter, sort, cursor));
    }

    public static JSONObject searchByHandle(String handle, int page, String filter, String sort, String cursor) {
        return requestOrNull(searchUrl("handle", handle, page, filter, sort, cursor));
    }

    /**
     * Example: key "q", value "red shoes", page 2, filter "", sort "" and a null cursor give
     * "/v1/search?q=red%20shoes&page=2&filter=&sort=&cursor=" before url adds the app id. A null
     * cursor becomes an empty parameter.
     */
    static String searchUrl(String key, String value, int page, String filter, String sort, String cursor) {
        return url("/v1/search?" + key + "=" + Uri.encode(value) + "&page=" + page + "&filter=" + Uri.encode(filter)
                + "&sort=" + Uri.encode(sort) + "&cursor=" + Uri.encode(cursor == null ? "" : cursor));
    }

    /**
     * Answers a raw List of Client. Each item must have "name", "appId" and "platform", while a
     * missing "subtitle" or "passcode" becomes an empty string.
     */
    public static void searchClients(String query, boolean preview, ApiCallback<List> callback) {
        call("GET", AppConstants.apiBaseUrl + "/v1/clients?q=" + Uri.encode(query) + "&preview=" + preview, null, json -> {
            List<Client> clients = new ArrayList<>();
            JSONArray array = json.getJSONArray("clients");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                clients.add(new Client(item.getString("name"), item.optString("subtitle"), item.getString("appId"),
                        item.getString("platform"), item.optString("passcode")));
            }
            return clients;
        }, callback);
    }

    /**
     * Every element of "orders" goes through CheckoutApi.parseOrder, so placed orders and
     * checkouts share one parser.
     */
    public static void getOrders(String customerId, ApiCallback<List<Order>> callback) {
        call("GET", url("/v1/orders?customer_id=" + Uri.encode(customerId)), null, json -> {
            List<Order> orders = new ArrayList<>();
            JSONArray array = json.getJSONArray("orders");
            for (int i = 0; i < array.length(); i++) {
                orders.add(CheckoutApi.parseOrder(array.getJSONObject(i)));
            }
            return orders;
        }, callback);
    }

    /**
     * Answers a raw List of NotificationItem. Every item needs "title", "type" and "value", or the
     * whole call fails with "generic".
     */
    public static void fetchNotifications(ApiCallback<List> callback) {
        call("GET", url("/v1/notifications"), null, json -> {
            List<NotificationItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("notifications");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                items.add(new NotificationItem(item.getString("title"), item.getString("type"), item.getString("value")));
            }
            return items;
        }, callback);
    }

    /**
     * epochSeconds goes into the query unencoded, and the answer's "slots" array becomes a list of
     * strings.
     */
    public static void fetchTimeSlots(String epochSeconds, ApiCallback<List<String>> callback) {
        call("GET", url("/v1/time_slots?date=" + epochSeconds), null, json -> strings(json.getJSONArray("slots")), callback);
    }

    /** One request answers both: the area list and whether areas apply. */
    public static void fetchDeliveryAreas(final ApiCallback<List<String>> areasCallback, final ApiCallback<Boolean> enabledCallback) {
        get(url("/v1/delivery_areas"), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                List<String> areas;
                try {
                    // A missing or malformed "areas" array reports failure to both callbacks
                    // through onFailure below.
                    areas = strings(json.getJSONArray("areas"));
                } catch (Exception e) {
                    onFailure("generic");
                    return;
                }
                // enabledCallback is always answered before areasCallback, and a missing "enabled"
                // counts as false.
                enabledCallback.onSuccess(json.optBoolean("enabled"));
                areasCallback.onSuccess(areas);
            }

            @Override
            public void onFailure(String error) {
                // Both callbacks get the same error text.
                enabledCallback.onFailure(error);
                areasCallback.onFailure(error);
            }
        });
    }

    /**
     * Everything runs on the executor: the request, then parsing, then one post carrying both
     * lists. When the request fails nothing is posted at all. productIds is sent as a single
     * encoded value.
     */
    public static void fetchStock(String productIds, final StockCallback callback) {
        executor.execute(() -> {
            JSONObject json = requestOrNull(url("/v1/stock?ids=" + Uri.encode(productIds)));
            if (json != null) {
                final List<Product2> fresh = ProductParser2.parseProducts(json);
                // The alerts are read from the same answer, under its "alerts" key.
                final List<Product2> alerts = ProductParser2.parseProducts(json, "alerts");
                main().post(() -> callback.onStockResult(fresh, alerts));
            }
        });
    }

    /** Re-reads the logged-in customer. */
    public static void refresh() {
        // Without a logged-in customer no request is made.
        if (CustomerSession.getCustomer() == null) {
            return;
        }
        get(url("/v1/customer?customer_id=" + Uri.encode(CustomerSession.getCustomer().customerId)), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // The answer replaces the session data on the main thread. A failure leaves the
                // session as it was.
                CustomerSession.update(json);
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /** Sends the local cart and wishlist to the server, which keeps them per customer. */
    public static void syncData() {
        // The database reads below run on the calling thread before the request starts; only the
        // upload is asynchronous.
        CartDatabase database = MyApplication.getInstance().cartDatabase;
        if (CustomerSession.getCustomer() == null || database == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("customer_id", CustomerSession.getCustomer().customerId);
            // The cart is sent in the same line format that CartFetcher uses for the server cart.
            body.put("cart", CartFetcher.cartLines(CartManager.fetchCart(database, "")));
            JSONArray wishlist = new JSONArray();
            // The wishlist is sent as product ids only.
            for (Product2 product : CartManager.loadWishlist(database)) {
                wishlist.put(product.getProductId());
            }
            body.put("wishlist", wishlist);
            // Both the result and any error are ignored, and nothing retries a failed sync.
            post(url("/v1/sync"), body, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                }

                @Override
                public void onFailure(String error) {
                }
            });
        } catch (Exception e) {
            // If building the body throws, nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * Used by both the time-slot and delivery-area parsers. An element that cannot be read fails
     * the whole list.
     */
    static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
