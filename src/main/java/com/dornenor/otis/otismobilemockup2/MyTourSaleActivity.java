/*
 * Searches a guide's tour sales by tour date, sale date, voucher number, tour, status and a
 * pick-up-time option, then lets the user view, print, copy or annotate a sale. onCreate sets the
 * default date strings and reads the bearer. It also wires two range pickers that report by dialog
 * tag to onDateSet, loads the tour spinner from GetTourSelectList and builds the status spinner.
 * btnSearchClick gathers these filters, calls GetTourDetailForMobile and binds the returned rows
 * to the list. A tap shows a row's details. A long press opens a confirm box whose callback stores
 * copied text, fetches and prints the voucher through BtPrint5, or opens
 * MyTourSaleCreateNoteActivity.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint5;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckSpinnerAdapter;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.otis.otismobilemockup2.viewmodel.SelectableItem;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Both date labels share this one listener, and onDateSet tells them apart by the dialog tag.
 */
public class MyTourSaleActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private TextView tourDateText, saleDateText;
    /**
     * Static, so these are shared by all instances. onCreate and onDateSet write the strings and
     * btnSearchClick sends them.
     */
    public static String tourDateStart;
    public static String tourDateEnd;
    public static String saleDateStart;
    public static String saleDateEnd;
    private EditText voucherInput;
    /**
     * selectedTourName and selectedTourId start empty and are set from the tour spinner's
     * callback. selectedSaleId holds the Id of the last long-pressed row.
     */
    private String bearer, guideId, selectedTourName="", selectedTourId="", selectedSaleId="";
    private Spinner tourSpinner, statusSpinner;
    private ArrayList<HashMap<String, String>> tourList;
    private ListView tourListView;
    /**
     * Null until onCreate builds it, and btnSearchClick skips the status filter while it is null.
     */
    private CheckSpinnerAdapter statusAdapter = null;


    public void backPressed(View v) {
        super.onBackPressed();
    }

    /**
     * Builds the filters from the current widgets and the static date strings, then runs the
     * search. Each press rebuilds the list adapter and its listeners.
     */
    public void btnSearchClick(View v) {
        String selectedSts = "";
        if(statusAdapter!=null){
            String msg = "";
            // Ticked ids are joined with commas and the last comma is dropped. Ticking Approved
            // and Canceled sends "94,181" and shows the toast "94:Approved,181:Canceled,". With
            // nothing ticked, the id string stays empty.
            for (int i = 0; i < statusAdapter.getCount(); i++) {
                if (statusAdapter.getList().get(i).isSelected()) {
                    msg += statusAdapter.getList().get(i).getId() + ":" + statusAdapter.getList().get(i).getTitle() + ",";
                    selectedSts += statusAdapter.getList().get(i).getId() + ",";
                }
            }

            if(selectedSts.endsWith(",")) {
                selectedSts = selectedSts.substring(0, selectedSts.length() - 1);
            }

            Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }



        // Kept in a field because the service callback, which runs later, sets this view's adapter
        // and listeners.
        tourListView = (ListView) findViewById(R.id.lstMyTourSales);
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String today, yesterday;
        today = df.format(Calendar.getInstance().getTime());  Calendar calendarYesterday = Calendar.getInstance();
        calendarYesterday.add(Calendar.DATE, -1);  yesterday = df.format(calendarYesterday.getTime());
        
        String pickUpTimeFilter="";
        final CheckBox pickUpTimeCheckBox = (CheckBox) findViewById(R.id.chkPickUpTimeChanges);
        // When the box is ticked, the key ManuelPickUpTime is passed to the list adapter together
        // with NOTEMPTY; otherwise the key is empty.
        if(pickUpTimeCheckBox.isChecked()) {pickUpTimeFilter="ManuelPickUpTime";}

        // Copied into a final local because pickUpTimeFilter is reassigned, and an anonymous class
        // can capture only final or effectively final locals.
        final String pickUpKey = pickUpTimeFilter;
        // bearer is the value read in onCreate. After the callback the call sends 0, the guide id,
        // the tour dates, the sale start, the voucher text, the tour id, the status ids and the
        // sale end, in that order, all read at the moment of the call.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTourDetailForMobile", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(MyTourSaleActivity.this, "GetTourDetailForMobile Servis Hatası");
                }
                tourList = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                // Both click handlers below read listAdapter.list, so a list position indexes the
                // rows bound here.
                final CheckableListAdapter listAdapter = new CheckableListAdapter(MyTourSaleActivity.this, tourList,pickUpKey,"NOTEMPTY",R.layout.mytoursalesdetailslayout,false,new String[]{
                        "TourName", "TourDateStr", "TourVoucher", "Paxes", "HotelName", "HotelMeetingPoint", "ManuelPickUpTime", "TourPickupTime", "TotalPax","StateStr","Note","Room"});

                tourListView.setAdapter(listAdapter); tourListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // A tap opens a detail box built from mytoursalesdetailslayoutdetails for the
                // tapped row.
                tourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public String HotelId;

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position < 0) {return;}

                        ServiceHelper.messagebox(MyTourSaleActivity.this,R.layout.mytoursalesdetailslayoutdetails,listAdapter.list,position);
                    }
                });

                String appVer = ServiceHelper.getApplicationVersion(MyTourSaleActivity.this.getApplicationContext());
                // When the application version string ends with TR, printEnabled is false and is
                // passed as such to the confirm box.
                final boolean printEnabled = !appVer.endsWith("TR");
                tourListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        final String note = listAdapter.list.get(position).get("Note");
                        final String voucherNo = listAdapter.list.get(position).get("TourVoucher");

                        // Set before the box opens, so the box receives the Id of the row that was
                        // pressed.
                        selectedSaleId = listAdapter.list.get(position).get("Id");

                        // The callback reads three results. booleanvalue chooses between the
                        // print/copy branch and the note branch, valueReturnAsString carries
                        // copied text or a note, and keyReturnAsString is passed on as
                        // MultiSaleId.
                        ServiceHelper.confirmcopyboxnew(MyTourSaleActivity.this, "Print this voucher ? (" + listAdapter.list.get(position).get("TourVoucher") + ")",printEnabled, voucherNo, note, selectedSaleId, new ServiceCallback() {
                        @Override
                                public void callback() {
                                    if(booleanvalue) {
                                        // Non-empty text is saved under copyvoucher in
                                        // preferences, and then nothing is printed.
                                        if(valueReturnAsString != null && !valueReturnAsString.isEmpty()) {
                                            PreferenceStore.setVariable(MyTourSaleActivity.this.getApplicationContext(),"copyvoucher",valueReturnAsString);
                                            Toast.makeText(MyTourSaleActivity.this.getApplicationContext(),"Copied", Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            final String voucherNo = listAdapter.list.get(position).get("TourVoucher");
                                            // Only the voucher number follows the 0. The reply
                                            // must be a JSON object whose Record field is a
                                            // string.
                                            ServiceHelper.callWebServiceMethod(MyTourSaleActivity.this.getApplicationContext(), "GetMobileVoucher", MyTourSaleActivity.this.bearer, new ServiceCallback() {
                                                @Override
                                                public void callback() {
                                                    // Returning here keeps the print screen from opening
                                                    // without data.
                                                    if (returnAsJsonElement == null) {
                                                        ServiceHelper.messagebox(MyTourSaleActivity.this, "GetMobileVoucher Servis Hatası");
                                                        return;
                                                    }
                                                    JsonObject voucherReply = returnAsJsonElement.getAsJsonObject();
                                                    String returnVoucher = voucherReply.get("Record").getAsString();
                                                    // arraytoBundle turns the Record string into a
                                                    // Bundle whose entries become BtPrint5's extras.
                                                    Bundle returnVoucherInBundle = ServiceHelper.arraytoBundle(returnVoucher);

                                                    for(String key : returnVoucherInBundle.keySet()) {
                                                        Object result = returnVoucherInBundle.get(key);

                                                        // Values under keys that start with PinDummy: get a
                                                        // prefix, so "1234" becomes "COPY: 1234".
                                                        if (key.startsWith("PinDummy:")) {
                                                            returnVoucherInBundle.remove(key);
                                                            returnVoucherInBundle.putString(key,"COPY: "+result);
                                                        }

                                                        if (key.startsWith("PortAventura")) {
                                                            String paxLine = String.valueOf(result);
                                                            if(!paxLine.isEmpty()) {
                                                                paxLine.substring(0,12);
                                                                String paxNo = paxLine.substring(12);
                                                                Integer paxNoInt = Integer.valueOf(paxNo); paxNoInt--;
                                                            }
                                                        }

                                                        // Market and area ids from the voucher are written
                                                        // into TourSaleSearchActivity's static fields, so
                                                        // that activity sees them afterwards.
                                                        if (key.startsWith("MarketIdDummy")) {
                                                            try {
                                                                TourSaleSearchActivity.selectedMarketKey = String.valueOf(result);
                                                            } catch (Exception ex) {ex.printStackTrace();}
                                                        }
                                                        if (key.startsWith("AreaIdDummy")) {
                                                            try {
                                                                TourSaleSearchActivity.selectedAreaKey = String.valueOf(result);
                                                            } catch (Exception ex) {ex.printStackTrace();}
                                                        }
                                                    }

                                                    Intent myIntent = new Intent(MyTourSaleActivity.this.getApplicationContext(), BtPrint5.class);
                                                    // putExtras copies every Bundle entry, including the
                                                    // rewritten PinDummy values, onto the Intent.
                                                    myIntent.putExtras(returnVoucherInBundle);

                                                    MyTourSaleActivity.this.startActivity(myIntent);

                                                    super.callback();
                                                }
                                            }, 0, voucherNo);
                                        }}
                                    else {
                                        // The note editor opens only when valueReturnAsString is
                                        // not null; the note itself may be empty.
                                        if(valueReturnAsString!=null) {
                                            Intent myIntent = new Intent(MyTourSaleActivity.this.getBaseContext(), MyTourSaleCreateNoteActivity.class);
                                            myIntent.putExtra("MultiSaleId", keyReturnAsString);
                                            myIntent.putExtra("Note", valueReturnAsString);
                                            MyTourSaleActivity.this.startActivity(myIntent);
                                        }
                                    }
                                    super.callback();
                                }
                        });
                        return true;
                    }
                });

                super.callback();
            }
        }, 0, guideId, tourDateStart, tourDateEnd, saleDateStart, voucherInput.getText().toString(),selectedTourId,selectedSts,saleDateEnd);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_tour_sale);

        Calendar now = Calendar.getInstance();
        Calendar endTenDays = Calendar.getInstance();
        endTenDays.add(Calendar.DATE, 10);
        // Both labels start with today to ten days ahead, shown as day.month.year with one-based
        // months.
        String dateRangeText = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH)+1) + "." + now.get(Calendar.YEAR) + " : " + endTenDays.get(Calendar.DAY_OF_MONTH) + "." + (endTenDays.get(Calendar.MONTH)+1) + "." + endTenDays.get(Calendar.YEAR);

        tourSpinner = (Spinner) findViewById(R.id.cmbTourName);
        statusSpinner = (Spinner) findViewById(R.id.cmbStatus);

        // Tour dates are stored month-day-year without padding; for example, the fifth day of the
        // third month gives "3-5-" followed by the year.
        tourDateStart = (now.get(Calendar.MONTH)+1)+"-"+now.get(Calendar.DAY_OF_MONTH)+"-"+now.get(Calendar.YEAR);
        tourDateEnd = (endTenDays.get(Calendar.MONTH)+1)+"-"+endTenDays.get(Calendar.DAY_OF_MONTH)+"-"+endTenDays.get(Calendar.YEAR);

        // Sale dates start empty, so a search run before a sale range is picked sends empty
        // sale-date strings.
        saleDateStart = ""; saleDateEnd = "";

        // Read once here, and every service call on this screen reuses it.
        bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");

        tourDateText = (TextView) findViewById(R.id.dtTourDate);
        saleDateText = (TextView) findViewById(R.id.dtSaleDate);
        voucherInput = (EditText) findViewById(R.id.edtVoucherNo);

        tourDateText.setText(dateRangeText);
        tourDateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                Calendar endTenDays = Calendar.getInstance();
                endTenDays.add(Calendar.DATE, 10);
                // Each opening builds the dialog from the current date and the date ten days
                // ahead, never from the last pick.
                com.borax12.materialdaterangepicker.date.DatePickerDialog datePickerDialog = com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(MyTourSaleActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                Calendar maxNow30 = Calendar.getInstance();
                maxNow30.add(Calendar.DATE, 30);
                datePickerDialog.initialize(MyTourSaleActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), endTenDays.get(Calendar.YEAR), endTenDays.get(Calendar.MONTH), endTenDays.get(Calendar.DAY_OF_MONTH)
                );
                // onDateSet compares this tag to choose which label and strings to update.
                datePickerDialog.show(MyTourSaleActivity.this.getFragmentManager(), "dtTourDate");
            }
        });

        saleDateText.setText(dateRangeText);
        saleDateText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                Calendar endTenDays = Calendar.getInstance();
                endTenDays.add(Calendar.DATE, 10);
                com.borax12.materialdaterangepicker.date.DatePickerDialog datePickerDialog = com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(MyTourSaleActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                Calendar maxNow30 = Calendar.getInstance();
                maxNow30.add(Calendar.DATE, 30);
                datePickerDialog.initialize(MyTourSaleActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), endTenDays.get(Calendar.YEAR), endTenDays.get(Calendar.MONTH), endTenDays.get(Calendar.DAY_OF_MONTH)
                );
                // This tag routes the picked range to the sale-date label and strings in
                // onDateSet.
                datePickerDialog.show(MyTourSaleActivity.this.getFragmentManager(), "dtSaleDate");
            }
        });

        // Loads the tour choices once each time the activity is created.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTourSelectList", bearer, new ServiceCallback() {
            @Override public void callback() {
                if (returnAsJsonArray == null) {ServiceHelper.messagebox(MyTourSaleActivity.this, "No data returned from service GetTourSelectList");}
                // Cleared before the spinner is filled, so until a tour is chosen a search sends
                // an empty tour id.
                selectedTourName = "";selectedTourId = "";
                ServiceHelper.fillSpinner(MyTourSaleActivity.this.getApplicationContext(), "Tour", tourSpinner, returnAsJsonArray, new ServiceCallback() {
                    @Override public void callback() {
                        // Each spinner pick stores its title and key, and the key is the tour id
                        // that btnSearchClick sends.
                        selectedTourName = valueReturnAsString; selectedTourId = keyReturnAsString;
                        super.callback();
                    }
                });
                super.callback();
            }
        }, 0);

        // load checkbox for Approved = 94    Waiting Approval = 95     Canceled = 181   Rejected = 165

        final String[] statusNames;
        final int[] statusIds;
        statusNames = new String[] {"Status","Approved","Waiting Approval","Canceled","Rejected"};
        statusIds = new int[] {0,94,95,181,165};

        // Each status becomes an unticked SelectableItem with its id. The first entry, "Status"
        // with id 0, is an ordinary item, so ticking it puts 0 into the filter.
        Spinner spinner = (Spinner) findViewById(R.id.cmbStatus); ArrayList<SelectableItem> list = new ArrayList<SelectableItem>();for (int i = 0; i < statusNames.length; i++) {SelectableItem si = new SelectableItem(); si.setTitle(statusNames[i]); si.setId(statusIds[i]); si.setSelected(false);list.add(si);}
        // statusAdapter keeps this item list, which btnSearchClick scans for ticked entries.
        statusAdapter = new CheckSpinnerAdapter(this, 0, list);
        spinner.setAdapter(statusAdapter);

    }

    //Date Range Picker methods
    @Override public void onDateSet(com.borax12.materialdaterangepicker.date.DatePickerDialog view, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        // The picker reports zero-based months, hence the +1 in both the label and the stored
        // strings.
        String dateRangeText = dayStart + "." + (monthStart+1) + "." + yearStart + " : " + dayEnd + "." + (monthEnd+1) + "." + yearEnd;
        if (view.getTag() == "dtTourDate") {
            tourDateText.setText(dateRangeText);
            tourDateStart = (monthStart + 1) + "-" + dayStart + "-" + yearStart; tourDateEnd = (monthEnd + 1) + "-" + dayEnd + "-" + yearEnd;
        }
        // Once picked, the sale range replaces the empty saleDateStart and saleDateEnd with
        // month-day-year strings.
        if (view.getTag() == "dtSaleDate") {
            saleDateText.setText(dateRangeText);
            saleDateStart = (monthStart + 1) + "-" + dayStart + "-" + yearStart; saleDateEnd = (monthEnd + 1) + "-" + dayEnd + "-" + yearEnd;
        }
    }

}
