/*
 * Lists the refunds of one Z report. The report number arrives as the ZReportNo intent extra, and
 * onCreate immediately calls GetReportRefunds with it and the stored bearer token. The reply array
 * fills the list with one row per refund under a column header.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

public class ZReportRefundActivity extends AppCompatActivity {

    private String zReportNo;
    private String bearerToken;
    private String guideId;
    private ListView reportListView;

    public void backPressed(View view)
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.zreportrefund);

        bearerToken = PreferenceStore.getVariable(this.getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(this.getApplicationContext(), "guideid");
        // Null when the extra is absent; the value is passed to the service unchanged.
        zReportNo = getIntent().getStringExtra("ZReportNo");
        reportListView = (ListView) findViewById(R.id.lstZReport1);
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetReportRefunds", bearerToken, new ServiceCallback() {
            public CheckableListAdapter lvadapter;
            @Override
            public void callback() {
                // On a null reply only an error message is shown and the list stays empty.
                if (returnAsJsonArray == null)
                    ServiceHelper.messagebox(ZReportRefundActivity.this,"SearchZReport Servis Hatas\u0131");
                else {
                    lvadapter = new CheckableListAdapter(ZReportRefundActivity.this, returnAsJsonArray, R.layout.zreportpaymentlist, false, "VoucherNo", "RefundDate", "RefundType", "RefundAmount", "RefundCurrencyDesc", "RefundId");
                    // The header is added only when none exists yet, so a repeated callback does
                    // not stack headers. It is also added before setAdapter, which older ListView
                    // versions require.
                    if (reportListView.getHeaderViewsCount()==0) {
                        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.zreportpaymentheader,reportListView,false);
                        reportListView.addHeaderView(header);
                    }
                    reportListView.setAdapter(lvadapter);
                    reportListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                }
            }
        }, 5, zReportNo);
    }
}
