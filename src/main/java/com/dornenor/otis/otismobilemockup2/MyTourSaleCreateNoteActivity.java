/*
 * Edits and sends the note of a tour sale. onCreate reads MultiSaleId and Note from the starting
 * Intent, shows the note in the text box and reads the bearer. btnSendClick takes the edited text
 * and sends it with the sale id to UpdateSaleNoteforMobile, then shows the reply's Message.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

public class MyTourSaleCreateNoteActivity extends AppCompatActivity {

    /**
     * multiSaleId and bearer are filled in onCreate; noteText is set only when Send is pressed.
     */
    private String multiSaleId, bearer, noteText;

    public void backPressed(View v) {super.onBackPressed();  }

    public void btnSendClick(View v) {
        TextView txtWriteNotes = (TextView) findViewById(R.id.txtWriteNotes);
        noteText = txtWriteNotes.getText().toString();

        ServiceHelper.callWebServiceMethod(getApplicationContext(), "UpdateSaleNoteforMobile", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonElement == null) {
                    ServiceHelper.messagebox(MyTourSaleCreateNoteActivity.this, "UpdateSaleNoteforMobile Servis Hatası");
                }
                else {
                    JsonObject reply = returnAsJsonElement.getAsJsonObject();
                    // A non-null reply must be a JSON object with a string Message field.
                    String returnMessage = reply.get("Message").getAsString();
                    ServiceHelper.messagebox(MyTourSaleCreateNoteActivity.this, returnMessage);
                    super.callback();
                }
            }}, 0, multiSaleId, noteText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_tour_sale_addnotes);

        multiSaleId = getIntent().getStringExtra("MultiSaleId");
        // This local only seeds the text box. It shadows the noteText field, which stays null
        // until Send.
        String noteText = getIntent().getStringExtra("Note");
        TextView txtWriteNotes = (TextView) findViewById(R.id.txtWriteNotes); txtWriteNotes.setText(noteText);

        bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
    }
}
