/*
 * Opens the app's database manager for a context, logging and returning null when SQLite fails to
 * open it, so callers must check for null.
 */
package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.veldavik.opsmobile.core.db.PPDatabaseManager;

public class DatabaseUtils {
    public static final String LOG_TAG = PLog.makeLogTag(DatabaseUtils.class);

    public static PPDatabaseManager getDatabaseInstance(Context context) {

        PPDatabaseManager db = null;
        try {
            db = new PPDatabaseManager(context);
        } catch (SQLiteException e) {
            PLog.e(LOG_TAG, e);
        }
        return db;
    }
}
