/*
 * Opens the app manager's SQLite file at version 1, creates its one table on first use, and hands
 * out one shared helper per process.
 */
package com.coloros.appmanager.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app manager's database: one row per package in settings_table, holding whether its bound
 * service may start (startState 1) or not (0).
 */
public class AppManagerDatabaseHelper extends SQLiteOpenHelper {
    private static volatile AppManagerDatabaseHelper instance = null;

    private AppManagerDatabaseHelper(Context context) {
        super(context, "appmanager.db", null, 1);
    }

    /**
     * Double-checked locking on the volatile field builds the helper once; the application context
     * is stored, not the caller's own.
     */
    public static AppManagerDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AppManagerDatabaseHelper.class) {
                if (instance == null) {
                    instance = new AppManagerDatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // packageName is UNIQUE, so a second plain insert for the same package fails.
        db.execSQL("CREATE TABLE settings_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "packageName TEXT UNIQUE, startState INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
