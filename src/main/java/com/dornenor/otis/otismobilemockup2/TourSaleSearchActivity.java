/*
 * Runs the tour sale search screen. onCreate reads the stored bearer and guide id, sets a default
 * ten-day date range, and requests markets, hotels and the tour select list. The hotel reply goes
 * to loadHotels, which restores the cached hotel choice and calls loadPromotions. btnSearchClick
 * fetches tours from the service, or from the file saved by btnGetOfflineDataClick when there is
 * no mobile connection. It passes them through storeTourJson, which fills static maps keyed by
 * PlanId, and fillTourList, which shows one row list in two ListViews kept scrolled together.
 * btnSelectAndContinueClick collects the checked PlanIds into static fields and starts the payment
 * screen.
 */
package com.dornenor.otis.otismobilemockup2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dornenor.otis.otismobilemockup2.infrastructure.ApiClient;
import com.dornenor.otis.otismobilemockup2.infrastructure.ResponseHandler;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.storage.TourBooking;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as toursListView's scroll-change listener, registered only on API M and above, and as the
 * range DatePickerDialog's callback through onDateSet.
 */
public class TourSaleSearchActivity extends AppCompatActivity implements View.OnScrollChangeListener, DatePickerDialog.OnDateSetListener {
    /**
     * Adapter over promotionList. It is rebuilt whenever a promotion row is edited or removed, and
     * btnSelectAndContinueClick reads its checkstatus to pick promotion tours.
     */
    CheckableListAdapter promotionAdapter;
    /**
     * Rows shown by both tour ListViews. tourAdapter and tourCheckAdapter are built over this same
     * list object, so index i names the same tour in both lists.
     */
    ArrayList<HashMap<String, String>> tourList;
    /**
     * Rows of the promotion pool. They are filled only when the search reply is an object holding
     * a non-null promotion pool.
     */
    ArrayList<HashMap<String, String>> promotionList;
    private ExpandableRelativeLayout toursPanel;
    private ExpandableRelativeLayout promotionToursPanel;
    private RelativeLayout offlineBar;
    /**
     * Text of the promotion picked in promotionSpinner. loadPromotions resets it to an empty
     * string before refilling the spinner.
     */
    private String promotionValue;
    private String guideId;
    /**
     * End of the search range as month-day-year without zero padding. For example, month index 2
     * and day 5 give a string that starts "3-5-".
     */
    private String tourDateEnd;
    private EditText tourSearchEdit;
    private Spinner hotelSpinner;
    private EditText hotelSearchEdit;
    /**
     * Bearer token read from preferences in onCreate and passed to every service call made here.
     */
    public static String mybearer;
    /**
     * Start of the search range, in the same unpadded month-day-year form as tourDateEnd. It is
     * set in onCreate and in onDateSet.
     */
    public static String tourDateStart;
    /**
     * Transfers JSON of each stored tour, keyed by PlanId. storeTourJson fills it and
     * btnSearchClick never clears it, so entries from earlier searches stay until the same PlanId
     * is stored again.
     */
    public static Map<Integer, JsonArray> transferJsonMap = new HashMap<Integer, JsonArray>();
    /**
     * Extras JSON of each stored tour, keyed by PlanId. Like transferJsonMap, it is only
     * overwritten per PlanId and is never cleared here.
     */
    public static Map<Integer, JsonArray> extraJsonMap = new HashMap<Integer, JsonArray>();
    /**
     * TourBooking per PlanId for both tour and promotion pools. btnSearchClick clears it, and
     * pickup time edits update the matching entry.
     */
    public static Map<Integer, TourBooking> tourMap = new HashMap<Integer, TourBooking>();
    /**
     * PlanIds of the checked tour rows followed by the checked promotion rows.
     * btnSelectAndContinueClick clears and rebuilds it on each click.
     */
    public static ArrayList<Integer> selectedTourMap = new ArrayList<Integer>();
    /**
     * Extras of every tour stored by the current search. btnSearchClick replaces it with an empty
     * array and storeTourJson appends to it.
     */
    public static JsonArray allextrasJsonArray;
    /**
     * ConceptDesc of the last checked tour row, in list order. It is set only by
     * btnSelectAndContinueClick.
     */
    public static String selectedTourConcept="";
    private String marketValue;
    /**
     * Market key sent with promotion and tour requests. It is "0" until a market is picked, or set
     * to the only market when the reply holds exactly one.
     */
    public static String selectedMarketKey;
    /**
     * Hotel key, hotel text and area key cached in preferences. loadHotels restores them so the
     * last hotel is preselected.
     */
    private String cachedHotelKey = "";
    private String cachedHotelValue = "";
    /**
     * selectedAreaKey "0" or null means no hotel is chosen, and btnSearchClick refuses to search
     * in that state.
     */
    public static String selectedHotelKey, selectedAreaKey;
    public static String selectedHotelValue, selectedCurrencyValue;
    /**
     * Currency of the last tour row that storeTourJson processed. Each row overwrites the previous
     * value.
     */
    public static int selectedCurrencyKey;
    private String cachedAreaKey = "";
    /**
     * hotelJsonArray is a deep copy of the GetHotelsMobile reply, kept for chkHotelClick.
     * allHotelJsonArray keeps only rows whose GuideHotel is not 0.
     */
    private JsonArray hotelJsonArray, allHotelJsonArray;
    /**
     * Whole hotel reply as received. fillSpinner uses it while hotelFilterCheckBox is checked, and
     * uses allHotelJsonArray otherwise.
     */
    private JsonArray guideHotelJsonArray;
    private CheckBox hotelFilterCheckBox;
    /**
     * toursListView shows every price column, and tourCheckListView shows only TourName with check
     * boxes. Touch and scroll listeners keep the two aligned.
     */
    private ListView toursListView, promotionToursListView, tourCheckListView;
    /**
     * Wall-clock times around the online search request. They are used only for the speed figure.
     */
    private long requestStartMillis, requestEndMillis;
    /**
     * Characters per second of the first search response, computed once by recordResponseSpeed.
     */
    private int connectionSpeed;
    /**
     * These two flags make the speed measurement and its toast happen at most once per activity
     * instance.
     */
    private boolean speedMeasured = false, speedShown;
    /**
     * tourSelectFilter is sent to searchTour. The GetTourSelectList callback sets it to "0", and
     * btnSearchClick defaults it to "0" if it is still null.
     */
    private String tourSelectKey, tourSelectFilter;
    /**
     * Promotion key sent to searchTour, where "0" means no promotion. btnSearchClick turns a null
     * or empty value into "0".
     */
    public static String selectedPromotionTourKey;
    /**
     * Tour pool of the last search. The tour text watcher filters it again on each keystroke.
     */
    private JsonArray allTourJsonArray;

