/*
 * Exposes one SQLite table through a content provider with two URI shapes: the whole table (code
 * 0) and one row addressed by a numeric id (code 1). Insert, query, update and delete each first
 * check that the caller holds the persistent permission, and update and delete then always throw,
 * so rows change only through insert, which replaces clashing rows. After each insert the values
 * are forwarded to the services-info manager so its state follows the table. The database helper
 * is fetched in onCreate and shared by insert and query.
 */
package com.coloros.appmanager.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.coloros.appmanager.ColorServicesInfoManager;

public class AppManagerSettingsProvider extends ContentProvider {

    /**
     * Maps the table path to 0 and the table path plus a numeric segment to 1; any other URI
     * yields NO_MATCH, which each switch below sends to its default branch.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private AppManagerDatabaseHelper mDatabaseHelper;

    static {
        sUriMatcher.addURI("com.coloros.appmanager.provider.db", "settings_table",
                0);
        sUriMatcher.addURI("com.coloros.appmanager.provider.db",
                "settings_table" + "/#", 1);
    }

    @Override
    public boolean onCreate() {
        // insert and query rely on this helper, which the framework sets up here before they are
        // called.
        mDatabaseHelper = AppManagerDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A path with a non-numeric last segment matches neither code, so it gets null.
        int result = sUriMatcher.match(uri);
        switch (result) {
            case 0:
                return "vnd.oppo.cursor.dir/vnd.com.coloros.appmanager.provider.db.settings_table";
            case 1:
                return "vnd.oppo.cursor.item/vnd.com.coloros.appmanager.provider.db.settings_table";
            default:
                break;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforcePermission("com.oppo.permission.safe.PERSISTENT");

        Uri insertUri = null;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int result = sUriMatcher.match(uri);
        switch (result) {
            case 0:
            case 1:
                // Both codes write to the whole table, and any id in the URI is ignored; the id in
                // the returned URI is the one SQLite assigns. CONFLICT_REPLACE removes a row that
                // breaks a uniqueness constraint and inserts the new one, so inserting again for
                // the same key acts as an update.
                long rowId = db.insertWithOnConflict("settings_table", null,
                            values, SQLiteDatabase.CONFLICT_REPLACE);
                insertUri = Uri.parse("content://com.coloros.appmanager.provider.db/settings_table/"
                        + rowId);
                // The calling package is only used for logging; the update is forwarded whether or
                // not it is null.
                notifySettingsUpdate(values, getCallingPackage());
                break;
            default:
                break;
        }
        // Null for an unmatched URI, in which case nothing was written.
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        // The permission check runs first, so a caller without it gets the permission-denial
        // message; a caller with it still always gets this exception.
        enforcePermission("com.oppo.permission.safe.PERSISTENT");
        throw new SecurityException("delete error: can not update appmanager database "
                + " from package: " + getCallingPackage());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        enforcePermission("com.oppo.permission.safe.PERSISTENT");
        throw new SecurityException("update error: can not update appmanager database"
                + ", please use insert: from package: " + getCallingPackage());
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        enforcePermission("com.oppo.permission.safe.PERSISTENT");

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = null;

        int result = sUriMatcher.match(uri);

        switch (result) {
            case 0:
                // Selection, arguments and sort order pass through unchanged, so only the caller's
                // where clause filters the table.
                cursor = db.query("settings_table",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 1:
                // The item code adds the id in the URI to the selection.
                cursor = db.query("settings_table",
                        projection, DatabaseUtils.concatenateWhere(selection, "_id = ?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}),
                        null, null, sortOrder);
                break;
            default:
                break;
        }

        // Null when the URI matches neither code.
        return cursor;
    }

    /**
     * Throws SecurityException when neither the caller nor this process holds the permission; the
     * check runs only while a context is attached.
     */
    private void enforcePermission(String permission) {
        if (getContext() != null) {
            if (getContext().checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission denial: AppManager settings provider "
                        + "requires:" + permission + " from package: " + getCallingPackage());
            }
        }
    }

    /**
     * Both keys must be present for the manager to be told: packageName "x" with startState 1
     * calls updateProviderSetting("x", 1), while a row missing startState is only logged.
     */
    private void notifySettingsUpdate(ContentValues values, String callingPackage) {
        String packageName = values.getAsString("packageName");
        Integer shouldStart = values.getAsInteger("startState");

        if (packageName != null && shouldStart != null) {
            // Only the log line depends on the caller being known.
            if (callingPackage != null) {
                Log.d("AppManager.AppManagerSettingsProvider",
                        "insert settings , packageName = "
                                + packageName + ", shouldStart = "
                                + shouldStart + " ,from : " + callingPackage);
            }
            ColorServicesInfoManager.getInstance()
                    .updateProviderSetting(packageName, shouldStart.intValue());
        } else {
            Log.d("AppManager.AppManagerSettingsProvider",
                    "notifySettingsUpdate: error : packageName or shouldStart is null !");
        }
    }
}
