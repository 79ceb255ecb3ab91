/*
 * Reads and writes single string settings; an int is stored as its decimal text and parsed back on
 * read.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's named settings, kept as text in one SharedPreferences file. A key never written
 * reads as "" (or 0 as an int).
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "odzilla";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getVariable(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setVariable(Context context, String key, String value) {
        // apply writes to disk in the background, while the next read in this process already sees
        // the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getVariableInt(Context context, String key) {
        // Anything that is not a whole number reads as 0, for example "" or "1.5"; "42" reads as
        // 42.
        try {
            return Integer.parseInt(getVariable(context, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setVariableInt(Context context, String key, int value) {
        setVariable(context, key, String.valueOf(value));
    }
}
