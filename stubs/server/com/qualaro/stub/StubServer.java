/*
 * Stand-in for the shop's app server (the real one can't be had). One HTTP server on a free
 * loopback port; its state lives in memory, seeded from the JSON files in stubs/data (on the test
 * class path under /stubdata/). Paths and shapes: the code that calls them.
 * Routes are grouped by area: this file (shop, config, pages, admin), CatalogRoutes (products,
 * search, reviews, stock, delivery) and AccountRoutes (customers, carts, checkout, credits).
 */
package com.qualaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

    /** A request: query and form fields in {@link #params}, a JSON body in {@link #body}. */
    public static class Req {
        public String method;
        public String path;
        public Map<String, String> params = new HashMap<>();
        public JSONObject body = new JSONObject();
        public String raw = "";

        /** Query first, then the JSON body, then "". */
        public String get(String name) {
            if (params.containsKey(name)) {
                return params.get(name);
            }
            Object value = body.opt(name);
            return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
        }
    }

    /** An answer: JSON, HTML or PNG. */
    public static class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;

        static Resp html(String html) {
            Resp resp = new Resp();
            resp.type = "text/html; charset=utf-8";
            resp.bytes = utf8(html);
            return resp;
        }
    }

    /** Failure: the status and {"error": message}. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Route {
        Object handle(Req req) throws Exception;
    }

    private final HttpServer http;
    private final java.util.concurrent.ExecutorService pool;
    private final String base;
    final Map<String, Route> routes = new HashMap<>();
    /** Shops by appid, each with its built config under "config". */
    final Map<String, JSONObject> shops = new java.util.LinkedHashMap<>();
    JSONObject catalog;
    JSONObject people;
    JSONObject misc;
    /** Paths that answer a server error, set by /_stub/fail?path=P. */
    final java.util.Set<String> failing = new java.util.HashSet<>();
    final CatalogRoutes catalogRoutes = new CatalogRoutes(this);
    final AccountRoutes accountRoutes = new AccountRoutes(this);

    private StubServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        seed();
        routes.put("/config", this::config);
        routes.put("/get_translations", req -> misc.getJSONObject("translations"));
        routes.put("/currency_rates", req -> misc.getJSONObject("currency"));
        routes.put("/v1/clients", this::clients);
        routes.put("/v1/notifications", req -> new JSONObject().put("notifications",
                new JSONArray(fill(misc.getJSONArray("notifications").toString(), shopOrFirst(req)))));
        routes.put("/v1/getCountryCode", req -> new JSONObject().put("countries", misc.getJSONArray("countries")));
        routes.put("/v1/time_slots", this::timeSlots);
        routes.put("/v1/delivery_areas", req -> new JSONObject()
                .put("enabled", shop(req).getJSONObject("config").getJSONObject("appConfig").optBoolean("deliveryAreaEnabled"))
                .put("areas", misc.getJSONArray("delivery_areas")));
        routes.put("/zapiet/locations", req -> new JSONObject().put("locations", misc.getJSONArray("pickup_locations")));
        routes.put("/v1/blogs", this::blog);
        routes.put("/_stub/set", this::adminSet);
        routes.put("/_stub/product", this::adminProduct);
        routes.put("/_stub/fail", req -> {
            failing.add(req.get("path"));
            return ok();
        });
        routes.put("/_stub/reset", req -> {
            seed();
            return ok();
        });
        routes.put("/_stub/state", req -> new JSONObject().put("customers", people.getJSONArray("customers"))
                .put("reviews", catalog.getJSONArray("reviews")).put("alerts", catalog.getJSONArray("alerts"))
                .put("checkouts", people.getJSONObject("checkouts")).put("payments", people.getJSONArray("payments")));
        catalogRoutes.register();
        accountRoutes.register();
        http.createContext("/", this::serve);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
    }

    public static StubServer start() {
        try {
            StubServer server = new StubServer();
            server.http.start();
            return server;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** "http://127.0.0.1:PORT", without a closing slash: the app appends paths that start with "/". */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- seed data ----

    /**
     * (Re)loads every JSON file; each shop's config is the template with its own values filled in. A shop marked
     * categoryTree gets the drawer tree of category, page and vendor entries in place of the url entries.
     */
    synchronized void seed() throws Exception {
        catalog = new JSONObject(resource("products.json"));
        catalog.put("alerts", new JSONArray());
        people = new JSONObject(resource("customers.json"));
        people.put("checkouts", new JSONObject()).put("payments", new JSONArray());
        misc = new JSONObject(resource("misc.json"));
        String shopsText = resource("shops.json");
        JSONArray list = new JSONObject(shopsText).getJSONArray("shops");
        shops.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject shop = list.getJSONObject(i);
            JSONObject config = new JSONObject(fill(shopsText, shop)).getJSONObject("config");
            JSONObject own = new JSONObject(fill(list.getJSONObject(i).toString(), shop));
            for (String part : new String[]{"appConfig", "appConstants"}) {
                JSONObject values = own.optJSONObject(part);
                for (String key : values == null ? new java.util.ArrayList<String>() : keys(values)) {
                    config.getJSONObject(part).put(key, values.get(key));
                }
            }
            if (own.optBoolean("categoryTree")) {
                config.put("collections", new JSONObject(fill(shopsText, shop)).getJSONArray("categoryTree"));
            }
            config.getJSONObject("appConstants").put("storeActive", shop.getBoolean("active"));
            shop.put("config", config);
            shops.put(shop.getString("appid"), shop);
        }
    }

    static String resource(String name) throws Exception {
        InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name);
        if (in == null) {
            throw new IllegalStateException("missing /stubdata/" + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Replaces {base}, {host}, {store}, {appid}, {name} and {platform} in a JSON text. */
    String fill(String text, JSONObject shop) {
        String appid = shop.optString("appid");
        return text.replace("{base}", base).replace("{host}", base.substring("http://".length()))
                .replace("{store}", storeUrl(appid)).replace("{appid}", appid)
                .replace("{name}", shop.optString("name")).replace("{platform}", shop.optString("platform"));
    }

    String storeUrl(String appid) {
        return base + "/store/" + appid;
    }

    /** The shop named by appid; an unknown or missing appid fails. */
    JSONObject shop(Req req) {
        JSONObject shop = shops.get(req.get("appid"));
        if (shop == null) {
            throw new Fail(404, "unknown app");
        }
        return shop;
    }

    /** The shop named by appid, or the first one when the call names none. */
    JSONObject shopOrFirst(Req req) {
        JSONObject shop = shops.get(req.get("appid"));
        return shop != null ? shop : shops.values().iterator().next();
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "success");
    }

    static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) {
        Resp resp;
        try {
            Req req = read(exchange);
            resp = dispatch(req);
        } catch (Fail f) {
            resp = error(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, "generic");
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", resp.type);
            exchange.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(resp.bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    synchronized Resp dispatch(Req req) throws Exception {
        Route route = routes.get(req.path);
        if (failing.contains(req.path)) {
            throw new Fail(500, "generic");
        }
        Object answer;
        if (route != null) {
            answer = route.handle(req);
        } else if (req.path.startsWith("/img/")) {
            Resp png = new Resp();
            png.type = "image/png";
            png.bytes = png(req.path.hashCode());
            return png;
        } else if (req.path.startsWith("/store/") || req.path.startsWith("/pay/") || req.path.startsWith("/orders/")
                || req.path.startsWith("/recurring/")) {
            answer = accountRoutes.webPage(req);
        } else {
            throw new Fail(404, "no such path: " + req.path);
        }
        if (answer instanceof Resp) {
            return (Resp) answer;
        }
        Resp resp = new Resp();
        resp.bytes = utf8(String.valueOf(answer));
        return resp;
    }

    static Resp error(int status, String message) {
        Resp resp = new Resp();
        resp.status = status;
        try {
            resp.bytes = utf8(new JSONObject().put("error", message).toString());
        } catch (Exception e) {
            resp.bytes = utf8("{\"error\":\"generic\"}");
        }
        return resp;
    }

    private static Req read(HttpExchange exchange) throws Exception {
        Req req = new Req();
        req.method = exchange.getRequestMethod();
        // from the request line itself: "//v1/x" would parse as a host name
        String uri = exchange.getRequestURI().toString();
        String path = uri.split("\\?")[0].replaceAll("/{2,}", "/");
        req.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        parseForm(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null, req.params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        req.raw = out.toString("UTF-8").trim();
        if (req.raw.startsWith("{")) {
            req.body = new JSONObject(req.raw);
        } else if (req.raw.length() > 0) {
            Map<String, String> form = new HashMap<>();
            parseForm(req.raw, form);
            for (Map.Entry<String, String> e : form.entrySet()) {
                req.body.put(e.getKey(), e.getValue());
            }
        }
        return req;
    }

    private static void parseForm(String text, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(key)) {
                into.put(key, value);
            }
        }
    }

    /** A 48x48 PNG of one colour taken from the seed. */
    static byte[] png(int seed) throws Exception {
        int size = 48;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            int row = y * (size * 3 + 1);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (seed >> 16 | 0x40);
                raw[row + 2 + x * 3] = (byte) (seed >> 8 | 0x40);
                raw[row + 3 + x * 3] = (byte) (seed | 0x40);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            data.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] head = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        out.write(head);
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    // ---- shop, config and small lists ----

    private Object config(Req req) throws Exception {
        return shop(req).getJSONObject("config");
    }

    /** Preview store search: shops whose name, subtitle, appid or platform holds the query. */
    private Object clients(Req req) throws Exception {
        String q = req.get("q").trim().toLowerCase();
        JSONArray list = new JSONArray();
        for (JSONObject shop : shops.values()) {
            String text = (shop.getString("name") + " " + shop.getString("subtitle") + " " + shop.getString("appid") + " "
                    + shop.getString("platform")).toLowerCase();
            if (text.contains(q)) {
                list.put(new JSONObject().put("name", shop.getString("name")).put("subtitle", shop.getString("subtitle"))
                        .put("appId", shop.getString("appid")).put("platform", shop.getString("platform"))
                        .put("passcode", shop.getString("passcode")));
            }
        }
        return new JSONObject().put("clients", list);
    }

    /** Slots of the day given in epoch seconds: weekdays, a shorter Saturday, none on Sunday. */
    private Object timeSlots(Req req) throws Exception {
        long seconds = Long.parseLong(req.get("date").replaceAll("\\D", ""));
        java.util.Calendar day = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(seconds * 1000);
        int weekday = day.get(java.util.Calendar.DAY_OF_WEEK);
        JSONObject slots = misc.getJSONObject("time_slots");
        String key = weekday == java.util.Calendar.SUNDAY ? "sunday" : weekday == java.util.Calendar.SATURDAY ? "saturday" : "weekday";
        return new JSONObject().put("slots", slots.getJSONArray(key));
    }

    /** The articles; article_handle= or blog_handle= picks one article or one blog. */
    private Object blog(Req req) throws Exception {
        JSONArray articles = new JSONArray(fill(misc.getJSONArray("articles").toString(), shopOrFirst(req)));
        JSONArray picked = new JSONArray();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if ((req.get("article_handle").isEmpty() || article.getString("handle").equals(req.get("article_handle")))
                    && (req.get("blog_handle").isEmpty() || article.getString("blog_handle").equals(req.get("blog_handle")))) {
                picked.put(article);
            }
        }
        return new JSONObject().put("articles", picked);
    }

    // ---- admin: tests flip the data through these ----

    /** POST /_stub/set?appid=A&key=dotted.path&value=V: sets a config value; V is read as JSON when it parses. */
    private Object adminSet(Req req) throws Exception {
        JSONObject shop = shop(req);
        String[] keys = req.get("key").split("\\.");
        JSONObject node = shop.getJSONObject("config");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!node.has(keys[i])) {
                node.put(keys[i], new JSONObject());
            }
            node = node.getJSONObject(keys[i]);
        }
        node.put(keys[keys.length - 1], value(req.get("value")));
        return ok();
    }

    /** POST /_stub/product?id=<product or variant id>&key=stock|price|compare_price&value=N. */
    private Object adminProduct(Req req) throws Exception {
        String id = req.get("id");
        String key = req.get("key");
        Object value = value(req.get("value"));
        JSONArray products = catalog.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            JSONArray variants = p.getJSONArray("variants");
            boolean whole = p.getString("id").equals(id);
            if (whole && !key.equals("stock")) {
                p.put(key, value);
            }
            for (int j = 0; j < variants.length(); j++) {
                if (whole || variants.getJSONObject(j).getString("id").equals(id)) {
                    variants.getJSONObject(j).put(key, value);
                }
            }
        }
        return ok();
    }

    static Object value(String text) {
        try {
            return new JSONObject("{\"v\":" + text + "}").get("v");
        } catch (Exception e) {
            return text;
        }
    }

    static Iterable<String> keys(final JSONObject object) {
        return () -> {
            @SuppressWarnings("unchecked")
            Iterator<String> it = object.keys();
            return it;
        };
    }
}
