/*
 * Searches Z reports by date and number and lets the user drill into one. onCreate binds the
 * result list and loads the stored token and guide id. The search click sends these to
 * SearchZReport together with the typed fields. The callback fills the list and attaches click
 * handlers. A tap opens the report's details, and a long press offers its payments or refunds
 * screen; each screen is given the row's ZReportNo as an extra.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

public class ZReportSearchActivity extends AppCompatActivity {
    private ListView resultList;
    private String bearerToken;
    private String guideId;
    private String searchDate;
    private String searchDateAlt;
    private String reportNo;

    public void backPressed(View view)
    {
        super.onBackPressed();
    }

    public void btnZreportSearchClick(View view) {

        // The date field is read twice, so the same text is sent as both date arguments.
        searchDate = ((EditText) findViewById(R.id.edtZreportDate)).getText().toString();
        searchDateAlt = ((EditText) findViewById(R.id.edtZreportDate)).getText().toString();
        reportNo = ((EditText) findViewById(R.id.edtZreportNo)).getText().toString();

        // The arguments after the 0 follow in order: date, the same date again, report number and
        // guide id.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "SearchZReport", bearerToken, new ServiceCallback() {
            public CheckableListAdapter lvadapter;

            @Override
            public void callback() {
                if (returnAsJsonArray == null)
                    ServiceHelper.messagebox(ZReportSearchActivity.this,"SearchZReport Servis Hatas\u0131");
                // Each row map holds the three named fields; ZReportNo among them is what the
                // click handlers read back.
                lvadapter = new CheckableListAdapter(ZReportSearchActivity.this, returnAsJsonArray, R.layout.activity_zreportlistviewlayout, false, "ZReportNo", "ReportCreateDate", "CollectionStateDesc");
                resultList.setAdapter(lvadapter);
                resultList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                // The handlers are set again on each search, so they always read the adapter built
                // for the latest result.
                resultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position >= 0) {
                            // Positions match the adapter's list one to one because no header view
                            // is added to this list.
                            String zReportNo = lvadapter.list.get(position).get("ZReportNo");
                            Intent intent = new Intent(getBaseContext(), ZReportDetailActivity.class);
                            intent.putExtra("ZReportNo",zReportNo);
                            startActivity(intent);
                        }
                    }
                });
                // Returning true from a long press consumes it, so the plain click handler does
                // not also fire.
                resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position < 0)
                            return false;
                        else {
                            // Declared final so the dialog listener, which runs later, can capture
                            // it.
                            final String zReportNo = lvadapter.list.get(position).get("ZReportNo");
                            AlertDialog.Builder builder = new AlertDialog.Builder(ZReportSearchActivity.this);
                            builder.setTitle("Actions");
                            builder.setItems(new CharSequence[]
                                            {"Z Report Payments", "Z Report Refunds"},
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the index of the chosen item: 0 opens
                                            // payments and 1 opens refunds, and both pass the same
                                            // ZReportNo extra.
                                            switch (which) {
                                                case 0:
                                                    Intent intent = new Intent(getBaseContext(), ZReportPaymentActivity.class);
                                                    intent.putExtra("ZReportNo", zReportNo);
                                                    startActivity(intent);
                                                    break;
                                                case 1:
                                                    Intent intent2 = new Intent(getBaseContext(), ZReportRefundActivity.class);
                                                    intent2.putExtra("ZReportNo", zReportNo);
                                                    startActivity(intent2);
                                                    break;
                                            }
                                        }
                                    });
                            builder.create().show();
                            return true;
                        }
                    }
                });
            }
        }, 0, searchDate, searchDateAlt, reportNo, guideId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_zreportlayout);

        // Token and guide id are loaded here once, so every search reuses the values stored when
        // the screen opened.
        resultList = (ListView)findViewById(R.id.lstZreportSearch);
        bearerToken = PreferenceStore.getVariable(this.getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(this.getApplicationContext(), "guideid");
    }
}
