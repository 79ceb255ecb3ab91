/*
 * Runs a three-tab screen for recording an individual shop sale: passengers on tab 0, shop steps
 * on tab 1, and date, time, notes, send and print on tab 2. Passengers arrive as hand-entered
 * records from onActivityResult, or as list rows whose ids are looked up with GetTouristInfo when
 * Send is pressed. Steps are picked from a filtered company list or a favourites spinner, and each
 * pick appends to the displayed rows, selectedCompanies and steps together. Send waits until every
 * lookup has answered, then sendVoucher posts the sale and fetches the voucher number with
 * GetSingle; only a non-empty voucher enables the print button, which passes the collected values
 * to BtPrint4. Tab listeners and fragment references are set only when a tab is selected, so each
 * tab must be selected before its fragment fields are used.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.storage.Tourist;
import com.dornenor.otis.otismobilemockup2.infrastructure.WebServices;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.TabPagerAdapter;
import com.dornenor.otis.otismobilemockup2.infrastructure.ApiClient;
import com.dornenor.otis.otismobilemockup2.infrastructure.ResponseHandler;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint4;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Request;
import okio.Buffer;

import retrofit2.Call;

/**
 * Implements both picker listeners so the date and time dialogs call back into onDateSet and
 * onTimeSet, which write into the step-3 fragment's fields.
 */
