/*
 * Opens the app's SQLite file and creates its five tables, and hands callers readable or writable
 * connections. The schema is built in onCreate, which the helper runs only when the file is first
 * created. createDatabase, isOpen, tableExists and hasItems each open the file, so any of them
 * creates the tables on first use. The cart's custom_attributes column defaults to CartManager's
 * encoding of an empty JSON object, so a row inserted without attributes still decodes to an empty
 * object.
 */
package com.qualaro.robin.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local database: the cart, the wishlist, recently viewed products, recent search
 * keywords and saved addresses. Products are kept as JSON in a data column (see CartManager).
 */
public class CartDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "qualaro_cart.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    public CartDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cart (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, variant_id TEXT, "
                + "quantity INTEGER, data TEXT, timestamp INTEGER, custom_attributes VARCHAR DEFAULT '"
                + CartManager.encodeAttributes(new org.json.JSONObject()) + "')");
        // Wishlist and recent are keyed by product_id, so saving a product again replaces its row.
        // The cart has its own id, so one product and variant can occupy several rows.
        db.execSQL("CREATE TABLE wishlist (product_id TEXT PRIMARY KEY, data TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE recent (product_id TEXT PRIMARY KEY, data TEXT, timestamp INTEGER)");
        // keyword is unique, which lets CartManager.addKeyword insert-or-ignore a row and then
        // increment it.
        db.execSQL("CREATE TABLE keywords (keyword TEXT PRIMARY KEY, count INTEGER, timestamp INTEGER)");
        // The address id is text supplied by CartManager.saveAddress: a millisecond timestamp when
        // the address has none.
        db.execSQL("CREATE TABLE addresses (id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, contact_name TEXT, "
                + "company TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, "
                + "phone TEXT, email TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Opens the database, creating its tables on first use.
    public void createDatabase() throws IOException {
        try {
            getWritableDatabase();
        } catch (SQLiteException e) {
            // Open failures are wrapped in an IOException, so callers handle a single checked
            // type.
            throw new IOException(e);
        }
    }

    // Opens the database if needed; false when it can't be opened.
    public boolean isOpen() {
        try {
            return getWritableDatabase().isOpen();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean tableExists() {
        // Opening the readable database first runs onCreate for a new file, so the cart table
        // already exists by the time of this lookup.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{"cart"});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean hasItems() {
        // Counts rows, not units, so any row at all gives true.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "cart") > 0;
    }
}
