/*
 * Opens the local SQLite database at version 1 and creates its two tables the first time it is
 * opened.
 */
package com.travel.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local tables: favourite vouchers and saved shipping addresses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "w38s.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both ids are AUTOINCREMENT, so the id of a deleted row is never handed out again.
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, provider_id INTEGER, voucher_id INTEGER, last_order INTEGER)");
        db.execSQL("CREATE TABLE shipping_address (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, address TEXT, city TEXT, city_id INTEGER, province TEXT, province_id INTEGER, postal_code TEXT)");
    }

    /**
     * SQLiteOpenHelper calls this only when the stored version is lower than the requested 1, so
     * no upgrade step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
