/*
 * Adds no behaviour of its own: every constructor hands its arguments unchanged to
 * CheckableListAdapter. Rows come either from a JsonArray or from a caller-owned list of maps,
 * with or without a ServiceCallback.
 */
package com.dornenor.otis.otismobilemockup2.viewmodel;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Key/value rows shown in a given row layout, as CheckableListAdapter does: columns go to the
 * TextViews tagged "0", "1", ..., the optional CheckBox chk keeps checkstatus, and the listener
 * hears check changes and cell taps (view and returnAsInteger set first).
 */
public class KeyValueListAdapter extends CheckableListAdapter
{
    /**
     * Same as the next constructor, except that no ServiceCallback is passed on.
     */
    public KeyValueListAdapter(Activity activity, JsonArray result, int layoutId, boolean checkAvailable, String... columns)
    {
        super(activity, result, layoutId, checkAvailable, columns);
    }

    /**
     * The order of the columns varargs decides which key fills which tagged TextView, so
     * reordering it moves values between cells.
     */
    public KeyValueListAdapter(Activity activity, JsonArray result, int layoutId, boolean checkAvailable, ServiceCallback listener, String... columns)
    {
        super(activity, result, layoutId, checkAvailable, listener, columns);
    }

    /**
     * Keeps the caller's list object, so rows added to it later show after notifyDataSetChanged
     * (checkstatus is sized once, here).
     */
    public KeyValueListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int layoutId, boolean checkAvailable, ServiceCallback listener, String... columns)
    {
        super(activity, list, layoutId, checkAvailable, listener, columns);
    }
}
