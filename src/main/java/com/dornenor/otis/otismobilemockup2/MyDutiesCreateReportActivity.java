/*
 * Collects a guide report for one duty and posts it to SaveGuideMeetingTimeAndRepot. onCreate
 * copies the work number, guide, type, optional report id and tour date from the launching intent
 * and loads the bearer token; btnSendClick reads both text fields and sends them together with
 * those values. The reply's Message is shown, but the screen stays open afterwards, so the caller
 * gets no result.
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

public class MyDutiesCreateReportActivity extends AppCompatActivity {
    /**
     * reportId stays null when the intent carries no id extra, and is passed to the service as it
     * is.
     */
    private String bearerToken, workNo, guide, notes, typeInt, reportId, tourDate;

    public void backPressed(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.mydutiescreatereportlayout);
        guide = getIntent().getStringExtra("Guide");
        typeInt = getIntent().getStringExtra("TypeInt");
        workNo = getIntent().getStringExtra("WorkNo");
        if (getIntent().hasExtra("id"))
            reportId = getIntent().getStringExtra("id");
        bearerToken = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        tourDate = getIntent().getStringExtra("TourDate");
    }

    public void btnSendClick(View view) {
        TextView txtWriteNotes = (TextView) findViewById(R.id.txtMyDutiesWriteNotes);
        // Single quotes are swapped for backticks before sending; for example, "guest's bag" goes
        // out as "guest`s bag".
        notes = txtWriteNotes.getText().toString().replace('\'', '`');
        TextView txtReport5Client = (TextView) findViewById(R.id.txtReportNote5);
        // Sent as typed, without the quote replacement that is applied to the notes.
        String endClient = txtReport5Client.getText().toString();
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "SaveGuideMeetingTimeAndRepot", bearerToken, new ServiceCallback() {
            @Override
            public void callback() {
                if (this.returnAsJsonElement == null) {
                    ServiceHelper.messagebox(MyDutiesCreateReportActivity.this, "SaveGuideMeetingTimeAndRepot Servis Hatas\u0131");
                } else {
                    String message = returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                    // Unlike the arrival-note screen, this message box has no follow-up, so the
                    // screen neither finishes nor sets a result.
                    ServiceHelper.messagebox(MyDutiesCreateReportActivity.this, message);
                    super.callback();
                }
            }
        }, 5, workNo, guide, typeInt, notes, "true", "1", endClient, "", reportId, tourDate);
    }
}
