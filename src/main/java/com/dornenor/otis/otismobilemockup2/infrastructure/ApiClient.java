/*
 * getInstance builds the client once and returns the same one after that. base_url is read from
 * resources only at that point, and the context is not kept. ServiceHelper reaches WebServices
 * through here by reflection, and LoginActivity2 calls it directly for the token.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.content.Context;

import com.dornenor.uat.th.odzilla.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the process, built on first use against the base_url string
 * resource. All WebServices methods reply with a Call of JsonElement.
 */
public class ApiClient {

    private static ApiClient instance;

    private final WebServices webServices;

    private ApiClient(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        webServices = retrofit.create(WebServices.class);
    }

    /**
     * synchronized, so two threads asking at the same time still create only one client.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            // Only the application context is used, and only inside the constructor.
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    public WebServices getWebServices() {
        return webServices;
    }
}
