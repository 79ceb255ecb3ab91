/*
 * Login runs in two steps. A form-encoded password grant through ApiClient returns a token, which
 * ResponseHandler turns into a "Bearer …" value. GetMyInfo is then called with that value, and
 * only after it succeeds are the token and the user's fields written to PreferenceStore for the
 * other screens. The login screen then finishes, so Back from the menu does not return to it.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.infrastructure.ApiClient;
import com.dornenor.otis.otismobilemockup2.infrastructure.ResponseHandler;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

/**
 * Entry screen. Gets a token for the typed user, stores the user's record from GetMyInfo in the
 * preferences the other screens read, then opens the menu.
 */
public class LoginActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_login2);
    }

    public void btnLoginClick(View view) {
        String user = ((EditText) findViewById(R.id.edtUserName)).getText().toString().trim();
        // The password is not trimmed, so spaces are sent as typed, while the user name is
        // trimmed.
        String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        if (user.isEmpty() || password.isEmpty()) {
            ServiceHelper.messagebox(this, "Please enter user name and password");
            return;
        }
        // Same form as ExpandableMenuActivity.fetchToken; the reply's token comes back in bearer.
        ApiClient.getInstance(getApplicationContext()).getWebServices()
                .getTokenMobile("1", "application/x-www-form-urlencoded", "password", user, password, "")
                .enqueue(new ResponseHandler("", new ServiceCallback() {
                    public void callback() {
                        // ResponseHandler sets bearer only when the reply is a 2xx object with
                        // access_token; a wrong password, a network failure and a non-token reply
                        // all end here.
                        if (bearer == null || bearer.isEmpty()) {
                            ServiceHelper.messagebox(LoginActivity2.this, "Login failed: wrong user name or password, or no connection");
                        } else {
                            loadMyInfo(bearer);
                        }
                    }
                }));
    }

    /**
     * Stores the token and the user's record, then opens the menu.
     */
    private void loadMyInfo(final String token) {
        // Named token: inside the callback, bearer is the callback's own field.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetMyInfo", token, new ServiceCallback() {
            public void callback() {
                if (returnAsJsonElement == null || !returnAsJsonElement.isJsonObject()) {
                    ServiceHelper.messagebox(LoginActivity2.this, "GetMyInfo Servis Hatası");
                    return;
                }
                JsonObject info = returnAsJsonElement.getAsJsonObject();
                // Nothing is stored until GetMyInfo succeeds, so a failed login leaves the earlier
                // user's preferences in place.
                PreferenceStore.setVariable(getApplicationContext(), "bearer", token);
                PreferenceStore.setVariable(getApplicationContext(), "guideid", text(info, "GuideId"));
                PreferenceStore.setVariable(getApplicationContext(), "userdesc", text(info, "UserDesc"));
                PreferenceStore.setVariable(getApplicationContext(), "username", text(info, "UserName"));
                PreferenceStore.setVariable(getApplicationContext(), "phonenumber", text(info, "PhoneNumber"));
                PreferenceStore.setVariable(getApplicationContext(), "marketgroupid", text(info, "MarketGroupId"));
                // finish() removes the login screen from the back stack once the menu is started.
                startActivity(new Intent(getApplicationContext(), ExpandableMenuActivity.class));
                finish();
            }
        }, 0);
    }

    /** A field's text, "" when missing or null. */
    private static String text(JsonObject object, String key) {
        // getAsString on an object or array field would throw; only primitive fields are read.
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
