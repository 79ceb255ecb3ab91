/*
 * Lists the payments of one Z report. onCreate reads the bearer token and the ZReportNo intent
 * extra, calls GetReportPayments, and on reply shows each payment row in a checkable list under a
 * column header.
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

public class ZReportPaymentActivity extends AppCompatActivity {

    private ListView paymentList;
    private String zReportNo, guideId, bearerToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.zreportpayment);

        bearerToken = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        zReportNo = getIntent().getStringExtra("ZReportNo");
        paymentList = (ListView) findViewById(R.id.lstZReport1);

        // calls GetReportPayments method and catches returned data
        ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetReportPayments",
                bearerToken, new ServiceCallback() {
            public CheckableListAdapter lvadapter;

            @Override
            public void callback() {
                // A null reply shows the error message and leaves the list empty.
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(ZReportPaymentActivity.this,
                            "SearchZReport Servis Hatası");
                } else {
                    // Each row shows the voucher number, sale date, payment type, amount, currency
                    // description and payment id from those JSON fields.
                    lvadapter = new CheckableListAdapter(ZReportPaymentActivity.this,
                            returnAsJsonArray, R.layout.zreportpaymentlist, false,
                            "VoucherNo", "SaleDate","PaymentType", "PaymentAmount",
                            "PaymentCurrencyDesc","PaymentId");

                    // The header is inflated only when none exists, so there is only ever one
                    // header. It is added before setAdapter, which older ListView versions require
                    // for addHeaderView.
                    if (paymentList.getHeaderViewsCount() == 0){
                        ViewGroup headerLayout = (ViewGroup) getLayoutInflater().inflate(
                                R.layout.zreportpaymentheader, paymentList, false);
                        paymentList.addHeaderView(headerLayout);
                    }
                    paymentList.setAdapter(lvadapter);
                    paymentList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                }
            }
        }, 5, zReportNo);
    }

    public void backPressed(View view) {
        super.onBackPressed();
    }
}
