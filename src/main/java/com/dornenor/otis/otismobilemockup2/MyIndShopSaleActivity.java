/*
 * Lists a guide's individual shop sales for a date range and opens a print screen for one of them.
 * onCreate sets the theme and fills the date label with the range from today to ten days ahead. It
 * also stores that range in the static tourDateStart and tourDateEnd. Tapping the label opens a
 * range picker whose result replaces both strings through onDateSet. btnSearchClick reads the
 * bearer and guide id from preferences, calls GetIndShopDetailForMobile with the current range,
 * and in its callback binds the returned rows to the list. A long press on a row turns that row's
 * fields into Intent extras for BtPrint4.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint4;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the range picker's listener so the dialog opened from the date label reports its
 * result to onDateSet.
 */
public class MyIndShopSaleActivity extends AppCompatActivity  implements DatePickerDialog.OnDateSetListener{
    private TextView dateText;
    /**
     * shopSales holds the rows from the last search. The long-press handler reads it by list
     * position, so it must stay the same data the adapter was built with.
     */
    private ArrayList<HashMap<String, String>> shopSales; private ListView shopListView;
    private String guideId;
    /**
     * Static, so the range is shared by every instance of this activity. onCreate and onDateSet
     * write it, and btnSearchClick sends it to the service.
     */
    public static String tourDateStart;
    public static String tourDateEnd;

    public void backPressed(View v) {
        onBackPressed();
    }

    public void btnSearchClick(View v) {
        // Kept in a field because the service callback, which runs later, sets this view's adapter
        // and listener.
        shopListView = (ListView) findViewById(R.id.lstMyIndShopSales);
        // The bearer is written into TourSaleSearchActivity's static field, so that activity also
        // sees the value read here.
        TourSaleSearchActivity.mybearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String today, yesterday;

        today = df.format(Calendar.getInstance().getTime());  Calendar calendarYesterday = Calendar.getInstance();
        calendarYesterday.add(Calendar.DATE, -1);  yesterday = df.format(calendarYesterday.getTime());

        // After the callback come 5, the guide id and the two static date strings. They are read
        // when the button is pressed, so a later pick in the dialog does not change a call already
        // made.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetIndShopDetailForMobile", TourSaleSearchActivity.mybearer,new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(MyIndShopSaleActivity.this, "GetIndShopDetailForMobile Servis Hatası");
                }
                shopSales = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                // Each returned map becomes one row of myindshopsalesdetailslayout, filled from
                // the listed keys.
                final CheckableListAdapter listAdapter = new CheckableListAdapter(MyIndShopSaleActivity.this, shopSales,R.layout.myindshopsalesdetailslayout,false, new String[]{
                        "ShopDateStr", "Hotel", "Plates", "PickupTimeStr", "TotalCount", "OprName", "Steps", "StepStates", "Paxes", "Room", "Note"});

