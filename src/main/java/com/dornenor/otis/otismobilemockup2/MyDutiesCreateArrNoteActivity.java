/*
 * Lets the user write an arrival note for the reservation number passed in as IncResNo, and sends
 * it to the AddArrivalNoteforMobile service with the stored bearer token. onCreate only loads that
 * number and the token; btnSendClick reads the note and makes the call. The reply's Message is
 * shown in a dialog, and dismissing it returns RESULT_OK to the caller and closes the screen.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

public class MyDutiesCreateArrNoteActivity extends AppCompatActivity {
    private String bearerToken;
    private String incResNo;
    private String noteText;

    /**
     * Bound from the layout, and calls the base back handling directly.
     */
    public void backPressed(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_tour_sale_addnotes);
        incResNo = getIntent().getStringExtra("IncResNo");
        bearerToken = PreferenceStore.getVariable(getApplicationContext(), "bearer");
    }

    public void btnSendClick(View view) {
        TextView textView = (TextView) findViewById(R.id.txtWriteNotes);
        // Read at tap time, so edits made after an unanswered send go out with the next tap.
        noteText = textView.getText().toString();


        ServiceHelper.callWebServiceMethod(getApplicationContext(), "AddArrivalNoteforMobile", bearerToken, new ServiceCallback() {
            @Override
            public void callback() {
                // With no reply only an error box is shown, and no result is set.
                if (this.returnAsJsonElement == null) {
                    ServiceHelper.messagebox(MyDutiesCreateArrNoteActivity.this, "AddArrivalNoteforMobile Servis Hatas\u0131");
                } else {
                    String message = returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                    // The result is set and the screen closed once the user has read the reply.
                    // Without a reply the screen stays open, so the note can be sent again.
                    ServiceHelper.messagebox(MyDutiesCreateArrNoteActivity.this, message, new ServiceCallback() {
                        @Override
                        public void callback() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    super.callback();
                }
            }
        }, 0, incResNo, noteText);
    }
}
