/*
 * Maps products, search keywords and addresses to rows of the local SQLite tables and back. Every
 * method is static and opens its own readable or writable connection from the helper. Products are
 * stored whole: toJson copies Product2's public instance fields that hold text, numbers, flags or
 * JSON objects into a JSON string, and fromJson sets them back by field name and declared type. In
 * the cart, quantity and custom attributes have their own columns, which override what the JSON
 * held when read. Cart lines match on product id and variant id together; wishlist and recent rows
 * match on product id alone.
 */
package com.qualaro.robin.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.qualaro.model.Address;
import com.qualaro.model.Product2;
import com.qualaro.utils.MyApplication;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the local database (CartDatabase): cart lines, wishlist, recently viewed
 * products, recent search keywords and saved addresses. A cart line is a product and its chosen
 * variant; its quantity is the product's quantity and its custom attributes the product's
 * properties. Methods without a database argument use the application's (MyApplication.cartDatabase).
 * The String arguments of the query methods are SQL tails such as " ORDER BY timestamp DESC".
 */
public class CartManager {

    // ---- cart ----

    public static List<Product2> fetchCart(CartDatabase db, String clause) {
        List<Product2> products = new ArrayList<>();
        // clause follows the table name directly, so an empty string reads every line and a
        // non-empty one needs its own leading space.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT data, quantity, custom_attributes FROM cart" + clause, null);
        try {
            while (cursor.moveToNext()) {
                Product2 product = fromJson(cursor.getString(0));
                // The columns are applied after the JSON is read, so the cart's own quantity and
                // attributes win over any copies inside data.
                product.quantity = cursor.getInt(1);
                // Attribute text that cannot be decoded becomes an empty object, never null.
                product.properties = decodeAttributes(cursor.getString(2));
                products.add(product);
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    public static boolean addToCart(Product2 product, CartDatabase db) {
        // Each call inserts a new row. A second add of the same product and variant makes a second
        // row, and getCartQuantity's SUM then adds the two together.
        ContentValues values = cartValues(product);
        values.put("product_id", product.id);
        values.put("variant_id", product.variantId);
        // insert returns -1 on failure, which becomes false.
        return db.getWritableDatabase().insert("cart", null, values) != -1;
    }

    public static void updateProduct(Product2 product) {
        // Rewrites quantity, data, timestamp and attributes on every row of this product and
        // variant. When no row matches, the table is unchanged.
        MyApplication.getInstance().cartDatabase.getWritableDatabase().update("cart", cartValues(product),
                "product_id = ? AND variant_id = ?", lineArgs(product));
    }

    public static void removeCartItem(Product2 product) {
        // Deletes every row of this product and variant at once.
        MyApplication.getInstance().cartDatabase.getWritableDatabase().delete("cart",
                "product_id = ? AND variant_id = ?", lineArgs(product));
    }

    public static void clearCart(CartDatabase db) {
        // Empties the cart only; the wishlist and recently viewed tables are untouched.
        db.getWritableDatabase().delete("cart", null, null);
    }

    public static boolean isProductInCart(Product2 product, CartDatabase db) {
        return count(db, "SELECT COUNT(*) FROM cart WHERE product_id = ? AND variant_id = ?", lineArgs(product)) > 0;
    }

    // The units of this product and variant in the cart, 0 when it is not there.
    public static Integer getCartQuantity(Product2 product, CartDatabase db) {
        // Duplicate rows add up: lines of 2 and 3 give 5. The result comes from count's int, so it
        // is never null.
        return count(db, "SELECT SUM(quantity) FROM cart WHERE product_id = ? AND variant_id = ?", lineArgs(product));
    }

    // Whether the cart table has the custom_attributes column (tables made by older versions lack it).
    public static boolean hasCustomAttributes(CartDatabase db) {
        // LIMIT 0 returns no rows but still describes the columns, so this reads only the schema.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT * FROM cart LIMIT 0", null);
        try {
            return cursor.getColumnIndex("custom_attributes") != -1;
        } finally {
            cursor.close();
        }
    }

    // Custom attributes are kept base64-encoded, so the stored text is safe inside an SQL literal.
    public static String encodeAttributes(JSONObject attributes) {
        // NO_WRAP keeps the text on one line, and decodeAttributes reads it back with DEFAULT
        // flags.
        return Base64.encodeToString(attributes.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static JSONObject decodeAttributes(String encoded) {
        try {
            return new JSONObject(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Anything that fails to decode or parse yields an empty object, so readers always get
            // an object.
            return new JSONObject();
        }
    }

    private static ContentValues cartValues(Product2 product) {
        ContentValues values = new ContentValues();
        values.put("quantity", product.quantity);
        values.put("data", toJson(product).toString());
        // Every write of a cart line refreshes its timestamp.
        values.put("timestamp", System.currentTimeMillis());
        // Null properties are stored as an encoded empty object, the same as the column default.
        values.put("custom_attributes", encodeAttributes(product.properties != null ? product.properties : new JSONObject()));
        return values;
    }

    private static String[] lineArgs(Product2 product) {
        // The order matches the two placeholders, product_id first and variant_id second.
        return new String[]{product.id, product.variantId};
    }

    // ---- wishlist ----

    public static List<Product2> loadWishlist(CartDatabase db) {
        // Newest first, because saveProduct refreshes the timestamp on every save.
        return queryProducts(db, "SELECT data FROM wishlist ORDER BY timestamp DESC");
    }

    public static boolean isInWishlist(String productId, CartDatabase db) {
        // Checks the product id only, so any variant counts.
        return count(db, "SELECT COUNT(*) FROM wishlist WHERE product_id = ?", new String[]{productId}) > 0;
    }

    public static void addToWishlist(Product2 product, CartDatabase db) {
        // Saving a product already in the list replaces its row and moves it to the top of
        // loadWishlist.
        saveProduct(db, "wishlist", product);
    }

    public static void removeFromWishlist(String productId, CartDatabase db) {
        db.getWritableDatabase().delete("wishlist", "product_id = ?", new String[]{productId});
    }

    // ---- recently viewed ----

    public static List<Product2> queryRecentProducts(String clause, CartDatabase db) {
        // clause works as in fetchCart: either empty or starting with a space.
        return queryProducts(db, "SELECT data FROM recent" + clause);
    }

    public static boolean isRecentlyViewed(String productId, CartDatabase db) {
        return count(db, "SELECT COUNT(*) FROM recent WHERE product_id = ?", new String[]{productId}) > 0;
    }

    public static void saveRecentlyViewed(Product2 product, CartDatabase db) {
        // Viewing a product again replaces its row and refreshes the timestamp, so it is listed
        // once.
        saveProduct(db, "recent", product);
    }

    public static void removeRecentlyViewed(String productId, CartDatabase db) {
        db.getWritableDatabase().delete("recent", "product_id = ?", new String[]{productId});
    }

    // ---- search keywords ----

    public static List<String> getKeywords(String clause, CartDatabase db) {
        List<String> keywords = new ArrayList<>();
        // Only the keyword column is returned, but the clause can still sort on count or
        // timestamp, for example " ORDER BY count DESC".
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT keyword FROM keywords" + clause, null);
        try {
            while (cursor.moveToNext()) {
                keywords.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return keywords;
    }

    // Records a search: a new keyword starts at count, a known one adds count and becomes the newest.
    public static void addKeyword(String keyword, int count, CartDatabase db) {
        SQLiteDatabase database = db.getWritableDatabase();
        // The insert does nothing for a known keyword, so the update below handles both cases.
        // Calling addKeyword("shoes", 1) twice leaves count 2 and the time of the second call.
        database.execSQL("INSERT OR IGNORE INTO keywords (keyword, count, timestamp) VALUES (?, 0, 0)", new Object[]{keyword});
        database.execSQL("UPDATE keywords SET count = count + ?, timestamp = ? WHERE keyword = ?",
                new Object[]{count, System.currentTimeMillis(), keyword});
    }

    // ---- addresses ----

    public static List<Address> getAddresses(String clause, CartDatabase db) {
        List<Address> addresses = new ArrayList<>();
        // Columns are read by index, so this column list and the getString positions below must
        // stay in the same order.
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT id, first_name, last_name, contact_name, company, address1, "
                + "address2, city, state, zip, country, phone, email FROM addresses" + clause, null);
        try {
            while (cursor.moveToNext()) {
                Address address = new Address();
                address.setId(cursor.getString(0));
                address.setFirstName(cursor.getString(1));
                address.setLastName(cursor.getString(2));
                address.setContactName(cursor.getString(3));
                address.setCompany(cursor.getString(4));
                address.setAddress1(cursor.getString(5));
                address.setAddress2(cursor.getString(6));
                address.setCity(cursor.getString(7));
                address.setState(cursor.getString(8));
                address.setZip(cursor.getString(9));
                address.setCountry(cursor.getString(10));
                address.setPhone(cursor.getString(11));
                address.setEmail(cursor.getString(12));
                addresses.add(address);
            }
        } finally {
            cursor.close();
        }
        return addresses;
    }

    // Saves a new address (it gets an id) or replaces the one with the same id.
    public static boolean saveAddress(Address address, CartDatabase db) {
        // An empty id is treated the same as none.
        if (address.getId() == null || address.getId().length() == 0) {
            // The new id is the current millisecond time as text. It is written back into the
            // address, so the caller sees it.
            address.setId(String.valueOf(System.currentTimeMillis()));
        }
        ContentValues values = new ContentValues();
        values.put("id", address.getId());
        values.put("first_name", address.getFirstName());
        values.put("last_name", address.getLastName());
        values.put("contact_name", address.getContactName());
        values.put("company", address.getCompany());
        values.put("address1", address.getAddress1());
        values.put("address2", address.getAddress2());
        values.put("city", address.getCity());
        values.put("state", address.getState());
        values.put("zip", address.getZip());
        values.put("country", address.getCountry());
        values.put("phone", address.getPhone());
        values.put("email", address.getEmail());
        values.put("timestamp", System.currentTimeMillis());
        // CONFLICT_REPLACE turns a save with a known id into an overwrite of the whole row.
        return db.getWritableDatabase().insertWithOnConflict("addresses", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public static void removeAddress(String id, CartDatabase db) {
        db.getWritableDatabase().delete("addresses", "id = ?", new String[]{id});
    }

    // ---- helpers ----

    private static int count(CartDatabase db, String sql, String[] args) {
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
        try {
            // Returns the first column of the first row; an empty result gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static List<Product2> queryProducts(CartDatabase db, String sql) {
        List<Product2> products = new ArrayList<>();
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                products.add(fromJson(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return products;
    }

    /**
     * Shared by the wishlist and recent tables, which have the same three columns.
     */
    private static void saveProduct(CartDatabase db, String table, Product2 product) {
        ContentValues values = new ContentValues();
        values.put("product_id", product.id);
        values.put("data", toJson(product).toString());
        values.put("timestamp", System.currentTimeMillis());
        // Replacing on the product_id key keeps one row per product in each table.
        db.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // A product is stored as a JSON object of its public text, number, flag and JSON fields.
    private static JSONObject toJson(Product2 product) {
        JSONObject json = new JSONObject();
        // getFields lists public fields only, inherited ones included; static fields are skipped
        // below.
        for (Field field : Product2.class.getFields()) {
            try {
                Object value = field.get(product);
                // Null fields and fields of other types, such as lists, are left out. When read
                // back, they keep Product2's defaults.
                if (!Modifier.isStatic(field.getModifiers()) && (value instanceof String || value instanceof Number
                        || value instanceof Boolean || value instanceof JSONObject)) {
                    json.put(field.getName(), value);
                }
            } catch (Exception e) {
                // A field that cannot be read is skipped, and the remaining fields are still
                // saved.
                e.printStackTrace();
            }
        }
        return json;
    }

    private static Product2 fromJson(String data) {
        Product2 product = new Product2();
        try {
            JSONObject json = new JSONObject(data);
            for (Field field : Product2.class.getFields()) {
                String name = field.getName();
                Class<?> type = field.getType();
                // A missing key leaves the new object's default in place, so partial JSON still
                // loads.
                if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                    continue;
                }
                if (type == String.class) {
                    field.set(product, json.getString(name));
                } else if (type == Integer.class || type == int.class) {
                    field.set(product, json.getInt(name));
                } else if (type == Long.class || type == long.class) {
                    field.set(product, json.getLong(name));
                } else if (type == Float.class || type == float.class) {
                    // JSON numbers are read as double and narrowed to float here.
                    field.set(product, (float) json.getDouble(name));
                } else if (type == Double.class || type == double.class) {
                    field.set(product, json.getDouble(name));
                } else if (type == Boolean.class || type == boolean.class) {
                    field.set(product, json.getBoolean(name));
                } else if (type == JSONObject.class) {
                    field.set(product, json.getJSONObject(name));
                }
            }
        } catch (Exception e) {
            // Any failure stops filling at that field and the partly filled product is still
            // returned; unparseable data gives a default Product2.
            e.printStackTrace();
        }
        return product;
    }
}
