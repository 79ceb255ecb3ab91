/*
 * SQLiteOpenHelper calls onCreate when the file does not exist yet and onUpgrade when the version
 * rises.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dornenor.otis.otismobilemockup2.storage.CacheStore;

/**
 * Opens the app's SQLite database, which holds CacheStore's CACHE table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "odzilla.db";
    /**
     * Raising this number runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CacheStore.SQL_CREATE_TABLE_CACHE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and rebuilt, so everything cached in it is lost on a version
        // change.
        db.execSQL(CacheStore.SQL_DROP_TABLE);
        onCreate(db);
    }
}
