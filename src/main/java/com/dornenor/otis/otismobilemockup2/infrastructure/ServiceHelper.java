/*
 * ServiceHelper keeps no state of its own. Everything lives in CacheStore, PreferenceStore,
 * SharedPreferences and app storage. Web calls go from callTokenedWebServiceMethod to
 * callWebServiceMethod, which finds a WebServices method by name and argument count, checks the
 * reply cache, calls Retrofit through ResponseHandler, and always answers through answer on the
 * main thread. The dialog helpers all start from dialog(), which finds the hosting Activity or
 * falls back to a toast. The spinner and list helpers share plainText as their one JSON-to-text
 * rule. The offline sale queue uses the same cache store as the replies and tells its rows apart
 * by the URL column.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenor.otis.otismobilemockup2.storage.CacheEntry;
import com.dornenor.otis.otismobilemockup2.storage.CacheStore;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.storage.TourBooking;
import com.dornenor.uat.th.odzilla.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

/**
 * Static helpers shared by the screens: web-service calls with a reply cache, dialogs, spinners
 * and lists, JSON conversions, the offline sale queue, files, dates and device information.
 */
public class ServiceHelper {

    /** METHOD column of cached replies; URL holds the method name and REQUEST the arguments. */
    private static final String CACHED_CALL = "CALL";

    /** URL column of the queued offline sales. */
    private static final String OFFLINE_SALE = "OFFLINESALE";

    // ---------------------------------------------------------------- web calls

    /**
     * As callWebServiceMethod, with bearer first. An empty bearer means the stored "bearer"
     * preference.
     */
    public static void callTokenedWebServiceMethod(Context ctx, String bearer, String method, ServiceCallback cb, int cacheMinutes, String... args) {
        // For example, DummyComboActivity passes "" and so sends the token that LoginActivity2
        // stored.
        if (bearer == null || bearer.isEmpty()) {
            bearer = PreferenceStore.getVariable(ctx, "bearer");
        }
        callWebServiceMethod(ctx, method, bearer, cb, cacheMinutes, args);
    }

    /**
     * Calls the WebServices method with this name and as many String parameters after the
     * Authorization header as args holds (a lone "" counts as none where the name has a form
     * without arguments), and hands the reply to cb on
     * the main thread. With cacheMinutes above 0 a cached reply younger than that answers without
     * the network, a fresh reply is cached, and a failed call falls back on the cached reply of
     * any age. No reply at all calls back with null fields.
     */
    public static void callWebServiceMethod(final Context ctx, final String method, String bearer, final ServiceCallback cb, final int cacheMinutes, String... args) {
        // For example, a call of GetMyInfo with the single argument "" finds a form without
        // arguments and sends none. A method without such a form gets "" as its one argument.
        if (args.length == 1 && "".equals(args[0])) {
            try {
                findWebServiceMethod(method, 0);
                args = new String[0];
            } catch (NoSuchMethodException e) {
                // no form without arguments: "" is sent as the one argument
            }
        }
        // This text is the cache key next to the method name. For example, the args 12 and 5 give
        // "12|5", and no args give "".
        final String request = TextUtils.join("|", args);
        // A cacheMinutes of 0 or less skips the cache completely: nothing is looked up, nothing is
        // stored, and there is no fallback.
        final CacheEntry cached = cacheMinutes > 0 ? CacheStore.selectPost(ctx, method, CACHED_CALL, request) : null;
        // The multiplier is a long, so large minute counts do not overflow int. For example, 5
        // minutes is 300000 ms. An entry without an update date is never fresh but can still serve
        // as the fallback.
        if (cached != null && cached.get_LUPDATEDATE() != null
                && System.currentTimeMillis() - cached.get_LUPDATEDATE().getTime() < cacheMinutes * 60000L) {
            answer(cb, cached.get_RESPONSE());
            return;
        }
        // Kept before the network call so that a failure can still answer with a reply of any age.
        final String fallback = cached == null ? null : cached.get_RESPONSE();
        try {
            // The Authorization value goes first, then the args. For example, "Bearer x" with 12
            // and 5 invokes a method with three parameters, which findWebServiceMethod matched as
            // arity 2.
            Object[] params = new Object[args.length + 1];
            params[0] = bearer;
            System.arraycopy(args, 0, params, 1, args.length);
            @SuppressWarnings("unchecked")
            Call<JsonElement> call = (Call<JsonElement>) findWebServiceMethod(method, args.length)
                    .invoke(ApiClient.getInstance(ctx).getWebServices(), params);
            // ResponseHandler already delivers on the main thread, and answer posts once more, so
            // cb runs on a later turn of the main loop.
            call.enqueue(new ResponseHandler(method, new ServiceCallback() {
                public void callback() {
                    // A JsonNull from an empty success body becomes the text "null". That text is
                    // cached and parsed back as JsonNull, while a failure gives null here.
                    String reply = returnAsJsonElement == null ? null : returnAsJsonElement.toString();
                    if (reply != null && cacheMinutes > 0) {
                        // Only fresh network replies are stored; fallback answers are never
                        // written back.
                        CacheStore.insertPost(ctx, new CacheEntry(method, CACHED_CALL, request, reply), cacheMinutes, true);
                    }
                    // A failure with no cached entry answers null, so cb sees null
                    // returnAsJsonElement and returnAsJsonArray.
                    answer(cb, reply != null ? reply : fallback);
                }
            }));
        } catch (Exception e) {
            // Lookup and invoke errors, such as no method with this name and argument count, are
            // also answered from the fallback, still on the main thread.
            e.printStackTrace();
            answer(cb, fallback);
        }
    }

