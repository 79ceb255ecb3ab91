/*
 * Shows the duty rows for one assignment and lets the user open the passengers or a go-show screen
 * for a row. onCreate reads the "ids", "TypeInt" and optional "id" extras into static fields,
 * stores the bearer token, then calls loadDuties. loadDuties picks one of four web-service calls
 * by the numeric type: 4 or 5, 6, or anything else. Each callback turns the response into a list
 * of string maps, binds it through a CheckableListAdapter, writes the passenger totals, and
 * installs click handlers that start MyDutiesPaxesActivity. The refresh button reruns loadDuties
 * with the same stored static values.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MyDutiesDetailActivity extends AppCompatActivity {

    /**
     * Static, so the values outlive one activity instance and are shared by all of them; onCreate
     * overwrites them on every launch, and the refresh handler reads them back.
     */
    private static String ids = "";
    private static String typeInt = "";
    /**
     * Set only inside a service callback, so it stays null until the first response arrives; each
     * reload replaces it with a new adapter.
     */
    private CheckableListAdapter hotelAdapter;
    /**
     * Both counters are reset to zero and rebuilt by updateTotals on every call, so they never
     * accumulate across reloads.
     */
    private int checkedPaxes = 0;
    private int totalPaxes = 0;

    private static String extraId;

    /**
     * Sums the leading integer of each row's "ReelPax" into checkedPaxes and of "PlanPax" into
     * totalPaxes, then writes both to the header labels. For example, "12 (3)" splits on "(" into
     * "12 " and " 3)", is trimmed to "12", and adds 12. A missing key or a non-numeric leading
     * part throws inside the loop. The outer catch then logs it, so the labels keep their previous
     * text while the fields hold the partial sums.
     */
    private void updateTotals(CheckableListAdapter adapter) {
        try {
            checkedPaxes = 0;
            totalPaxes = 0;
            if (adapter.list != null) {

                for (int i = 0; i < adapter.list.size(); i++) {
                    HashMap<String,String > item = adapter.list.get(i);
                    String reel = item.get("ReelPax");
                    String plan = adapter.list.get(i).get("PlanPax");

                    // Values may carry a suffix in parentheses; only the leading number is counted
                    String[] reelArray = reel.split("\\(");
                    String[] planArray = plan.split("\\(");

                    reel = reelArray[0].trim();
                    plan = planArray[0].trim();

                    int iReel = Integer.parseInt(reel);
                    int iPlan = Integer.parseInt(plan);

                    checkedPaxes += iReel;
                    totalPaxes += iPlan;
                }
            }
            // The labels are written only after every row has parsed, so a single bad row leaves
            // both labels as they were.
            TextView tCheckCount = (TextView) findViewById(R.id.txtCheckedTotal3);
            TextView tPaxCount = (TextView)findViewById(R.id.txtPaxTotal3);
            tCheckCount.setText("Checked Paxes:" + String.valueOf(checkedPaxes));
            tPaxCount.setText("Total Paxes:" + String.valueOf(totalPaxes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ListView listView;
    /**
     * The type string must parse as an integer, because each branch condition calls parseInt. A
     * null or non-numeric value throws before any service call is made. The parameters shadow the
     * static fields of the same names.
     */
    private void loadDuties(String ids, final String typeInt, String extraId) {
        if (Integer.parseInt(typeInt) == 4) {
            // Types 4 and 5 call the same service and pass extraId and typeInt after the 0
            // argument. They differ only in the column keys handed to the adapter.
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetArrAndDepHotelListForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {

                        @Override
                        public void callback() {
                            // The message box is shown, but execution continues into the
                            // conversion below with the same null array.
                            if (returnAsJsonArray == null) {
                                ServiceHelper.messagebox(MyDutiesDetailActivity.this, "GetArrAndDepHotelListForMobile Servis Hatası");
                            }

                            final ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                            hotelAdapter = new CheckableListAdapter(MyDutiesDetailActivity.this, list, R.layout.mydutieshotellist, false, new String[]{"ShortCode", "Hotel", "ReelPax", "InfoTime", "PlanPax", "Place", "InfoGuide", "FlightInfoStr"});
                            // Totals are computed from the new adapter's list before it is
                            // attached, so the header and the list reflect the same response.
                            updateTotals(hotelAdapter);
                            listView.setAdapter(hotelAdapter);
                            // Multiple-choice mode lets the list keep several rows checked at
                            // once, for use by the checkable adapter.
                            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                                // Holds the hotel id of the most recently clicked row, overwritten
                                // on every qualifying click.
                                public String HotelId;

                                @Override
                                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                    // Rows without a "HotelId" key are ignored on click, so they
                                    // open nothing.
                                    if (position >= 0) {
                                        HashMap<String, String> hm = list.get(position);

                                        if (hm.containsKey("HotelId"))
                                        {
                                            HotelId = list.get(position).get("HotelId");
                                            String PlanId = list.get(position).get("Id");

                                            // The plan id comes from the row's "Id" key. The type
                                            // is forwarded unchanged so the passenger screen knows
                                            // which branch produced the row.
                                            Intent intent = new Intent(getBaseContext(), MyDutiesPaxesActivity.class);
                                            intent.putExtra("planId", PlanId);
                                            intent.putExtra("typeId", typeInt);
                                            intent.putExtra("hotelId", HotelId);
                                            startActivity(intent);
                                        }



                                    }
                                }
                            });

                        }
                    }, 0, extraId, typeInt
            );

        } else if (Integer.parseInt(typeInt) == 5) {

            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetArrAndDepHotelListForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {

                        @Override
                        public void callback() {

                            if (returnAsJsonArray == null) {
                                ServiceHelper.messagebox(MyDutiesDetailActivity.this, "GetArrAndDepHotelListForMobile Servis Hatası");
                            }

                            final ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                            // The type 5 column list adds pick-up and transfer dates and times,
                            // and has no InfoTime or InfoGuide.
                            hotelAdapter = new CheckableListAdapter(MyDutiesDetailActivity.this, list, R.layout.mydutieshotellist, false, new String[]{"ShortCode", "Hotel", "ReelPax", "PlanPax", "Place", "PickUpDate", "TransferDate", "FlightInfoStr", "PickUpTimeStr", "GuidePickUpTimeStr"});
                            updateTotals(hotelAdapter);
                            listView.setAdapter(hotelAdapter);
                            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                                public String HotelId;

                                @Override
                                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                    if (position >= 0) {
                                        HashMap<String, String> hm = list.get(position);
                                        if (hm.containsKey("HotelId"))
                                        {
                                            HotelId = list.get(position).get("HotelId");
                                            String PlanId = list.get(position).get("Id");

                                            Intent intent = new Intent(getBaseContext(), MyDutiesPaxesActivity.class);
                                            intent.putExtra("planId", PlanId);
                                            intent.putExtra("typeId", typeInt);
                                            intent.putExtra("hotelId", HotelId);
                                            startActivity(intent);
                                        }



                                    }
                                }
                            });
                        }
                    }, 0, extraId, typeInt
            );
        } else if (Integer.parseInt(typeInt) == 6) {

            // Type 6 calls a different service and sends only ids, not extraId or the type.
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetInter", TourSaleSearchActivity.mybearer, new ServiceCallback() {

                        @Override
                        public void callback() {
                            // This service returns a single element; wrap it so the list conversion can be reused
                            returnAsJsonArray = new JsonArray();
                            // The array passed on holds at most one element, that single response,
                            // or none after the error message.
                            if (this.returnAsJsonElement != null)
                                returnAsJsonArray.add(this.returnAsJsonElement);
                            else
                                ServiceHelper.messagebox(MyDutiesDetailActivity.this, "GetInter Servis Hatası");
                            final ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(returnAsJsonArray);

                            hotelAdapter = new CheckableListAdapter(MyDutiesDetailActivity.this, list, R.layout.mydutieshotellist, false, new String[]{"", "WorkNo", "TransferDateStr", "FirstHotel", "ServiceName", "LastHotel", "MeetinPoint", "GuidePickupTime", "Plate", "Pax", "VehicleType", "PickupTime"});
                            updateTotals(hotelAdapter);
                            listView.setAdapter(hotelAdapter);
                            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                                public String HotelId;

                                @Override
                                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                    if (position >= 0) {
                                        // Unlike the other branches, no "HotelId" is required
                                        // here. Every row opens the passenger screen with an empty
                                        // hotelId.
                                        String PlanId = list.get(position).get("Id");

                                        Intent intent = new Intent(getBaseContext(), MyDutiesPaxesActivity.class);
                                        intent.putExtra("planId", PlanId);
                                        intent.putExtra("typeId", typeInt);
                                        intent.putExtra("hotelId", "");
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }, 0, ids
            );

        } else {

            // The default branch sends the guide id from preferences ahead of ids and the type. It
            // is the only branch that also installs a long-click handler.
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetHotelListForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {

                        @Override
                        public void callback() {
                            if (returnAsJsonArray == null) {
                                ServiceHelper.messagebox(MyDutiesDetailActivity.this, "GetHotelListForMobile Servis Hatası");
                            }

                            final ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(returnAsJsonArray);
                            // This constructor form takes the extra "IsCol" key before the flag,
                            // and "IsCol" is also one of the bound columns.
                            hotelAdapter = new CheckableListAdapter(MyDutiesDetailActivity.this, list, R.layout.mydutieshotellist, "IsCol", false, new String[]{"ShortCode", "Place", "HotelName", "Time", "PlanPax", "ReelPax", "HotelMeetingPoint", "IsCol"});
                            updateTotals(hotelAdapter);
                            listView.setAdapter(hotelAdapter);
                            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                            listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                                public String HotelId;

                                @Override
                                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                                    if (position >= 0) {
                                        HashMap<String, String> hm = list.get(position);
                                        if (hm.containsKey("HotelId"))
                                        {
                                            HotelId = list.get(position).get("HotelId");
                                            String PlanId = list.get(position).get("Id");

                                            Intent intent = new Intent(getBaseContext(), MyDutiesPaxesActivity.class);
                                            intent.putExtra("planId", PlanId);
                                            intent.putExtra("typeId", typeInt);
                                            intent.putExtra("hotelId", HotelId);
                                            // The row's "IsCol" value is forwarded as "iscol". Any
                                            // exception here is only logged, and the activity is
                                            // still started.
                                            try {
                                                intent.putExtra("iscol", list.get(position).get("IsCol"));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            startActivity(intent);
                                        }

                                    }
                                }
                            });
                            // A long click opens GoShowActivity for the row, using an empty
                            // HotelId when the key is absent. Returning true consumes the event,
                            // so the ordinary click handler does not also fire.
                            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    if(position >= 0) {
                                        String HotelId = "";
                                        HashMap<String, String> hm = list.get(position);

                                        if (hm.containsKey("HotelId")) {
                                            HotelId =  list.get(position).get("HotelId");
                                        }
                                        String PlanId = list.get(position).get("Id");

                                        Intent intent = new Intent(getBaseContext(), GoShowActivity.class);
                                        intent.putExtra("HotelId", HotelId);
                                        intent.putExtra("PlanId", PlanId);
                                        startActivity(intent);
                                    }

                                    return true;
                                }
                            });
                        }
                    }, 0, PreferenceStore.getVariable(getApplicationContext(), "guideid"), ids, typeInt
            );
        }
    }

    /**
     * Yeniden üste dön vs
     */
    public void backPressed(View view) {
        // Bound from the layout's back control; it delegates to the same path as the system back
        // key.
        this.onBackPressed();
    }

    /**
     * Yenile - Refresh
     */
    public void btnTaskRefreshClick(View view) {
        // Null values are replaced with empty strings before reloading. An empty type still fails
        // the parseInt in loadDuties.
        if (ids == null)
            ids  = "";

        if (typeInt == null)
            typeInt = "";

        loadDuties(ids, typeInt,extraId);

        // Recomputes the header from whichever adapter is currently set. The callback inside
        // loadDuties recomputes it again when its response is handled.
        if (hotelAdapter != null)
            updateTotals(hotelAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_duties_detail);

        listView = (ListView) findViewById(R.id.lstMyDutiesDetail);

        // Copies the stored token into the shared static that every service call in loadDuties
        // reads, so it must run before loadDuties.
        TourSaleSearchActivity.mybearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        String idsExtra = getIntent().getStringExtra("ids");
        String typeExtra = getIntent().getStringExtra("TypeInt");
        String idExtra= "";
        if (getIntent().hasExtra("id")) {
            idExtra=getIntent().getStringExtra("id");
        }

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String sdate = s.format(Calendar.getInstance().getTime());

        // When "ids" is absent or empty, the single "id" extra is used instead. For example, no
        // "ids" and an "id" of "42" leave both ids and extraId at "42".
        ids = idsExtra;
        typeInt=typeExtra;
        extraId = idExtra;

        if (ids == null || ids.isEmpty())
            ids = idExtra;

        loadDuties(ids, typeInt, extraId);

    }




}
