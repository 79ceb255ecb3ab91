/*
 * Shows a preview of the current user's report as four lists filled from one web service reply.
 * onCreate reads the stored token and user name and binds the four ListViews. The search button
 * then calls GetReportPreview, and the callback splits the reply into four arrays. Each array is
 * shown with the same row layout but its own column keys. The create button opens a separate
 * screen instead of calling the service.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ZReportPreviewActivity extends Activity {

    private String bearerToken;
    private String reportDate;
    private String guideId;
    private String userName;
    private ListView lstZReport1;
    private ListView lstZReport2;
    private ListView lstZReport3;
    private ListView lstZReport4;

    /**
     * Delegates to the default back handling, which finishes this activity.
     */
    public void backPressed(View view) {
        super.onBackPressed();
    }

    public void btnDaiyRefundCreateClick(View view) {

            Intent intent = new Intent(getBaseContext(), ActivityZReportPreviewLogin.class);
            // The extra is an empty string, so the opened screen gets no ids to work with.
            intent.putExtra("ids", "");
            startActivity(intent);

    }

    public void btnDaiyRefundSearchClick(View view) {

            // userName is the only argument after the 0. The reply arrives in the callback's
            // returnAsJsonElement, and the lists are only changed once it does.
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetReportPreview", bearerToken, new ServiceCallback() {

                @Override
                public void callback() {
                    // A null reply only shows a message and leaves any lists from an earlier
                    // search in place.
                    if (returnAsJsonElement == null){
                        ServiceHelper.messagebox(ZReportPreviewActivity.this,"GetGuideDailyReport Is Empty");
                    } else {
                        // The reply must be an object holding all four keys as arrays. A missing
                        // key makes get return null, and the chained call then throws.
                        JsonArray previewData = returnAsJsonElement.getAsJsonObject().get("reportPreview").getAsJsonArray();
                        JsonArray totalData = returnAsJsonElement.getAsJsonObject().get("reportTotal").getAsJsonArray();
                        JsonArray refundData = returnAsJsonElement.getAsJsonObject().get("tourRefund").getAsJsonArray();
                        JsonArray hotelFlightData = returnAsJsonElement.getAsJsonObject().get("hotelAndFlight").getAsJsonArray();
                        // The trailing strings name the fields taken from each row object: six
                        // here, against three to five for the other lists, all shown with
                        // dailysalelistlayout1.
                        CheckableListAdapter lvadapter = new CheckableListAdapter(ZReportPreviewActivity.this, previewData, R.layout.dailysalelistlayout1, false, "SaleType", "PaymentType","SaleAmount","RefundAmount", "BalanceAmount", "CurrencyType");
                        lstZReport1.setAdapter(lvadapter);
                        // Multiple choice lets rows be checked independently; the same mode is set
                        // on all four lists.
                        lstZReport1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        lvadapter = new CheckableListAdapter(ZReportPreviewActivity.this, totalData, R.layout.dailysalelistlayout1, false, "PaymentType", "Amount", "CurrencyType");
                        lstZReport2.setAdapter(lvadapter);
                        lstZReport2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        lvadapter = new CheckableListAdapter(ZReportPreviewActivity.this, refundData, R.layout.dailysalelistlayout1, false, "PaymentType", "RefundTypeDesc", "RefundCount", "RefundAmount", "CurrencyType");
                        lstZReport3.setAdapter(lvadapter);
                        lstZReport3.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        lvadapter = new CheckableListAdapter(ZReportPreviewActivity.this, hotelFlightData, R.layout.dailysalelistlayout1, false, "HotelOrFlight", "PaymentType", "Count", "Amount", "CurrencyType");
                        lstZReport4.setAdapter(lvadapter);
                        lstZReport4.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    }
                }
            }, 0, userName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_zreport_preview_layout);

        bearerToken = PreferenceStore.getVariable(this.getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(this.getApplicationContext(), "guideid");
        userName = PreferenceStore.getVariable(this.getApplicationContext(), "username");
        // Formatted with an English locale so the digits and the yyyy-MM-dd pattern do not change
        // with the device language.
        reportDate =  new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        lstZReport1 = (ListView)findViewById(R.id.lstZReport1);
        lstZReport2 = (ListView)findViewById(R.id.lstZReport2);
        lstZReport3 = (ListView)findViewById(R.id.lstZReport3);
        lstZReport4 = (ListView)findViewById(R.id.lstZReport4);


    }
}
