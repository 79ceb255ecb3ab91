/*
 * Opening the screen runs the same refresh as the button, so the lists show today's figures at
 * once. One GetGuideDailyReport call, made with the stored token and guide ID, fills four
 * ListViews. ARRAYS, COLUMNS and LIST_IDS are read by the same index, so list i shows reply array
 * ARRAYS[i] with the fields COLUMNS[i] in view LIST_IDS[i].
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The guide's sales and refunds of today, from GetGuideDailyReport. The reply has the four arrays
 * of ZReportPreviewActivity and is shown the same way, one list per array.
 */
public class DailySaleActivity extends AppCompatActivity {

    /** Per list, in the same order: the reply array, the fields that fill a row, the ListView. */
    private static final String[] ARRAYS = {"reportPreview", "reportTotal", "tourRefund", "hotelAndFlight"};
    /**
     * Each inner array names the fields that CheckableListAdapter puts in a row. For example,
     * index 2 shows tourRefund rows with five fields in lstDailySale3. All three arrays must keep
     * the same length and order.
     */
    private static final String[][] COLUMNS = {
            {"SaleType", "PaymentType", "SaleAmount", "RefundAmount", "BalanceAmount", "CurrencyType"},
            {"PaymentType", "Amount", "CurrencyType"},
            {"PaymentType", "RefundTypeDesc", "RefundCount", "RefundAmount", "CurrencyType"},
            {"HotelOrFlight", "PaymentType", "Count", "Amount", "CurrencyType"}};
    private static final int[] LIST_IDS = {R.id.lstDailySale1, R.id.lstDailySale2, R.id.lstDailySale3, R.id.lstDailySale4};

    public void backPressed(View view) {
        super.onBackPressed();
    }

    public void btnDailySaleRefreshClick(View view) {
        String bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        String guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        // Locale.ENGLISH keeps the digits ASCII whatever the device language, so the service
        // always gets a four-digit year, then a two-digit month and a two-digit day, joined by
        // dashes.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        // Cache time 0, so every refresh asks the network.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetGuideDailyReport", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonElement == null || !returnAsJsonElement.isJsonObject()) {
                    ServiceHelper.messagebox(DailySaleActivity.this, "GetGuideDailyReport Is Empty");
                    return;
                }
                JsonObject report = returnAsJsonElement.getAsJsonObject();
                // One adapter per list, all using the same row layout, with the checkable mode set
                // to false.
                for (int i = 0; i < ARRAYS.length; i++) {
                    // A missing array gives null, which the adapter shows as an empty list.
                    ((ListView) findViewById(LIST_IDS[i])).setAdapter(new CheckableListAdapter(DailySaleActivity.this,
                            report.getAsJsonArray(ARRAYS[i]), R.layout.dailysalelistlayout1, false, COLUMNS[i]));
                }
            }
        }, 0, guideId, today);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_daily_sale);
        // The view argument is not read, so passing null is allowed.
        btnDailySaleRefreshClick(null);
    }
}
