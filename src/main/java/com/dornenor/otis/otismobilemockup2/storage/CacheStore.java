/*
 * Stores CacheEntry objects as rows of a SQLite table named CACHE and reads them back, so a
 * response text can be found again by its URL, method and request. toContentValues and fromCursor
 * convert between entry and row, and the static dateFormat gives the update time its text form.
 * Each public method builds a new DatabaseHelper, opens a database and, on the normal path, closes
 * it before returning. insertPost is the main write path: it may first drop an aged matching row,
 * then inserts, replaces or returns the cached entry.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dornenor.otis.otismobilemockup2.infrastructure.DatabaseHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CacheStore {

    /**
     * No primary key or unique constraint is declared, so several rows may share an ID or the same
     * URL, METHOD and REQUEST; the update time is kept as text in LUPDATEFLAG.
     */
    public static final String SQL_CREATE_TABLE_CACHE = "CREATE TABLE CACHE (ID INTEGER,"+"URL TEXT,"+"METHOD TEXT,"+"REQUEST TEXT,"+"RESPONSE TEXT,"+"LDELETEFLAG INTEGER,"+"LUPDATEFLAG TEXT)";

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS CACHE ";


    /**
     * When the update date is null the LUPDATEFLAG key is left out, so an update keeps the stored
     * value and an insert leaves the column NULL.
     */
    private static ContentValues toContentValues(CacheEntry cacheEntry) {

        ContentValues values = new ContentValues();

        values.put("ID", cacheEntry.get_ID());
        values.put("URL", cacheEntry.get_URL());
        values.put("METHOD", cacheEntry.get_METHOD());
        values.put("REQUEST", cacheEntry.get_REQUEST());
        values.put("RESPONSE", cacheEntry.get_RESPONSE());

        values.put("LDELETEFLAG", cacheEntry.get_LDELETEFLAG());

        if (cacheEntry.get_LUPDATEDATE() != null) {
            values.put("LUPDATEFLAG", dateFormat.format(cacheEntry.get_LUPDATEDATE()));
        }

        return values;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first; each column is
     * found by name.
     */
    private static CacheEntry fromCursor(Cursor cursor) {

        CacheEntry entry = new CacheEntry();
        // If reading ID throws, the error is printed, the id stays 0 and the remaining columns are
        // still read.
        try {
            entry.set_ID(cursor.getLong(cursor.getColumnIndex("ID")));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        entry.set_URL(cursor.getString(cursor.getColumnIndex("URL")));
        entry.set_METHOD(cursor.getString(cursor.getColumnIndex("METHOD")));
        entry.set_REQUEST(cursor.getString(cursor.getColumnIndex("REQUEST")));
        entry.set_RESPONSE(cursor.getString(cursor.getColumnIndex("RESPONSE")));

        entry.set_LDELETEFLAG(cursor.getInt(cursor.getColumnIndex("LDELETEFLAG")));

        String dateStr = cursor.getString(cursor.getColumnIndex("LUPDATEFLAG"));
        try {
            // The text must match dateFormat's pattern; if parsing throws, the failure is logged
            // and the date becomes null instead of the row failing.
            entry.set_LUPDATEDATE(dateFormat.parse(dateStr));
        } catch (Exception e) {
            Log.e("CACHE_ORM", "Failed to parse date " + dateStr + " for Post " + entry.get_ID());
            entry.set_LUPDATEDATE(null);
        }

        return entry;
    }

    /**
     * Rewrites every row whose ID equals the document's id; the result is true once update
     * returns, whether it changed no rows or many.
     */
    public static boolean updatePost(Context context, CacheEntry document) {

        ContentValues cv = toContentValues(document);
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        boolean updated = false;

        try {
            if (database != null) {
                Log.i("CACHE_ORM", "Updating Post[" + document.get_ID() + "]...");
                database.update("CACHE", cv, "ID = " + document.get_ID(), null);
                updated = true;
            }
        } catch (NullPointerException e) {
            Log.e("CACHE_ORM", "Failed to update Post[" + document.get_ID() + "] due to: " + e);
        } finally {
            if (database != null)
                database.close();
        }

        return updated;
    }

    /**
     * Removes all rows with the document's ID and returns true once delete returns, whatever the
     * count removed.
     */
    public static boolean deletePost(Context context, CacheEntry document) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        boolean deleted = false;

        try {
            if (database != null) {
                Log.i("CACHE_ORM", "Updating Post[" + document.get_ID() + "]...");
                database.delete("CACHE", "ID = " + document.get_ID(), null);
                deleted = true;
            }
        } catch (NullPointerException e) {
            Log.e("CACHE_ORM", "Failed to update Post[" + document.get_ID() + "] due to: " + e);
        } finally {
            if (database != null)
                database.close();
        }

        return deleted;
    }

    public static boolean deletePosts(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        boolean deleted = false;

        try {
            if (database != null) {
                // The clause 1 = 1 matches every row, so the whole table is emptied.
                database.delete("CACHE", "1 = 1", null);
                deleted = true;
            }
        } catch (NullPointerException e) {
            // nothing deleted
        } finally {
            if (database != null)
                database.close();
        }

        return deleted;
    }

    /**
     * Returns the first row with the given ID, or null when no row matches or no database is
     * available.
     */
    public static CacheEntry selectPostById(Context context, long id) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        CacheEntry document = null;

        if (database != null) {
            Log.i("CACHE_ORM", "Loading Post[" + id + "]...");
            Cursor cursor = database.rawQuery("SELECT * FROM CACHE WHERE ID = " + id, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                document = fromCursor(cursor);
                Log.i("CACHE_ORM", "Post loaded successfully!");
            }
            cursor.close();
            database.close();
        }

        return document;
    }

    /**
     * Row count of the most recent selectPost query, shared by all callers and overwritten on each
     * call; it is 0 until selectPost first runs.
     */
    public static int cachesize = 0;

    /**
     * Uses bound parameters and returns the first matching row or null. String.valueOf turns a
     * null argument into the text null, so it then matches only rows storing that word.
     */
    public static CacheEntry selectPost(Context context, String url, String method, String request) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
        CacheEntry document = null;

        if (database != null) {
            String query = "SELECT *,datetime('now','-1 minutes','localtime') as now1 FROM CACHE WHERE URL = ? and REQUEST = ? and METHOD = ?";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(url), String.valueOf(request), String.valueOf(method)});
            cachesize = cursor.getCount();
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                document = fromCursor(cursor);
            }
            cursor.close();
            database.close();
        }

        return document;
    }

    /**
     * The document's response must be non-null because isEmpty is called on it. If no writable
     * database opens, the cached match (possibly null) is returned; otherwise the document is
     * returned, or the cached entry when the new response is empty.
     */
    public static CacheEntry insertPost(Context context, CacheEntry document,int mininterval, boolean forceupdateifchanged) {
        CacheEntry currentpost=null;
                DatabaseHelper helper = new DatabaseHelper(context);
                SQLiteDatabase cleanupDatabase=null;
                try{
                cleanupDatabase = helper.getWritableDatabase();}
                catch(Exception e){
                    currentpost=    selectPost(context, document.get_URL(), document.get_METHOD(), document.get_REQUEST());
                    return (currentpost);
                }
                // Aged rows are removed only when checkMobileInternetConn returns true. With
                // mininterval 5 the modifier is '-5 minutes', so a matching row stamped five or
                // more minutes ago is dropped, compared as text.
                boolean isinternet= ServiceHelper.checkMobileInternetConn(context);
                if(isinternet) {
                    // drop the matching entry once it is older than the given number of minutes
                    cleanupDatabase.execSQL("DELETE FROM CACHE WHERE URL = ? and ID = ? and REQUEST = ? and METHOD = ? and LUPDATEFLAG <= datetime('now', '-"+mininterval+" minutes','localtime')",
                            new Object[]{String.valueOf(document.get_URL()), String.valueOf(document.get_ID()), String.valueOf(document.get_REQUEST()), String.valueOf(document.get_METHOD())});
                }
                // The cleanup handle is closed before a second writable handle is opened for the
                // writes below.
                cleanupDatabase.close();

                SQLiteDatabase database = helper.getWritableDatabase();
                ContentValues cv = toContentValues(document);

                // This lookup ignores ID, so a row with the same URL, method and request but
                // another ID still counts as a match.
                currentpost = selectPost(context, document.get_URL(), document.get_METHOD(), document.get_REQUEST());

                if(currentpost==null) {
                    // With no match, a non-empty response is stored as a new row.
                    if (!document.get_RESPONSE().isEmpty()) {
                        database.insert("CACHE", "null", cv);
                    } else {
                        database.delete("CACHE", "URL = ? and REQUEST = ? and ID = ? and METHOD = ?",
                                new String[]{String.valueOf(document.get_URL()), String.valueOf(document.get_REQUEST()), String.valueOf(document.get_ID()), String.valueOf(document.get_METHOD())});
                    }
                }
                else
                {
                    if (!document.get_RESPONSE().isEmpty()) {
                        // With the flag, the matching row is deleted before the insert below, so
                        // the document's values (cv) replace it.
                        if (forceupdateifchanged) {
                            try {
                                database.delete("CACHE", "URL = ? and REQUEST = ? and ID = ? and METHOD = ?",
                                        new String[]{String.valueOf(document.get_URL()), String.valueOf(document.get_REQUEST()), String.valueOf(document.get_ID()), String.valueOf(document.get_METHOD())});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                         // Without forceupdateifchanged nothing was deleted, so this insert adds a
                         // row beside the existing one.
                         if(!currentpost.get_RESPONSE().isEmpty())
                         database.insert("CACHE", "null", cv);
                    } else {
                        // An empty new response leaves the cache unchanged, and the caller
                        // receives the stored entry instead.
                        document=currentpost;
                    }
                }

            database.close();
        return document;
    }


    /**
     * Loads every row in cursor order; an empty table yields an empty list, not null.
     */
    public static List<CacheEntry> selectPosts(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getReadableDatabase();
    Cursor cursor = database.rawQuery("SELECT * FROM CACHE", null);
        Log.i("CACHE_ORM", "Loaded " + cursor.getCount() + " Posts...");
    List<CacheEntry> posts = new ArrayList<CacheEntry>();
        if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        CacheEntry document = fromCursor(cursor);

        posts.add(document);

        cursor.moveToNext();
    }
        Log.i("CACHE_ORM", "Posts loaded successfully.");
    }
        cursor.close();
        database.close();

        return posts;
}

    /**
     * Minute precision drops seconds on save, so a loaded date can be up to a minute earlier than
     * the one written. Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

}
