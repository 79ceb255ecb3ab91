/*
 * Loads the passengers of one duty from a web service, shows them as a checkable list with running
 * totals, and posts each passenger's checked state back to the service. onCreate reads the planId,
 * typeId and hotelId extras, picks the fetch method by typeId, and builds a CheckableListAdapter
 * and header in the response callback. Check changes from rows, the select-all box and list clicks
 * all end in refreshTotals. btnSendOfficeClick turns the check states into a NoShowList JSON body
 * and picks the update method by the same typeId. The officeSent flag is shared between sending,
 * checking and onBackPressed, which blocks leaving while checked rows are unsent.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.storage.NoShowList;
import com.dornenor.otis.otismobilemockup2.storage.PaxVisibility;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyDutiesPaxesActivity extends AppCompatActivity {
    private ListView listView;
    private LinearLayout headerContainer;
    /**
     * Numeric duty type as a string; it selects both the fetch method in onCreate and the update
     * method in btnSendOfficeClick, which parses it with Integer.parseInt.
     */
    private String typeId="";
    private CheckableListAdapter paxAdapter;
    /**
     * Rows converted from the same JSON array that feeds the adapter; btnSendOfficeClick reads IDs
     * from here and check states from the adapter at the same index.
     */
    private ArrayList<HashMap<String, String>> paxRows;
    /**
     * True only after Send Office is pressed; every check change and select-all resets it to
     * false, so onBackPressed warns again after any later edit.
     */
    private boolean officeSent=false;
    /**
     * Stays "false" unless the iscol extra overrides it; the unsent-check warning in onBackPressed
     * applies only while it equals "false".
     */
    private String collectionMode = "";
    /**
     * Taken from the isCheckBoxEditable extra; only the typeId 7 adapter receives it.
     */
    private Boolean checkBoxEditable = true;


    /**
     * Inflates a header layout into header_container and wires its all_chk box to select or clear
     * every row. paxAdapter must already exist, because its checking flags are read here, so each
     * caller runs this after building the adapter.
     */
    private void inflateHeader(int resourceId) {
        if (headerContainer == null) {
            headerContainer = (LinearLayout) findViewById(R.id.header_container);
        }

        if (headerContainer != null)
        {
            ViewGroup headerInflatedPart = (ViewGroup) this.getLayoutInflater().inflate(resourceId, headerContainer, false);

            CheckBox chkAll=(CheckBox)headerInflatedPart.findViewById(R.id.all_chk);

            if (chkAll != null) {
                // When the adapter has no checking, the box stays in the layout but is hidden and
                // disabled.
                if(!paxAdapter.is_checkavailable()){
                    chkAll.setVisibility(View.INVISIBLE);
                    chkAll.setEnabled(false);
                }

                // Non-editable lists keep the box visible but ignore taps on it.
                if(!paxAdapter.is_checkBoxEditable())
                    chkAll.setClickable(false);

                chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Both flags are checked again here, so a programmatic setChecked cannot
                        // change row states when checking is off or read-only.
                        if(paxAdapter.is_checkavailable() && paxAdapter.is_checkBoxEditable() )
                            setAllChecked(isChecked);
                    }
                });
            }

            // Each call appends a new header view; nothing removes an earlier one.
            headerContainer.addView(headerInflatedPart);
        }
    }

    /**
     * Writes both counts into the footer labels, for example "Pax Total:12" and "Checked Total:5".
     */
    private void showTotals(int total, int selected){
        TextView totalText   = (TextView)findViewById(R.id.txtPaxTotal);
        TextView selectedText   = (TextView)findViewById(R.id.txtCheckedTotal);
        totalText.setText("Pax Total:" + String.valueOf(total));
        selectedText.setText("Checked Total:" + String.valueOf(selected));

    }
    /**
     * Counts rows from the adapter's list and its parallel checkstatus list. With statuses true,
     * false, true the loop gives total 3 and selected 2. A null adapter or list shows 0 and 0
     * instead of failing.
     */
    private void refreshTotals(CheckableListAdapter myadp){
        int total = 0, selected = 0;
        if(myadp != null && myadp.list != null)
            for(int i = 0; i < myadp.list.size(); i++) {
                if(myadp.checkstatus.get(i).booleanValue()) {
                    selected++;
                }
                total++;
            }
        showTotals(total, selected);
    }
    /**
     * Sets every row to one state, clears officeSent, and updates totals before
     * notifyDataSetChanged redraws the rows. Any exception, such as paxAdapter still being null
     * before the response arrives, is swallowed and the screen stays unchanged.
     */
    private void setAllChecked(boolean is_checked){
    try{
        officeSent=false;
        paxAdapter.setAllCheckStatus(is_checked);
        refreshTotals(paxAdapter);
        paxAdapter.notifyDataSetChanged();
    }catch (Exception ex){

    }
    }

    /**
     * The View argument is not used; this delegates to onBackPressed so the unsent-check guard
     * still applies.
     */
    public void backPressed(View view)
    {
        onBackPressed();
    }

    /**
     * Builds one PaxVisibility per row, where Show is the row's current check state, and wraps the
     * list with the numeric type in a NoShowList. Gson turns it into JSON, which is posted to the
     * update method that matches the type.
     */
    public void btnSendOfficeClick(View view){
        // Set before any request is sent and not reset when a request fails, so a failed send
        // still lets onBackPressed pass.
        officeSent=true;
        if(paxAdapter!= null) {
            NoShowList nsList = new NoShowList();
            ArrayList<PaxVisibility> pvList = new ArrayList<PaxVisibility>();
            // Loops over paxRows but reads check states from paxAdapter by the same index, so both
            // lists must hold the same rows in the same order.
            for(int i=0; i<paxRows.size(); i++){
                PaxVisibility pv = new PaxVisibility();
                // Rows without a parseable PaxId use their Id field; if Id is also missing or not
                // numeric, the second parseInt throws out of this method.
                try{
                    pv.PaxId = Integer.parseInt(paxRows.get(i).get("PaxId"));
                } catch (Exception ex){
                    pv.PaxId = Integer.parseInt(paxRows.get(i).get("Id"));
                    ex.printStackTrace();
                }
                if (paxAdapter.checkstatus.get(i).booleanValue()) pv.Show=true; else pv.Show=false;
                pvList.add(pv);
            }
            // The three ifs below test separate ranges: below 4 uses UpdateNoShow; 4, 5 and 6 use
            // UpdateArrAndDepPlanNoShow; 7 uses UpdateInfoPlanNoShow. Any other value sends
            // nothing.
            nsList.TypeInt = Integer.parseInt(typeId);
            nsList.NoShowList = pvList;
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String nsListJSON = gson.toJson(nsList);
            if (nsList.TypeInt < 4)
                ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "UpdateNoShow", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                    @Override
                    public void callback() {
                        // A null result shows an error naming the method and skips
                        // super.callback(); otherwise the Message field of the response object is
                        // shown.
                        if (this.returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "UpdateNoShow Servis Hatası");
                        }
                        else {
                            String message = this.returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                            ServiceHelper.messagebox(MyDutiesPaxesActivity.this, message);
                            super.callback();
                        }
                    }
                }, 0, nsListJSON);
            // Type 6 is fetched with GetInterPaxes but saved through the same method as types 4
            // and 5.
            if (nsList.TypeInt == 4 || nsList.TypeInt == 5 || nsList.TypeInt == 6 )
                ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "UpdateArrAndDepPlanNoShow", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (this.returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "UpdateArrAndDepPlanNoShow Servis Hatası");
                        }
                        else {
                            String message = this.returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                            ServiceHelper.messagebox(MyDutiesPaxesActivity.this, message);
                            super.callback();
                        }
                    }
                }, 0, nsListJSON);
            // Info-plan duties have their own update method.
            if (nsList.TypeInt == 7)
                ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "UpdateInfoPlanNoShow", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (this.returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "UpdateInfoPlanNoShow Servis Hatası");
                        }
                        else {
                            String message = this.returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                            ServiceHelper.messagebox(MyDutiesPaxesActivity.this, message);
                            super.callback();
                        }
                    }
                }, 0, nsListJSON);
        }
    }

    @Override
    public void onBackPressed() {
        // Blocks leaving at the first checked row while officeSent is false, showing a prompt
        // instead. Collection mode, a missing adapter or no checked rows lets the normal back
        // action run.
        if (collectionMode.equals("false") && paxAdapter!= null && paxAdapter.list != null)
            for(int i = 0; i < paxAdapter.list.size(); i++)
                if (!officeSent && paxAdapter.checkstatus.get(i).booleanValue()){
                    ServiceHelper.messagebox(this, "Click on Send Office button for checked paxes");
                    return;
                }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so its effect is in place before the layout is inflated.
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_duties_paxes);
        headerContainer = (LinearLayout) findViewById(R.id.header_container);
        listView = (ListView) findViewById(R.id.lstMyDutiesPaxes);
        // Every service call on this screen passes this static bearer, so it is reloaded from the
        // stored "bearer" preference on each create.
        TourSaleSearchActivity.mybearer= PreferenceStore.getVariable(this.getApplicationContext(),"bearer");
        String planId = getIntent().getStringExtra("planId");
        typeId = getIntent().getStringExtra("typeId");
        String hotelId = getIntent().getStringExtra("hotelId");
        // Defaults to the string "false" so the equals check in onBackPressed has a value when the
        // iscol extra is absent.
        collectionMode="false";
        if (getIntent().hasExtra("iscol"))
            collectionMode=getIntent().getStringExtra("iscol");
        if (getIntent().hasExtra("isCheckBoxEditable"))
            checkBoxEditable=getIntent().getBooleanExtra("isCheckBoxEditable",true);

        // Each branch fetches rows with its own method and arguments: types 2 and 3 and types 4
        // and 5 send planId, hotelId and typeId; type 1 sends planId and hotelId; types 6 and 7
        // send only planId. An unmatched type loads nothing.
        if (typeId.equals("2") || typeId.equals("3")) {
            ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetColAndDelPaxes", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "GetColAndDelPaxes Servis Hatası");
                    }
                    // Runs even when the error box was shown for a null array; paxRows and the
                    // adapter are built from the same array.
                    paxRows = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                    // The row callback clears officeSent and recounts totals after each change the
                    // adapter reports; the trailing strings are the fields passed to the row
                    // layout.
                    paxAdapter = new CheckableListAdapter(MyDutiesPaxesActivity.this, returnAsJsonArray, R.layout.mydutiestouristlist, true,
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    officeSent=false;
                                    if(paxAdapter!=null)
                                    {
                                        refreshTotals(paxAdapter);
                                    }

                                    super.callback();
                                }
                            }, "Name", "AgeGroup", "SaleGuide", "IncResNo", "Operator", "VoucherNo", "Room", "OprResNo", "SurveyNo", "Note", "ExtraDesc");

                    // Must follow adapter creation because inflateHeader reads the adapter's
                    // checking flags.
                    inflateHeader(R.layout.mydutiespaxesheader_exc);
                    int totalPaxCount=0, selectedPaxCount=0;
                    // Rows with a Show field start checked only when its value is exactly "true";
                    // rows without one keep the adapter's starting state.
                    for (int i = 0; i < paxAdapter.list.size(); i++) {
                        totalPaxCount++;
                        if( paxAdapter.list.get(i).containsKey("Show"))
                        {
                            paxAdapter.setCheckStatus(i, paxAdapter.list.get(i).get("Show").equals("true"));
                            selectedPaxCount++;
                        }
                    }
                    refreshTotals(paxAdapter);

                    // Rows are drawn only now, after initial states are applied, so the first view
                    // already matches the server values.
                    listView.setAdapter(paxAdapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public String HotelId;

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            if (arg2 >= 0)
                            {
                                refreshTotals(paxAdapter);
                            }
                        }
                    });
                }
            }, 0, planId, hotelId, typeId);
        }
        if (typeId.equals("4") || typeId.equals("5")) {
            ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetArrAndDepPaxes", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "GetArrAndDepPaxes Servis Hatası");
                    }



                    paxRows = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                    // The adapter callback reads view and returnAsInteger, using the view class to
                    // tell a checkbox tap from a row tap and the integer as the row index.
                    paxAdapter = new CheckableListAdapter(MyDutiesPaxesActivity.this, returnAsJsonArray, R.layout.mydutiestouristlist, "IncResNo", true,
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    // Any class name containing "CheckBox" counts as a check
                                    // change; other taps open the note screen below.
                                    if (view.getClass().getName().contains("CheckBox")) {
                                        officeSent=false;
                                        String selectedInc = paxAdapter.list.get(returnAsInteger).get("IncResNo");
                                        boolean nowChecked=paxAdapter.checkstatus.get(returnAsInteger).booleanValue();
                                        // Unchecking clears only the tapped row. Checking then
                                        // marks every row with the same IncResNo: with IncResNo
                                        // values A, B, A, checking row 0 also checks row 2, and
                                        // the total shows 2.
                                        if(!nowChecked)
                                            paxAdapter.setCheckStatus(returnAsInteger,false);
                                        // checking a pax also checks every pax of the same reservation
                                        if(nowChecked)
                                            for (int i = 0; i < paxAdapter.getCount(); i++) {
                                                if (selectedInc.equals(paxAdapter.list.get(i).get("IncResNo")))
                                                    paxAdapter.setCheckStatus(i, true);
                                            }
                                        refreshTotals(paxAdapter);
                                        // Setting the adapter again makes the list redraw the rows
                                        // the group loop changed.
                                        listView.setAdapter(paxAdapter);
                                    } else {
                                        // Non-checkbox taps open the arrival note screen for the
                                        // tapped row's IncResNo and leave check states unchanged.
                                        Intent intent = new Intent(getBaseContext(), MyDutiesCreateArrNoteActivity.class);

                                        intent.putExtra("IncResNo", paxAdapter.list.get(returnAsInteger).get("IncResNo"));
                                        startActivity(intent);
                                    }
                                    super.callback();
                                }
                            }, "Name", "Operator", "FlightCode", "OprResNo", "IncResNo", "SurveyNo", "Note", "Age", "CheckOutDateStr", "FlightTimeStr", "Terminal");
                    inflateHeader(R.layout.mydutiespaxesheader_int);
                    for (int i = 0; i < paxAdapter.list.size(); i++) {
                        if( paxAdapter.list.get(i).containsKey("Show"))
                            paxAdapter.setCheckStatus(i, paxAdapter.list.get(i).get("Show").equals("true"));
                    }
                    refreshTotals(paxAdapter);
                    listView.setAdapter(paxAdapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public String HotelId;

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            if (arg2 >= 0)
                            {
                                refreshTotals(paxAdapter);
                            }
                        }
                    });
                }
            }, 0, planId, hotelId, typeId);
        }
        // Tour duties use the same group-check rule as arrivals, but taps other than on the
        // checkbox do nothing.
        if (typeId.equals("1")) {
            ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetTourPaxes", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "GetTourPaxes Servis Hatası");
                    }
                    paxRows = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                    paxAdapter = new CheckableListAdapter(MyDutiesPaxesActivity.this, returnAsJsonArray, R.layout.mydutiestouristlist, "VoucherNo", true,
                            new ServiceCallback() {
                                @Override
                                public void callback() {

                                    if (view.getClass().getName().contains("CheckBox")) {
                                        officeSent=false;
                                        String selectedInc = paxAdapter.list.get(returnAsInteger).get("IncResNo");
                                        boolean nowChecked=paxAdapter.checkstatus.get(returnAsInteger).booleanValue();
                                        if(!nowChecked)
                                            paxAdapter.setCheckStatus(returnAsInteger,false);
                                        if(nowChecked)
                                            if(selectedInc!=null && !selectedInc.isEmpty())
                                                for (int i = 0; i < paxAdapter.getCount(); i++) {
                                                    if (selectedInc.equals(paxAdapter.list.get(i).get("IncResNo")))
                                                        paxAdapter.setCheckStatus(i, true);
                                                }
                                        refreshTotals(paxAdapter);
                                        listView.setAdapter(paxAdapter);
                                    }
                                    super.callback();
                                }
                            }, "Name", "AgeGroup", "SaleGuide", "IncResNo", "Operator", "VoucherNo", "Room", "OprResNo", "SurveyNo", "Note", "ExtraDesc");
                    inflateHeader(R.layout.mydutiespaxesheader_exc);
                    for (int i = 0; i < paxAdapter.list.size(); i++) {
                        if( paxAdapter.list.get(i).containsKey("Show"))
                            paxAdapter.setCheckStatus(i, paxAdapter.list.get(i).get("Show").equals("true"));
                    }
                    refreshTotals(paxAdapter);
                    listView.setAdapter(paxAdapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public String HotelId;

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            // Unlike the other branches, totals refresh for every item click
                            // without a position test.
                            refreshTotals(paxAdapter);
                        }
                    });
                }
            }, 0, planId, hotelId);
        }
        // Type 6 shows the arrival and departure field set but uses the simple row callback with
        // no group checking.
        if (typeId.equals("6")) {
            ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetInterPaxes", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "GetInfoPaxes Servis Hatası");
                    }



                    paxRows = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                    // Any change the adapter reports clears officeSent and refreshes the totals.
                    paxAdapter = new CheckableListAdapter(MyDutiesPaxesActivity.this, returnAsJsonArray, R.layout.mydutiestouristlist, true,
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    officeSent=false;
                                    if(paxAdapter!=null)
                                    {
                                        refreshTotals(paxAdapter);
                                    }

                                    super.callback();
                                }
                            }, "Name", "Operator", "FlightCode", "OprResNo", "IncResNo", "SurveyNo", "Note", "Age", "CheckOutDateStr", "FlightTimeStr", "Terminal");
                    inflateHeader(R.layout.mydutiespaxesheader_int);
                    for (int i = 0; i < paxAdapter.list.size(); i++) {
                        if( paxAdapter.list.get(i).containsKey("Show"))
                            paxAdapter.setCheckStatus(i, paxAdapter.list.get(i).get("Show").equals("true"));
                    }
                    refreshTotals(paxAdapter);
                    listView.setAdapter(paxAdapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public String HotelId;

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            refreshTotals(paxAdapter);
                        }
                    });
                }
            }, 0, planId);
        }
        // Info duties are the only branch that passes checkBoxEditable to the adapter, so the
        // isCheckBoxEditable extra affects only this type.
        if (typeId.equals("7")) {
            ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetInfoPaxes", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(MyDutiesPaxesActivity.this, "GetInfoPaxes Servis Hatası");
                    }
                    paxRows = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                    // The added boolean argument carries checkBoxEditable, which the select-all
                    // box in inflateHeader later reads back through is_checkBoxEditable.
                    paxAdapter = new CheckableListAdapter(MyDutiesPaxesActivity.this, returnAsJsonArray, R.layout.mydutiestouristlist, "IncResNo", true,checkBoxEditable.booleanValue(),
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    officeSent=false;
                                    if(paxAdapter!=null)
                                    {
                                        refreshTotals(paxAdapter);
                                    }

                                    super.callback();
                                }
                            }, "Name", "AgeGroup", "IncResNo", "Operator", "ResNote", "Room", "OprResNo", "CheckDatesStr", "BirtDayStr", "ArrInfoNote","TransferGuideName","TransferGuidePhoneNumber","FavouriteExcursionDesc");
                    // Info duties use their own header layout, which also holds the select-all box
                    // that follows the adapter's flags.
                    inflateHeader(R.layout.mydutiespaxesheader_info);
                    for (int i = 0; i < paxAdapter.list.size(); i++) {
                        if( paxAdapter.list.get(i).containsKey("Show"))
                            paxAdapter.setCheckStatus(i, paxAdapter.list.get(i).get("Show").equals("true"));
                    }
                    refreshTotals(paxAdapter);
                    listView.setAdapter(paxAdapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public String HotelId;

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            if (arg2 >= 0)
                            {
                                refreshTotals(paxAdapter);
                            }
                        }
                    });
                }
            }, 0, planId);
        }
    }

}
