/*
 * Lets a guide look up speaking hours. On creation it reads the guide id and bearer token from
 * PreferenceStore, asks GetGuideInfo for the guide's areas and GetGuideSelectList for the guides,
 * and fills the area, hotel and guide spinners from the replies. Choosing an area reloads the
 * hotel spinner through loadHotelsByArea. The chosen keys are kept in areaValue, hotelValue and
 * guideValue, and the chosen date in apiDate. btnSearchSHClick sends all four to
 * GetSpeakTimeForMobile and shows the rows in a checkable list. Replies arrive through
 * ServiceCallback objects, so the spinner keys stay "" until their callbacks have run.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OnDateSetListener so that the date picker opened from dateView reports the picked
 * range back to onDateSet.
 */
public class SHActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener {

    private ListView speakingHoursList;
    private Spinner hotelSpinner, guideSpinner, areaSpinner;
    private TextView dateView;
    /**
     * areaValue, hotelValue and guideValue start as "" so a search before any spinner selection
     * sends empty strings, not null. apiDate (today, or the picked date) is the date sent by btnSearchSHClick.
     */
    private String formattedDate, bearerToken, guideId, areaValue="", hotelValue="",guideValue="", apiDate;
    private EditText guideFilterEdit;
    /**
     * Holds the unfiltered guide array from GetGuideSelectList. The filter box rebuilds the
     * spinner from this array on each change, so deleting filter text brings back guides that an
     * earlier filter removed.
     */
    private JsonArray guideList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.speakinghourslayout);
        speakingHoursList = (ListView) findViewById(R.id.lstSpeakingHours);
        hotelSpinner = (Spinner) findViewById(R.id.cmbSHHotel);
        areaSpinner = (Spinner) findViewById(R.id.cmbSHArea);
        guideSpinner = (Spinner) findViewById(R.id.cmbSHGuide);
        // guideid is the argument of GetGuideInfo below. bearer is passed to every service call in
        // this activity.
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        bearerToken = PreferenceStore.getVariable(getApplicationContext(), "bearer");

        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        Date date = Calendar.getInstance().getTime();
        formattedDate = df.format(date);

        ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetGuideInfo", bearerToken, new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonElement != null) {
                            // GetGuideInfo replies with an object whose AreaSelect array holds the
                            // guide's areas. Each entry's Value is the area key sent to the hotel
                            // lookup and to the search.
                            JsonArray areas = returnAsJsonElement.getAsJsonObject().get("AreaSelect").getAsJsonArray();
                            // With exactly one area there is nothing to choose, so its Value is
                            // taken at once and the hotel spinner is loaded for it. With zero or
                            // several areas, areaValue keeps its value until the area spinner's
                            // callback sets it.
                            if (areas.size()==1){
                                areaValue = areas.get(0).getAsJsonObject().get("Value").getAsString();
                                loadHotelsByArea(areaValue, new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        hotelValue = keyReturnAsString; //Return hotel id of first element array as starting value
                                        super.callback();
                                    }
                                });
                            }

                            // The area spinner's callback stores the chosen area key and reloads
                            // hotels for it, so the hotel spinner and hotelValue follow the chosen
                            // area.
                            ServiceHelper.fillSpinner(getApplicationContext(), "Area", areaSpinner, areas, new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            areaValue = keyReturnAsString;
                                            //after area selection, we should get hotel list by selected area
                                            loadHotelsByArea(areaValue, new ServiceCallback() {
                                                @Override
                                                public void callback() {
                                                    hotelValue = keyReturnAsString; //Return hotel id of first element array as starting value
                                                    super.callback();
                                                }
                                            });
                                            super.callback();
                                        }
                                    }
                            );

                        }
                        super.callback();
                    }
                }
                , 1, guideId);

        //Guide listesi getirilir
        ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetGuideSelectList", bearerToken, new ServiceCallback() {
            @Override
            public void callback() {
                // A null reply shows a message box naming the service.
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(SHActivity.this, "No data returned from service " +
                            "GetGuideSelectList");
                }
                // Kept so that later typing in guideFilterEdit can rebuild the spinner from the
                // full list. The first fill uses an empty filter.
                guideList = returnAsJsonArray;
                fillGuideSpinner(returnAsJsonArray,"");
                super.callback();
            }
        }, 0, "");


        Calendar c = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.add(Calendar.DATE, 10);
        // Calendar.MONTH is zero-based, hence the +1. On the fifth of March, MONTH is 2, so
        // naiveDate starts "5.3." for display and apiDate starts "3-5-" for the service, each
        // followed by the year and neither zero-padded.
        String naiveDate = c.get(Calendar.DATE)+ "."+ (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
        apiDate = (c.get(Calendar.MONTH)+1) + "-" + c.get(Calendar.DATE)+ "-"+ c.get(Calendar.YEAR);
        dateView= (TextView)findViewById(R.id.dtSHDate);
        dateView.setText(naiveDate);

        // Tapping the date text opens the range picker. Its answer arrives in onDateSet, which
        // updates both the shown date and apiDate.
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar min = Calendar.getInstance();
                Calendar max = Calendar.getInstance();
                max.add(Calendar.DATE, 10);

                // The picker opens on today. The month is passed zero-based, matching the +1 that
                // onDateSet applies to what the picker returns.
                com.borax12.materialdaterangepicker.date.DatePickerDialog dpd = com.borax12.materialdaterangepicker.date.DatePickerDialog.newInstance(
                        SHActivity.this,
                        min.get(Calendar.YEAR),  // Initial year selection
                        min.get(Calendar.MONTH), // Initial month selection
                        min.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );
                Calendar maxim = Calendar.getInstance();
                maxim.add(Calendar.DATE, 30);
                // Sets the initial start selection to today and the initial end selection to ten
                // days later, because max was advanced by 10 days above.
                dpd.initialize(
                        SHActivity.this,
                        min.get(Calendar.YEAR),  // Initial year selection
                        min.get(Calendar.MONTH), // Initial month selection
                        min.get(Calendar.DAY_OF_MONTH),// Inital day selection
                        max.get(Calendar.YEAR),  // Initial year selection
                        max.get(Calendar.MONTH), // Initial month selection
                        max.get(Calendar.DAY_OF_MONTH)// Inital day selection
                );
                // onDateSet checks the tag dtTourDate before it accepts the picked date.
                dpd.show(getFragmentManager(), "dtTourDate");
            }
        });

        guideFilterEdit = (EditText)findViewById(R.id.edtGuideFilter);
        // Each change of the filter text refills the guide spinner from guideList, using the
        // current text as the filter. Only onTextChanged acts.
        guideFilterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fillGuideSpinner(guideList, guideFilterEdit.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }


    /**
     * Fetches the hotels of areaId from GetHotelSelectListByAreaRef and fills the hotel spinner.
     * The spinner's callback copies its key and value into listener before calling it, so the
     * caller reads the hotel key from listener.keyReturnAsString.
     */
    private void loadHotelsByArea(String areaId, final ServiceCallback listener) {
        //hotel by area list
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearerToken,
                "GetHotelSelectListByAreaRef", new ServiceCallback() {
                    @Override
                    public void callback() {
                        // A null or empty hotel list only shows a message. The hotel spinner keeps
                        // its old entries and listener is not called, so hotelValue keeps its
                        // previous value.
                        if(returnAsJsonArray != null && ( returnAsJsonArray.size()) != 0 ) {

                            ServiceHelper.fillSpinner(getApplicationContext(), "Hotel", hotelSpinner,
                                    returnAsJsonArray, new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            listener.valueReturnAsString = valueReturnAsString;
                                            listener.keyReturnAsString = keyReturnAsString;
                                            listener.callback();
                                            super.callback();
                                        }
                                    });

                            super.callback();
                        } else {
                            ServiceHelper.messagebox(SHActivity.this, "GetHotelSelectListByAreaRef servisinden değer gelmedi");
                        }
                    }
                }, 5, areaId);

    }

    public void backPressed(View view) {
        super.onBackPressed();
    }

    /**
     * Fills the guide spinner from the Value and Text2 fields of each entry, narrowed by filter.
     * The spinner callback stores the chosen key in guideValue for the search.
     */
    private void fillGuideSpinner(JsonArray guides, String filter) {
        // Guide spinnerı doldurulur ve listenerı eklenir
        ServiceHelper.fillSpinner(getApplicationContext(), "Guide", "", guideSpinner,
                guides, "Value", "Text2", new ServiceCallback() {
                    @Override
                    public void callback() {
                        guideValue = keyReturnAsString;
                        super.callback();
                    }
                }, filter);

    }

    /**
     * Sends hotelValue, apiDate, guideValue and areaValue in this order. The order must
     * match what GetSpeakTimeForMobile expects.
     */
    public void btnSearchSHClick(View view) {
        // The callback is built first and then handed to the service call. A null or empty reply
        // shows a message and leaves the list as it was.
        final ServiceCallback serviceCallback = new ServiceCallback() {

            @Override
            public void callback() {
                if (returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                    ServiceHelper.messagebox(SHActivity.this, "Sorry, cannot find SH");
                }
                else {

                    // The header is added only on the first successful search, so repeated
                    // searches do not stack headers. It is also added before setAdapter.
                    if (speakingHoursList.getHeaderViewsCount() == 0) {
                        ViewGroup headerLayout = (ViewGroup) getLayoutInflater().
                                inflate(R.layout.speakinghoursheaderlayout, speakingHoursList
                                        , false);
                        speakingHoursList.addHeaderView(headerLayout);
                    }

                    // Each search builds a new adapter that replaces the previous results. Each
                    // row shows guide, hotel, start and end times, days and date range, taken from
                    // the named fields of each reply object.
                    CheckableListAdapter lvadapter = new CheckableListAdapter(SHActivity.this, returnAsJsonArray, R.layout.speakinghourslistlayout
                            , false
                            , "GuideDesc", "HotelName", "StartTime", "EndTime", "Days"
                            , "StartDate", "EndDate"
                    );
                    speakingHoursList.setAdapter(lvadapter);
                    speakingHoursList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    super.callback();
                }
            }
        };
        // hotelValue, apiDate, guideValue and areaValue follow the numeric argument as positional
        // values. Keys with no spinner choice yet are sent as "".
        ServiceHelper.callWebServiceMethod(this.getApplicationContext(), "GetSpeakTimeForMobile",
                bearerToken, serviceCallback, 0, hotelValue, apiDate, guideValue, areaValue);

    }

    @Override
    public void onDateSet(com.borax12.materialdaterangepicker.date.DatePickerDialog view, int yearStart, int monthStart,
                          int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        // Only the start of the picked range is used. monthStart is zero-based, so for March the
        // +1 gives 3.
        String date = dayStart + "." + (monthStart + 1) + "." + yearStart; //naive date for showing user.
        // Only the picker shown with the tag dtTourDate updates the displayed date and apiDate.
        if (view.getTag()=="dtTourDate") {
            dateView.setText(date);
            apiDate = (monthStart + 1) + "-" + dayStart + "-" + yearStart; //date format for API request.
        }
    }
}
