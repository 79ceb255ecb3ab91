/*
 * Passenger entry form that hands its fields back to the calling screen as Intent extras through
 * setResult and finish. The "page" extra picks the mode. In "tour" mode the age group is derived
 * from the birthday, and an adult must pick a gender. In any other mode the gender list includes
 * CHD and INF, and the chosen entry sets the age group. A hotel spinner is filled from
 * GetHotelsMobile. Both date fields share one onDateSet, told apart by the dialog tag.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.WebServices;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.storage.TourBooking;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddPaxActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Kept as fields because onDateSet, which gets no view reference, writes the chosen date back
     * into them.
     */
    TextView birthdayView, checkoutDateView;
    private Spinner hotelSpinner;
    private String pageType;

    /**
     * Carries the age group and birthday from the gender listener and the tour calculation to the
     * add button.
     */
    WebServices.PassengerInfo paxDetails = new WebServices.PassengerInfo();
    /**
     * "" and "0" mean no hotel was picked, and the add button then uses the hotel fields of the
     * other screens instead.
     */
    private String hotelName = "", hotelKey = "0";

    /**
     * Age limits read from the extras and copied into a TourBooking for the tour age-group
     * calculation; they stay 0 when no extras are passed.
     */
    private double childAge2, toodleAge2, infantAge2, childAge1,toodleAge1,infantAge1;

    /**
     * Fills the hotel spinner. Picking a hotel overwrites hotelName and hotelKey; the hint row
     * sets them back to "" and "0".
     */
    private void showHotels(JsonArray hotelsListJson) {
        // On a null list the hotel stays at its defaults, so the add button falls back to the
        // other screens' hotel.
        if (hotelsListJson == null) {
            ServiceHelper.messagebox(AddPaxActivity.this, "GetHotelsMobile Servis Hatas\u0131");
        } else {
            hotelSpinner = (Spinner) findViewById(R.id.cmbHotel);

            // Reset before filling so a reload does not keep a pick from an earlier list.
            hotelName = "";
            hotelKey = "0";

            ServiceHelper.fillSpinner(getApplicationContext(), "Hotel", hotelSpinner, hotelsListJson, new ServiceCallback() {
                @Override
                public void callback() {
                    hotelName = keyReturnAsString.isEmpty() ? "" : valueReturnAsString;
                    hotelKey = keyReturnAsString.isEmpty() ? "0" : keyReturnAsString;
                    super.callback();
                }
            });
        }

    }


    /**
     * Month-day-year in the English locale keeps the date digits Latin whatever the device locale
     * is; it is sent along with the stored guide id.
     */
    void loadHotels() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
        String today = sdf.format(c.getTime());
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetHotelsMobile", PreferenceStore.getVariable(getApplicationContext(), "bearer"), new ServiceCallback() {
            @Override
            public void callback() {
                showHotels(returnAsJsonArray);
                super.callback();
            }
        }, 5, PreferenceStore.getVariable(getApplicationContext(), "guideid"), today);
    }


    public void backPressed(View v) {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // Must run before the listeners below, which all call pageType.equals.
        if (getIntent()!=null && getIntent().getExtras()!=null) {
            pageType=getIntent().getExtras().getString("page");
            childAge2=getIntent().getExtras().getDouble("childage2");
            toodleAge2=getIntent().getExtras().getDouble("toodleage2");
            infantAge2=getIntent().getExtras().getDouble("infantage2");
            childAge1=getIntent().getExtras().getDouble("childage1");
            toodleAge1=getIntent().getExtras().getDouble("toodleage1");
            infantAge1=getIntent().getExtras().getDouble("infantage1");
        }




        // The theme is applied before setContentView because a theme only affects views inflated
        // after it is set.
        ServiceHelper.onActivityCreateSetTheme(AddPaxActivity.this);
        setContentView(R.layout.activity_add_pax);




        final EditText nameField = (EditText) findViewById(R.id.txtName);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The text is trimmed first, so "  Al " becomes "Al" and still gets the error.
                String trimmedName = nameField.getText().toString().trim();
                if (trimmedName.length() < 3) {
                    nameField.setError("Min 3 characters allowed");
                } else {

                    nameField.setError(null);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The same three-character rule runs when focus is gained and when it is lost, so the
        // error also appears on fields the user skipped.
        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String trimmedName = nameField.getText().toString().trim();

                    if (trimmedName.length() < 3) {
                        nameField.setError("Min 3 characters allowed");
                    } else {

                        nameField.setError(null);
                    }


                } else {
                    String trimmedName = nameField.getText().toString().trim();
                    if (trimmedName.length() < 3) {
                        nameField.setError("Min 3 characters allowed");
                    } else {

                        nameField.setError(null);
                    }

                }
            }

        });

        Spinner genderbox = (Spinner) findViewById(R.id.lstGender);

        List<String> genderlist = new ArrayList<String>();
        // In tour mode an empty first entry stands for no gender yet. CHD and INF are offered only
        // outside tour mode, because tour mode derives the age group from the birthday.
        if (pageType.equals("tour"))
            genderlist.add("");

        genderlist.add("MR");
        genderlist.add("MRS");

        if (!pageType.equals("tour") ) {
            genderlist.add("CHD");
            genderlist.add("INF");
        }
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, genderlist);
        genderbox.setAdapter(genderAdapter);
        loadHotels();

        birthdayView = (TextView) findViewById(R.id.dtBirthday);
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        AddPaxActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );

                dpd.show(getFragmentManager(), "Datepickerdialog");

            }
        });

        genderbox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Outside tour mode the age group defaults to ADL and becomes CHD or INF only when
                // that entry is chosen.
                if (!pageType.equals("tour")) {
                    paxDetails.PAX_AGEGROUP = "ADL";
                    Spinner genderbox = (Spinner) findViewById(R.id.lstGender);
                    String currentItem = genderbox.getSelectedItem().toString();
                    if (currentItem.equals("CHD") || currentItem.equals("INF")) {
                        paxDetails.PAX_AGEGROUP = currentItem;
                    }
                }
                // Position 0 is the empty entry in tour mode and MR otherwise; either way the
                // birthday is reset to a fixed default.
                if (position == 0 && birthdayView != null) {
                    birthdayView.setText("01.01.1971");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        checkoutDateView = (TextView) findViewById(R.id.dtCheckoutDate);
        checkoutDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();

                DatePickerDialog cpd = DatePickerDialog.newInstance(
                        AddPaxActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );

                cpd.show(getFragmentManager(), "dtCheckoutdate");

            }
        });


        Button cancelBTN = (Button) findViewById(R.id.btnCancelPax);

        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent(getApplicationContext(), IndividualShopSalesActivity.class);
                // The caller receives RESULT_CANCELED and no passenger extras.
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        Button addBTN = (Button) findViewById(R.id.btnAddPax);
        addBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final EditText name = (EditText)findViewById(R.id.txtName);
                String nameText=name.getText().toString();
                // This check uses the untrimmed text, so "  a" passes here although the text
                // watcher flags it.
                if(nameText.length()<3)
                {
                    ServiceHelper.messagebox(AddPaxActivity.this, "At least 3 characters allowed for Name Field");

                }
                else {

                    Intent resultIntent = new Intent(getApplicationContext(), IndividualShopSalesActivity.class);


                    Spinner genderbox = (Spinner) findViewById(R.id.lstGender);

                    String currentItem = genderbox.getSelectedItem().toString();
                    // An empty gender blocks only outside tour mode; in tour mode the check waits
                    // until the age group is known.
                    if(currentItem.isEmpty() && !pageType.equals("tour"))
                    {
                        ServiceHelper.messagebox(AddPaxActivity.this, "Please Choose Gender");

                    }
                    else {
                        // The six limits are copied into a fresh TourBooking so calculateBirthday
                        // can map the birthday text to an age group, which replaces any value the
                        // gender listener set.
                        if (pageType.equals("tour")) {
                            TourBooking booking = new TourBooking();
                            booking.ChildAge2=childAge2;
                            booking.ToodleAge2=toodleAge2;
                            booking.InfantAge2=infantAge2;

                            booking.ChildAge1=childAge1;
                            booking.ToodleAge1=toodleAge1;
                            booking.InfantAge1=infantAge1;

                            paxDetails.PAX_BIRTHDAY = ((TextView) findViewById(R.id.dtBirthday)).getText().toString();
                            paxDetails.PAX_AGEGROUP = ServiceHelper.calculateBirthday(booking, paxDetails.PAX_BIRTHDAY,true,false);


                        }



                            // Added before the gender check; if that check blocks, this intent is
                            // dropped without being returned.
                            resultIntent.putExtra("gender", currentItem);
                            resultIntent.putExtra("agegroup", paxDetails.PAX_AGEGROUP);


                            // In tour mode only an adult needs a gender; a child age group may
                            // keep the empty entry.
                            if (pageType.equals("tour") && paxDetails.PAX_AGEGROUP.equals("ADL") && currentItem.isEmpty())

                            {
                                ServiceHelper.messagebox(AddPaxActivity.this, "Please Choose Gender");

                            } else {

                                resultIntent.putExtra("name", ((EditText) findViewById(R.id.txtName)).getText().toString());

                                resultIntent.putExtra("operator", ((EditText) findViewById(R.id.txtOperator)).getText().toString());
                                resultIntent.putExtra("passport", ((EditText) findViewById(R.id.txtPassport)).getText().toString());
                                // The hotel key falls back to
                                // TourSaleSearchActivity.selectedHotelKey when it is non-empty,
                                // else to IndividualShopSalesActivity.hotelId. The name falls back
                                // to hoteldesc or "".
                                String hotelcandidate = TourSaleSearchActivity.selectedHotelKey != null && !TourSaleSearchActivity.selectedHotelKey.isEmpty()?TourSaleSearchActivity.selectedHotelKey:IndividualShopSalesActivity.hotelId;
                                String hotelnamecandidate=IndividualShopSalesActivity.hoteldesc != null && !IndividualShopSalesActivity.hoteldesc.isEmpty()?IndividualShopSalesActivity.hoteldesc:"";

                                // The spinner choice wins unless hotelKey is still "0", the
                                // no-pick value.
                                resultIntent.putExtra("hotel", !hotelKey.equals("0") ? hotelKey : hotelcandidate);
                                resultIntent.putExtra("hotelname", !hotelName.equals("") ? hotelName : hotelnamecandidate);

                                resultIntent.putExtra("birthday", ((TextView) findViewById(R.id.dtBirthday)).getText().toString());

                                resultIntent.putExtra("room", ((EditText) findViewById(R.id.txtRoom)).getText().toString());
                                resultIntent.putExtra("phone", ((EditText) findViewById(R.id.txtPhone)).getText().toString());
                                resultIntent.putExtra("checkoutdate", ((TextView) findViewById(R.id.dtCheckoutDate)).getText().toString());

                                // RESULT_OK and then finish hand all the extras above back to the
                                // calling activity.
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }


                    }
                }
            }
        });


    }

    /**
     * The range-end values are ignored. The month comes zero-based, so it is incremented, and no
     * zero padding is added: day 5 with month index 2 gives "5.3." followed by the year.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                          int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        monthOfYear++;
        String dateString = dayOfMonth + "." + monthOfYear + "." + year;
        // The tags match those passed to show() in the two click listeners, and each one routes
        // the date to its own field.
        if (view.getTag() == "Datepickerdialog") {
            this.birthdayView.setText(dateString);
        }
        if (view.getTag() == "dtCheckoutdate") {
            this.checkoutDateView.setText(dateString);
        }
    }
}
