/*
 * Retrofit calls onResponse or onFailure, and both go through deliver, so the ServiceCallback sees
 * one shape of result however the call ended. ServiceHelper wraps it to feed its cache, and
 * LoginActivity2 uses it directly to read the token.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a web-service reply to a ServiceCallback on the main thread. A 2xx reply fills
 * returnAsJsonElement (JsonNull for a null body) and, for an array, returnAsJsonArray; a token
 * reply also fills bearer with the full Authorization value. A failure leaves all three null.
 */
public class ResponseHandler implements Callback<JsonElement> {

    private final ServiceCallback callback;

    /**
     * The name only labels the call where it is created; nothing reads it.
     */
    public ResponseHandler(String name, ServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
        JsonElement body = null;
        // A non-2xx reply is handled like a network failure, with body left null.
        if (response.isSuccessful()) {
            // An empty success body becomes JsonNull, so callers can tell it apart from a failure
            // (null).
            body = response.body() == null ? JsonNull.INSTANCE : response.body();
        }
        deliver(body);
    }

    @Override
    public void onFailure(Call<JsonElement> call, Throwable t) {
        deliver(null);
    }

    private void deliver(final JsonElement body) {
        // Retrofit on a plain JVM calls back on its own thread, so the main looper is always used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.returnAsJsonElement = body;
                // For example, a body that is an object leaves returnAsJsonArray null.
                callback.returnAsJsonArray = body != null && body.isJsonArray() ? body.getAsJsonArray() : null;
                JsonObject token = body != null && body.isJsonObject() ? body.getAsJsonObject() : null;
                // For example, {"access_token":"abc"} gives "Bearer abc". A reply without
                // access_token sets bearer to null, clearing any earlier value.
                callback.bearer = token != null && token.has("access_token") ? "Bearer " + token.get("access_token").getAsString() : null;
                callback.callback();
            }
        });
    }
}