    /**
     * Calls GetPromotions for the selected hotel and market, today's date as MM-dd-yyyy and the
     * chosen range, then fills promotionSpinner with the reply. It runs after each hotel change,
     * so the chosen promotion resets to "0" each time.
     */
    private void loadPromotions() {
        try {
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetPromotions", mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    // A null reply only shows a message. The reset and the spinner fill below
                    // still run with the null array.
                    if (returnAsJsonArray == null)
                        ServiceHelper.messagebox(TourSaleSearchActivity.this, "No data returned from service GetPromotions");
                    // Resetting before the fill means a promotion picked for the previous hotel is
                    // never sent with the new one.
                    selectedPromotionTourKey = "0";
                    promotionValue = "";
                    // Picking a spinner item stores its text and key. Those are read later by
                    // btnSearchClick.
                    ServiceHelper.fillSpinner(getApplicationContext(), "Promotion", promotionSpinner, returnAsJsonArray, new ServiceCallback() {
                        @Override
                        public void callback() {
                            try {
                                promotionValue = valueReturnAsString;
                                selectedPromotionTourKey = keyReturnAsString;
                                super.callback();
                            } catch (Exception ex) {
                                ServiceHelper.messagebox(TourSaleSearchActivity.this, "No Option For You");
                            }
                        }
                    });
                    super.callback();
                }
            }, 0, selectedHotelKey, selectedMarketKey, new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime())
                    , tourDateStart, tourDateEnd);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Keeps the full hotel reply and a copy filtered to hotels whose GuideHotel is not 0. It then
     * restores the cached hotel, loads promotions and fills hotelSpinner from the array chosen by
     * the checkbox. A null hotelJson leaves everything unchanged.
     */
    private void loadHotels(JsonArray hotelJson){
        if (hotelJson != null) {
            guideHotelJsonArray = hotelJson;
            // The deep copy lets rows be removed below without changing guideHotelJsonArray.
            allHotelJsonArray = hotelJson.deepCopy();
            int i = 0;
            // The index advances only when a row is kept, because remove shifts later rows down.
            // For GuideHotel values [0,1,0]: the first row is removed, the 1 row is kept, and the
            // last 0 row is removed, leaving one row.
            while (i < allHotelJsonArray.size()) {
                JsonObject o = allHotelJsonArray.get(i).getAsJsonObject();
                if (o.get("GuideHotel").getAsInt() == 0)
                    allHotelJsonArray.remove(i);
                else
                    i++;
            }
            if (guideHotelJsonArray == null)
                ServiceHelper.messagebox(TourSaleSearchActivity.this, "GetHotelsMobile Servis Hatas\u0131");
            // The defaults mean no hotel chosen. A cached preference value replaces each one only
            // when it is not an empty string.
            selectedHotelValue = "";
            selectedHotelKey = "0";
            selectedAreaKey = "0";

            cachedHotelKey = PreferenceStore.getVariable(getApplicationContext(), "cachehotel");
            cachedHotelValue = PreferenceStore.getVariable(getApplicationContext(), "cachehotelvalue");
            cachedAreaKey = PreferenceStore.getVariable(getApplicationContext(), "cacheareakey");
            if (!cachedHotelValue.isEmpty()) {
                selectedHotelValue = cachedHotelValue;
            }
            if (!cachedHotelKey.isEmpty()) {
                selectedHotelKey = cachedHotelKey;
            }
            if (!cachedAreaKey.isEmpty()) {
                selectedAreaKey = cachedAreaKey;
            }

            // Promotions are first loaded for the restored hotel, before any spinner selection
            // happens.
            loadPromotions();
            // The spinner preselects cachedHotelKey. Each selection stores the hotel, text and
            // area, saves them to preferences for the next visit, and reloads promotions.
            ServiceHelper.fillSpinner(getApplicationContext(), "Hotel", cachedHotelKey, hotelSpinner, hotelFilterCheckBox.isChecked() ? guideHotelJsonArray : allHotelJsonArray, "Value", "Text", new ServiceCallback() {
                @Override
                public void callback() {
                    selectedHotelValue = valueReturnAsString;
                    selectedHotelKey = keyReturnAsString;
                    selectedAreaKey = areaReturnAsString;
                    PreferenceStore.setVariable(getApplicationContext(), "cachehotel", selectedHotelKey);
                    PreferenceStore.setVariable(getApplicationContext(), "cachehotelvalue", selectedHotelValue);
                    PreferenceStore.setVariable(getApplicationContext(), "cacheareakey", selectedAreaKey);
                    loadPromotions();
                    super.callback();
                }
            });
        }
    }

    /**
     * Builds tourList from tourJson rows matched by filter and attaches fresh adapters to both
     * tour ListViews. When clearCheckList is false, the rows currently checked in tourCheckAdapter
     * are kept, moved to the end of the list and checked again. This lets typing in the tour
     * filter keep earlier picks. A null tourJson leaves both lists as they are.
     */
    private void fillTourList(JsonArray tourJson, String filter, boolean clearCheckList) {
        ArrayList<HashMap<String, String>> checkedList = new ArrayList<HashMap<String, String>>();
        // Checked rows are carried over only when the caller keeps checks and a previous adapter
        // with rows exists.
        if (!clearCheckList && tourCheckAdapter!=null && tourCheckAdapter.list!=null) {
            for (int i = 0; i < tourCheckAdapter.list.size(); i++)
                if (tourCheckAdapter.checkstatus.get(i)) {
                    // The row is read by index from tourAdapter's list. Both adapters share
                    // tourList, so it is the row checked in tourCheckAdapter.
                    checkedList.add(tourAdapter.list.get(i));
                }
        }

        if (tourJson != null) {
            // ServiceHelper.fillListData copies these keys from each JSON row and applies the
            // filter text.
            tourList = ServiceHelper.fillListData(tourJson, new String[]{"TourId","PlanId",
                            "TourName","RemainingAllotment", "TourDate", "PriceType", "Currency", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalPrice", "FlatPrice", "CurrencyDesc", "TourDateShort", "PriceTypeDesc","ConceptDesc", "PickUpTime"}
                    , filter);
            // A carried row that the filter also matched is dropped from the filtered rows, so it
            // is listed once.
            for (HashMap<String, String> checked : checkedList)
                for (int i = tourList.size() - 1; i >= 0; i--)
                    if (tourList.get(i).get("PlanId").equals(checked.get("PlanId")))
                        tourList.remove(i);
            // Carried rows go last. For example, 5 filtered rows plus 2 carried rows give 7 rows,
            // and the carried ones sit at indices 5 and 6.
            tourList.addAll(checkedList);
            // Both adapters wrap the same tourList. The first shows all price columns; the second
            // uses multicolumnslayout with only TourName.
            tourAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, tourList, true,
                    new String[]{"TourName","TourDateShort", "PickUpTime", "RemainingAllotment", "PriceTypeDesc", "CurrencyDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalPrice", "FlatPrice"});
            tourCheckAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, tourList, R.layout.multicolumnslayout, true,
                    new String[]{"TourName"});
            // Only the last checkedList.size() rows are checked again. With 7 rows and 2 carried,
            // i runs 6 then 5, and each is set in both adapters.
            if (checkedList.size() > 0 && tourAdapter!=null && tourAdapter.list!=null)
                for (int i = tourAdapter.list.size() - 1; i >= tourAdapter.list.size() - checkedList.size(); i--) {
                    tourAdapter.setCheckStatus(i, true);
                    tourCheckAdapter.setCheckStatus(i, true);
                }

            // The header is added only once, since the ListView keeps its header across setAdapter
            // calls. Because of it, list position n maps to tourList index n - 1 in the click
            // handlers.
            if (toursListView.getHeaderViewsCount() == 0) {
                ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.tourlistheader, toursListView, false);
                toursListView.addHeaderView(header);
            }
            if (tourCheckListView.getHeaderViewsCount() == 0) {
                ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.tourlistheader, tourCheckListView, false);
                tourCheckListView.addHeaderView(header);
            }

            // Multiple choice mode lets several tours be checked at once.
            toursListView.setAdapter(tourAdapter);
            toursListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            tourCheckListView.setAdapter(tourCheckAdapter);
            tourCheckListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        }
    }

    /**
     * Computes the speed of the first response as characters per elapsed second. For example,
     * 51200 characters over 2000 ms gives 2.0 s and a speed of 25600. Later calls only update
     * requestEndMillis.
     */
    private void recordResponseSpeed(String json){
        try {
            requestEndMillis = System.currentTimeMillis();
            if (!speedMeasured) {
                double elapsedMillis = Math.floor(requestEndMillis - requestStartMillis);
                double elapsedSeconds = elapsedMillis / 1000.0;
                // An elapsed time of zero yields 0 instead of dividing by zero.
                if (elapsedMillis > 0) {
                    connectionSpeed = (int) Math.round(json.length() / elapsedSeconds);
                } else
                    connectionSpeed = 0;
                speedMeasured = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * On API 18 and above, it toggles the progress view against both tour panels on the UI thread.
     * On older versions only the progress view changes. onCreate calls this before the panel
     * fields are assigned, so the runnable looks up all three views itself.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(final boolean isLoading) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView = findViewById(R.id.login_progress);
                    promotionToursPanel =(ExpandableRelativeLayout) findViewById(R.id.lytPromotionTours);
                    toursPanel =(ExpandableRelativeLayout) findViewById(R.id.lytTours);
                    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    toursPanel.setVisibility(isLoading ? View.GONE : View.VISIBLE);
                    promotionToursPanel.setVisibility(isLoading ? View.GONE : View.VISIBLE);

                }
            });
        } else {
           progressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a toast with the measured speed once, and only after a measurement exists. Below 1024
     * it shows bytes; otherwise it shows the integer quotient by 1024, so 25600 shows as
     * "25kb/sn.". The kilobyte figure is also passed to getConnectionQuality.
     */
    private void showConnectionSpeed(){
        if (speedMeasured && !speedShown) {
            final String conSpeedTxt = "Internet speed: " + (connectionSpeed / 1024 == 0 ? connectionSpeed + "bytes/sn. " : (connectionSpeed / 1024) + "kb/sn. ") + "Level: " + ServiceHelper.getConnectionQuality((connectionSpeed/1024)) + ". Type: " + ServiceHelper.getInternetType(getApplicationContext());
            this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), conSpeedTxt, Toast.LENGTH_LONG).show();
                }
            });
            speedShown = true;
        }
    }


    /**
     * Turns each tour JSON object into a TourBooking and stores it, its transfers and its extras
     * under its PlanId. It also appends every tour's extras to allextrasJsonArray. A later row
     * with the same PlanId overwrites the earlier one in all three maps.
     */
    private void storeTourJson(JsonArray tourJson) {
        List<Object> allExtras = null;
        for (int i = 0; i < tourJson.size(); i++) {
            JsonObject b = tourJson.get(i).getAsJsonObject();
            TourBooking t = new TourBooking();
            t.TourId = b.get("TourId").getAsInt();
            // TourCode and Paref may be absent, and MeetingPoint and MeetingPointId may be JSON
            // null. The other keys are read without checks, so a missing one throws out of this
            // method.
            if (b.has("TourCode")) {
                t.TourCode = b.get("TourCode").getAsString();
            }
            if (b.has("Paref")) {
                t.Paref = b.get("Paref").getAsString();
            }
            if (b.get("MeetingPoint") != JsonNull.INSTANCE) {
                t.MeetingPoint = b.get("MeetingPoint").getAsString();
            }
            if (b.get("MeetingPointId") != JsonNull.INSTANCE) {
                t.MeetingPointId = b.get("MeetingPointId").getAsInt();
            }
            t.PriceType = b.get("PriceType").getAsInt();
            t.PriceId = b.get("PriceId").getAsInt();
            t.PlanId = b.get("PlanId").getAsInt();
            t.$id = b.get("$id").getAsInt();
            t.AdultPrice = b.get("AdultPrice").getAsDouble();
            t.AllotmenStatus = b.get("AllotmenStatus").getAsInt();
            t.AskSell = b.get("AskSell").getAsBoolean();
            t.ChildAge1 = b.get("ChildAge1").getAsDouble();
            t.ChildAge2 = b.get("ChildAge2").getAsDouble();
            t.ChildPrice = b.get("ChildPrice").getAsDouble();
            t.CREATEDDATE = b.get("CREATEDDATE").getAsString();
            t.Currency = b.get("Currency").getAsInt();
            t.CurrencyDesc = b.get("CurrencyDesc").getAsString();
            // The selected currency is overwritten per row, so after the loop it holds the
            // currency of the last row.
            selectedCurrencyKey = t.Currency;
            selectedCurrencyValue = t.CurrencyDesc;
            t.DetractAdult = b.get("DetractAdult").getAsBoolean();
            t.DetractChild = b.get("DetractChild").getAsBoolean();
            t.DetractInfant = b.get("DetractInfant").getAsBoolean();
            t.DetractKid = b.get("DetractKid").getAsBoolean();
            t.FlatPrice = b.get("FlatPrice").getAsDouble();
            t.ID = b.get("ID").getAsInt();
            t.InfantAge1 = b.get("InfantAge1").getAsInt();
            t.InfantAge2 = b.get("InfantAge2").getAsInt();
            t.InfantPrice = b.get("InfantPrice").getAsDouble();
            t.MinPax = b.get("MinPax").getAsDouble();
            t.MinPrice = b.get("MinPrice").getAsDouble();
            t.PoolType = b.get("PoolType").getAsInt();
            t.PromotionId = b.get("PromotionId").getAsInt();
            // A null or non-numeric RemainingAllotment is stored as 0 instead of aborting the row.
            try {
                t.RemainingAllotment = b.get("RemainingAllotment").getAsInt();
            } catch (Exception ex) {
                t.RemainingAllotment = 0;
            }
            t.ToodleAge1 = b.get("ToodleAge1").getAsDouble();
            t.ToodleAge2 = b.get("ToodleAge2").getAsDouble();
            t.ToodlePrice = b.get("ToodlePrice").getAsDouble();
            t.TotalPrice = b.get("TotalPrice").getAsDouble();
            t.TourDate = b.get("TourDate").getAsString();
            t.TourDateStr = b.get("TourDateStr").getAsString();
            t.TourType = b.get("TourType").getAsInt();
            t.transferJsonArray = (JsonArray) b.get("Transfers");
            t.extraJsonArray = (JsonArray) b.get("Extras");
            t.TourName = b.get("TourName").getAsString();
            // A JSON null pickup time becomes an empty string. btnSelectAndContinueClick rejects a
            // checked tour whose pickup time is empty.
            if (b.get("PickUpTime").isJsonNull())
                t.PickUpTime = "";
            else
                t.PickUpTime = b.get("PickUpTime").getAsString();

            transferJsonMap.put(t.PlanId, t.transferJsonArray);
            extraJsonMap.put(t.PlanId, t.extraJsonArray);
            // Extras are converted to plain Java lists through Gson so that those of all rows can
            // be concatenated into one list.
            Type extrasListType = new TypeToken<List<Object>>() {
            }.getType();
            if (allExtras == null) {
                allExtras = ((List<Object>) new Gson().fromJson(t.extraJsonArray, extrasListType));
            } else {
                allExtras.addAll(((List<Object>) new Gson().fromJson(t.extraJsonArray, extrasListType)));
            }
            tourMap.put(t.PlanId, t);
        }
        // The extras are added to allextrasJsonArray, which btnSearchClick empties, so the tour
        // pool and the promotion pool of one search both keep theirs. For an empty tourJson the
        // list stays null, Gson writes the text "null", getAsJsonArray throws, and nothing is
        // added.
        String strAllExtras = new Gson().toJson(allExtras);
        if (strAllExtras != null) {
            try {
                TourSaleSearchActivity.allextrasJsonArray.addAll(new JsonParser().parse(strAllExtras).getAsJsonArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks the start of the online search. recordResponseSpeed measures the elapsed time from
     * this point.
     */
    private void markRequestStart(){
        requestStartMillis = System.currentTimeMillis();
    }
    /**
     * Click handler for a back button in the layout, routed to the same handling as the system
     * back key.
     */
    public void backPressed(View v){
        onBackPressed();
    }
     /**
      * Starts ExpandableMenuActivity instead of running the default back handling.
      */
     @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), ExpandableMenuActivity.class));
    }

    /**
     * After the user confirms and a mobile connection is present, it fetches a voucher number and
     * calls GetTourSearchCache for the guide and a hotel list. It writes the reply to
     * allOfflineToursJsonArray.txt, which btnSearchClick reads when offline. An empty result from
     * saveFile is shown as success; any other text is shown as is.
     */
    public void btnGetOfflineDataClick(View v) {
        ServiceHelper.confirmbox(this, "Are you sure ?", new ServiceCallback() {
            @Override
            public void callback() {
                if (booleanvalue) {
                    String bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
                    String guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
                    // Fetching offline data needs a connection, so it stops here with a message
                    // otherwise.
                    if (!ServiceHelper.checkMobileInternetConn(getApplicationContext())) {
                        ServiceHelper.messagebox(TourSaleSearchActivity.this, "Internet Connection is required to fetch all offline data first");
                        return;
                    } else {
                        setLoading(true);
                        TourSalePaymentActivity.fetchVoucherNo(TourSaleSearchActivity.this, TourSaleSearchActivity.this.getApplicationContext(), null);
                        String partnerHotels = PreferenceStore.getVariable(getApplicationContext(), "guidehotels");
                        // The stored guidehotels list, such as "12,15", is used when present;
                        // otherwise the selected hotel key alone is sent.
                        final String hotelList = partnerHotels.isEmpty() ? selectedHotelKey : partnerHotels;
                        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTourSearchCache", bearer, new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        if (returnAsJsonElement == null) {
                                            setLoading(false);
                                            ServiceHelper.messagebox(TourSaleSearchActivity.this, "GetTourSearchCache Servis Hatas\u0131");
                                        } else {
                                            try {
                                                String tourJSON = returnAsJsonElement.toString();
                                                String saveResult = ServiceHelper.saveFile(getApplicationContext(), "allOfflineToursJsonArray.txt", tourJSON);
                                                setLoading(false);
                                                saveResult = saveResult.isEmpty() ? "Offline data was updated" : saveResult;
                                                ServiceHelper.messagebox(TourSaleSearchActivity.this, saveResult);

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                ServiceHelper.messagebox(TourSaleSearchActivity.this, ex.getMessage());
                                            }
                                        }
                                    }
                                }, 5, guideId, hotelList

                        );
                    }
                }
                super.callback();
            }
        });
    }

    /**
     * Shows the promotion panel in place of the tour panel and, on API 16 and above, highlights
     * its button.
     */
    public void btnPromotionToursClick(View v) {
        toursPanel.collapse();
        promotionToursPanel.expand();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Button btnTours = (Button) findViewById(R.id.btnTours);
            Button btnPromotionTours = (Button) findViewById(R.id.btnPromotionTours);
            btnPromotionTours.setBackgroundResource(R.drawable.redbutton);
            btnTours.setBackgroundResource(0);
        }
    }

    /**
     * Clears previous results and searches tours for the chosen hotel, market, range, promotion
     * and select filter. With no mobile connection it filters the offline file locally; otherwise
     * it calls searchTour and handles either a plain tour array or an object with a tour pool and
     * a promotion pool.
     */
    public void btnSearchClick(View v) {
        try {

            // Pending offline sales block any new search until they are sent.
            if (ServiceHelper.getOfflineTourSale(getApplicationContext())!=null) {
                ServiceHelper.messagebox(this,"Please send offline sales first.");
            }else {
                if (selectedAreaKey == null || (selectedAreaKey != null && "0".equals(selectedAreaKey)))
                    ServiceHelper.messagebox(this, "Choose Hotel");
                else {
                    // Lists, tourMap and the extras array are reset before results arrive.
                    // transferJsonMap and extraJsonMap are only overwritten per PlanId.
                    toursListView.setAdapter(null);
                    tourCheckListView.setAdapter(null);
                    promotionToursListView.setAdapter(null);
                    tourMap.clear();
                    allextrasJsonArray = new JsonArray();
                    toursPanel.expand();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Button btnTours = (Button) findViewById(R.id.btnTours);
                        Button btnPromotionTours = (Button) findViewById(R.id.btnPromotionTours);
                        btnTours.setBackgroundResource(R.drawable.redbutton);
                        btnPromotionTours.setBackgroundResource(0);
                    }
                    if (tourSelectFilter == null)
                        tourSelectFilter = "0";
                    if (selectedPromotionTourKey == null || selectedPromotionTourKey.isEmpty())
                        selectedPromotionTourKey = "0";
                    // No mobile connection switches to the file saved by btnGetOfflineDataClick.
                    if (!ServiceHelper.checkMobileInternetConn(getApplicationContext())) {
                        setLoading(true);
                        String allToursJSON = ServiceHelper.loadFile(getApplicationContext(), "allOfflineToursJsonArray.txt");
                        // loadFile reports failure as text starting with "ERR", which is shown to
                        // the user as is.
                        if (allToursJSON.startsWith("ERR")) {
                            setLoading(false);
                            ServiceHelper.messagebox(this, allToursJSON);
                            return;
                        }
                        JsonArray allToursJSONArray = (JsonArray) new JsonParser().parse(allToursJSON);
                        // ServiceHelper.searchToursFromJsonArray selects the cached tours matching
                        // the range, hotel and market.
                        JsonArray allToursChecked = ServiceHelper.searchToursFromJsonArray(allToursJSONArray, tourDateStart, tourDateEnd, selectedHotelKey, selectedMarketKey);
                        setLoading(false);
                        if (allToursChecked.isJsonArray()) {
                            storeTourJson(allToursChecked);
                            allTourJsonArray = allToursChecked;
                            // Passing true drops any checks from an earlier search.
                            fillTourList(allToursChecked, tourSearchEdit.getText().toString(), true);
                        }
                    } else {
                        // The request carries today's date as MM-dd-yyyy, the fixed arguments "0"
                        // and "true", the promotion key and the select filter.
                        markRequestStart();
                        ApiClient.getInstance(getApplicationContext())
                                .getWebServices().searchTour(mybearer,
                                guideId,
                                selectedMarketKey,
                                selectedHotelKey,
                                selectedAreaKey,
                                tourDateStart,
                                tourDateEnd, new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime()),
                                "0", "true",
                                selectedPromotionTourKey,
                                tourSelectFilter
                        ).enqueue(
                                new ResponseHandler("", new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        if (returnAsJsonElement == null) {
                                            ServiceHelper.messagebox(TourSaleSearchActivity.this, "No data returned from service searchTour");
                                            toursListView.setAdapter(null);
                                            tourCheckListView.setAdapter(null);
                                        } else {
                                            String searchJSON = returnAsJsonElement.toString();
                                            // The reply text length feeds the one-time speed
                                            // measurement.
                                            recordResponseSpeed(searchJSON);
                                            // A plain array is a single tour pool. Otherwise the
                                            // reply is an object whose Havuz1 holds tours and
                                            // whose PromosyonHavuzu may hold promotion tours.
                                            if (new JsonParser().parse(searchJSON).isJsonArray()) {
                                                JsonArray allToursChecked = new JsonParser().parse(searchJSON).getAsJsonArray();
                                                storeTourJson(allToursChecked);
                                                allTourJsonArray = allToursChecked;
                                                fillTourList(allToursChecked, tourSearchEdit.getText().toString(), true);
                                                showConnectionSpeed();
                                            } else {// an object holds the tour pool and the promotion pool
                                                // A JSON null tour pool ends here with a message,
                                                // before super.callback.
                                                if (returnAsJsonElement.getAsJsonObject().get("Havuz1").isJsonNull()) {
                                                    ServiceHelper.messagebox(TourSaleSearchActivity.this, "No Option For You");
                                                    return;
                                                } else {
                                                    JsonArray allToursChecked = returnAsJsonElement.getAsJsonObject().has("Havuz1")
                                                            ? returnAsJsonElement.getAsJsonObject().get("Havuz1").getAsJsonArray() : null;
                                                    storeTourJson(allToursChecked);
                                                    allTourJsonArray = allToursChecked;
                                                    fillTourList(allToursChecked, tourSearchEdit.getText().toString(), true);
                                                    // The promotion pool is optional; it is used only
                                                    // when the key exists and is not JSON null.
                                                    JsonArray promoTourJSON = returnAsJsonElement.getAsJsonObject().has("PromosyonHavuzu")
                                                            && !returnAsJsonElement.getAsJsonObject().get("PromosyonHavuzu").isJsonNull() ? returnAsJsonElement.getAsJsonObject().get("PromosyonHavuzu").getAsJsonArray() : null;
                                                    if (promoTourJSON != null) {
                                                        // Promotion tours are also stored in tourMap, so
                                                        // pickup time edits and PlanId lookups find them.
                                                        storeTourJson(promoTourJSON);
                                                        promotionList = ServiceHelper.fillListData(promoTourJSON);
                                                        promotionAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, promotionList, true,
                                                                new String[]{"TourName","TourDateShort", "PickUpTime", "RemainingAllotment", "PriceTypeDesc", "CurrencyDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalPrice", "FlatPrice"});
                                                        if (promotionToursListView.getHeaderViewsCount() == 0) {
                                                            ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.tourlistheader, promotionToursListView, false);
                                                            promotionToursListView.addHeaderView(header);
                                                        }
                                                        promotionToursListView.setAdapter(promotionAdapter);
                                                        promotionToursListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                                                        // A long press asks for confirmation and then
                                                        // removes that promotion row and rebuilds the
                                                        // adapter.
                                                        promotionToursListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                            @Override
                                                            public boolean onItemLongClick(AdapterView<?> parent, View view, final int mPosition, long id) {
                                                                ServiceHelper.confirmbox(TourSaleSearchActivity.this,"Item to be deleted:"+mPosition+":"+id,new ServiceCallback() {
                                                                    @Override
                                                                    public void callback() {
                                                                        // Position 0 is the header view, so list row n is
                                                                        // promotionList index n - 1.
                                                                        if (mPosition >= 1 && booleanvalue) {
                                                                            promotionList.remove(mPosition - 1);
                                                                            promotionAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, promotionList, true,
                                                                                    new String[]{"TourName","TourDateShort", "PickUpTime", "RemainingAllotment", "PriceTypeDesc", "CurrencyDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalPrice", "FlatPrice"});

                                                                            promotionToursListView.setAdapter(promotionAdapter);
                                                                        }
                                                                        super.callback();
                                                                    }});

                                                                return true;
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            super.callback();
                                        }
                                    }
                                }
                                ));
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Requires at least one checked tour, and a pickup time for each checked tour. It then
     * collects the PlanIds of checked tour and promotion rows into selectedTourMap and starts
     * TourSalePaymentActivity. Nothing is passed in the Intent; the selection is left in static
     * fields.
     */
    public void btnSelectAndContinueClick(View v) {
        int selectedTourCount=0;
        selectedTourMap.clear();
        // Only tourCheckAdapter's check states count toward the required minimum, so checked
        // promotion rows alone are not enough.
        if (tourCheckAdapter!=null)
            for(int s=0;s < tourCheckAdapter.getCount();s++){
                if  (tourCheckAdapter.checkstatus.get(s))
                    selectedTourCount++;
            }
        if (selectedTourCount==0){
            ServiceHelper.messagebox(TourSaleSearchActivity.this,"Please select at least one tour");
            return;
        }
        if (tourCheckAdapter!=null){
            for(int i = 0; i < tourCheckAdapter.getCount(); i++){
                if  (tourCheckAdapter.checkstatus.get(i)) {
                    if (tourList.size() == 0)
                        return;
                    // Any checked tour with an empty PickUpTime stops the whole step. PlanIds
                    // already added stay in selectedTourMap until the next click clears it.
                    if (tourCheckAdapter.list!=null && tourCheckAdapter.list.size()>0 && tourCheckAdapter.list.get(i).get("PickUpTime").isEmpty()) {
                        ServiceHelper.messagebox(TourSaleSearchActivity.this, "Please fill PickUpTime field of selected tour(s).");
                        return;
                    }
                    selectedTourMap.add(Integer.parseInt(tourList.get(i).get("PlanId").toString()));
                    selectedTourConcept = tourList.get(i).get("ConceptDesc").toString();
                }
            }
        }
        // Checked promotion rows are added without a pickup time check.
        if (promotionAdapter!=null){
            for(int i = 0; i < promotionAdapter.getCount(); i++){
                if  (promotionAdapter.checkstatus.get(i)) {
                    if (promotionList.size() == 0)
                        return;
                    selectedTourMap.add(Integer.parseInt(promotionList.get(i).get("PlanId").toString()));
                }
            }
        }
        Intent paymentIntent = new Intent(getBaseContext(), TourSalePaymentActivity.class);
        startActivity(paymentIntent);

    }

    /**
     * Shows the tour panel in place of the promotion panel and, on API 16 and above, highlights
     * its button.
     */
    public void btnToursClick(View v) {
        promotionToursPanel.collapse();
        toursPanel.expand();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Button btnTours = (Button) findViewById(R.id.btnTours);
            Button btnPromotionTours = (Button) findViewById(R.id.btnPromotionTours);
            btnTours.setBackgroundResource(R.drawable.redbutton);
            btnPromotionTours.setBackgroundResource(0);
        }
    }

    /**
     * Rebuilds hotelSpinner from the saved reply copy under the new checkbox state. loadHotels
     * also resets the selection to the cached values and reloads promotions.
     */
    public void chkHotelClick(View v) {
        loadHotels(hotelJsonArray);
    }

    private Spinner promotionSpinner;
    private Spinner marketSpinner;
    private TextView dateText;
    /**
     * tourAdapter drives toursListView with all columns. tourCheckAdapter drives
     * tourCheckListView, and its checkstatus is what the continue step reads.
     */
    private CheckableListAdapter tourAdapter = null, tourCheckAdapter;
    private View progressView;

    /**
     * Wires the views and their listeners, sets the default date range, and starts the market,
     * hotel and tour select requests. The hotel reply goes on to loadHotels and loadPromotions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_tour_sale_search);
        // Clears the voucherfetched preference each time the screen is created.
        PreferenceStore.setVariable(getApplicationContext(),"voucherfetched","");
        setLoading(false);
        // The offline bar is visible only when there is no mobile internet connection.
        offlineBar =(RelativeLayout) findViewById(R.id.lytOfflineBar);
        if (ServiceHelper.checkMobileInternetConn(getApplicationContext()))
            offlineBar.setVisibility(View.GONE);
        else
            offlineBar.setVisibility(View.VISIBLE);
        // The screen opens with the tour panel expanded and the promotion panel collapsed.
        promotionToursPanel =(ExpandableRelativeLayout) findViewById(R.id.lytPromotionTours);
        promotionToursPanel.collapse();
        toursPanel =(ExpandableRelativeLayout) findViewById(R.id.lytTours);
        toursPanel.expand();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Button btnTours = (Button) findViewById(R.id.btnTours);
            Button btnPromotionTours = (Button) findViewById(R.id.btnPromotionTours);
            btnTours.setBackgroundResource(R.drawable.redbutton);
            btnPromotionTours.setBackgroundResource(0);
        }
        hotelFilterCheckBox = (CheckBox) findViewById(R.id.chkHotel);
        toursListView = (ListView) findViewById(R.id.lstTours);
        tourCheckListView = (ListView) findViewById(R.id.lstTours1);
        // On API M and above, touches on the name list are relayed to the price list and scrolls
        // are mirrored both ways.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        tourCheckListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // The first view touched in a gesture becomes active until ACTION_UP, and only its
                // events are relayed. Returning false lets tourCheckListView handle the event as
                // well.
                if (activeTouchView == null)
                    activeTouchView = v;

                if (v != activeTouchView) return false;    // only the active view relays its events

                // relay the event to toursListView
                toursListView.dispatchTouchEvent(ev);

                // lastTouchedView records which list the user moved last, so onScroll mirrors only
                // scrolls the user drove.
                if (ev.getAction() == MotionEvent.ACTION_UP) {

                    // save last touched view
                    lastTouchedView = v;

                    // deactivate the view
                    activeTouchView = null;
                }
                return false;
            }
        });
        tourCheckListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        tourCheckListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView p1, int p2) {

            }

            @Override
            public void onScroll(AbsListView p1, int p2, int p3, int p4) {
                try {
                    // The price list is moved to the name list's first visible position and top
                    // offset. An empty list gives a null first child, and the exception is caught.
                    if (p1 != null && p1 == lastTouchedView)
                        toursListView.setSelectionFromTop(p2, p1.getChildAt(0).getTop());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


        });
            toursListView.setOnScrollChangeListener(this);
        }
            // Tapping a tour row asks for a pickup time, normalizes it to HH:mm:ss and writes it
            // to the row and the matching TourBooking. It then rebuilds both adapters.
            toursListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        ServiceHelper.editbox(TourSaleSearchActivity.this, "Enter PickUp Time","time", new ServiceCallback() {
                            @Override
                            public void callback() {
                                // Position 0 is the header, and booleanvalue is false when the
                                // dialog is cancelled; either case leaves the row unchanged.
                                if (position >= 1 && booleanvalue) {

                                    try {
                                        // The formats are tried in order and the first that parses
                                        // wins. For "9.30", the colon and space formats fail and
                                        // "HH.mm" gives 09:30, stored as "09:30:00". If every
                                        // format fails, format(null) throws, the catch runs, and
                                        // the typed text is kept as is.
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH mm");
                                        SimpleDateFormat sdf3 = new SimpleDateFormat("HH.mm");
                                        SimpleDateFormat sdf4 = new SimpleDateFormat("HHmm");
                                        SimpleDateFormat sdf5 = new SimpleDateFormat("HH");
                                        Date time = null;
                                        try {
                                            time = sdf.parse(valueReturnAsString);
                                        } catch (ParseException ex) {
                                            try {
                                                time = sdf1.parse(valueReturnAsString);
                                            } catch (ParseException ex1) {
                                                try {
                                                    time = sdf2.parse(valueReturnAsString);
                                                } catch (ParseException ex2) {
                                                    try {
                                                        time = sdf3.parse(valueReturnAsString);
                                                    } catch (ParseException ex3) {
                                                        try {
                                                            time = sdf4.parse(valueReturnAsString);
                                                        } catch (ParseException ex4) {
                                                            try {
                                                                time = sdf5.parse(valueReturnAsString);
                                                            } catch (ParseException ex5) {
                                                                ex5.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        valueReturnAsString = sdf.format(time);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // The row lives in tourList, which both adapters share. The
                                    // TourBooking gets the same time so later steps read it from
                                    // tourMap.
                                    HashMap<String, String> row = tourList.get(position - 1);
                                    row.remove("PickUpTime");
                                    row.put("PickUpTime", valueReturnAsString);
                                    tourList.set(position - 1, row);
                                    TourBooking tr = tourMap.get(Integer.parseInt(tourList.get(position - 1).get("PlanId")));
                                    if (tr != null) {
                                        tr.PickUpTime = valueReturnAsString;
                                    }
                                    // Only the name list's check states are copied onto its new
                                    // adapter, so the checked tours stay selected after the
                                    // rebuild.
                                    Object checks = tourCheckAdapter.checkstatus.clone();
                                    tourAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, tourList, true,
                                            new String[]{"TourName", "TourDateShort", "PickUpTime", "RemainingAllotment", "PriceTypeDesc", "CurrencyDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalPrice", "FlatPrice"});

                                    toursListView.setAdapter(tourAdapter);
                                    tourCheckAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, tourList, true,
                                            new String[]{"TourName"});
                                    tourCheckAdapter.checkstatus = (ArrayList<Boolean>) checks;

                                    tourCheckListView.setAdapter(tourCheckAdapter);
                                }
                            }
                        });
            }
        });
        // Tapping a promotion row sets its pickup time in the row and its TourBooking. The text is
        // stored exactly as typed, without the format normalization used for tours.
        promotionToursListView=(ListView) findViewById(R.id.lstPromotionTours);
        promotionToursListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    ServiceHelper.editbox(TourSaleSearchActivity.this, "Enter PickUp Time", "time", new ServiceCallback() {
                        @Override
                        public void callback() {
                            if (position >= 1 && booleanvalue) {

                                HashMap<String, String> row = promotionList.get(position - 1);
                                row.remove("PickUpTime");
                                row.put("PickUpTime", valueReturnAsString);
                                promotionList.set(position - 1, row);
                                TourBooking tr = tourMap.get(Integer.parseInt(promotionList.get(position - 1).get("PlanId")));
                                if (tr != null) {
                                    tr.PickUpTime = valueReturnAsString;
                                }
                                promotionAdapter = new CheckableListAdapter(TourSaleSearchActivity.this, promotionList, true,
                                        new String[]{"TourName", "TourDateShort", "PickUpTime", "RemainingAllotment", "PriceTypeDesc", "CurrencyDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalPrice", "FlatPrice"});

                                promotionToursListView.setAdapter(promotionAdapter);
                            }
                        }
                    });
            }
        });
        hotelSpinner = (Spinner) findViewById(R.id.cmbHotel);
        tourSearchEdit = (EditText) findViewById(R.id.edtTour);
        // Each keystroke filters the last tour pool again while keeping checked rows. Before the
        // first search the pool is null and nothing changes.
        tourSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fillTourList(allTourJsonArray, s.toString(), false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        hotelSearchEdit = (EditText) findViewById(R.id.edtHotel);
        // Each keystroke refills hotelSpinner filtered by the typed text. Selections made here
        // update the hotel and promotions but are not saved to preferences.
        hotelSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ServiceHelper.fillSpinner(getApplicationContext(), "Hotel", cachedHotelKey, hotelSpinner, hotelFilterCheckBox.isChecked() ? guideHotelJsonArray : allHotelJsonArray, "Value", "Text", new ServiceCallback() {
                    @Override
                    public void callback() {
                        selectedHotelValue = valueReturnAsString;
                        selectedHotelKey = keyReturnAsString;
                        selectedAreaKey = areaReturnAsString;
                        loadPromotions();
                        super.callback();
                    }
                }, hotelSearchEdit.getText().toString());
                // Focus is kept on the search field so typing continues after the spinner refill.
                hotelSpinner.setFocusable(false);
                hotelSearchEdit.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        promotionSpinner = (Spinner) findViewById(R.id.cmbPromotionTour);
        marketSpinner = (Spinner) findViewById(R.id.cmbAddFromFavoriteStep);
        mybearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");

        // The default range runs from today to ten days later. It is shown as day.month.year and
        // kept as unpadded month-day-year for requests; Calendar months start at 0, hence the +1.
        Calendar now = Calendar.getInstance();
        Calendar now10Days = Calendar.getInstance();
        now10Days.add(Calendar.DATE, 10);
        String strNow = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR) + " : " + now10Days.get(Calendar.DAY_OF_MONTH) + "." + (now10Days.get(Calendar.MONTH) + 1) + "." + now10Days.get(Calendar.YEAR);

        tourDateStart = now.get(Calendar.MONTH) + 1 + "-" + now.get(Calendar.DAY_OF_MONTH) + "-" + now.get(Calendar.YEAR);
        tourDateEnd = now10Days.get(Calendar.MONTH) + 1 + "-" + now10Days.get(Calendar.DAY_OF_MONTH) + "-" + now10Days.get(Calendar.YEAR);
        dateText = (TextView) findViewById(R.id.dtTourDate);
        dateText.setText(strNow);
        // Opens a range picker limited to the next 30 days and preset to the ten-day default. Its
        // tag "dtTourDate" is what onDateSet checks.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                Calendar now10Days = Calendar.getInstance();
                now10Days.add(Calendar.DATE, 10);

                DatePickerDialog dpd = DatePickerDialog.newInstance(TourSaleSearchActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                Calendar in30Days = Calendar.getInstance();
                in30Days.add(Calendar.DATE, 30);
                dpd.setMinDate(now);
                dpd.setMaxDate(in30Days);
                dpd.initialize(TourSaleSearchActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), now10Days.get(Calendar.YEAR), now10Days.get(Calendar.MONTH), now10Days.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "dtTourDate");

            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        String currentDate = sdf.format(Calendar.getInstance().getTime());

                    // Loads the guide's markets into marketSpinner. When exactly one market is
                    // returned, it becomes the preselected key.
                    ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetGuideMarkets", mybearer,
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    if (returnAsJsonArray == null)
                                        ServiceHelper.messagebox(TourSaleSearchActivity.this, "GetGuideMarkets Servis Hatas\u0131");
                                    else {
                                        marketValue = "";
                                        selectedMarketKey = "0";
                                        if (returnAsJsonArray.size() == 1) {
                                            JsonObject o = returnAsJsonArray.get(0).getAsJsonObject();
                                            selectedMarketKey = o.get("Value").getAsString();
                                        }
                                        ServiceHelper.fillSpinner(getApplicationContext(), "Market", selectedMarketKey, marketSpinner, returnAsJsonArray, "Value", "Text", new ServiceCallback() {
                                            @Override
                                            public void callback() {
                                                marketValue = valueReturnAsString;
                                                selectedMarketKey = keyReturnAsString;

                                                super.callback();
                                            }
                                        });
                                        super.callback();
                                    }
                                }
                            }, 0,PreferenceStore.getVariable(getApplicationContext(), "guideid"));
                    // Loads hotels for the guide and today's date. If the guidehotels preference
                    // is empty, it first stores the comma-separated Values of rows with GuideHotel
                    // "1", turning "12,15," into "12,15", and then calls loadHotels.
                    ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetHotelsMobile", mybearer,
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    if (returnAsJsonArray != null) {
                                        hotelJsonArray = returnAsJsonArray.deepCopy();
                                    }

                                    if (PreferenceStore.getVariable(getApplicationContext(), "guidehotels").isEmpty()) {
                                        String hotels = "";
                                        if (hotelJsonArray != null)
                                            for (int i = 0; i < hotelJsonArray.size(); i++) {
                                                JsonObject o = hotelJsonArray.get(i).getAsJsonObject();
                                                if (o.get("GuideHotel").getAsString().equals("1"))
                                                    hotels += o.get("Value").getAsString() + ",";
                                            }
                                        if (hotels.endsWith(","))
                                            hotels = hotels.substring(0, hotels.length() - 1);
                                        PreferenceStore.setVariable(getApplicationContext(), "guidehotels", hotels);
                                    }
                                    loadHotels(returnAsJsonArray);
                                    super.callback();
                                }
                            }, 0,PreferenceStore.getVariable(getApplicationContext(), "guideid")
                            , currentDate);
                    // Calls GetTourSelectList and, whatever the reply holds, sets tourSelectKey to
                    // empty and tourSelectFilter to "0".
                    ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTourSelectList", mybearer,
                            new ServiceCallback() {
                                @Override
                                public void callback() {
                                    if (returnAsJsonArray == null)
                                        ServiceHelper.messagebox(TourSaleSearchActivity.this, "No data returned from service GetTourSelectList");
                                    tourSelectKey = "";
                                    tourSelectFilter = "0";
                                    super.callback();
                                }
                            }, 0);

            }

            /**
             * Receives the chosen range with zero-based months. It updates the label and both
             * request dates only for the picker tagged "dtTourDate".
             */
            @Override
            public void onDateSet(DatePickerDialog view, int yearStart, int monthStart, int dayStart,
                                  int yearEnd, int monthEnd, int dayEnd) {
                String date = dayStart + "." + (monthStart + 1) + "." + yearStart
                        + " : " + dayEnd + "." + (monthEnd + 1) + "." + yearEnd;
                if (view.getTag() == "dtTourDate") {
                    dateText.setText(date);
                    tourDateStart = monthStart + 1 + "-" + dayStart + "-" + yearStart;
                    tourDateEnd = monthEnd + 1 + "-" + dayEnd + "-" + yearEnd;
                }
            }
    /**
     * Touch relay state shared by the tour list listeners.
     */
    View lastTouchedView, activeTouchView;

    /**
     * When toursListView scrolls, it positions tourCheckListView at p2 with the first child's top
     * plus 50. This happens only when that first child's class name contains "ListView". Any
     * exception is printed and ignored.
     */
    @Override
    public void onScrollChange(View p1, int p2, int p3, int p4, int p5) {
        try {
            final View childView = ((ListView) p1).getChildAt(0);
            if (childView != null && childView.getClass().getName().contains("ListView")) {
                tourCheckListView.setSelectionFromTop(
                        p2, childView.getTop()+50);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
