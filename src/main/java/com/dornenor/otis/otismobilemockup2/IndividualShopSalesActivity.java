/*
 * Runs the screen that records one shop sale for a guide: it picks a market and hotel, a set of
 * passengers, a list of company steps, a date and a time, posts them, then allows a voucher to be
 * printed. onCreate wires the views and starts the service calls for hotels, companies, guide
 * hotels and markets. Picking a hotel fills extraList through loadInHouseList, and picking a
 * company adds a row and a StepInfo through createStepSpinner and addStepCompany. The send button
 * turns each checked row into a PassengerInfo in paxList, looking up tourist data where needed,
 * then calls submitSale, which posts the sale and fetches the voucher number. Mutable fields carry
 * state between these callbacks: paxList, stepList, stepItems, inHouseList, paxAdapters[0], and
 * the static hotelId and hoteldesc.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.storage.Tourist;
import com.dornenor.otis.otismobilemockup2.infrastructure.ApiClient;
import com.dornenor.otis.otismobilemockup2.infrastructure.ResponseHandler;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.WebServices;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint4;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Request;

import retrofit2.Call;

    /**
     * Implements the range-picker date and time listeners so that the dialogs opened from the date
     * and time views in onCreate report back to onDateSet and onTimeSet on this activity.
     */
    public class IndividualShopSalesActivity extends AppCompatActivity implements  DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        /**
         * Key chosen in the special-select area spinner, set only when GetGuideHotel returns no
         * rows. If it is never set it stays empty, and submitSale then leaves areaRef at 0.
         */
        private String areaKey = "";
        /**
         * One-element holder so anonymous callbacks can swap in a new passenger adapter.
         * loadInHouseList, onActivityResult and the send button all read or replace slot 0, and
         * the send button trusts its checkstatus to match inHouseList by position.
         */
        final CheckableListAdapter[] paxAdapters = {null};
        private Spinner marketSpinner;
        Spinner hotelSpinner;
        private ListView stepsDetailList;
        /**
         * Rows with "Value" (company key) and "Text" (company name) shown in stepsDetailList. Each
         * row is added together with a StepInfo in stepList, and a deletion removes the matching
         * step by key, not by position.
         */
        ArrayList<HashMap<String, String>> stepItems;
        /**
         * Passengers sent with the sale. Manual entries come from onActivityResult, and looked-up
         * entries come from GetTouristInfo answers during a send.
         */
        ArrayList<WebServices.PassengerInfo> paxList = new ArrayList<WebServices.PassengerInfo>();
        /**
         * Steps posted by submitSale, one per company picked. Entries are appended by
         * addStepCompany, removed by company key in removeStepCompany, and emptied by the clear
         * button.
         */
        ArrayList<WebServices.StepInfo> stepList = new ArrayList<WebServices.StepInfo>();
        /**
         * False until the manual-pax button is first pressed. That first press clears paxList and
         * inHouseList, and later presses only add to them.
         */
        private boolean manualMode = false;
        private String roomNo  = "";
        private String bearerToken = "";
        private String voucherNo = "";
        private CheckBox hotelCheckBox;
        private EditText hotelSearchEdit;
        private EditText paxSearchEdit;
        /**
         * Holds the step adapter rebuilt on every added step. The clear button reattaches it after
         * emptying stepItems so the list redraws empty; when no step was ever added it is null and
         * the list just loses its adapter.
         */
        private com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter[] adapterHolder = {null};
        private int stepIndex = 0;
        private String marketDesc ="";
        private String marketId = "";
        /**
         * Taken from the "mrkGrp" field of the first in-house row. submitSale falls back to the
         * "marketgroupid" preference when it is empty, and to 2 when it is not numeric.
         */
        private String marketGroupId = "";
        /**
         * Company keys currently added as steps, kept alongside stepList so a key can be found and
         * removed.
         */
        private ArrayList<String> companyIds = new ArrayList<String>();
        /**
         * Stays true while the send loop is still scheduling lookups. A lookup answer that arrives
         * during the loop therefore never submits, and the code after the loop submits instead
         * once every lookup has answered.
         */
        private boolean firstPass = true;
        private String guideId ="";
        /**
         * Counts per age group, refreshed by countPaxByAgeGroup from paxList. addStepCompany and
         * submitSale copy them onto steps.
         */
        int adultCount = 0;
        int childCount = 0;
        int infantCount = 0;
        int toodleCount = 0;
        /**
         * Numeric forms of areaKey and hotelId, parsed in submitSale; a failed parse keeps the
         * previous value, starting from 0.
         */
        int areaRef = 0;
        int hotelIdNumber = 0;
        EditText roomEdit;
        private String operatorName = "";
        private String hotelName = "";
        private String paxName = "";
        /**
         * Static, so the selected hotel key and name outlive this instance. The send button
         * refuses to proceed while hoteldesc is empty, and submitSale parses hotelId into
         * hotelIdNumber.
         */
        public static String hotelId = "";
        public static String hoteldesc = "";
        /**
         * Three hotel lists from GetHotelsMobile. hotelsAll is the full answer; hotelsGuide is a
         * deep copy with GuideHotel 0 rows dropped; guideHotelsCopy is an untouched deep copy used
         * when the hotel checkbox is clicked.
         */
        private JsonArray hotelsGuide;
        private JsonArray guideHotelsCopy;
        private JsonArray hotelsAll;
        /**
         * Text written by onDateSet and onTimeSet and parsed back in submitSale, so the formats
         * written there and parsed there must agree.
         */
        private TextView shopDateView;
        private TextView shopTimeView;
        private Button manualButton;
        private Button sendButton;
        Date shopDate;
        Time shopTime;
        /**
         * Rows backing the passenger adapter, in the same order as its positions. GetInHouseList
         * rows carry "Value"; detail rows from loadPaxForInHouse carry "ID"; manual rows carry
         * "Value" set to "0".
         */
        ArrayList<HashMap<String, String>> inHouseList;
        EditText notesEdit;
        /**
         * Wraps stepList for the post; only its Steps size is read here, to drive the renumbering
         * loop.
         */
        WebServices.StepsPayload shopRequest;
        private ListView extraList;
        private Button printButton;

        /**
         * Records one chosen company as a step: it appends a row to stepItems, rebuilds the step
         * adapter over that shared list, re-registers the long-press delete handler, and creates
         * the StepInfo through addStepCompany. The key must be numeric, because addStepCompany
         * parses it with Integer.valueOf.
         */
        private Spinner createStepSpinner(final LinearLayout layout, final JsonArray data, final String Value, final String Text) {
            Spinner result = new Spinner(getApplicationContext());
            HashMap<String,String> stepRow = new HashMap<String, String>();
            stepRow.put("Value",Value);
            stepRow.put("Text",Text);
            if(stepItems == null)
                stepItems = new ArrayList<HashMap<String, String>>();
            stepItems.add(stepRow);
            // A new adapter over the same stepItems list each time, showing the "Text" column with
            // check boxes.
            adapterHolder[0] = new com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter(IndividualShopSalesActivity.this, stepItems, true,new String[] {"Text"} );
            stepsDetailList.setAdapter(adapterHolder[0]);
            // Setting the listener again replaces the previous one, so only one delete handler is
            // active at a time.
            stepsDetailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                    if (pos < 0)
                        return false;
                    // Show Alert
                    ServiceHelper.confirmbox(IndividualShopSalesActivity.this, "Item to be deleted:" + pos + ":" + id, new ServiceCallback() {
                        @Override
                        public void callback() {
                            // The deletion runs only when the confirm callback's booleanvalue is
                            // true.
                            if(booleanvalue) {
                                // The step is removed by the row's company key before the row
                                // itself is removed. After stepItems.remove(pos), position pos
                                // would hold the next row's key instead.
                                removeStepCompany(stepItems.get(pos).get("Value"));
                                stepItems.remove(pos);
                                // Setting the same adapter again makes the list redraw without the
                                // removed row.
                                stepsDetailList.setAdapter(adapterHolder[0]);
                            }
                            super.callback();
                        }
                    });
                    return true;
                }
            });
            addStepCompany(Value,Text);
            return result;
        }

        /**
         * Renders a request body as text: it copies the request, writes the body into an okio
         * Buffer and reads it back as UTF-8. On IOException it returns the "did not work"
         * placeholder.
         */
        private static String requestBodyToString(Request request){
            String result = "did not work";

            try {
                final Request copy = request.newBuilder().build();
                final okio.Buffer buffer = new okio.Buffer();
                copy.body().writeTo(buffer);
                result = buffer.readUtf8();
            }
            catch (final IOException e){

            }
            return result;
        }

        /**
         * Recounts passengers by age-group code from scratch. For example, paxList holding two
         * "ADL" and one "CHD" gives adultCount 2, childCount 1, infantCount 0 and toodleCount 0.
         * Codes other than the four listed are not counted.
         */
        private void countPaxByAgeGroup() {
            adultCount = 0;
            childCount = 0;
            infantCount = 0;
            toodleCount = 0;
            for (int i = 0; i < paxList.size(); i++) {
                if (paxList.get(i).PAX_AGEGROUP.equals("CHD")) {
                    childCount++;
                }
                if (paxList.get(i).PAX_AGEGROUP.equals("INF")) {
                    infantCount++;
                }
                if (paxList.get(i).PAX_AGEGROUP.equals("TDL")) {
                    toodleCount++;
                }
                if (paxList.get(i).PAX_AGEGROUP.equals("ADL")) {
                    adultCount++;
                }
            }
        }

        /**
         * Fetches the in-house list for a hotel and market through GetInHouseList, optionally
         * filtered by name, and shows it as checkable rows. Checking a row tallies the checked age
         * groups in a toast and loads that passenger's details. In every shown call listView is
         * extraList, which is also where the adapter is set below.
         */
        private void loadInHouseList(final ListView listView, final String hotelIdValue, final String filter) {
            final SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
            final String formattedDate = df.format(Calendar.getInstance().getTime());

            ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearerToken, "GetInHouseList", new ServiceCallback() {
                // Replaces inHouseList with the detail rows returned for one in-house row, looked
                // up by its "Value". The new rows carry "ID" rather than "Value", which is why the
                // send button falls back to "ID".
                private void loadPaxForInHouse(int inHouseKey) {
                    final String paxId = inHouseList.get(inHouseKey).get("Value").toString();
                    ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearerToken, "GetInhouseListByPaxIdForMobile", new ServiceCallback() {
                        @Override
                        public void callback() {
                            // An empty or missing answer clears the list and leaves inHouseList as
                            // it was.
                            if(returnAsJsonArray == null || returnAsJsonArray.size() == 0){
                                ServiceHelper.messagebox(IndividualShopSalesActivity.this, "No data returned from service GetInhouseListByPaxIdForMobile");
                                listView.setAdapter(null);
                            }
                            else {
                                inHouseList = ServiceHelper.fillListData(returnAsJsonArray, new String[]{"ID", "Name", "ResNo", "Gender", "AgeGroup", "PassPort", "Room", "OprId", "Operator","Age","Birthdate","Phone"});
                                paxAdapters[0] = new CheckableListAdapter(IndividualShopSalesActivity.this, inHouseList, true, new String[]{"Name"});
                                // Every detail row starts checked, so all of them count as
                                // selected on send unless unticked.
                                for (int c = 0; c < paxAdapters[0].list.size(); c++)
                                    paxAdapters[0].setCheckStatus(c, true);
                                listView.setAdapter(paxAdapters[0]);
                                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                super.callback();
                            }
                        }
                    }, 5, paxId, "");
                }
                @Override
                public void callback() {
                    if(returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                        ServiceHelper.messagebox(IndividualShopSalesActivity.this, "No data returned from service GetInHouseList");
                        listView.setAdapter(null);
                    }
                    else{
                        // Keeps only rows whose "Text" contains the filter, ignoring case. For
                        // example, filter "ann" keeps "Anna" and drops "Bob". The i-- after a
                        // removal re-checks the row that shifted into index i.
                        if (!filter.isEmpty()) {
                            for (int i = 0; i < returnAsJsonArray.size(); i++) {
                                String search = returnAsJsonArray.get(i).getAsJsonObject().get("Text").getAsString();
                                if (!search.toLowerCase().contains(filter.toLowerCase())) {
                                    returnAsJsonArray.remove(i);
                                    i--;
                                }
                            }
                        }
                        try {
                            // Read from the first remaining row. If the filter removed every row,
                            // get(0) throws, the exception is caught, and marketGroupId keeps its
                            // previous value.
                            marketGroupId = returnAsJsonArray.get(0).getAsJsonObject().get("mrkGrp").getAsString();
                        }catch (Exception x){
                            x.printStackTrace();
                        }
                        inHouseList = ServiceHelper.fillListData(returnAsJsonArray, new String[]{"Value", "Text","AgeGroup"});
                        // The adapter's callback exposes the clicked view and a position in
                        // returnAsInteger. The tally and the detail load run only when that view's
                        // class name contains "CheckBox".
                        paxAdapters[0] = new CheckableListAdapter(IndividualShopSalesActivity.this, inHouseList, true, new ServiceCallback() {
                            @Override
                            public void callback() {
                                Log.i("PRO", "chk:" + view.getClass().getName());
                                if(view.getClass().getName().contains("CheckBox")) {
                                    int adult = 0;
                                    int child = 0;
                                    int infant = 0;
                                    int toodle = 0;
                                    // Counts only rows whose checkstatus is true, using each row's
                                    // "AgeGroup" code.
                                    for (int c = 0; c < paxAdapters[0].getCount(); c++) {
                                        if (paxAdapters[0].checkstatus.get(c)) {
                                            String ageGroup = inHouseList.get(c).get("AgeGroup");
                                            if(ageGroup.equals("ADL"))
                                                adult++;
                                            if(ageGroup.equals("CHD"))
                                                child++;
                                            if(ageGroup.equals("TDL"))
                                                toodle++;
                                            if(ageGroup.equals("INF"))
                                                infant++;
                                        }
                                    }
                                    String toastMsg = adult + "ADL " + child + "CHD " + infant + "INF " + toodle + "TDL ";
                                    Log.i("PRO", toastMsg);
                                    Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                                    // Loads the details for the clicked row, which replaces
                                    // inHouseList and the adapter.
                                    loadPaxForInHouse(returnAsInteger);
                                }
                                super.callback();
                            }
                        }, new String[]{"Text"});
                        // The adapter is set on extraList, not on the listView argument; the
                        // listeners below go on listView.
                        extraList.setAdapter(paxAdapters[0]);
                        extraList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        // These handlers return false or do nothing, so the events stay unconsumed
                        // and reach the default handling. They also replace any listeners
                        // registered earlier on the list.
                        listView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                        listView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                                return false;
                            }
                        });
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                return;
                            }
                        });
                        super.callback();
                    }
                }
            },5,hotelIdValue,marketId);
        }

        /**
         * Requests GetHotelsMobile for the stored guide id and today's date in MM-dd-yyyy. It
         * caches guide hotel ids in the "guidehotels" preference and fills the hotel spinner with
         * all hotels or only guide hotels, following hotelCheckBox. A hotel selection loads its
         * in-house list only when a market has already been chosen.
         */
        private void loadHotelSpinner(final Spinner spinner, final ServiceCallback callback) {
            final SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
            final String formattedDate = df.format(Calendar.getInstance().getTime());
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetHotelsMobile", bearerToken, new ServiceCallback() {
                @Override
                public void callback() {
                    if(returnAsJsonArray != null) {
                        // A deep copy, so the later filtering of hotelsGuide cannot change what
                        // chkHotelClick shows.
                        guideHotelsCopy = returnAsJsonArray.deepCopy();
                    }
                    // The id list is built only while the preference is empty, so it is written
                    // once and then kept.
                    if(PreferenceStore.getVariable(getApplicationContext(), "guidehotels").isEmpty()) {
                        String guideHotelIds = "";
                        if(guideHotelsCopy != null) {
                            for (int b = 0; b < guideHotelsCopy.size(); b++) {
                                // Here only GuideHotel text equal to "1" counts as a guide hotel.
                                // The spinner filter below drops only rows whose GuideHotel is 0.
                                if (guideHotelsCopy.get(b).getAsJsonObject().get("GuideHotel").getAsString().equals("1")) {
                                    String hotelid = guideHotelsCopy.get(b).getAsJsonObject().get("Value").getAsString() + ",";
                                    guideHotelIds += hotelid;
                                }
                            }
                        }
                        // Drops the trailing comma: hotels 12 and 40 build "12,40," and store
                        // "12,40". If no hotel matches, an empty string is stored and the list is
                        // rebuilt on the next call.
                        if(guideHotelIds.endsWith(","))
                            guideHotelIds = guideHotelIds.substring(0,guideHotelIds.length() - 1);
                        PreferenceStore.setVariable(getApplicationContext(),"guidehotels", guideHotelIds);
                    }
                    if(returnAsJsonArray != null) {
                        hotelsAll = returnAsJsonArray;
                        hotelsGuide = returnAsJsonArray.deepCopy();
                        // Removes non-guide rows in place; a removal steps the index back so the
                        // row that shifts in is checked too.
                        for (int a = 0; a < hotelsGuide.size(); a++) {
                            if (hotelsGuide.get(a).getAsJsonObject().get("GuideHotel").getAsInt() == 0) {
                                hotelsGuide.remove(a);
                                a--;
                            }
                        }
                        if (hotelsAll == null)
                            ServiceHelper.messagebox(IndividualShopSalesActivity.this,"GetHotelsMobile Servis Hatas\u0131");
                        ServiceHelper.fillSpinner(getApplicationContext(), "Hotel", spinner, hotelCheckBox.isChecked() ? hotelsAll : hotelsGuide, new ServiceCallback() {
                            @Override
                            public void callback() {
                                // Without a market the selection only shows a message, and hotelId
                                // keeps its earlier value.
                                if (marketId.isEmpty()) {
                                    ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Please Select Market");
                                } else {
                                    hotelId = keyReturnAsString;
                                    hoteldesc = valueReturnAsString;
                                    reloadInHouseList(hotelId);
                                    super.callback();
                                }
                            }
                        });
                    }
                }
            }, 5, PreferenceStore.getVariable(getApplicationContext(), "guideid"), formattedDate);
        }

        /**
         * Posts the sale through postIndShop with the passengers and steps as JSON strings, the
         * parsed date and time, and numeric ids. On an answer it fetches the record through
         * GetSingle and hands the voucher number to callback in valueReturnAsString. An empty
         * string tells the caller the post returned nothing.
         */
        private void submitSale(final ServiceCallback callback) {
            shopRequest = new WebServices.StepsPayload(stepList);
            // Counts are refreshed from paxList and copied onto every step, overwriting the values
            // stored when each step was added. The toodle count is not put on the steps.
            countPaxByAgeGroup();
            for (int i = 0; i < shopRequest.Steps.size(); i++) {
                WebServices.StepInfo current = stepList.get(i);
                current.STP_ADULTCOUNT = adultCount;
                current.STP_CHILDCOUNT = childCount;
                current.STP_INFANTCOUNT = infantCount;
                // Steps are renumbered 1, 2, 3… in list order. STP_ORDER is a byte, so values
                // above 127 wrap when cast.
                current.STP_ORDER = (byte) (i + 1);
                stepList.set(i, current);
            }

            // Both lists are serialized with Gson into strings that become single fields of the
            // post.
            String paxStr = new Gson().toJson(paxList);
            String stepStr = new Gson().toJson(stepList);

            try {
                // The date view holds text such as "5.3." followed by the year. SimpleDateFormat
                // ignores the count of pattern letters when parsing numbers, so "d.MM.yyyy"
                // accepts a one-digit month. Empty or unparsable text jumps to the catch below.
                shopDate = new Date(new SimpleDateFormat("d.MM.yyyy", Locale.ENGLISH).parse((String) shopDateView.getText()).getTime());
                shopTime = new Time(new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse((String) shopTimeView.getText()).getTime());
                // The date is re-sent month first; the example above becomes "03.05." followed by
                // the year.
                SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyyy", Locale.ENGLISH);
                String output = df.format(shopDate);
                int recId = 0;
                try{
                    // areaRef is read from areaKey, the key chosen in the area spinner.
                    // Non-numeric text leaves the previous value, and the same holds for
                    // hotelIdNumber below.
                    areaRef = Integer.valueOf(areaKey);
                }catch (Exception e){
                    ;
                }
                try{
                    hotelIdNumber = Integer.valueOf(hotelId);
                }catch (Exception e){
                    ;
                }
                boolean repeatGuest = false;
                // The repeat-guest box is looked up at send time; if the layout has none,
                // repeatGuest stays false.
                CheckBox chk = (CheckBox) findViewById(R.id.chkRptGst);
                if(chk != null)
                    repeatGuest = chk.isChecked();
                if(marketGroupId.isEmpty())
                    marketGroupId = PreferenceStore.getVariable(getApplicationContext(),"marketgroupid");
                // Defaults to 2 when the group id is not numeric; the market id below gets the
                // same default.
                int marketGrp = 2;
                try{
                    marketGrp = Integer.valueOf(marketGroupId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                int marketIdNumber = 2;
                try{
                    marketIdNumber = Integer.valueOf(marketId);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // guideId is parsed outside any inner try, so a non-numeric guide id ends in the
                // outer catch, with its date message and the send button re-enabled.
                Call call = ApiClient.getInstance(getApplicationContext()).getWebServices().postIndShop(bearerToken,recId,output,Integer.valueOf(guideId),marketGrp,marketIdNumber,areaRef,hotelIdNumber,notesEdit.getText().toString(),repeatGuest,0.0,0.0,0.0,true,shopTime, paxStr,0,stepStr,"",1,0,1);
                requestBodyToString(call.request());
                call.enqueue(new ResponseHandler("",  new ServiceCallback() {
                    @Override
                    public void callback() {
                        // With no answer, the caller gets an empty valueReturnAsString and shows
                        // "Unknown Error".
                        if(returnAsJsonElement == null){
                            ServiceHelper.messagebox(IndividualShopSalesActivity.this, "No data returned from service postindshop");
                            callback.valueReturnAsString = "";
                            callback.callback();
                        }
                        else {
                            final String message = returnAsJsonElement.toString();
                            // The toast and the follow-up GetSingle call are posted to the UI
                            // thread.
                            runOnUiThread(new Runnable(){
                                public void run() {
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                    // The "Record" value of the post answer is the key that
                                    // GetSingle is asked for.
                                    String postIndRecord = returnAsJsonElement.getAsJsonObject().get("Record").getAsString();
                                    ServiceHelper.callWebServiceMethod(IndividualShopSalesActivity.this, "GetSingle", bearerToken, new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            // A null answer shows this message and then fails
                                            // again in the try below, which adds a second message.
                                            if(returnAsJsonElement == null){
                                                ServiceHelper.messagebox(getApplicationContext(),"Empty record for GetSingle service");
                                            }
                                            try {
                                                // The voucher number from "IND_VOUCHER" is passed to
                                                // the caller, which stores it for printing.
                                                String voucherNo = returnAsJsonElement.getAsJsonObject().get("IND_VOUCHER").getAsString();
                                                callback.valueReturnAsString = voucherNo;
                                                callback.callback();
                                            }catch(Exception e){
                                                // On any failure here the caller's callback is not
                                                // run, so the print button stays disabled.
                                                ServiceHelper.messagebox(IndividualShopSalesActivity.this,"No permission for mobile shop sale");
                                            }
                                        }
                                    }, 1,postIndRecord);
                                }
                            });
                        }
                        super.callback();
                    }
                }));
            }
            catch (Exception e) {
                // Any exception from parsing or building the post ends here; the send button is
                // re-enabled so the user can retry.
                ServiceHelper.messagebox(this, "Please choose date");
                sendButton.setEnabled(true);
                e.printStackTrace();
            }
        }

        /**
         * Removes the first matching key from companyIds and the first step whose STP_COMPANY
         * equals that key. The loop breaks right after the removal, so the for-each never goes on
         * over the changed list. A non-numeric key throws inside the try, which is ignored, and
         * stepList is left unchanged.
         */
        private void removeStepCompany(String Key) {
            for (String item : companyIds) {
                if (item.equals(Key)) {
                    companyIds.remove(item);
                    try{
                        for (int a = 0; a < stepList.size(); a++) {
                            if (stepList.get(a).STP_COMPANY == Integer.valueOf(Key)) {
                                stepList.remove(a);
                                break;
                            }
                        }
                    }
                    catch(Exception e){}
                    break;
                }
            }
        }

        /**
         * Appends a StepInfo for a company key with zeroed ids and state and order 1. It stores
         * the current age counts, which submitSale later overwrites and renumbers. Integer.valueOf
         * throws on a non-numeric key, after the key has already been added to companyIds.
         */
        private void addStepCompany(String Key, String name){
            companyIds.add(Key);
            WebServices.StepInfo step = new WebServices.StepInfo();

            step.STP_ID = 0;
            step.STP_COMPANY = Integer.valueOf(Key);
            step.STP_NOTE = "";
            step.STP_SHOPREF = 0;
            step.STP_STATE = 0;
            step.STP_VIEWTIME = null;
            step.STP_ORDER = 1;
            step.STP_ADULTCOUNT = adultCount;
            step.STP_CHILDCOUNT = childCount;
            step.STP_INFANTCOUNT = infantCount;
            step.STP_STATUS = 1;
            step.name = name;
            stepList.add(step);
        }

        /**
         * Requests GetSpecialSelectList with argument "25" and fills the given spinner with it.
         * Each selection copies the picked key and value onto the caller's callback before running
         * it.
         */
        private void loadSpecialSelect(final Spinner spinner, final ServiceCallback callback) {
            ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearerToken, "GetSpecialSelectList", new ServiceCallback() {
                @Override
                public void callback() {
                    ServiceHelper.fillSpinner(getApplicationContext(), "", spinner, returnAsJsonArray, new ServiceCallback() {
                        @Override
                        public void callback() {
                            callback.valueReturnAsString = valueReturnAsString;
                            callback.keyReturnAsString = keyReturnAsString;
                            callback.callback();
                            super.callback();
                        }
                    });
                    super.callback();
                }
            }, 5, "25");
        }

        /**
         * Fills hotelSpinner from a GetHotelsMobile answer, showing all rows when the chkHotel box
         * is checked and only rows whose GuideHotel is not 0 otherwise. Unlike loadHotelSpinner,
         * it does not require a market before a selection loads in-house passengers. A null
         * argument does nothing.
         */
        private void fillHotelSpinner(JsonArray returnAsJsonArray) {
            if(returnAsJsonArray != null){
                JsonArray guideHotels = returnAsJsonArray.deepCopy();
                for(int a = 0; a< guideHotels.size(); a++){
                    if(guideHotels.get(a).getAsJsonObject().get("GuideHotel").getAsInt() == 0){
                        guideHotels.remove(a);
                        a--;
                    }
                }
                CheckBox chk = (CheckBox)findViewById(R.id.chkHotel);
                if (returnAsJsonArray == null)
                    ServiceHelper.messagebox(this,"GetHotelsMobile Servis Hatas\u0131");
                ServiceHelper.fillSpinner(getApplicationContext(), "Hotel", hotelSpinner, chk.isChecked() ? returnAsJsonArray: guideHotels, new ServiceCallback() {
                    @Override
                    public void callback() {
                        hotelId = keyReturnAsString;
                        hoteldesc = valueReturnAsString;
                        reloadInHouseList(hotelId);
                        super.callback();
                    }
                });
            }
        }

        /**
         * Reloads the unfiltered in-house list for a hotel into extraList.
         */
        private void reloadInHouseList(String hotelIdValue) {
            loadInHouseList(extraList, hotelIdValue, "");
        }

        public void backPressed(View view){
                super.onBackPressed();
        }
        /**
         * Rebuilds the hotel spinner from the cached copy so that toggling the box switches
         * between all hotels and guide hotels without a new request. Before GetHotelsMobile has
         * answered, the copy is null and nothing changes.
         */
        public void chkHotelClick(View view){
            fillHotelSpinner(guideHotelsCopy);
        }
        /**
         * Takes a manually entered passenger from the add-pax screen on any request code with
         * RESULT_OK, and ignores an entry with an empty name. The passenger goes into paxList and
         * also into inHouseList as a row with "Value" "0". That "0" makes the send button post
         * directly, without a tourist lookup.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(resultCode == RESULT_OK) {
                if(data.getExtras().get("name").toString().isEmpty())
                    return;
                WebServices.PassengerInfo pax = new WebServices.PassengerInfo();
                pax.PAX_GENDER = data.getExtras().get("gender").toString();
                pax.PAX_AGEGROUP =  data.getExtras().get("agegroup").toString();
                if(data.getExtras().containsKey("hotelname"))
                    pax.hotelname =  data.getExtras().get("hotelname").toString();
                // The birthday extra is converted by ServiceHelper.convertfromDDMMYYYY before it
                // is stored.
                pax.PAX_BIRTHDAY = ServiceHelper.convertfromDDMMYYYY(data.getExtras().get("birthday").toString());
                pax.PAX_SOURCEREF = 0;
                pax.PAX_NAME = data.getExtras().get("name").toString();
                pax.PAX_OPRNAME = data.getExtras().get("operator").toString();
                pax.PAX_PASSPORT = data.getExtras().get("passport").toString();
                pax.PAX_ROOM = data.getExtras().get("room").toString();
                pax.PAX_ROWVERSION = 1;
                pax.PAX_OPRTYPE = 1;
                pax.PAX_STATUS = 1;
                pax.PAX_PHONE = data.getExtras().get("phone").toString();
                pax.PAX_CHECKOUT_DATE = data.getExtras().get("checkoutdate").toString();
                pax.ID = 0;
                pax.Action = 1;
                // These fields are what the print button puts on the voucher, so the last added
                // passenger is the one printed.
                roomNo = pax.PAX_ROOM;
                operatorName = pax.PAX_OPRNAME;
                paxName = pax.PAX_NAME;
                hotelName = pax.hotelname;
                paxList.add(pax);
                HashMap<String,String> inHousePax = new HashMap<String, String>();
                inHousePax.put("Value","0");
                inHousePax.put("Text",pax.PAX_NAME);
                if(inHouseList == null)
                    inHouseList = new ArrayList<HashMap<String, String>>();
                inHouseList.add(inHousePax);

                // A fresh adapter over the grown list replaces the previous one in extraList.
                paxAdapters[0] = new CheckableListAdapter(IndividualShopSalesActivity.this, inHouseList, true, new String[]{"Text"} );
                extraList.setAdapter(paxAdapters[0]);
                extraList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed(){
            super.onBackPressed();
        }

        /**
         * Binds the views, registers the search, picker and button handlers, reads the guide id
         * and bearer token from preferences, and starts the service calls that fill the hotel,
         * step, area and market spinners. The token must be read before these calls because each
         * one passes it.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ServiceHelper.onActivityCreateSetTheme(this);
            setContentView(R.layout.activity_individual_shop_sales);
            marketSpinner = (Spinner)findViewById(R.id.cmbAddFromFavoriteStep);
            hotelCheckBox = (CheckBox)findViewById(R.id.chkHotel);
            hotelSpinner = (Spinner)findViewById(R.id.cmbHotel);
            notesEdit = (EditText) findViewById(R.id.txtNotes);
            roomEdit = (EditText) findViewById(R.id.txtRoom2);
            extraList = (ListView) findViewById(R.id.lstExtra);
            stepsDetailList = (ListView) findViewById(R.id.lstStepsDetail);
            paxSearchEdit = (EditText) findViewById(R.id.edtPax);
            // Each keystroke re-requests the in-house list for the current hotelId, filtered by
            // the whole typed text.
            paxSearchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    loadInHouseList(extraList, hotelId, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            hotelSearchEdit = (EditText) findViewById(R.id.edtHotel);
            hotelSearchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke refills the hotel spinner from the cached list chosen by the
                    // checkbox, filtered by the typed text in the last argument. It then keeps
                    // focus in the search box instead of the spinner.
                    ServiceHelper.fillSpinner(getApplicationContext(), "Hotel","", hotelSpinner, hotelCheckBox.isChecked()? hotelsAll: hotelsGuide,"Value","Text", new ServiceCallback() {
                        @Override
                        public void callback() {
                            hotelId = keyReturnAsString;
                            hoteldesc = valueReturnAsString;
                            reloadInHouseList(hotelId);
                            super.callback();
                        }
                    },hotelSearchEdit.getText().toString());
                    hotelSpinner.setFocusable(false);
                    hotelSearchEdit.requestFocus();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            shopDateView = (TextView) findViewById(R.id.dtShopDate);
            shopDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();

                // Opens on today's date; the "dtShopDate" tag is what onDateSet checks before
                // writing the date.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        IndividualShopSalesActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "dtShopDate");
                }
            });
            shopTimeView = (TextView) findViewById(R.id.dtShopTime);
            shopTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar now = Calendar.getInstance();
                    // The final true requests a 24-hour clock, which matches the "HH:mm" parse in
                    // submitSale.
                    TimePickerDialog tpd = TimePickerDialog.newInstance(
                        IndividualShopSalesActivity.this,
                        now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE),
                        true);
                    tpd.show(getFragmentManager(), "dtShopTime");
                }
            });

            manualButton = (Button) findViewById(R.id.btnManual);
            manualButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first press clears earlier passengers, so several manual entries
                    // can be collected into one sale.
                    if (!manualMode) {
                        paxList.clear();
                        inHouseList = new ArrayList<>();
                    }
                    manualMode = true;
                    Intent intent = new Intent(getApplicationContext(), AddPaxActivity.class);
                    intent.putExtra("page", "ind");
                    // The request code is not checked in onActivityResult; only RESULT_OK and a
                    // non-empty name matter.
                    startActivityForResult(intent, IndividualShopSalesNewActivity.ADDPAXREQUEST);
                }
            });


            guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
            bearerToken = PreferenceStore.getVariable(getApplicationContext(), "bearer");

            final SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
            final String formattedDate = df.format(Calendar.getInstance().getTime());
            // Same guide-hotel caching as loadHotelSpinner, then fillHotelSpinner.
            // loadHotelSpinner is also called further down and fills the same spinner, so the
            // later of the two answers decides its contents.
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetHotelsMobile", bearerToken, new ServiceCallback() {
                @Override
                public void callback() {
                    if(returnAsJsonArray != null) {
                        guideHotelsCopy = returnAsJsonArray.deepCopy();
                    }
                    if(PreferenceStore.getVariable(getApplicationContext(), "guidehotels").isEmpty()) {
                        String guideHotelIds = "";
                        if(guideHotelsCopy != null) {
                            for (int b = 0; b < guideHotelsCopy.size(); b++) {
                                if (guideHotelsCopy.get(b).getAsJsonObject().get("GuideHotel").getAsString().equals("1")) {
                                    String hotelid = guideHotelsCopy.get(b).getAsJsonObject().get("Value").getAsString() + ",";
                                    guideHotelIds += hotelid;
                                }
                            }
                        }
                        if(guideHotelIds.endsWith(","))
                            guideHotelIds = guideHotelIds.substring(0,guideHotelIds.length() - 1);
                        PreferenceStore.setVariable(getApplicationContext(),"guidehotels", guideHotelIds);
                    }
                    fillHotelSpinner(returnAsJsonArray);
                    super.callback();
                }
            }, 5, PreferenceStore.getVariable(getApplicationContext(), "guideid"), formattedDate);

            printButton = (Button) findViewById(R.id.btnPrintVoucher);
            // Printing stays off until a submit succeeds and a voucher number has been stored.
            printButton.setEnabled(false);
            printButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Disabled on click, so each voucher prints once until another successful send
                    // enables the button again.
                    printButton.setEnabled(false);
                    Intent intent = new Intent(getApplicationContext(), BtPrint4.class);
                    String jewelleryShops = "";
                    // Joins the step company names with "|", trailing separator included; steps
                    // "A" and "B" give "A|B|".
                    for (int a = 0; a < stepList.size(); a++) {
                        jewelleryShops += stepList.get(a).name + "|";
                    }
                    // Local counts that shadow the fields, computed fresh from paxList. Unlike the
                    // counts posted with the sale, they include toddlers.
                    int adultCount = 0;
                    int childCount = 0;
                    int infantCount = 0;
                    int toodleCount = 0;
                    for (int a = 0; a < paxList.size(); a++) {
                        if (paxList.get(a).PAX_AGEGROUP.equals("ADL"))
                            adultCount++;
                        if (paxList.get(a).PAX_AGEGROUP.equals("CHD"))
                            childCount++;
                        if (paxList.get(a).PAX_AGEGROUP.equals("TDL"))
                            toodleCount++;
                        if (paxList.get(a).PAX_AGEGROUP.equals("INF"))
                            infantCount++;
                    }
                    // For example, two adults and one child give "2 ADL 1 CHD 0 TDL 0 INF ".
                    String paxCount = adultCount + " ADL " + childCount + " CHD " + toodleCount + " TDL " + infantCount + " INF ";
                    java.util.Date c = Calendar.getInstance().getTime();
                    intent.putExtra("ShopPhoneDummy", PreferenceStore.getVariable(getApplicationContext(), "phonenumber"));
                    intent.putExtra("VoucherDummy", ServiceHelper.convertTurkishToLatin(voucherNo));
                    intent.putExtra("PaxDummy", ServiceHelper.convertTurkishToLatin(paxCount));
                    intent.putExtra("PickUpDummy", shopTimeView.getText());
                    intent.putExtra("OperatorDummy", ServiceHelper.convertTurkishToLatin(operatorName));
                    intent.putExtra("NameDummy", ServiceHelper.convertTurkishToLatin(paxName));
                    intent.putExtra("RoomDummy", roomNo);
                    // Names longer than 28 characters are cut to 28. The field itself is
                    // overwritten, so the shortened name stays for later prints.
                    if (hotelName.length() > 28) {
                        hotelName = hotelName.substring(0, 28);
                        hotelName = ServiceHelper.convertTurkishToLatin(hotelName);
                    }
                    intent.putExtra("HotelDummy", ServiceHelper.convertTurkishToLatin(hotelName));
                    intent.putExtra("ConceptDummy", "FREE");
                    intent.putExtra("ShopDateDummy", shopDateView.getText());
                    // Uses the device's default locale, unlike the English-locale formatters
                    // elsewhere.
                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                    String formattedDate = df.format(c);
                    intent.putExtra("PrintDateDummy", formattedDate);
                    intent.putExtra("JewelleryShopDummy", ServiceHelper.convertTurkishToLatin(jewelleryShops));
                    startActivity(intent);
                }
            });

            sendButton = (Button) findViewById(R.id.btnSend);
            sendButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                // Blocks the send until a hotel, date, time, at least one passenger row and at
                // least one step exist.
                if(hoteldesc.isEmpty() || shopDateView.getText().toString().isEmpty() || shopTimeView.getText().toString().isEmpty() || paxAdapters[0] == null || paxAdapters[0].getCount() == 0 || stepList == null || stepList.size() == 0) {
                    ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Please choose Paxe(s), Hotel, Date, Time and Step(s)");
                    return;
                }
                boolean noSelectedPax = true;
                // At least one row must be checked; checkstatus is read by position, like
                // inHouseList.
                for (int j = 0; j < paxAdapters[0].getCount(); j++) {
                    if (paxAdapters[0].checkstatus.get(j)) {
                        noSelectedPax = false;
                        break;
                    }
                }
                if(noSelectedPax){
                    ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Please choose Paxe(s), Hotel, Date, Time and Step(s)");
                    return;
                }
                    // Disabled so a second press cannot start another send; the failure paths turn
                    // it back on.
                    sendButton.setEnabled(false);
                    // Looked-up pax (those with a tourist ref) that an earlier press left in
                    // paxList are dropped, as the lookups below add them again.
                    for (int i = paxList.size() - 1; i >= 0; i--)
                        if (paxList.get(i).PAX_TOURISTREF != null)
                            paxList.remove(i);
                    if (paxAdapters[0] == null)
                        return;
                    // counts pending tourist lookups; the sale is posted once it drops back to zero
                    final int[] counter = {0};
                    for (int i = 0; i < paxAdapters[0].getCount(); i++) {
                        firstPass = true;
                        if (!paxAdapters[0].checkstatus.get(i)) continue;
                        if (inHouseList.size() == 0) return;

                        counter[0]++;
                        String paxId;
                        // Rows from GetInHouseList carry "Value"; detail rows from
                        // loadPaxForInHouse carry only "ID".
                        if (inHouseList.get(i).containsKey("Value")) {
                            paxId = inHouseList.get(i).get("Value");
                        } else {
                            paxId = inHouseList.get(i).get("ID");
                        }
                        // A "0" id marks a manual passenger. The sale posts at once with paxList
                        // as it stands, and the remaining checked rows are skipped. Setting the
                        // counter to -1 means any lookup already in flight decrements to -2 and
                        // never reaches 0, so it never posts a second time.
                        if (paxId.equals("0")) {
                            submitSale(new ServiceCallback() {
                                @Override
                                public void callback() {
                                    if (!valueReturnAsString.isEmpty()) {
                                        voucherNo = valueReturnAsString;
                                        printButton.setEnabled(true);
                                        ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Data was successfully submitted");
                                    } else
                                        ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Unknown Error");
                                    super.callback();
                                }
                            });
                            counter[0] = -1;
                            return;
                        }
                        final String touristKey = paxId;
                        // Looks up the tourist record for one checked row; its answer adds one
                        // PassengerInfo to paxList.
                        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTouristInfo", bearerToken, new
                                ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        // A missing or empty answer shows a message and re-enables
                                        // send; the counter is not decremented, so this press
                                        // never posts.
                                        if (returnAsJsonElement == null) {
                                            ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Cannot get Tourist Info from service");
                                            sendButton.setEnabled(true);
                                        } else {
                                            if (returnAsJsonArray == null)
                                                ;
                                            else if (returnAsJsonArray.size() == 0) {
                                                ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Cannot get Tourist Info from service");
                                                sendButton.setEnabled(true);
                                                return;
                                            } else {
                                                // The raw answer is cached in the "tourist" plus key
                                                // preference.
                                                PreferenceStore.setVariable(getApplicationContext(), "tourist" + touristKey, returnAsJsonArray.toString());
                                                JsonObject element = returnAsJsonArray.get(0).getAsJsonObject();
                                                Tourist tourist = new Tourist();
                                                tourist.ID = element.get("$id").getAsString();
                                                tourist.Age = element.get("Age").getAsString();
                                                tourist.HotelId = element.get("HotelId").getAsString();
                                                WebServices.PassengerInfo pax = new WebServices.PassengerInfo();
                                                pax.PAX_AGEGROUP = element.get("AgeGroup").getAsString();
                                                try {
                                                    // Converts a "yyyy-MM-dd" birthday into
                                                    // "MM.dd.yyyy". If parsing fails, a message is
                                                    // shown, PAX_BIRTHDAY stays unset, and the passenger
                                                    // is still added.
                                                    Date date = new Date(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(element.get("BirthDay").getAsString()).getTime());
                                                    SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyyy", Locale.ENGLISH);
                                                    pax.PAX_BIRTHDAY = df.format(date);
                                                } catch (Exception e) {
                                                    ServiceHelper.messagebox(IndividualShopSalesActivity.this, "BirthDay data is not valid. Please inform this to system administrators");
                                                    e.printStackTrace();
                                                }
                                                pax.PAX_GENDER = element.get("Gender").getAsString();
                                                pax.PAX_SOURCEREF = 0;
                                                pax.PAX_RESNO = element.get("ResNo").getAsString();
                                                pax.PAX_NAME = element.get("Name").getAsString();
                                                pax.hotelname = element.get("HotelName").getAsString();
                                                pax.PAX_OPRNAME = element.get("Operator").getAsString();
                                                pax.PAX_OPRID = element.get("OprId").getAsInt();
                                                if (element.get("Passport") != null)
                                                    pax.PAX_PASSPORT = element.get("Passport").getAsString();
                                                // The room number comes from the room text box at
                                                // the time of the answer, not from the service.
                                                pax.PAX_ROOM = roomEdit.getText().toString();
                                                // A non-null tourist ref is what the next press uses
                                                // to drop this entry before it looks the passenger
                                                // up again.
                                                pax.PAX_TOURISTREF = element.get("TouristIdRef").getAsString();
                                                pax.PAX_ROWVERSION = 1;
                                                pax.PAX_OPRTYPE = 1;
                                                pax.PAX_STATUS = 1;
                                                pax.PAX_PHONE = "";
                                                SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyyy", Locale.ENGLISH);
                                                // The checkout date is set to today in "MM.dd.yyyy".
                                                pax.PAX_CHECKOUT_DATE = df.format(Calendar.getInstance().getTime());
                                                pax.ID = 0;
                                                pax.Action = 1;
                                                roomNo = pax.PAX_ROOM;
                                                operatorName = pax.PAX_OPRNAME;
                                                paxName = pax.PAX_NAME;
                                                hotelName = pax.hotelname;
                                                paxList.add(pax);
                                                // The last answer to arrive after the loop posts the
                                                // sale. For example, with two rows checked, the loop
                                                // leaves the counter at 2 and returns; the first
                                                // answer brings it to 1 and the second to 0, which
                                                // submits.
                                                counter[0]--;
                                                if (counter[0] == 0 && !firstPass) {
                                                    submitSale(new ServiceCallback() {
                                                        @Override
                                                        public void callback() {
                                                            if (!valueReturnAsString.isEmpty()) {
                                                                voucherNo = valueReturnAsString;
                                                                printButton.setEnabled(true);
                                                                ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Data was successfully submitted");
                                                            } else
                                                                ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Unknown Error");
                                                            super.callback();
                                                        }
                                                    });
                                                    // Marks the sale as sent so that no further answer
                                                    // triggers another post.
                                                    counter[0] = -1;
                                                }
                                            }
                                        }
                                        super.callback();
                                    }
                                }, 0, paxId, "");
                    }
                // Any lookup answer from here on may submit by itself.
                firstPass = false;
                // A count of 0 here means every lookup answered while the loop was still running,
                // when none of them could submit, so the sale is posted here instead. Pending
                // lookups leave the count above 0, and the last of them submits.
                if (counter[0] != 0 || firstPass) return;
                submitSale(new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (!valueReturnAsString.isEmpty()) {
                            voucherNo = valueReturnAsString;
                            printButton.setEnabled(true);
                            ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Data was successfully submitted");
                        } else
                            ServiceHelper.messagebox(IndividualShopSalesActivity.this, "Unknown Error");
                        super.callback();
                    }
                });
                counter[0] = -1;
                }
            });
            final LinearLayout layout = (LinearLayout) findViewById(R.id.spinnerlayout);
            final Spinner stepsSpinner = (Spinner) findViewById(R.id.lstSteps);
            // Requests GetCompanySelectListByType with argument "2" and fills the steps spinner
            // under the "Add Steps" title. Each pick with a non-empty key refreshes the age
            // counts, adds a step, and resets the spinner to position 0, so picking the same
            // company again counts as a new selection.
            ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearerToken, "GetCompanySelectListByType", new ServiceCallback() {
                @Override
                public void callback() {
                    if(returnAsJsonArray == null || returnAsJsonArray.size() == 0){
                        ServiceHelper.messagebox(IndividualShopSalesActivity.this, "No data returned from service GetCompanySelectListByType");
                    }
                    else{
                        final JsonArray data = returnAsJsonArray;
                        stepIndex = 0;
                        ServiceHelper.fillSpinner(getApplicationContext(), "Add Steps", stepsSpinner, data, new ServiceCallback() {
                            @Override
                            public void callback() {
                                if(!keyReturnAsString.isEmpty()) {
                                    stepIndex++;
                                    countPaxByAgeGroup();
                                    createStepSpinner(layout, data, keyReturnAsString, valueReturnAsString);
                                    stepsSpinner.setSelection(0);
                                    super.callback();
                                }
                            }
                        });
                        super.callback();
                    }
                }
            }, 5, "2");

            final Button btnClear = (Button) findViewById(R.id.btnClear);
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Rebuilds the layout with only the steps spinner and this button, then empties
                // companyIds, stepList and the shown step rows.
                layout.removeAllViews();
                layout.addView(stepsSpinner);
                layout.addView(btnClear);
                companyIds.clear();
                stepList.clear();
                if(stepItems != null)
                    stepItems.clear();
                stepsDetailList.setAdapter(adapterHolder[0]);
                }
            });
            // The area spinner stays hidden but is still filled by loadSpecialSelect, and its
            // selection sets areaKey.
            final Spinner areaSpinner = (Spinner) findViewById(R.id.cmbArea);
            areaSpinner.setVisibility(View.INVISIBLE);
            // The empty callback passed here is not used by loadHotelSpinner.
            loadHotelSpinner(hotelSpinner, new ServiceCallback() {});
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetGuideHotel", bearerToken, new ServiceCallback() {
                @Override
                public void callback() {
                // With no guide hotel, the special list is offered first, and its key becomes
                // areaKey before the hotels load.
                if(returnAsJsonArray == null || returnAsJsonArray.size() == 0){
                    loadSpecialSelect(areaSpinner, new ServiceCallback() {
                        @Override
                        public void callback() {
                            areaKey = keyReturnAsString;
                            loadHotelSpinner(hotelSpinner, new ServiceCallback() {
                                @Override
                                public void callback() {
                                    hotelId = keyReturnAsString;
                                    hoteldesc = valueReturnAsString;
                                    reloadInHouseList(hotelId);
                                    super.callback();
                                }
                            });
                            super.callback();
                        }
                    });
                }
                else {
                    // When the guide has hotels, hotelId becomes "0" until a spinner selection
                    // replaces it with a real key.
                    hotelId = "0";
                    ServiceHelper.fillSpinner(getApplicationContext(), "", hotelSpinner, returnAsJsonArray, new ServiceCallback() {
                        @Override
                        public void callback() {
                            hotelId = keyReturnAsString;
                            hoteldesc = valueReturnAsString;
                            reloadInHouseList(hotelId);
                            super.callback();
                        }
                    });
                }
            }}, 1, guideId);


            // Fills the market spinner for the guide. When exactly one market comes back, its key
            // is set in marketId and passed as the spinner's preselected key. marketId gates hotel
            // selection in loadHotelSpinner and becomes the market number sent in submitSale.
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetGuideMarkets", bearerToken, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(IndividualShopSalesActivity.this,"GetGuideMarkets Servis Hatas\u0131");
                    }
                    else {
                        if(returnAsJsonArray.size() == 1)
                            marketId = returnAsJsonArray.get(0).getAsJsonObject().get("Value").getAsString();
                        ServiceHelper.fillSpinner(getApplicationContext(), "Market", marketId, marketSpinner, returnAsJsonArray, "Value", "Text", new ServiceCallback() {
                            @Override
                            public void callback() {
                                marketDesc = valueReturnAsString;
                                marketId = keyReturnAsString;
                                super.callback();
                            }
                        });
                        super.callback();
                    }
                }
            }, 0, guideId);
        }

        /**
         * Only the start of the range picker is used. The month arrives zero-based and is shifted,
         * with no zero padding: day 5 and monthOfYear 2 give "5.3." followed by the year. The tag
         * is compared with == against the literal used in show.
         */
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd){
            String date = dayOfMonth + "." + (monthOfYear + 1) + "." + year;
            if(dialog.getTag()  == "dtShopDate")
                shopDateView.setText(date);
        }
        /**
         * Only the first two values are used, as hour and minute, each zero-padded: 9 and 5 give
         * "09:05".
         */
        @Override
        public void onTimeSet(RadialPickerLayout radialPickerLayout, int i, int i1, int i2, int i3) {
            String time = String.format("%02d", i) + ":" + String.format("%02d", i1);
            shopTimeView.setText(time);
        }

        /**
         * For request code 12345, ServiceHelper.getDeviceId is called only when the first
         * permission was granted; other codes and denials do nothing.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
            switch (requestCode) {
                case 12345: {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ServiceHelper.getDeviceId(getApplicationContext());
                    }
                    return;
                }
            }
        }
    }