    private static Method findWebServiceMethod(String name, int arity) throws NoSuchMethodException {
        // The first public method with this name and parameter count is used.
        for (Method m : WebServices.class.getMethods()) {
            // One extra parameter for the Authorization header that every WebServices method takes
            // first.
            if (m.getName().equals(name) && m.getParameterTypes().length == arity + 1) {
                return m;
            }
        }
        throw new NoSuchMethodException("WebServices." + name + " with " + arity + " arguments");
    }

    /**
     * Parses the reply text afresh, so every callback gets its own JSON objects.
     */
    private static void answer(final ServiceCallback cb, final String reply) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Only the two JSON fields are set; bearer is left untouched here, so only
                // ResponseHandler ever fills it.
                JsonElement element = reply == null ? null : JsonParser.parseString(reply);
                cb.returnAsJsonElement = element;
                cb.returnAsJsonArray = element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
                cb.callback();
            }
        });
    }

    // ---------------------------------------------------------------- offline sale queue

    /**
     * Queues a sale. Its ID is above every ID in the cache, so deleting it touches no other row.
     */
    public static void addOfflineTourSale(Context ctx, String saleJson) {
        // For example, cache IDs 3, 7 and 12 give 13, and an empty cache gives 1. All rows are
        // scanned, not only queued sales.
        long id = 0;
        for (CacheEntry entry : CacheStore.selectPosts(ctx)) {
            id = Math.max(id, entry.get_ID());
        }
        id++;
        // The ID text goes in the REQUEST column and the sale JSON in the RESPONSE column.
        CacheEntry sale = new CacheEntry(OFFLINE_SALE, "POST", String.valueOf(id), saleJson);
        sale.set_ID(id);
        CacheStore.insertPost(ctx, sale, 0, false);
    }

    /**
     * The oldest queued sale (its RESPONSE is the sale JSON), or null when none is queued.
     */
    public static CacheEntry getOfflineTourSale(Context ctx) {
        CacheEntry oldest = null;
        for (CacheEntry entry : CacheStore.selectPosts(ctx)) {
            // Rows of other kinds are skipped by the URL check; among queued sales, the lowest ID
            // wins. For example, queued IDs 9 and 4 return 4.
            if (OFFLINE_SALE.equals(entry.get_URL()) && (oldest == null || entry.get_ID() < oldest.get_ID())) {
                oldest = entry;
            }
        }
        return oldest;
    }

    public static void deleteOfflineTourSale(Context ctx, CacheEntry sale) {
        CacheStore.deletePost(ctx, sale);
    }

    // ---------------------------------------------------------------- dialogs

    private static Activity activityOf(Context ctx) {
        // Follows the wrapper chain until it reaches an Activity, and gives null once a context is
        // not a wrapper, as with the application context.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /**
     * A dialog builder on ctx's Activity. Without an Activity (the application context) no dialog
     * can be shown, so the text is shown as a toast and null comes back.
     */
    private static AlertDialog.Builder dialog(Context ctx, String text) {
        Activity activity = activityOf(ctx);
        if (activity == null) {
            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
            return null;
        }
        // Not cancelable, so Back or a tap outside the dialog does not close it; only the buttons
        // do.
        return new AlertDialog.Builder(activity).setCancelable(false);
    }

    public static void messagebox(Context ctx, String message) {
        messagebox(ctx, message, null);
    }

    /**
     * Shows the message; cb, when given, is called after OK.
     */
    public static void messagebox(Context ctx, String message, final ServiceCallback cb) {
        AlertDialog.Builder builder = dialog(ctx, message);
        if (builder == null) {
            // No dialog can be shown, so the toast stands in for it and cb runs at once, letting
            // the caller's next step go on.
            if (cb != null) cb.callback();
            return;
        }
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (cb != null) cb.callback();
            }
        }).show();
    }

    /**
     * Shows rows[position] in the given layout: each value goes to the TextView tagged with its key.
     */
    public static void messagebox(Context ctx, int layoutId, ArrayList<HashMap<String, String>> rows, int position) {
        HashMap<String, String> row = rows.get(position);
        // The row's text is used only for the toast fallback.
        AlertDialog.Builder builder = dialog(ctx, row.toString());
        if (builder == null) return;
        View view = LayoutInflater.from(activityOf(ctx)).inflate(layoutId, null);
        for (Map.Entry<String, String> field : row.entrySet()) {
            // Matches tags equal to the row key. Keys without a tagged TextView are skipped, and
            // tagged TextViews without a key keep the layout's text.
            View target = view.findViewWithTag(field.getKey());
            if (target instanceof TextView) {
                ((TextView) target).setText(field.getValue());
            }
        }
        builder.setView(view).setPositiveButton("OK", null).show();
    }

    /**
     * Yes/No question: booleanvalue is the answer, cb is called on both.
     */
    public static void confirmbox(Context ctx, String message, final ServiceCallback cb) {
        AlertDialog.Builder builder = dialog(ctx, message);
        // Without an Activity only the toast appears, and cb is never called, so neither answer is
        // given.
        if (builder == null) return;
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes gives true; No gives false.
                cb.booleanvalue = which == DialogInterface.BUTTON_POSITIVE;
                cb.callback();
            }
        };
        builder.setMessage(message).setPositiveButton("Yes", answer).setNegativeButton("No", answer).show();
    }

    /**
     * Two actions and Cancel: label1 calls answerCb with booleanvalue true, Cancel calls it with
     * false, and label2 calls actionCb (the long-press menu of the shop steps: label1 is the
     * favourite toggle, label2 "Delete Step").
     */
    public static void confirmbox(Context ctx, String title, String message, String label1, String label2, final ServiceCallback actionCb, final ServiceCallback answerCb) {
        AlertDialog.Builder builder = dialog(ctx, message);
        if (builder == null) return;
        DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Positive (label1) goes to answerCb with true, negative (label2) goes to actionCb
                // with true, and neutral (Cancel) goes to answerCb with false.
                ServiceCallback cb = which == DialogInterface.BUTTON_NEGATIVE ? actionCb : answerCb;
                cb.booleanvalue = which != DialogInterface.BUTTON_NEUTRAL;
                cb.callback();
            }
        };
        builder.setTitle(title).setMessage(message).setPositiveButton(label1, choice)
                .setNegativeButton(label2, choice).setNeutralButton("Cancel", choice).show();
    }

    /**
     * Shows the picture; OK calls cb with booleanvalue true.
     */
    public static void confirmboximg(Context ctx, Bitmap picture, final ServiceCallback cb) {
        AlertDialog.Builder builder = dialog(ctx, "");
        // Without an Activity, cb is never called.
        if (builder == null) return;
        ImageView image = new ImageView(ctx);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(picture);
        builder.setView(image).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cb.booleanvalue = true;
                cb.callback();
            }
        }).show();
    }

    /**
     * Voucher menu. Print (left out when printing is not enabled): booleanvalue true, value "".
     * Copy: true, value = voucherNo. Note: false, value = the note, key = saleId. Cancel: false,
     * value null.
     */
    public static void confirmcopyboxnew(Context ctx, String message, boolean enabled, final String voucherNo, final String note, final String saleId, final ServiceCallback cb) {
        AlertDialog.Builder builder = dialog(ctx, message);
        if (builder == null) return;
        final List<String> options = new ArrayList<String>();
        // Leaving Print out shifts the indices, so the click handler looks the label up in options
        // instead of relying on fixed positions.
        if (enabled) options.add("Print");
        options.add("Copy");
        options.add("Note");
        options.add("Cancel");
        builder.setTitle(message).setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For example, without Print, index 0 is "Copy": booleanvalue true, with voucherNo
                // as the value.
                String option = options.get(which);
                cb.booleanvalue = option.equals("Print") || option.equals("Copy");
                cb.valueReturnAsString = option.equals("Print") ? "" : option.equals("Copy") ? voucherNo
                        : option.equals("Note") ? (note == null ? "" : note) : null;
                // The key is set for every option, not only Note.
                cb.keyReturnAsString = saleId;
                cb.callback();
            }
        }).show();
    }

    /**
     * Asks for one text (type "time": a time keyboard). OK calls cb with booleanvalue true and
     * the text in valueReturnAsString; Cancel calls nothing.
     */
    public static void editbox(Context ctx, String title, String type, final ServiceCallback cb) {
        AlertDialog.Builder builder = dialog(ctx, title);
        if (builder == null) return;
        final EditText input = new EditText(ctx);
        // Any type other than "time" gets a plain text keyboard.
        input.setInputType("time".equals(type) ? InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME : InputType.TYPE_CLASS_TEXT);
        // Cancel has no listener and only closes the dialog, so cb is not called.
        builder.setTitle(title).setView(input).setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cb.booleanvalue = true;
                        cb.valueReturnAsString = input.getText().toString();
                        cb.callback();
                    }
                }).show();
    }

    /**
     * Shows the given form layout. OK calls cb with booleanvalue true and hashmap holding each
     * tagged EditText's text and tagged Spinner's selected item under its tag; Cancel calls nothing.
     */
    public static void insertbox(Context ctx, String title, int layoutId, final ServiceCallback cb) {
        AlertDialog.Builder builder = dialog(ctx, title);
        if (builder == null) return;
        final View form = LayoutInflater.from(activityOf(ctx)).inflate(layoutId, null);
        builder.setTitle(title).setView(form).setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A new map on each OK, so values from an earlier submit do not carry
                        // over.
                        cb.hashmap = new HashMap<String, String>();
                        collectInputs(form, cb.hashmap);
                        cb.booleanvalue = true;
                        cb.callback();
                    }
                }).show();
    }

    private static void collectInputs(View view, HashMap<String, String> values) {
        // Only String tags count; untagged views and views with other tag types are passed through
        // to their children.
        if (view.getTag() instanceof String) {
            String key = (String) view.getTag();
            if (view instanceof EditText) {
                values.put(key, ((EditText) view).getText().toString());
            } else if (view instanceof Spinner) {
                Object item = ((Spinner) view).getSelectedItem();
                // A spinner with nothing selected gives "".
                values.put(key, item == null ? "" : item.toString());
            }
        }
        // Depth-first over the whole form; when two inputs share a tag, the one visited later
        // overwrites the earlier.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectInputs(group.getChildAt(i), values);
            }
        }
    }

    // ---------------------------------------------------------------- spinners and lists

    public static void fillSpinner(Context ctx, String hint, Spinner spinner, JsonArray data, ServiceCallback cb) {
        // Uses the "Value" and "Text" fields that the select-list services return, with no
        // preselection and no filter.
        fillSpinner(ctx, hint, null, spinner, data, "Value", "Text", cb, null);
    }

    public static void fillSpinner(Context ctx, String hint, Spinner spinner, JsonArray data, String keyField, String textField, ServiceCallback cb) {
        fillSpinner(ctx, hint, null, spinner, data, keyField, textField, cb, null);
    }

    public static void fillSpinner(Context ctx, String hint, String selectedKey, Spinner spinner, JsonArray data, String keyField, String textField, ServiceCallback cb) {
        fillSpinner(ctx, hint, selectedKey, spinner, data, keyField, textField, cb, null);
    }

    /**
     * Row 0 is the hint (key "", area "0"), then the rows of data whose text contains filter
     * (ignoring case). Each selection, the first included, fills keyReturnAsString,
     * valueReturnAsString and areaReturnAsString (a hotel row's "Area", "0" without one) and calls
     * cb. The row with selectedKey is preselected.
     */
    public static void fillSpinner(Context ctx, String hint, String selectedKey, Spinner spinner, JsonArray data, String keyField, String textField, final ServiceCallback cb, String filter) {
        final List<String> keys = new ArrayList<String>();
        final List<String> texts = new ArrayList<String>();
        final List<String> areas = new ArrayList<String>();
        // The hint takes index 0 in all three lists, so a spinner position indexes keys, texts and
        // areas alike.
        keys.add("");
        texts.add(hint);
        areas.add("0");
        if (data != null) {
            for (JsonElement element : data) {
                // Every element must be a JSON object.
                JsonObject row = element.getAsJsonObject();
                String text = plainText(row.get(textField));
                // Only the text field is filtered; a row whose key matches but whose text does not
                // is left out.
                if (contains(text, filter)) {
                    keys.add(plainText(row.get(keyField)));
                    texts.add(text);
                    // For example, a hotel row with Area 14 gives "14", and a row without Area
                    // gives "0", the same as the hint.
                    areas.add(row.has("Area") ? plainText(row.get("Area")) : "0");
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinner.getContext(), android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cb.keyReturnAsString = keys.get(position);
                cb.valueReturnAsString = texts.get(position);
                cb.areaReturnAsString = areas.get(position);
                cb.callback();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // For example, keys "", "7", "9" with selectedKey "9" give 2. A missing key gives -1 and
        // the hint stays selected.
        int selected = selectedKey == null || selectedKey.isEmpty() ? -1 : keys.indexOf(selectedKey);
        if (selected > 0) {
            spinner.setSelection(selected);
        }
    }

    private static boolean contains(String text, String filter) {
        // An empty or null filter keeps everything. Otherwise the match is a case-insensitive
        // substring, so "SUN" matches "Hotel Sun".
        return filter == null || filter.isEmpty() || text.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * A JSON value as plain text: strings unquoted, numbers as written, null or missing as "",
     * objects and arrays as JSON.
     */
    private static String plainText(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Every field of every object of data, as plain text; a null array gives an empty list.
     */
    public static ArrayList<HashMap<String, String>> convertJSONtoList(JsonArray data) {
        // The same as the one-argument fillListData; both exist for callers that use either name.
        return fillListData(data, null, null);
    }

    public static ArrayList<HashMap<String, String>> fillListData(JsonArray data) {
        return fillListData(data, null, null);
    }

    public static ArrayList<HashMap<String, String>> fillListData(JsonArray data, String[] keys) {
        return fillListData(data, keys, null);
    }

    /**
     * The public fields named by keys of each object (numbers as String.valueOf gives them).
     */
    public static ArrayList<HashMap<String, String>> fillListData(List<?> objects, String[] keys) {
        // Gson serializes each object's fields, so keys must be field names. A field Gson leaves
        // out gives "".
        return fillListData(new Gson().toJsonTree(objects).getAsJsonArray(), keys, null);
    }

    /**
     * One row per object of data with the given keys (all of the object's keys when keys is null),
     * values as plain text. With a filter, only rows with a value containing it (ignoring case).
     */
    public static ArrayList<HashMap<String, String>> fillListData(JsonArray data, String[] keys, String filter) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // A null array gives an empty list, not null.
        if (data == null) return rows;
        for (JsonElement element : data) {
            JsonObject object = element.getAsJsonObject();
            HashMap<String, String> row = new HashMap<String, String>();
            if (keys == null) {
                for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                    row.put(field.getKey(), plainText(field.getValue()));
                }
            } else {
                for (String key : keys) {
                    // A missing key still gets "", so every row has every requested key.
                    row.put(key, plainText(object.get(key)));
                }
            }
            // For example, the filter "ist" keeps a row when any of its values contains it in any
            // case.
            boolean kept = filter == null || filter.isEmpty();
            for (String value : row.values()) {
                kept = kept || contains(value, filter);
            }
            if (kept) rows.add(row);
        }
        return rows;
    }

    public static JsonArray convertKeyValuesToJsonArray(ArrayList<HashMap<String, String>> rows) {
        JsonArray array = new JsonArray();
        for (HashMap<String, String> row : rows) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, String> field : row.entrySet()) {
                // Each value becomes a JSON string, so a row read from a number comes back as a
                // string.
                object.addProperty(field.getKey(), field.getValue());
            }
            array.add(object);
        }
        return array;
    }

    // ---------------------------------------------------------------- app, settings, device

    public static String getApplicationVersion(Context ctx) {
        try {
            // An unknown package gives "".
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Call before setContentView: the dark theme when the prefDayMode setting is on.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        // Must run before setContentView, because the theme applies when the layout is inflated.
        activity.setTheme(getPreferenceBoolean(activity, "prefDayMode") ? R.style.AppThemeDark : R.style.AppTheme);
    }

    /**
     * A boolean of the default SharedPreferences (the settings screen), false when unset.
     */
    public static boolean getPreferenceBoolean(Context ctx, String key) {
        // Reads the same file and key that SettingsActivity writes.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, false);
    }

    private static NetworkInfo activeNetwork(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when any network connection is up.
     */
    public static boolean checkMobileInternetConn(Context ctx) {
        NetworkInfo network = activeNetwork(ctx);
        return network != null && network.isConnected();
    }

    /**
     * "WIFI", "MOBILE" etc., or "NONE" without a connection.
     */
    public static String getInternetType(Context ctx) {
        NetworkInfo network = activeNetwork(ctx);
        // getTypeName of the active network, for example "WIFI".
        return network == null ? "NONE" : network.getTypeName();
    }

    /**
     * A word for a measured speed in kilobytes per second.
     */
    public static String getConnectionQuality(int kbps) {
        // For example, 300 gives MODERATE and exactly 2000 gives EXCELLENT; each bound belongs to
        // the band above it.
        if (kbps < 150) return "POOR";
        if (kbps < 550) return "MODERATE";
        if (kbps < 2000) return "GOOD";
        return "EXCELLENT";
    }

    public static String getDeviceId(Context ctx) {
        // The ANDROID_ID value from Settings.Secure.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ---------------------------------------------------------------- files and pictures

    /**
     * Appends "yyyy-MM-dd HH:mm:ss tag line" to the file at path.
     */
    public static void addFile(Context ctx, String path, String tag, String line) {
        // Locale.ENGLISH keeps the timestamp in ASCII digits.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        // The second argument means append, and the writer is closed even on error. A failure is
        // only printed, and the line is lost.
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(now + " " + tag + " " + line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the app-private file name; "" on success, else the error text.
     */
    public static String saveFile(Context ctx, String name, String content) {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE)) {
            // UTF-8 on write matches the UTF-8 decode in loadFile, so saved text reads back the
            // same.
            out.write(content.getBytes("UTF-8"));
            return "";
        } catch (IOException e) {
            return "Cannot save " + name + ": " + e;
        }
    }

    /**
     * The app-private file name, or "ERR: " and the error.
     */
    public static String loadFile(Context ctx, String name) {
        try (InputStream in = ctx.openFileInput(name)) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which stops the loop; data is copied in 8 KB
            // chunks.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                content.write(buffer, 0, n);
            }
            return content.toString("UTF-8");
        } catch (IOException e) {
            // A missing file also ends here; callers tell errors apart by the "ERR: " prefix.
            return "ERR: " + e;
        }
    }

    /**
     * Downloads a picture; null on any failure. Not for the main thread.
     */
    public static Bitmap getBitmapFromURL(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // The stream is closed by try-with-resources, and the finally disconnects even if
            // decoding throws.
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot read as a picture.
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the picture as PNG under the external storage root; a null picture writes nothing.
     */
    public static void writeBitmapToSD(String name, Bitmap picture) {
        if (picture == null) return;
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The picture written by writeBitmapToSD, or null.
     */
    public static Bitmap loadImageFromSD(String name) {
        // decodeFile gives null when the file is missing or unreadable.
        return BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), name).getPath());
    }

    // ---------------------------------------------------------------- printing

    /**
     * Black text (size 10 x scale, one row per line) on the given drawable, with padding pixels
     * around it; null when the bitmap cannot be made.
     */
    public static Bitmap drawTextToBitmap(Context ctx, int backgroundRes, String text, int padding, float scale) {
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            // For example, a scale of 2 gives 20-pixel text.
            paint.setTextSize(10 * scale);
            String[] lines = text.split("\n");
            // The width starts at 1, so text made only of empty lines still makes a bitmap at
            // least 1 + 2 × padding wide.
            float width = 1;
            for (String line : lines) {
                width = Math.max(width, paint.measureText(line));
            }
            // Lines are spaced at 1.25 times the text size; for example, size 20 gives 25 pixels
            // per line.
            float lineHeight = paint.getTextSize() * 1.25f;
            // For example, three lines at 25 pixels with padding 4 give a height of ceil(75) + 8 =
            // 83.
            Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + 2 * padding,
                    (int) Math.ceil(lineHeight * lines.length) + 2 * padding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White is painted first, so transparent parts of the drawable end up white, which
            // extractGraphicsDataForCPCL reads as light.
            canvas.drawColor(Color.WHITE);
            Drawable background = ContextCompat.getDrawable(ctx, backgroundRes);
            if (background != null) {
                background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                background.draw(canvas);
            }
            for (int i = 0; i < lines.length; i++) {
                // y is a baseline, so the text size is added to place the top of line i at padding
                // + i × lineHeight. For example, the first baseline is at 4 + 20 = 24.
                canvas.drawText(lines[i], padding, padding + i * lineHeight + paint.getTextSize(), paint);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The CPCL "EG widthBytes height x y hexdata" command for the picture, one bit per pixel, dark
     * pixels set, rows padded to whole bytes; "" for no picture.
     */
    public static String extractGraphicsDataForCPCL(Bitmap picture, int x, int y) {
        if (picture == null) return "";
        int width = picture.getWidth();
        int height = picture.getHeight();
        // Rounded up to whole bytes; for example, a width of 10 gives 2 bytes per row.
        int widthBytes = (width + 7) / 8;
        StringBuilder command = new StringBuilder("EG " + widthBytes + " " + height + " " + x + " " + y + " ");
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < widthBytes; b++) {
                int bits = 0;
                // The width check stops at the last real pixel, so the padding bits of a partial
                // byte stay 0, which means not printed.
                for (int bit = 0; bit < 8 && b * 8 + bit < width; bit++) {
                    int pixel = picture.getPixel(b * 8 + bit, row);
                    // A weighted brightness from 0 to 255. For example, pure red gives 255 × 299 /
                    // 1000 = 76, which is dark.
                    int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    // Pixels at alpha 127 or below count as light whatever their colour.
                    if (Color.alpha(pixel) > 127 && luminance < 128) {
                        // The leftmost pixel of each byte takes the highest bit; for example,
                        // pixels 0 and 2 dark give 0xA0.
                        bits |= 0x80 >> bit;
                    }
                }
                // Every byte becomes exactly two uppercase hex digits, so 0x0A is written "0A".
                command.append(Character.toUpperCase(Character.forDigit(bits >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(bits & 15, 16)));
            }
        }
        // CRLF ends the command line.
        return command.append("\r\n").toString();
    }

    /**
     * The extras as a JSON object text of key to value text; arraytoBundle reads it back (and the
     * Record of GetMobileVoucher, which has the same form) as String extras.
     */
    public static String bundletoArray(Bundle extras) {
        JsonObject object = new JsonObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // String.valueOf turns any value into text, so an int extra of 5 comes back from
                // arraytoBundle as the string "5".
                object.addProperty(key, value == null ? "" : String.valueOf(value));
            }
        }
        return object.toString();
    }

    public static Bundle arraytoBundle(String extras) {
        Bundle bundle = new Bundle();
        // Every value is stored with putString via plainText, so numbers and booleans become
        // strings and nested objects become JSON text.
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(extras).getAsJsonObject().entrySet()) {
            bundle.putString(field.getKey(), plainText(field.getValue()));
        }
        return bundle;
    }

    /**
     * The next voucher number: the "vouchercounter" preference plus one, which is stored.
     */
    public static String generateCounter(Context ctx) {
        // Read, add one, then store, so each call hands out a new number even if the caller drops
        // it.
        int next = PreferenceStore.getVariableInt(ctx, "vouchercounter") + 1;
        PreferenceStore.setVariableInt(ctx, "vouchercounter", next);
        return String.valueOf(next);
    }

    /**
     * UAE, GR and ES builds number their invoices from the same counter.
     */
    public static String generateInvoiceCounter(Context ctx) {
        // Shares the vouchercounter value, so invoice and voucher numbers come from one sequence.
        return generateCounter(ctx);
    }

    // ---------------------------------------------------------------- tours, dates, text

    /**
     * Offline tour search over the saved tours: those whose TourDate ("yyyy-MM-dd…") falls from
     * start to end ("M-d-yyyy"), and, where a tour names them, with HotelId hotelKey and MarketId
     * marketKey.
     */
    public static JsonArray searchToursFromJsonArray(JsonArray tours, String start, String end, String hotelKey, String marketKey) {
        JsonArray found = new JsonArray();
        // The range bounds use month-day-year with dashes, unlike the year-first tour dates.
        SimpleDateFormat range = new SimpleDateFormat("M-d-yyyy", Locale.ENGLISH);
        SimpleDateFormat tourDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date from = range.parse(start);
            Date to = range.parse(end);
            for (JsonElement element : tours) {
                JsonObject tour = element.getAsJsonObject();
                // parse reads only the leading text, so a TourDate with a time part after the day
                // still works.
                Date date = tourDate.parse(plainText(tour.get("TourDate")));
                // Both ends are included.
                if (!date.before(from) && !date.after(to)
                        && (!tour.has("HotelId") || plainText(tour.get("HotelId")).equals(hotelKey))
                        && (!tour.has("MarketId") || plainText(tour.get("MarketId")).equals(marketKey))) {
                    found.add(tour);
                }
            }
        } catch (ParseException e) {
            // One unreadable date, or an unreadable bound, ends the search; the tours matched
            // before it are still returned.
            e.printStackTrace();
        }
        return found;
    }

    /**
     * The age group ("CHD", "TDL", "INF" or "ADL") of a birthday against the tour's age bands;
     * the birthday is "d.M.yyyy" when dotted, else "yyyy-MM-dd" (isoDate). "ADL" when it can't
     * be read.
     */
    public static String calculateBirthday(TourBooking tour, String birthday, boolean dotted, boolean isoDate) {
        try {
            Calendar born = Calendar.getInstance();
            // The dotted form takes one- or two-digit day and month, for example "5.6" as well as
            // "05.06" before the year.
            born.setTime(new SimpleDateFormat(dotted ? "d.M.yyyy" : "yyyy-MM-dd", Locale.ENGLISH).parse(birthday));
            // Calendar months start at 0, so 1 is added to match getAge's 1–12 months.
            int age = getAge(born.get(Calendar.YEAR), born.get(Calendar.MONTH) + 1, born.get(Calendar.DAY_OF_MONTH));
            // Bands count only with an upper age above 0; child wins over toddler and infant.
            if (tour.ChildAge2 > 0 && age >= tour.ChildAge1 && age <= tour.ChildAge2) return "CHD";
            if (tour.ToodleAge2 > 0 && age >= tour.ToodleAge1 && age <= tour.ToodleAge2) return "TDL";
            if (tour.InfantAge2 > 0 && age >= tour.InfantAge1 && age <= tour.InfantAge2) return "INF";
        } catch (Exception e) {
            // no readable birthday: adult
        }
        return "ADL";
    }

    /**
     * Full years from the birth date (month 1-12) to today.
     */
    public static int getAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        int thisMonth = today.get(Calendar.MONTH) + 1;
        // For example, a year difference of 24 with the birthday five days ahead in the current
        // month gives 23.
        if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    /**
     * Money rounding: two decimals, halves up.
     */
    public static double newDecimalRound(double value) {
        // valueOf rounds from the shortest decimal text of the double, so 1.005 becomes 1.01
        // instead of the 1.00 its binary value would give.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static String convertTurkishToLatin(String text) {
        if (text == null) return null;
        // The two strings pair up by position, so both must keep the same length and order.
        String turkish = "çÇğĞıİöÖşŞüÜ";
        String latin = "cCgGiIoOsSuU";
        for (int i = 0; i < turkish.length(); i++) {
            text = text.replace(turkish.charAt(i), latin.charAt(i));
        }
        return text;
    }

    /**
     * "d.M.yyyy" to "yyyy-MM-dd"; text in another form comes back unchanged.
     */
    public static String convertfromDDMMYYYY(String date) {
        try {
            // For example, day.month.year with one- or two-digit parts becomes a four-digit year,
            // then a two-digit month and day, joined by dashes.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new SimpleDateFormat("d.M.yyyy", Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