public class IndividualShopSalesNewActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    public static final int ADDPAXREQUEST = 12346;
    /**
     * Static, so it is shared by every instance in the process; the Send check requires hoteldesc
     * to be non-empty, and sendVoucher parses hotelId.
     */
    public static String hoteldesc = "";
    public static String hotelId = "";
    /**
     * Assigned only when tab 1 is selected; addStepItem, loadFavourites and loadCompanyList all
     * dereference it.
     */
    ShopStep2Fragment stepsFragment;
    WebServices.StepsPayload shopSteps;
    /**
     * Holds both hand-entered records (PAX_TOURISTREF null) and looked-up records (ref set);
     * sendVoucher serializes the whole list as the pax JSON.
     */
    ArrayList<WebServices.PassengerInfo> paxes = new ArrayList<>();
    /**
     * Kept parallel to stepsDetail and selectedCompanies: each pick appends one entry to each, and
     * removeStep takes out the first entry matching a company key.
     */
    ArrayList<WebServices.StepInfo> steps = new ArrayList<>();
    private IndividualShopSalesHotelFragment hotelFragment;
    private boolean flag = false;
    /**
     * Parsed into areaIdInt by sendVoucher; if parsing fails, the earlier areaIdInt value (0 at
     * first) is sent.
     */
    public String areaId="";
    /**
     * Rows shown in the steps list, each holding "Value" (company key) and "Text" (name);
     * long-click deletion removes rows by position.
     */
    ArrayList<HashMap<String, String>> stepsDetail;
    Date shopDate;
    Time shopTime;

    public ViewPager viewPager;
    private ShopStep3Fragment step3Fragment;
    private String paxRoom = "";
    private String bearer = "";


    /**
     * One-element array, so the anonymous long-click listener reads whichever adapter addStepItem
     * set last rather than a captured copy.
     */
    private CheckableListAdapter[] stepsAdapterRef = {null};
    /**
     * Last favourites reply; the long-click handler compares row keys against its "Value" fields
     * to choose the button label.
     */
    private JsonArray favourites;
    /**
     * Counts the picks made since the spinner was last filled; each reload resets it to 0.
     */
    private int selectionIndex = 0;
    public String selectedMarketValue = "";
    public String selectedMarketKey = "";
    private String marketGroup = "";
    /**
     * Passenger rows for the tab-0 list; a "Value" of "0" marks a hand-entered passenger, and any
     * other value is a tourist id that Send looks up.
     */
    public ArrayList<HashMap<String, String>> paxesKeyValues;
    public CheckableListAdapter paxesAdapter;
    private ArrayList<String> selectedCompanies = new ArrayList<String>();
    /**
     * Set to true for each row in the Send loop and false after the loop; lookup replies send the
     * voucher only once it is false.
     */
    private boolean loadingPax = true;

    private String guideId = "";

    /**
     * Written by countPaxTypes and copied into every step's counts; toodleCount is counted but not
     * written into steps.
     */
    int adultCount = 0;
    int childCount = 0;
    int infantCount = 0;
    int toodleCount = 0;
    int areaIdInt = 0;
    int hotelIdInt = 0;

    /**
     * Appends one step row, rebuilds the steps list adapter, rewires its long-click menu, then
     * records the matching StepInfo through addStep. The returned Spinner is a new one that is not
     * attached to any view.
     */
    private Spinner addStepItem(JsonArray items, final String key, String text) {
        Spinner retVal = new Spinner(getApplicationContext());

        final HashMap<String, String> stepRow = new HashMap<>();
        stepRow.put("Value", key);
        stepRow.put("Text", text);

        if (stepsDetail == null) { //always create a new object of List<> before use!
            stepsDetail = new ArrayList<>();
        }

        stepsDetail.add(stepRow);

        // A new adapter is built over the same stepsDetail list on every pick, so the list shows
        // the appended row.
        stepsAdapterRef[0] =
                new CheckableListAdapter(IndividualShopSalesNewActivity.this, stepsDetail, false, new String[]{"Text"});
        stepsFragment.lstStepsListsDetail.setAdapter(stepsAdapterRef[0]);
        stepsFragment.lstStepsListsDetail.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int position, long id) {
                if (position < 0) return false;
                String questiontext = "Add To Favorite";
                // If the row's key matches any favourite's "Value", the first option reads "Remove
                // From Favorite"; with no favourites loaded, it stays "Add To Favorite".
                if (favourites != null) {
                    for (int i = 0; i < favourites.size(); i++) {
                        if (stepsDetail.get(position).get("Value").equals(favourites.get(i).getAsJsonObject().get("Value").getAsString()))
                            questiontext = "Remove From Favorite";
                    }

                }
                // The first callback deletes the step and its row. The second calls
                // addToFavourites with the row's key when booleanvalue is set.
                ServiceHelper.confirmbox(IndividualShopSalesNewActivity.this, "Choose", "Action to be done: (" + position + "):" + id, questiontext, "Delete Step", new ServiceCallback() {
                    public void callback() {
                        // removeStep runs before the row is removed, because the key is read from
                        // stepsDetail at this position.
                        IndividualShopSalesNewActivity.this.removeStep(stepsDetail.get(position).get("Value"));
                        stepsDetail.remove(position);
                        // Setting the same adapter again makes the list redraw without the removed
                        // row.
                        stepsFragment.lstStepsListsDetail.setAdapter(stepsAdapterRef[0]);
                        super.callback();
                    }
                }, new ServiceCallback() {
                    public void callback() {
                        if (booleanvalue)
                            IndividualShopSalesNewActivity.this.addToFavourites(stepsDetail.get(position).get("Value"));
                        super.callback();
                    }
                });
                return true;
            }
        });

        // Keeps steps in the same order as stepsDetail: one StepInfo per displayed row.
        addStep(key, text);
        return retVal;
    }

    /**
     * Copies the request through its builder, writes the body into an okio Buffer and reads it
     * back as UTF-8 text; an IOException during writing returns a fixed message instead.
     */
    private static String requestBodyText(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Fetches the favourites list with the guide id, stores it, and fills the favourites spinner.
     * A pick there adds a step just as a pick from the company list does.
     */
    private void loadFavourites() {
        //Add favourites to spinner
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearer,
                "GetFavouriteShopList", new ServiceCallback() {
                    public void callback() {
                        // Stored before the spinner is filled, so the long-click label check and
                        // the spinner use the same reply.
                        IndividualShopSalesNewActivity.this.favourites = returnAsJsonArray;
                        selectionIndex = 0;
                        ServiceHelper.fillSpinner(getApplicationContext(), "Add From Favorites", stepsFragment.cmbAddFromFavoriteStep, IndividualShopSalesNewActivity.this.favourites, new ServiceCallback() {
                            public void callback() {
                                // An empty key adds nothing and skips super.callback.
                                if (!keyReturnAsString.isEmpty()) {
                                    selectionIndex++;
                                    IndividualShopSalesNewActivity.this.addStepItem(IndividualShopSalesNewActivity.this.favourites, keyReturnAsString, valueReturnAsString);
                                    // Resetting the spinner to position 0 after each pick lets the
                                    // same favourite be picked again later.
                                    stepsFragment.cmbAddFromFavoriteStep.setSelection(0);
                                    super.callback();
                                }
                            }
                        });
                        super.callback();
                    }
                }, 0, guideId);
    }

    /**
     * Builds the payload from steps and paxes, reads and checks date, time, hotel and market,
     * posts the sale, then reads the voucher through GetSingle. It reports to callback with the
     * voucher in valueReturnAsString, or an empty string on failure. Refusals re-enable Send and
     * hide the progress view.
     */
    private void sendVoucher(final ServiceCallback callback) {
        shopSteps = new WebServices.StepsPayload(steps);
        // Counts are recomputed from paxes now, so steps carry the current passenger totals, not
        // the ones captured when each step was added.
        countPaxTypes();
        for (int i = 0; i < shopSteps.Steps.size(); i++) {
            WebServices.StepInfo updateStep = steps.get(i);
            updateStep.STP_ADULTCOUNT = adultCount;
            updateStep.STP_CHILDCOUNT = childCount;
            updateStep.STP_INFANTCOUNT = infantCount;
            // STP_ORDER is numbered 1..n in list order; the byte cast keeps only the low 8 bits,
            // so an order above 127 wraps to a negative value.
            updateStep.STP_ORDER = (byte) (i + 1);
            steps.set(i, updateStep);
        }


        // Both lists are serialized as JSON text and sent as form values alongside the scalar
        // fields.
        Gson paxPayload = new Gson();
        String pax_json = paxPayload.toJson(paxes);

        Gson json = new Gson();
        String step_json = json.toJson(steps);
        try {
            // Parses the date field as day.month.year; a failure, including an empty field, jumps
            // to the outer catch, which shows "Please choose date". Because the month is not next
            // to another numeric field, a one-digit month such as the "3" written by onDateSet is
            // also read.
            shopDate = new Date(new SimpleDateFormat("d.MM.yyyy", Locale.ENGLISH).parse(step3Fragment.dtShopDate.getText().toString()).getTime());

            try {
                java.util.Date date = null;
                SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                SimpleDateFormat df1 = new SimpleDateFormat("HH mm");
                SimpleDateFormat df3 = new SimpleDateFormat("HH.mm");
                SimpleDateFormat df4 = new SimpleDateFormat("HHmm");
                // The formats are tried from most to least specific. For example, "1430" fails the
                // first four patterns and is read by "HHmm" as 14:30, and "9" is read by "HH" as
                // 09:00.
                SimpleDateFormat df5 = new SimpleDateFormat("HH");

                String input = step3Fragment.dtShopTime.getText().toString();
                // try the accepted time formats one after another
                try {
                    date = df2.parse(input);
                } catch (ParseException e) {
                    try {
                        date = df.parse(input);
                    } catch (ParseException e1) {
                        try {
                            date = df1.parse(input);
                        } catch (ParseException e2) {
                            try {
                                date = df3.parse(input);
                            } catch (ParseException e3) {
                                try {
                                    date = df4.parse(input);
                                } catch (ParseException e4) {
                                    try {
                                        date = df5.parse(input);
                                    } catch (ParseException e5) {
                                        e5.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

                // Normalizes whichever format matched to HH:mm:ss. If every format failed, date is
                // still null, and formatting it throws into the catch below.
                input = df2.format(date);
                // Parsing "14:30:00" with "HH:mm" reads only the leading part, so seconds are
                // dropped and shopTime holds 14:30.
                shopTime = new Time(new SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(input).getTime());
            } catch (Exception ex) {
                // No format read the time, so the voucher is not sent without one.
                ex.printStackTrace();
                ServiceHelper.messagebox(this,"Please choose time");
                step3Fragment.btnSend.setEnabled(true);
                step3Fragment.mProgressView.setVisibility(View.GONE);
                return;
            }
            // The server receives the date as month.day.year, for example day 5 of month 3 as
            // "03.05." followed by the four-digit year.
            final String pickup = new SimpleDateFormat("MM.dd.yyyy", Locale.ENGLISH).format(shopDate);
            // A parse failure is ignored, leaving areaIdInt at its previous value.
            try{areaIdInt = Integer.valueOf(areaId);}catch (Exception ex){}
            try {
                hotelIdInt = Integer.valueOf(hotelId);
            } catch (Exception ex) {
            }

            // hotelIdInt keeps its previous value when hotelId does not parse, so a non-numeric
            // hotelId on the first send stays 0 and is refused here.
            if(hotelIdInt==0){
                ServiceHelper.messagebox(this,"Please choose Hotel before sending voucher");
                step3Fragment.btnSend.setEnabled(true);
                step3Fragment.mProgressView.setVisibility(View.GONE);
                return;
            }


            boolean hotelChecked = false;
            // With no checkbox reference, the hotel flag is sent as false.
            if(step3Fragment.chkHotel!=null) hotelChecked = step3Fragment.chkHotel.isChecked();

            // If marketGroup is empty, the stored "marketgroupid" preference is used instead.
            if (marketGroup.isEmpty()) {
                marketGroup = PreferenceStore.getVariable(getApplicationContext(),"marketgroupid");
            }
            // Both market values fall back to 2 when the text does not parse as an integer.
            int _marketGroup = 2, _marketId=2;
            try{
                _marketGroup = Integer.valueOf(marketGroup);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            try{
                _marketId = Integer.valueOf(selectedMarketKey);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            Call postCall = ApiClient.getInstance(getApplicationContext()).getWebServices().postIndShop(bearer,0,pickup,Integer.valueOf(guideId),
                        _marketGroup,_marketId,areaIdInt,hotelIdInt,step3Fragment.txtNotes.getText().toString(), hotelChecked,0.0,0.0,0.0,true,
                        shopTime, pax_json,0, step_json,"",1,0,1);
            requestBodyText(postCall.request());
            // The handler's callback gets the parsed reply. A null reply reports an empty voucher;
            // otherwise the reply's "Record" is passed to GetSingle to fetch the voucher number.
            postCall.enqueue(new ResponseHandler("",new ServiceCallback() {
                        public void callback() {
                            // A null reply is treated like a failed post: the caller gets an empty
                            // voucher and shows "Unknown Error".
                            if (returnAsJsonElement == null) {
                                ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "No data returned from service postindshop");
                                callback.valueReturnAsString = "";
                                callback.callback();
                            } else {
                                final String retVal = returnAsJsonElement.toString();

                                // The toast and the follow-up call are posted to the UI thread.
                                IndividualShopSalesNewActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), retVal, Toast.LENGTH_LONG).show();
                                        // "Record" from the post reply is the key that GetSingle
                                        // is called with below.
                                        String record = returnAsJsonElement.getAsJsonObject().get("Record").getAsString();
                                        //choose GetSingle
                                        ServiceHelper.callWebServiceMethod(IndividualShopSalesNewActivity.this,
                                                "GetSingle", IndividualShopSalesNewActivity.this.bearer, new ServiceCallback() {
                                                    public void callback() {
                                                        if (returnAsJsonElement == null) {
                                                            ServiceHelper.messagebox(getApplicationContext(), "Empty record for GetSingle service");
                                                        }
                                                        try {
                                                            // Any failure to read IND_VOUCHER, including a null
                                                            // GetSingle reply, lands in the catch, so the caller
                                                            // always hears back once.
                                                            String voucher = returnAsJsonElement.getAsJsonObject().get("IND_VOUCHER").getAsString();
                                                            callback.valueReturnAsString = voucher;
                                                            callback.callback();
                                                        } catch (Exception ex) {
                                                            ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "No permission for mobile shop sale");
                                                            // The caller gets an empty voucher, as for an empty post reply.
                                                            callback.valueReturnAsString = "";
                                                            callback.callback();
                                                        }
                                                    }//public void callback()
                                                },
                                                1, record);
                                    }//public void run()
                                });
                            }//if(returnAsJsonElement == null) else
                            super.callback();
                        }//public void callback()
                    }));

        } catch (Exception ex) {
            // Reached when the date does not parse, or when anything else in the send path throws
            // outside the inner time catch; Send is re-enabled so the user can retry.
            ServiceHelper.messagebox(this,"Please choose date");
            step3Fragment.btnSend.setEnabled(true);
            step3Fragment.mProgressView.setVisibility(View.GONE);
            ex.printStackTrace();
        }
    }

    /**
     * Sends the company key and guide id to AddtoFavouriteCompany, then reloads the favourites.
     */
    private void addToFavourites(String key) {
        //Add to Favourites
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearer,
                "AddtoFavouriteCompany", new ServiceCallback() {
                    public void callback() {
                        // Reloading refreshes both the favourites spinner and the list used for
                        // the long-click label.
                        IndividualShopSalesNewActivity.this.loadFavourites();
                        super.callback();
                    }
                }, 0, key, guideId);
    }

    /**
     * Records one step for a picked company; the key must parse as an integer, or Integer.valueOf
     * throws NumberFormatException.
     */
    private void addStep(String key, String text) {
        IndividualShopSalesNewActivity.this.selectedCompanies.add(key);
        WebServices.StepInfo info = new WebServices.StepInfo();
        info.STP_ID = 0;
        // The company key becomes STP_COMPANY, which removeStep later matches against.
        info.STP_COMPANY = Integer.valueOf(key);
        info.STP_NOTE = "";
        info.STP_SHOPREF = 0;
        info.STP_STATE = 0;
        info.STP_VIEWTIME = null;
        // A placeholder; sendVoucher renumbers every step by position before posting.
        info.STP_ORDER = 1;
        info.STP_ADULTCOUNT = adultCount;
        info.STP_CHILDCOUNT = childCount;
        info.STP_INFANTCOUNT = infantCount;
        info.STP_STATUS = 1;
        info.name = text;

        IndividualShopSalesNewActivity.this.steps.add(info);
    }

    /**
     * Recounts from zero on each call. Only the exact codes "ADL", "CHD", "INF" and "TDL" are
     * counted, so a passenger with another code is in no count.
     */
    private void countPaxTypes() {
        adultCount = 0;
        childCount = 0;
        infantCount = 0;
        toodleCount = 0;
        for (int i = 0; i < paxes.size(); i++) {
            if (paxes.get(i).PAX_AGEGROUP.equals("CHD")) childCount++;
            if (paxes.get(i).PAX_AGEGROUP.equals("INF")) infantCount++;
            if (paxes.get(i).PAX_AGEGROUP.equals("TDL")) toodleCount++;
            if (paxes.get(i).PAX_AGEGROUP.equals("ADL")) adultCount++;
        }
    }

    /**
     * Fetches the company list with the type argument "2", and fills the steps spinner filtered by
     * filter. Each pick adds a step with fresh passenger counts.
     */
    private void loadCompanyList(String filter) {


        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearer,
                "GetCompanySelectListByType", new ServiceCallback() {
                    public void callback() {

                        // A null or empty list shows a message and returns without calling
                        // super.callback.
                        if ((returnAsJsonArray == null) || (returnAsJsonArray.size() == 0)) {
                            ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "No data returned from service GetCompanySelectListByType");
                            return;
                        }

                        JsonArray list = returnAsJsonArray;
                        {
                            selectionIndex = 0;
                            // The spinner gets the prompt "Add Steps", uses "Value" as key and
                            // "Text" as label, and is filtered by the text typed on tab 1.
                            ServiceHelper.fillSpinner(getApplicationContext(), "Add Steps", "", stepsFragment.lstSteps, list, "Value", "Text", new ServiceCallback() {
                                public void callback() {
                                    if (!keyReturnAsString.isEmpty()) {
                                        selectionIndex++;
                                        // Counts are refreshed before the step is built, so the
                                        // new StepInfo carries the current passenger totals.
                                        countPaxTypes();
                                        addStepItem(list, keyReturnAsString, valueReturnAsString);
                                        stepsFragment.lstSteps.setSelection(0);
                                        super.callback();
                                    }
                                }//public void callback()
                            }, filter);
                        }
                        super.callback();
                    }
                }, 0, "2");
    }

    /**
     * Removes the first matching key from selectedCompanies and the first StepInfo with that
     * company number. A company picked twice keeps its second entry after one deletion.
     */
    private void removeStep(String key) {
        for (String item : selectedCompanies) {
            if (item.equals(key)) {
                // The loop breaks right after this removal, so the for-each does not go on
                // iterating a list it has just changed.
                selectedCompanies.remove(item);
                try {
                    for (int j = 0; j < steps.size(); j++) {
                        // Any exception while matching, such as a non-numeric key, is swallowed,
                        // and the key stays removed from selectedCompanies.
                        if (steps.get(j).STP_COMPANY == Integer.valueOf(key)) {
                            steps.remove(j);
                            break;
                        }
                    }
                } catch (Exception ex) {

                }
                break;

            }
        }
    }

    /**
     * Removes the pax row at position from rows, and a hand-entered row's record from paxes too:
     * the hand-entered rows and their records in paxes (those without a tourist ref, among
     * looked-up ones a failed send left) are in the same order.
     */
    void removePaxRow(ArrayList<HashMap<String, String>> rows, int position) {
        // The row is removed first, so positions below it are unchanged when counting hand-entered
        // rows before it.
        if ("0".equals(rows.remove(position).get("Value"))) {
            int hand = 0;
            // Example: rows [hand A, tourist 101, hand C], deleting position 2 (C) gives hand = 1,
            // since only A comes before it.
            for (int i = 0; i < position; i++) if ("0".equals(rows.get(i).get("Value"))) hand++;
            // hand-- == 0 compares before decrementing, so this removes the hand-th record with a
            // null ref, 0-based. With paxes [A, C] and hand = 1, it skips A and removes C. Records
            // with a tourist ref are passed over.
            for (int i = 0; i < paxes.size(); i++) if (paxes.get(i).PAX_TOURISTREF == null && hand-- == 0) { paxes.remove(i); break; }
        }
    }

    /**
     * Goes straight to the framework's back handling.
     */
    public void backPressed(View v) {
        super.onBackPressed();
    }


    public void displayView(int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the result code is checked, not requestCode, so any RESULT_OK result with extras is
        // read as a new passenger.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // An empty name adds nothing, and this return also skips the
                // super.onActivityResult call at the end.
                if (intent.getExtras().get("name").toString().isEmpty()) return;
                WebServices.PassengerInfo paxinfo = new WebServices.PassengerInfo();

                paxinfo.PAX_GENDER = intent.getExtras().get("gender").toString();
                paxinfo.PAX_AGEGROUP = intent.getExtras().get("agegroup").toString();
                // The hotel name comes from the stored "glbHotelDesc" preference, not from the
                // result extras.
                String hotelText = PreferenceStore.getVariable(getApplicationContext(),"glbHotelDesc");
                paxinfo.hotelname = hotelText;
                String birthday = intent.getExtras().get("birthday").toString();
                // The birthday arrives as day-month-year text and is converted by ServiceHelper
                // before being stored.
                paxinfo.PAX_BIRTHDAY = ServiceHelper.convertfromDDMMYYYY(birthday);
                paxinfo.PAX_SOURCEREF = 0;
                paxinfo.PAX_NAME = intent.getExtras().get("name").toString();
                paxinfo.PAX_OPRNAME = intent.getExtras().get("operator").toString();
                paxinfo.PAX_PASSPORT = intent.getExtras().get("passport").toString();
                paxinfo.PAX_ROOM = intent.getExtras().get("room").toString();
                paxinfo.PAX_ROWVERSION = 1;
                paxinfo.PAX_OPRTYPE = 1;
                paxinfo.PAX_STATUS = 1;
                paxinfo.PAX_PHONE = intent.getExtras().get("phone").toString();
                paxinfo.PAX_CHECKOUT_DATE = intent.getExtras().get("checkoutdate").toString();
                paxinfo.ID = 0;
                paxinfo.Action = 1;
                // These fields hold the last passenger added, hand-entered here or looked up at
                // send time, and the print button prints them.
                paxRoom = paxinfo.PAX_ROOM;
                operatorName = paxinfo.PAX_OPRNAME;
                paxName = paxinfo.PAX_NAME;
                hotelName = paxinfo.hotelname;
                paxes.add(paxinfo);
                final HashMap<String, String> paxRow = new HashMap<>();
                // "0" marks the row as hand-entered: Send skips the lookup for it, and
                // removePaxRow uses it to find the matching record in paxes.
                paxRow.put("Value", "0");
                paxRow.put("Text", paxinfo.PAX_NAME);
                if (hotelFragment == null) {
                    // Takes the first fragment the manager lists as the tab-0 fragment when no
                    // tab-0 selection has set it yet.
                    hotelFragment = (IndividualShopSalesHotelFragment) getSupportFragmentManager().getFragments().get(0);
                }
                if (paxesKeyValues == null) { //always create a new object of List<> before use!
                    paxesKeyValues = new ArrayList<>();
                }

                paxesKeyValues.add(paxRow);
                // A fresh adapter over the shared paxesKeyValues list is built on each add, and
                // Send reads paxesAdapter for its rows.
                paxesAdapter =
                        new CheckableListAdapter(IndividualShopSalesNewActivity.this, paxesKeyValues, false, new String[]{"Text"});
                // The list view is updated only while the fragment is attached; otherwise the row
                // is kept in paxesKeyValues but not shown.
                if (hotelFragment.isAdded()) {

                    hotelFragment.lstInhouse2.setAdapter(paxesAdapter);
                    hotelFragment.lstInhouse2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    hotelFragment.lstInhouse2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                                       final int position, long id) {
                            ServiceHelper.confirmbox(IndividualShopSalesNewActivity.this, "Are you sure to delete?", new ServiceCallback() {
                                @Override
                                public void callback() {
                                    if (booleanvalue) {
                                        // paxesAdapter.list is the list the row was shown from, so
                                        // the row and, for a hand-entered row, its paxes record
                                        // are removed together.
                                        removePaxRow(paxesAdapter.list, position);
                                        // The new adapter wraps the same list, so paxesAdapter
                                        // still sees the shorter list and Send counts the right
                                        // rows.
                                        hotelFragment.lstInhouse2.setAdapter(new CheckableListAdapter(IndividualShopSalesNewActivity.this, paxesAdapter.list, false, new String[]{"Text"}));
                                    }
                                }
                            });
                            return false;
                        }
                    });
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Last passenger's operator, hotel and name, copied into the print intent.
     */
    private String operatorName = "";
    private String hotelName = "";
    private String paxName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_individual_shop_v2);

        // The guide id and bearer token are read once here and used by every service call this
        // screen makes.
        guideId = PreferenceStore.getVariable(getApplicationContext(),"guideid");
        bearer = PreferenceStore.getVariable(getApplicationContext(),"bearer");
        TabLayout tabLayout = (TabLayout) findViewById(R.id.indshoptabs);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // One pager page per tab, so tab positions and page positions match.
        TabPagerAdapter adapter = new TabPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setCurrentItem(1);
        viewPager.setCurrentItem(0);
        // Keeps up to three pages on each side alive, so all three fragments exist, which the
        // getFragments().get(n) casts below rely on.
        viewPager.setOffscreenPageLimit(3);
        // Fragment references and button listeners are attached when a tab is selected, not at
        // creation, so the listeners bound to a fragment exist only after its tab has been
        // selected.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0) {
                    // Assumes the fragment manager lists the tab fragments in page order 0, 1, 2.
                    hotelFragment = (IndividualShopSalesHotelFragment) getSupportFragmentManager().getFragments().get(0);
                }

                if (tab.getPosition() == 2) {
                    step3Fragment = (ShopStep3Fragment) getSupportFragmentManager().getFragments().get(2);
                    step3Fragment.dtShopDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Calendar now = Calendar.getInstance();
                            DatePickerDialog dpd = DatePickerDialog.newInstance(
                                    IndividualShopSalesNewActivity.this,
                                    now.get(Calendar.YEAR),
                                    now.get(Calendar.MONTH),
                                    now.get(Calendar.DAY_OF_MONTH)
                               );
                            // The tag given here is what onDateSet checks before writing into the
                            // date field.
                            dpd.show(getFragmentManager(), "dtShopDate");
                        }
                    });
                    // Print starts disabled each time tab 2 is selected; only a send that returns
                    // a non-empty voucher enables it.
                    step3Fragment.btnPrintVoucher.setEnabled(false);
                    step3Fragment.btnPrintVoucher.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {

                            // Disabled again on click, so each successful send allows one print.
                            step3Fragment.btnPrintVoucher.setEnabled(false);
                            Intent printIntent = new Intent(getApplicationContext(), BtPrint4.class);

                            // Step names are joined with a trailing bar, for example "X" and "Y"
                            // give "X|Y|".
                            String jewelleryShop="";
                            for(int i = 0;i< steps.size();i++){
                                jewelleryShop += steps.get(i).name+"|";
                            }
                            // Local counters shadow the fields, so printing leaves the counts in
                            // steps unchanged.
                            int infantCount=0,toodleCount=0,childCount=0,adultCount=0;
                            for (int i = 0; i < paxes.size(); i++) {

                                if (paxes.get(i).PAX_AGEGROUP.equals("ADL")) adultCount++;
                                if (paxes.get(i).PAX_AGEGROUP.equals("CHD")) childCount++;
                                if (paxes.get(i).PAX_AGEGROUP.equals("TDL")) toodleCount++;
                                if (paxes.get(i).PAX_AGEGROUP.equals("INF")) infantCount++;
                            }
                            // Example: two adults and one child give "2 ADL 1 CHD 0 TDL 0 INF ".
                            String pax = adultCount+" ADL "+childCount+" CHD "+toodleCount+" TDL "+infantCount+" INF ";
                            Calendar cal = Calendar.getInstance();
                            java.util.Date currentDate = cal.getTime();


                            printIntent.putExtra("ShopPhoneDummy",
                                    PreferenceStore.getVariable(getApplicationContext(),"phonenumber"));
                            printIntent.putExtra("VoucherDummy",
                                    ServiceHelper.convertTurkishToLatin(voucher));
                            printIntent.putExtra("PaxDummy",
                                    ServiceHelper.convertTurkishToLatin(pax));
                            printIntent.putExtra("PickUpDummy",
                                    step3Fragment.dtShopTime.getText());
                            printIntent.putExtra("OperatorDummy",
                                    ServiceHelper.convertTurkishToLatin(operatorName));
                            printIntent.putExtra("NameDummy",
                                    ServiceHelper.convertTurkishToLatin(paxName));
                            printIntent.putExtra("RoomDummy",
                                    paxRoom);
                            // Hotel names longer than 28 characters are cut to 28; the value is
                            // converted again when it is put into the intent.
                            if(hotelName.length()>28) hotelName = ServiceHelper.convertTurkishToLatin(hotelName.substring(0,28));
                            printIntent.putExtra("HotelDummy",
                                    ServiceHelper.convertTurkishToLatin(hotelName));
                            printIntent.putExtra("ConceptDummy","FREE");
                            printIntent.putExtra("ShopDateDummy",step3Fragment.dtShopDate.getText());
                            printIntent.putExtra("PrintDateDummy",new SimpleDateFormat("dd.MM.yyyy").format(currentDate));
                            printIntent.putExtra("JewelleryShopDummy",
                                    ServiceHelper.convertTurkishToLatin(jewelleryShop)
                            );
                            startActivity(printIntent);
                       }
                    });


                    // The button reference is read from the activity's view tree and stored on the
                    // fragment, so sendVoucher's refusals can re-enable it.
                    step3Fragment.btnSend = (Button) findViewById(com.dornenor.uat.th.odzilla.R.id.btnSend);
                    step3Fragment.btnSend.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            step3Fragment.mProgressView.setVisibility(View.VISIBLE);
                            // The progress view is shown first and hidden again if any of hotel,
                            // date, time, passenger rows or steps is missing.
                            if (hoteldesc.isEmpty() ||
                                    step3Fragment.dtShopDate.getText().toString().isEmpty() ||
                                    step3Fragment.dtShopTime.getText().toString().isEmpty() ||
                                    paxesAdapter==null||
                                    paxesAdapter.getCount()<=0||
                                    steps==null||
                                    steps.size()<=0){
                                ServiceHelper.messagebox(IndividualShopSalesNewActivity.this,"Please choose Paxe(s), Hotel, Date, Time and Step(s)");
                                step3Fragment.mProgressView.setVisibility(View.GONE);
                                return;
                            }

                            // Send is disabled to block a second submit. It is enabled again only
                            // on the failure paths below and in sendVoucher's refusals and catch.
                            step3Fragment.btnSend.setEnabled(false);
                            // Looked-up paxes (those with a tourist ref) that an earlier press left
                            // in paxes are dropped, as the lookups below add them again.
                            for (int i = paxes.size() - 1; i >= 0; i--) if (paxes.get(i).PAX_TOURISTREF != null) paxes.remove(i);

                            if (paxesAdapter != null)
                            {
                                // tourist lookups still pending; -1 once the voucher has been sent
                                int focusPaxCount[] = {0};
                                // Counts up once per row and down once per row that needs no
                                // lookup or whose lookup succeeds. For example, rows [hand, 101,
                                // 102] leave the count at 2 after the loop, and the second
                                // successful reply brings it to 0 and sends.
                                for (int i = 0; i < paxesAdapter.getCount(); i++) {
                                    loadingPax = true;
                                    String value = "";
                                    // Returns without hiding the progress view or re-enabling Send
                                    // if the adapter's list is empty.
                                    if (paxesAdapter.list.size() == 0) return;
                                    focusPaxCount[0]++;
                                    if (paxesAdapter.list.get(i).containsKey("Value"))
                                        value = paxesAdapter.list.get(i).get("Value");
                                    else value = paxesAdapter.list.get(i).get("ID");
                                    // Rows with Value "0" already have their record in paxes from
                                    // onActivityResult.
                                    if (value.equals("0")) {
                                        // pax added by hand has no tourist record to fetch
                                        focusPaxCount[0]--;
                                        continue;
                                    }
                                    final String valuelocal = value;
                                    // Each lookup is an independent call; replies can arrive in
                                    // any order, and each adds one looked-up record to paxes.
                                    ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTouristInfo", bearer, new ServiceCallback() {
                                                public void callback() {
                                                    // A failed lookup never decrements the count, so no
                                                    // voucher is sent for this press; Send is re-enabled
                                                    // for a retry.
                                                    if (returnAsJsonElement == null) {
                                                        ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "Cannot get Tourist Info from service");
                                                        step3Fragment.btnSend.setEnabled(true);
                                                        step3Fragment.mProgressView.setVisibility(View.GONE);
                                                    } else {
                                                        if (returnAsJsonArray != null) {
                                                            // An empty result is handled like a failed lookup,
                                                            // and this return skips super.callback.
                                                            if (returnAsJsonArray.size() == 0) {
                                                                ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "Cannot get Tourist Info from service");
                                                                step3Fragment.btnSend.setEnabled(true);
                                                                step3Fragment.mProgressView.setVisibility(View.GONE);
                                                                return;
                                                            }

                                                            // The raw reply is stored under "tourist" plus the
                                                            // row id.
                                                            PreferenceStore.setVariable(getApplicationContext(),"tourist" + valuelocal, returnAsJsonArray.toString());
                                                            JsonObject tourist_ = returnAsJsonArray.get(0).getAsJsonObject();
                                                            Tourist touristObj = new Tourist();
                                                            touristObj.ID = tourist_.get("$id").getAsString();
                                                            touristObj.Age = tourist_.get("Age").getAsString();
                                                            touristObj.HotelId = tourist_.get("HotelId").getAsString();
                                                            WebServices.PassengerInfo paxinfo = new WebServices.PassengerInfo();
                                                            paxinfo.PAX_AGEGROUP = tourist_.get("AgeGroup").getAsString();
                                                            try {
                                                                // BirthDay arrives as year-month-day and is stored
                                                                // as month.day.year; if it does not parse, a message
                                                                // is shown and the record is added without a
                                                                // birthday.
                                                                Date date = new Date(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                                                                        .parse(tourist_.get("BirthDay").getAsString()).getTime());
                                                                paxinfo.PAX_BIRTHDAY = new SimpleDateFormat("MM.dd.yyyy", Locale.ENGLISH).format(date);
                                                            } catch (Exception ex) {
                                                                ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "BirthDay data is not valid. Please inform this to system administrators");
                                                                step3Fragment.mProgressView.setVisibility(View.GONE);
                                                                ex.printStackTrace();
                                                            }
                                                            paxinfo.PAX_GENDER = tourist_.get("Gender").getAsString();
                                                            paxinfo.PAX_SOURCEREF = 0;
                                                            paxinfo.PAX_RESNO = tourist_.get("ResNo").getAsString();
                                                            paxinfo.PAX_NAME = tourist_.get("Name").getAsString();
                                                            paxinfo.hotelname = tourist_.get("HotelName").getAsString();
                                                            paxinfo.PAX_OPRNAME = tourist_.get("Operator").getAsString();
                                                            paxinfo.PAX_OPRID = tourist_.get("OprId").getAsInt();
                                                            if (tourist_.get("Passport") != null) {
                                                                paxinfo.PAX_PASSPORT = tourist_.get("Passport").getAsString();
                                                            }
                                                            // Every looked-up passenger gets the room typed on
                                                            // tab 2, and the checkout date is set to today.
                                                            paxinfo.PAX_ROOM = step3Fragment.txtRoom.getText().toString();
                                                            // A non-null tourist ref marks this record as looked
                                                            // up: the next Send press drops it, and removePaxRow
                                                            // skips it.
                                                            paxinfo.PAX_TOURISTREF = tourist_.get("TouristIdRef").getAsString();
                                                            paxinfo.PAX_ROWVERSION = 1;
                                                            paxinfo.PAX_OPRTYPE = 1;
                                                            paxinfo.PAX_STATUS = 1;
                                                            paxinfo.PAX_PHONE = "";
                                                            paxinfo.PAX_CHECKOUT_DATE = new SimpleDateFormat("MM.dd.yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                                                            paxinfo.ID = 0;
                                                            paxinfo.Action = 1;
                                                            paxRoom = paxinfo.PAX_ROOM;
                                                            operatorName = paxinfo.PAX_OPRNAME;
                                                            paxName = paxinfo.PAX_NAME;
                                                            hotelName = paxinfo.hotelname;
                                                            paxes.add(paxinfo);
                                                            // A reply that arrives while the loop is still
                                                            // running sees loadingPax true and does not send;
                                                            // the check after the loop covers that case.
                                                            focusPaxCount[0]--;
                                                            if (focusPaxCount[0] == 0 && loadingPax == false) {
                                                                //all pax are added
                                                                sendVoucher(new ServiceCallback() {
                                                                    @Override
                                                                    public void callback() {
                                                                        if (!valueReturnAsString.isEmpty()) {
                                                                            voucher = valueReturnAsString;
                                                                            step3Fragment.btnPrintVoucher.setEnabled(true);
                                                                            ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "Data was successfully submitted");
                                                                        }else ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "Unknown Error");
                                                                        step3Fragment.mProgressView.setVisibility(View.GONE);
                                                                        super.callback();
                                                                    }
                                                                });
                                                                // -1 keeps both this path and the check after the
                                                                // loop from sending a second time.
                                                                focusPaxCount[0] = -1;
                                                            }


                                                        } else {
                                                            // With a reply element but no array, only the
                                                            // progress view is hidden.
                                                            step3Fragment.mProgressView.setVisibility(View.GONE);
                                                        }
                                                        super.callback();
                                                    }
                                                }//public void callback()
                                            }, 0, value, ""
                                    );
                                }

                                // Marks the loop as finished, so the next reply that brings the
                                // count to 0 sends the voucher.
                                loadingPax = false;
                                // When no lookup is pending, as when every row is hand-entered,
                                // the voucher is sent here without waiting for any reply.
                                if (focusPaxCount[0] == 0 && loadingPax == false) {
                                    //all pax are added
                                    sendVoucher(new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            if (!valueReturnAsString.isEmpty()) {
                                                voucher = valueReturnAsString;
                                                step3Fragment.btnPrintVoucher.setEnabled(true);
                                                ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "Data was successfully submitted");
                                            }else ServiceHelper.messagebox(IndividualShopSalesNewActivity.this, "Unknown Error");
                                            step3Fragment.mProgressView.setVisibility(View.GONE);
                                            super.callback();
                                        }
                                    });
                                    focusPaxCount[0] = -1;
                                }
                            }
                        }
                    });
                }


                if (tab.getPosition() == 1) {
                    // Assumes the second fragment the manager lists is the steps fragment.
                    stepsFragment = (ShopStep2Fragment) getSupportFragmentManager().getFragments().get(1);
                    // Each text change reloads the company list filtered by the current text.
                    stepsFragment.edtSteps.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            loadCompanyList(stepsFragment.edtSteps.getText().toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }

                    });
                    //LOAD FAVORITE SHOP LIST AND COMPANY LIST

                    loadFavourites();
                    // Loads the full company list with an empty filter each time tab 1 is
                    // selected.
                    loadCompanyList("");
                }//Steps

            }//onTabSelected

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        // monthOfYear starts at 0, so it is raised by one, and nothing is padded: day 5 of month
        // index 2 gives "5.3." followed by the year. The range-end values are ignored.
        String date = dayOfMonth  + "." + (monthOfYear + 1) + "." + year;
        // Writes the date only for the dialog shown with the "dtShopDate" tag.
        if (view.getTag() == "dtShopDate") step3Fragment.dtShopDate.setText(date);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 12345 is handled; when its first permission is granted, the device id
        // is fetched.
        switch (requestCode) {
            case 12345: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ServiceHelper.getDeviceId(getApplicationContext());
                }

                return;
            }
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second, int millisecond) {

        // Hour and minute are zero-padded to HH:mm, for example 9 and 5 give "09:05", which
        // sendVoucher's second time format reads. Seconds and milliseconds are dropped.
        String time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute);
        step3Fragment.dtShopTime.setText(time);
    }

    /**
     * Set by the send callback when the voucher is non-empty, and read by the print button.
     */
    private String voucher = "";

}
