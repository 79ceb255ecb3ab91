/*
 * Shows one Z report. onCreate takes the report number from the ZReportNo intent extra and asks
 * GetReportData for it with the saved bearer token. The reply object carries four arrays, shown in
 * four checkable lists, and header strings, shown in text views; all of them are also kept in
 * fields. The print button turns those fields into fixed-width lines joined by "<br><br>" and
 * hands them, with the header strings, to BtPrint6 as intent extras. Printing depends on
 * GetReportData having answered first. Until it has, previewData is null and only a toast appears.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint6;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

public class ZReportDetailActivity extends AppCompatActivity {

    /**
     * zReportNo is the number that was requested. zReportNumber is the number the service returns,
     * and it is the one that is shown and printed.
     */
    private String zReportNo,  bearerToken, guideId, reportDate, collector, createdUser, guide, zReportNumber;
    private ListView reportPreviewList, reportTotalList, tourRefundList, hotelFlightList;
    private TextView dateView, guideView, collectorView, creatorView, zReportNoView;
    /**
     * Set only from the GetReportData reply and read again by printReport, so the printed lines
     * use the same data the lists show.
     */
    private JsonArray previewData, totalData, hotelFlightData, refundData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.zreportdetaillayout);

        bearerToken = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        // getStringExtra returns null when the extra is absent, and that value is passed on as the
        // service argument.
        zReportNo = getIntent().getStringExtra("ZReportNo");

        //List to show report details
        reportPreviewList = (ListView) findViewById(R.id.lstZReport1);
        reportTotalList = (ListView) findViewById(R.id.lstZReport2);
        tourRefundList = (ListView) findViewById(R.id.lstZReport3);
        hotelFlightList = (ListView) findViewById(R.id.lstZReport4);
        dateView = (TextView) findViewById(R.id.txtZreportDetailDate);
        zReportNoView = (TextView) findViewById(R.id.txtZreportDetailZreportNo);
        guideView = (TextView) findViewById(R.id.txtZreportDetailGuide);
        collectorView = (TextView) findViewById(R.id.txtZreportDetailCollector);
        creatorView = (TextView) findViewById(R.id.txtZreportDetailCreator);

        //calls GetReportData method and catches returned data
        ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetReportData", bearerToken,
                new ServiceCallback() {
                    // One field is reused for all four adapters. Each ListView keeps the adapter
                    // it was given, so reassigning the field does not affect lists already set.
                    public CheckableListAdapter lvadapter;

                    @Override
                    public void callback() {
                        // A null reply shows an error message, and the lists and text views stay
                        // empty.
                        if (returnAsJsonElement == null) {
                            ServiceHelper.messagebox(ZReportDetailActivity.this, "SearchZReport Servis Hatası");
                        } else {
                            // The reply must be an object holding the arrays reportPreview,
                            // reportTotal, tourRefund and hotelAndFlight. These keys, and the
                            // field names given to the adapters below, must match the service's
                            // JSON.
                            previewData = returnAsJsonElement.getAsJsonObject().get("reportPreview").getAsJsonArray();
                            totalData = returnAsJsonElement.getAsJsonObject().get("reportTotal").getAsJsonArray();
                            refundData = returnAsJsonElement.getAsJsonObject().get("tourRefund").getAsJsonArray();
                            hotelFlightData = returnAsJsonElement.getAsJsonObject().get("hotelAndFlight").getAsJsonArray();

                            // list view filled with adapter
                            lvadapter = new CheckableListAdapter(
                                    ZReportDetailActivity.this, previewData, R.layout.zreportdetailslist1layout, false,
                                    "SaleType", "PaymentType", "SaleAmount", "RefundAmount", "BalanceAmount", "CurrencyType");
                            reportPreviewList.setAdapter(lvadapter);
                            reportPreviewList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            lvadapter = new CheckableListAdapter(
                                    ZReportDetailActivity.this, totalData, R.layout.zreportdetailslist2layout, false,
                                    "PaymentType", "Amount", "CurrencyType");
                            reportTotalList.setAdapter(lvadapter);
                            reportTotalList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            lvadapter = new CheckableListAdapter(
                                    ZReportDetailActivity.this, refundData, R.layout.zreportdetailslist3layout, false,
                                    "PaymentType", "RefundTypeDesc", "RefundCount", "RefundAmount", "CurrencyType");
                            tourRefundList.setAdapter(lvadapter);
                            tourRefundList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            lvadapter = new CheckableListAdapter(
                                    ZReportDetailActivity.this, hotelFlightData, R.layout.zreportdetaillist4layout, false,
                                    "HotelOrFlight", "PaymentType", "Count", "Amount", "CurrencyType");
                            hotelFlightList.setAdapter(lvadapter);
                            hotelFlightList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            //gets report date
                            reportDate = returnAsJsonElement.getAsJsonObject().get("ReportDateTime").getAsString();
                            dateView.setText(reportDate);

                            collector = returnAsJsonElement.getAsJsonObject().get("Collector").getAsString();
                            collectorView.setText(collector);

                            createdUser = returnAsJsonElement.getAsJsonObject().get("CreatedUser").getAsString();
                            creatorView.setText(createdUser);

                            guide = returnAsJsonElement.getAsJsonObject().get("Guide").getAsString();
                            guideView.setText(guide);

                            zReportNumber = returnAsJsonElement.getAsJsonObject().get("ZReportNo").getAsString();
                            zReportNoView.setText(zReportNumber);
                        }
                    }
                }, 5, zReportNo);
    }

    public void backPressed(View view) {
        super.onBackPressed();
    }

    public void btnZreportPrintClick(View view) {
        printReport();
    }

    private void printReport() {
        // BtPrint6 receives everything as string extras and is started only when previewData
        // exists.
        final Intent printIntent = new Intent(getApplicationContext(),BtPrint6.class);
        //StringBuilder that contains text to be sent to printer
        StringBuilder previewText =new StringBuilder();
        StringBuilder totalText =new StringBuilder();
        StringBuilder refundText =new StringBuilder();
        StringBuilder hotelFlightText =new StringBuilder();

        // previewData is assigned in the same branch as the other three arrays, so this null check
        // gates the whole print. If it is null, the toast appears and nothing is sent.
        if(previewData == null) {
            // printReport runs from the click handler on the UI thread, where runOnUiThread runs
            // the Runnable at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ZReportDetailActivity.this, "Preview Report is not available",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            for (int i = 0; i < previewData.size(); i++) {
                // Each preview row becomes one line. Every %Ns right-aligns its value in at least
                // N characters and never cuts a longer value, and <br><br> separates the rows.
                previewText.append(String.format("%8s %4s %9s %9s %9s %3s",
                        previewData.get(i).getAsJsonObject().get("SaleType").getAsString(),
                        previewData.get(i).getAsJsonObject().get("PaymentType").getAsString(),
                        previewData.get(i).getAsJsonObject().get("SaleAmount").getAsString(),
                        previewData.get(i).getAsJsonObject().get("RefundAmount").getAsString(),
                        previewData.get(i).getAsJsonObject().get("BalanceAmount").getAsString(),
                        previewData.get(i).getAsJsonObject().get("CurrencyType").getAsString()
                )+"<br><br>");
            }
            // The extra keys ListView1Dummy to ListView4Dummy carry the four blocks in the same
            // order as the lists on screen.
            printIntent.putExtra("ListView1Dummy", previewText.toString());

            for (int i=0; i<totalData.size();i++ ){
                // Example: "%10s %10s %3s" with Cash, 150.00 and EUR gives six spaces and Cash, a
                // space, four spaces and 150.00, then a space and EUR.
                totalText.append(String.format("%10s %10s %3s",
                        totalData.get(i).getAsJsonObject().get("PaymentType").getAsString(),
                        totalData.get(i).getAsJsonObject().get("Amount").getAsString(),
                                totalData.get(i).getAsJsonObject().get("CurrencyType").getAsString()
                        ) + "<br><br>");
            }
            printIntent.putExtra("ListView2Dummy", totalText.toString());

            for (int i=0; i<refundData.size(); i++){
                // %1s gives RefundCount no padding beyond one character, so a two-digit count
                // widens that line by one character.
                refundText.append(String.format("%4s %10s %1s %9s %3s",
                        refundData.get(i).getAsJsonObject().get("PaymentType").getAsString(),
                        refundData.get(i).getAsJsonObject().get("RefundTypeDesc").getAsString(),
                        refundData.get(i).getAsJsonObject().get("RefundCount").getAsString(),
                        refundData.get(i).getAsJsonObject().get("RefundAmount").getAsString(),
                        refundData.get(i).getAsJsonObject().get("CurrencyType").getAsString()
                ) + "<br><br>");
            }
            printIntent.putExtra("ListView3Dummy", refundText.toString());

            for (int i=0; i<hotelFlightData.size(); i++){
                hotelFlightText.append(String.format("%4s %4s %1s %9s %3s",
                        hotelFlightData.get(i).getAsJsonObject().get("HotelOrFlight").getAsString(),
                        hotelFlightData.get(i).getAsJsonObject().get("PaymentType").getAsString(),
                        hotelFlightData.get(i).getAsJsonObject().get("Count").getAsString(),
                        hotelFlightData.get(i).getAsJsonObject().get("Amount").getAsString(),
                                hotelFlightData.get(i).getAsJsonObject().get("CurrencyType").getAsString()
                        ) + "<br><br>");
            }
            printIntent.putExtra("ListView4Dummy", hotelFlightText.toString());

            // The header strings are passed exactly as read from the reply. PinDummy carries the
            // report number returned by the service.
            printIntent.putExtra("CollectorDummy", collector);
            printIntent.putExtra("CreatedUserDummy", createdUser);
            printIntent.putExtra("DateDummy", reportDate);
            printIntent.putExtra("GuideDummy", guide);
            printIntent.putExtra("PinDummy", zReportNumber);

            startActivity(printIntent);
        }
    }

}
