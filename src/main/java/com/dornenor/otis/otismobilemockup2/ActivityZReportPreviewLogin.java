/*
 * Collects a username and password and sends them, with the stored bearer token and the stored
 * username, to the CreateZReport web service. The reply is parsed in the callback and shown in a
 * message box. Back navigation always opens ExpandableMenuActivity.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

public class ActivityZReportPreviewLogin extends AppCompatActivity {

    /**
     * Takes a View so it can act as a click handler, and delegates to onBackPressed so the
     * on-screen and hardware back paths behave the same.
     */
    public void backPressed(View v) {
        onBackPressed();
    }



    /**
     * super.onBackPressed() is not called, so back always starts the menu screen instead of
     * returning to whatever came before this screen.
     */
    @Override
    public void onBackPressed() {
        Intent previousActivity = new Intent(getApplicationContext(), ExpandableMenuActivity.class);
        startActivity(previousActivity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zreport_preview_login_layout);

    }




    /**
     * The stored username goes ahead of the typed username and password in the trailing arguments;
     * the outcome arrives later in the callback.
     */
    public void btnZReportPreviewLoginClick(View view) {
        final EditText usernameField = (EditText) findViewById(R.id.edtZReportPreviewLoginUsername);
        String typedUsername = usernameField.getText().toString();

        final EditText passwordField = (EditText) findViewById(R.id.edtZReportPreviewLoginPassword);
        String typedPassword = passwordField.getText().toString();

        String bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        String storedUsername = PreferenceStore.getVariable(getApplicationContext(), "username");

        ServiceHelper.callWebServiceMethod(getApplicationContext(), "CreateZReport", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                // A null reply counts as a service failure: a fixed error text is shown and
                // parsing is skipped.
                if (returnAsJsonElement == null) {
                    ServiceHelper.messagebox(ActivityZReportPreviewLogin.this, "CreateZReport Servis Hatas\u0131");
                    return;
                }
                // Only the exact string "true" counts as success, so "True" or "1" takes the
                // failure branch and shows the server's Message unchanged.
                String isSuccess = returnAsJsonElement.getAsJsonObject().get("IsSuccesful").getAsString();
                String message = returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                if (!isSuccess.equals("true")) {
                    ServiceHelper.messagebox(ActivityZReportPreviewLogin.this, message);
                } else {
                    ServiceHelper.messagebox(ActivityZReportPreviewLogin.this, "Successful:"+message);
                }
            }
        }, 0, storedUsername, typedUsername,typedPassword);


    }
}