                shopListView.setAdapter(listAdapter); shopListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                shopListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position < 0) {return true;}

                        String Hotel = "";
                        // Hotel stays empty when the row has no Hotel key.
                        if(shopSales.get(position).containsKey("Hotel")) {Hotel = shopSales.get(position).get("Hotel");}  String StepsLine = shopSales.get(position).get("Steps");
                        final String[] StepNames = StepsLine.split(",");

                        String ShopStringsConcat = "";
                        // A Steps value made only of commas splits into no names, and then the raw
                        // text is used. Otherwise every name is followed by a bar, so "A,B"
                        // becomes "A|B|".
                        if (StepNames.length == 0) {ShopStringsConcat = shopSales.get(position).get("Steps"); }
                        for (int i = 0; i < StepNames.length; i++) {  ShopStringsConcat = ShopStringsConcat + StepNames[i] + "|"; }

                        Intent myIntent = new Intent(MyIndShopSaleActivity.this.getBaseContext(), BtPrint4.class);
                        try {
                            // TotalCount is expected to look like "text(adults-children-infants)".
                            // For example, "5 (2-1-0)" gives 2, 1 and 0. If any part is missing,
                            // an index exception is raised and caught below, so no print screen
                            // opens and a message says so.
                            String totalCountPrintLine = shopSales.get(position).get("TotalCount");
                            String[] totalCountPrintArray = totalCountPrintLine.split("\\(");
                            String firstBeforeData = totalCountPrintArray[0]; totalCountPrintLine = totalCountPrintArray[1];   String[] totalCountPrintSubArray = totalCountPrintLine.split("-");

                            String PaxAdl = totalCountPrintSubArray[0]; String PaxChld = totalCountPrintSubArray[1];
                            // The third part still carries the closing bracket, for example "0)",
                            // and splitting on it leaves "0".
                            String[] totalCountPrintSubSubArray = totalCountPrintSubArray[2].split("\\)"); String PaxInf = totalCountPrintSubSubArray[0];

                            // Only the last name in the comma list is printed, so "A,B" prints
                            // "B".
                            String GuestName = shopSales.get(position).get("Paxes"); String[] GuestNames = GuestName.split(","); if (GuestNames.length > 0) {GuestName = GuestNames[GuestNames.length-1];}

                            myIntent.putExtra("ShopPhoneDummy", PreferenceStore.getVariable(MyIndShopSaleActivity.this.getApplicationContext(), "phonenumber"));
                            myIntent.putExtra("VoucherDummy", shopSales.get(position).get("VoucherNo"));
                            // For example, counts 2, 1 and 0 give "2 ADL 1 CHD 0 INF".
                            myIntent.putExtra("PaxDummy", PaxAdl + " ADL " + PaxChld + " CHD " + PaxInf + " INF");
                            myIntent.putExtra("PickUpDummy", shopSales.get(position).get("PickupTimeStr"));
                            myIntent.putExtra("OperatorDummy", shopSales.get(position).get("OprName"));
                            myIntent.putExtra("NameDummy", GuestName);
                            myIntent.putExtra("RoomDummy", shopSales.get(position).get("Room"));
                            myIntent.putExtra("HotelDummy", shopSales.get(position).get("Hotel"));
                            myIntent.putExtra("ConceptDummy", "Free");
                            myIntent.putExtra("ShopDateDummy", shopSales.get(position).get("ShopDateStr"));
                            // The print date is day.month.year in the default locale, unlike the
                            // yyyy-MM-dd format used for the search.
                            SimpleDateFormat dft = new SimpleDateFormat("dd.MM.yyyy");
                            myIntent.putExtra("PrintDateDummy", dft.format(Calendar.getInstance().getTime()));
                            myIntent.putExtra("JewelleryShopDummy", ShopStringsConcat);

                            MyIndShopSaleActivity.this.startActivity(myIntent);
                        } catch (Exception ex) {ex.printStackTrace(); ServiceHelper.messagebox(MyIndShopSaleActivity.this, "This voucher's pax counts cannot be read, so it cannot be printed");}

                        // Returning true consumes the long press, also when the position is
                        // negative or the print data could not be built.
                        return true;
                    }
                });

                super.callback();
            }
        }, 5, guideId, tourDateStart, tourDateEnd);
    }

    @Override
    public void onBackPressed() {super.onBackPressed();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_ind_shop_sale);

        // The default range runs from today to ten days ahead, and Calendar.add rolls over month
        // and year ends.
        Calendar now = Calendar.getInstance();
        Calendar endTenDays = Calendar.getInstance();
        endTenDays.add(Calendar.DATE, 10);
        // Calendar months are zero-based, hence the +1. Fields are not zero-padded, so the label
        // reads like "5.3.YYYY : 15.3.YYYY".
        String dateRangeText = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH)+1) + "." + now.get(Calendar.YEAR) + " : " + endTenDays.get(Calendar.DAY_OF_MONTH) + "." + (endTenDays.get(Calendar.MONTH)+1) + "." + endTenDays.get(Calendar.YEAR);

        // The first service strings are year-month-day without padding; for example, the fifth day
        // of the third month gives "YYYY-3-5".
        tourDateStart = now.get(Calendar.YEAR)+"-"+(now.get(Calendar.MONTH)+1)+"-"+now.get(Calendar.DAY_OF_MONTH);
        tourDateEnd = endTenDays.get(Calendar.YEAR)+"-"+(endTenDays.get(Calendar.MONTH)+1)+"-"+endTenDays.get(Calendar.DAY_OF_MONTH);

        dateText = (TextView) findViewById(R.id.dtTourDate); dateText.setText(dateRangeText);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                Calendar endTenDays = Calendar.getInstance();
                endTenDays.add(Calendar.DATE, 10);
                // The dialog is built from the current date each time it opens. initialize also
                // gets today as the start and ten days ahead as the end, so what it is given never
                // depends on the last pick.
                com.borax12.materialdaterangepicker.date.DatePickerDialog datePickerDialog = com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(MyIndShopSaleActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                Calendar maxNow30 = Calendar.getInstance();
                maxNow30.add(Calendar.DATE, 30);
                datePickerDialog.initialize(MyIndShopSaleActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), endTenDays.get(Calendar.YEAR), endTenDays.get(Calendar.MONTH), endTenDays.get(Calendar.DAY_OF_MONTH)
                );
                // onDateSet compares the dialog's tag with this string to decide whether to update
                // the label and range.
                datePickerDialog.show(MyIndShopSaleActivity.this.getFragmentManager(), "dtTourDate");
            }
        });
    }

    //Date Range Picker methods
    @Override public void onDateSet(com.borax12.materialdaterangepicker.date.DatePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        // The picker reports zero-based months, so +1 gives the month that is shown and sent.
        String dateRangeText = dayStart + "." + (monthStart+1) + "." + yearStart + " : " + dayEnd + "." + (monthEnd+1) + "." + yearEnd;
        if (view.getTag() == "dtTourDate") {
            dateText.setText(dateRangeText);
            // Picked dates are stored month-day-year; for example, monthStart 2 and dayStart 5
            // give "3-5-" followed by the year.
            tourDateStart = (monthStart + 1) + "-" + dayStart + "-" + yearStart; tourDateEnd = (monthEnd + 1) + "-" + dayEnd + "-" + yearEnd;
        }
    }

}
