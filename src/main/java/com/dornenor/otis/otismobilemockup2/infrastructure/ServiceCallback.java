/*
 * One mutable object carries both the input and the result of a callback. The code that calls
 * callback() writes the relevant fields first: web replies, dialog answers, spinner selections or
 * form maps. Every writer shown does this on the main thread. One instance can be called many
 * times, for example by a spinner on each selection, and each call overwrites only the fields its
 * caller sets.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashMap;

/**
 * Listener handed to web calls, dialogs, spinners and list adapters. The caller of callback()
 * fills the public fields that apply to it just before calling it.
 */
public class ServiceCallback {

    public JsonArray returnAsJsonArray;
    public JsonElement returnAsJsonElement;
    public String valueReturnAsString;
    public String keyReturnAsString;
    public String areaReturnAsString;
    public boolean booleanvalue;
    public int returnAsInteger;
    public View view;
    public HashMap<String, String> hashmap;
    /**
     * Filled only by ResponseHandler.
     */
    public String bearer;

    /**
     * The default does nothing; callers override it, and a plain instance works where only a side
     * effect of the caller matters.
     */
    public void callback() {
    }
}
