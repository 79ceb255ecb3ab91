/*
 * Shows the guide's duties for today and sends taps on them to detail, paxes, report, meeting-time
 * and steps screens. onCreate loads the bearer and guide id from PreferenceStore and calls
 * GetGuideDuties. The list is built only when the reply arrives. The callback merges several JSON
 * arrays into dutyMaps, binds them to the RecyclerView through an ExpandableListViewAdapter, and
 * installs the click listener. A short tap works out a numeric type for the row and starts the
 * matching activity. A long tap opens an Actions menu whose entries depend on the row's TypeInt.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.ExpandableListViewAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MyDutiesActivity extends AppCompatActivity {

    /**
     * Public and taking a View, so a layout can bind it as a click handler; it goes through
     * onBackPressed, so any handling placed there also applies to this button.
     */
    public void backPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loaded in onCreate and sent as the Guide extra to the report and meeting-time screens.
     */
    private String guideId = "";
    /**
     * Replaced as a whole by each GetGuideDuties reply, and the adapter is built from this same
     * list.
     */
    private ArrayList<HashMap<String, String>> dutyMaps = new ArrayList<HashMap<String, String>>();
    /**
     * Shared by all short taps, but each tap resets it to "7" before deciding, so one tap's value
     * never carries into the next.
     */
    private String selectedType = "";
    RecyclerView recyclerView;

    // Editable only when the real pax count (part before "(") is contained in "0"
    private boolean isCheckBoxEditable(HashMap<String, String> map) {
        // Starts true, so a map without ReelPax, or a value whose parsing throws, yields an
        // editable list.
        boolean result = true;
        try {
            if (map.containsKey("ReelPax")){
                String s = map.get("ReelPax");
                // Examples: "3(2)" becomes "3", and "0".contains("3") is false; "0(5)" becomes "0"
                // and gives true; an empty value also gives true, because every string contains
                // the empty string.
                s = s.split("\\(")[0];
                result = "0".contains(s);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views pick it up.
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_my_duties);
        recyclerView = (RecyclerView) this.findViewById(R.id.lstMyDuties);
        // Stored in another activity's static field, so any code reading
        // TourSaleSearchActivity.mybearer sees the token loaded here.
        TourSaleSearchActivity.mybearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        Calendar calendar = Calendar.getInstance();
        // Formatted with an English locale so the yyyy-MM-dd text keeps the same digits whatever
        // the device language.
        String todayString = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
        // Until this callback runs, the RecyclerView has no adapter and shows no rows.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetGuideDuties", TourSaleSearchActivity.mybearer, new ServiceCallback() {
            @Override
            public void callback() {
                // A null reply only shows a message; dutyMaps stays as it was and no adapter is
                // attached.
                if (this.returnAsJsonElement == null) {
                    ServiceHelper.messagebox(MyDutiesActivity.this, "No data returned from GetGuideDuties");
                } else {
                    // Each key is read with getAsJsonArray, so the reply is expected to hold all
                    // eight of these keys as arrays.
                    JsonArray SpeakTime = this.returnAsJsonElement.getAsJsonObject().get("SpeakTime").getAsJsonArray();
                    JsonArray Collection = this.returnAsJsonElement.getAsJsonObject().get("Collection").getAsJsonArray();
                    JsonArray Excursion = this.returnAsJsonElement.getAsJsonObject().get("Excursion").getAsJsonArray();
                    JsonArray Delivery = this.returnAsJsonElement.getAsJsonObject().get("Delivery").getAsJsonArray();
                    JsonArray Arrival = this.returnAsJsonElement.getAsJsonObject().get("Arrival").getAsJsonArray();
                    JsonArray InfoPlan = this.returnAsJsonElement.getAsJsonObject().get("InfoPlan").getAsJsonArray();
                    JsonArray Intern = this.returnAsJsonElement.getAsJsonObject().get("Intern").getAsJsonArray();
                    JsonArray Departure = this.returnAsJsonElement.getAsJsonObject().get("Departure").getAsJsonArray();
                    JsonArray indAktiviteArray = null;
                    // IndShop duties are read only when the application version string ends with
                    // "TH"; otherwise the array stays null and is skipped below.
                    if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TH")) {
                        indAktiviteArray = this.returnAsJsonElement.getAsJsonObject().get("IndShop").getAsJsonArray();
                    }
                    // The concatenation order sets the order in which rows reach the adapter:
                    // Collection first, IndShop last.
                    dutyMaps = ServiceHelper.convertJSONtoList(Collection);
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(Arrival));
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(SpeakTime));
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(Excursion));
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(Delivery));
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(InfoPlan));
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(Intern));
                    dutyMaps.addAll(ServiceHelper.convertJSONtoList(Departure));
                    if (indAktiviteArray != null)
                        dutyMaps.addAll(ServiceHelper.convertJSONtoList(indAktiviteArray));

                    // The strings after the two layouts are duty-map keys; ShortCode, WorkNo and
                    // ReelPax among them are the same keys that the click handlers and
                    // isCheckBoxEditable read from a row.
                    ExpandableListViewAdapter adapter = new ExpandableListViewAdapter(MyDutiesActivity.this, dutyMaps,
                            R.layout.mydutiesmaincolumnsheaderlayout, R.layout.mydutiesmaincolumnslayout, "ShortCode",
                            "WorkNo", "GuideNote", "Excursion", "TourDateStr", "MeetingPointAndTime", "Vehicle", "TransferType",
                            "FlightCode", "ExtraTotalPax", "HotelName", "InfoDate", "InfoTime", "DateStr",
                            "StartTime", "EndTime", "Dates", "FromTo", "Note", "Days", "Pax", "Market", "ReelPax");

                    adapter.setExcludeKey("TypeInt");
                    adapter.setExcludeValue("8");
                    adapter.setExcludeHeaderTitle("Speaking Hours");
                    adapter.setFilter("TourDate", "Date");
                    recyclerView.setHasFixedSize(false);
                    // Without a layout manager the RecyclerView lays out no rows, so one is set
                    // before the adapter.
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MyDutiesActivity.this);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(adapter);
                    adapter.setItemClickListener(new ExpandableListViewAdapter.ItemClickListener() {

                        @Override
                        public void onClickItem(String header, int position) {
                            // Rows are looked up per header group, so position indexes into that
                            // header's list, not into dutyMaps.
                            final ArrayList<HashMap<String, String>> list = adapter.getHeadermaps().get(header);

                            if (position >= 0) {
                                // Precedence: the default 7 is overridden by the ShortCode checks,
                                // then by the row's own TypeInt, and IND is checked last so it
                                // always wins. Example: ShortCode INT with TypeInt 4 ends as 4;
                                // ShortCode IND with TypeInt 2 ends as 9.
                                selectedType = "7";
                                if (list.get(position).get("ShortCode").equals("SH"))
                                    selectedType = "8";
                                if (list.get(position).get("ShortCode").equals("INFO"))
                                    selectedType = "7";
                                if (list.get(position).get("ShortCode").equals("INT"))
                                    selectedType = "6";
                                if (list.get(position).containsKey("TypeInt"))
                                    selectedType = list.get(position).get("TypeInt");
                                if (list.get(position).get("ShortCode").equals("IND"))
                                    selectedType = "9";

                                // Types below 4 open the detail screen with the row's Ids only.
                                if (Integer.parseInt(selectedType) < 4) {
                                    String ids = list.get(position).get("Ids");
                                    Intent intent = new Intent(getBaseContext(), MyDutiesDetailActivity.class);
                                    intent.putExtra("ids", ids);
                                    intent.putExtra("TypeInt", selectedType);
                                    startActivity(intent);
                                } else if ((Integer.parseInt(selectedType) == 4) || (Integer.parseInt(selectedType) == 5)) {
                                    String ids = list.get(position).get("Ids");
                                    String id = list.get(position).get("Id");
                                    Intent intent = new Intent(getBaseContext(), MyDutiesDetailActivity.class);
                                    intent.putExtra("ids", ids);
                                    intent.putExtra("id", id);
                                    intent.putExtra("TypeInt", selectedType);
                                    startActivity(intent);
                                } else if (Integer.parseInt(selectedType) == 6) {
                                    String id = list.get(position).get("Id");
                                    Intent intent = new Intent(getBaseContext(), MyDutiesDetailActivity.class);
                                    intent.putExtra("ids", "");
                                    intent.putExtra("id", id);
                                    intent.putExtra("TypeInt", selectedType);
                                    startActivity(intent);
                                } else if (Integer.parseInt(selectedType) == 7) {
                                    Intent intent = new Intent(getBaseContext(), MyDutiesPaxesActivity.class);
                                    intent.putExtra("ids", "");
                                    intent.putExtra("typeId", selectedType);
                                    intent.putExtra("planId", list.get(position).get("Id"));
                                    intent.putExtra("hotelId", "");
                                    intent.putExtra("isCheckBoxEditable", isCheckBoxEditable(list.get(position)));
                                    startActivity(intent);
                                } else if (Integer.parseInt(selectedType) == 9) {
                                    String id = list.get(position).get("Id");
                                    Intent intent = new Intent(getBaseContext(), MyDutiesIndShopDetail.class);
                                    intent.putExtra("ids", "");
                                    intent.putExtra("id", id);
                                    intent.putExtra("TypeInt", selectedType);
                                    startActivity(intent);
                                }

                            }
                        }

                        @Override
                        public void onLongClickItem(String header, final int position) {
                            if (position >= 0) {
                                // As with short taps, position indexes into the tapped header's
                                // group.
                                final ArrayList<HashMap<String, String>> list = adapter.getHeadermaps().get(header);

                                // Defaults to empty so that the Steps action can fall back to the
                                // row's Id.
                                String ids = "";
                                if (list.get(position).containsKey("Ids"))
                                    ids = list.get(position).get("Ids");
                                final String typeInt = list.get(position).containsKey("TypeInt") ? list.get(position).get("TypeInt") : "";
                                String type = typeInt;
                                if (list.get(position).containsKey("TypeInt"))
                                    type = list.get(position).get("TypeInt");
                                final String rowIds = ids;
                                AlertDialog.Builder builder = new AlertDialog.Builder(MyDutiesActivity.this);
                                builder.setTitle("Actions");
                                // The switch below acts on the tapped index, so every array keeps
                                // the actions at fixed slots: 0 report, 1 meeting time, 2 tour
                                // detail, 3 steps.
                                CharSequence[] items = {};
                                if (type.equals("1")) {
                                    items = new CharSequence[]{"Create Report", "Send Meeting Time", "Tour Detail", "Steps"};
                                } else if (!type.isEmpty() && !type.equals("7") && !type.equals("8") && !type.equals("9")) {
                                    if ((type.equals("2")) || (type.equals("3"))) {
                                        items = new CharSequence[]{"Create Report", "Send Meeting Time", "Tour Detail"};
                                    } else if (type.equals("5")) {
                                        // The empty label holds slot 2 so that Steps stays at
                                        // index 3.
                                        items = new CharSequence[]{"Create Report", "Send Meeting Time", "",
                                                "Steps"};
                                    } else if ((type.equals("4")) || (type.equals("6"))) {
                                        items = new CharSequence[]{"Create Report", "Send Meeting Time", "",
                                                "Steps"};
                                    }
                                } else {
                                    items = new CharSequence[]{"Create Report"};
                                }
                                // Copied to a final local because type is reassigned above and the
                                // anonymous listener can only capture final values.
                                final String rowType = type;
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        String myWorkNo = list.get(position).get("WorkNo");
                                        Intent intent;
                                        String id = "";
                                        try {
                                            id = list.get(position).get("Id");
                                        } catch (Exception ignored) {

                                        }
                                        // item is the tapped index into the items array chosen
                                        // above.
                                        switch (item) {
                                            case 0:
                                                // Create Report sits at slot 0 in every non-empty
                                                // menu, so every type with a menu can reach it.
                                                intent = new Intent(getBaseContext(), MyDutiesCreateReportActivity.class);
                                                intent.putExtra("WorkNo", myWorkNo);
                                                intent.putExtra("Guide", guideId);
                                                intent.putExtra("id", id);
                                                intent.putExtra("TypeInt", rowType);
                                                intent.putExtra("TourDate", list.get(position).get("TourDate"));
                                                startActivity(intent);

                                                break;
                                            case 1:
                                                // Gets the same WorkNo, guide, type, tour date and
                                                // Id as Create Report.
                                                intent = new Intent(getBaseContext(), MyDutiesSendMeetingTimeActivity.class);
                                                intent.putExtra("WorkNo", myWorkNo);
                                                intent.putExtra("Guide", guideId);
                                                intent.putExtra("TypeInt", rowType);
                                                intent.putExtra("TourDate", list.get(position).get("TourDate"));
                                                intent.putExtra("id", id);
                                                startActivity(intent);
                                                break;
                                            case 2:
                                                // Types 4, 5 and 6 show an empty entry here and have no tour detail
                                                if (!"4".equals(rowType) && !"5".equals(rowType) && !"6".equals(rowType)) {
                                                    intent = new Intent(getBaseContext(), MyDutiesTourDetailActivity.class);
                                                    intent.putExtra("ids", rowIds);
                                                    intent.putExtra("TypeInt", rowType);
                                                    startActivity(intent);
                                                }
                                                break;
                                            // Only types 1, 4, 5 and 6 have an entry at index 3.
                                            case 3:
                                                intent = new Intent(getBaseContext(), MyDutiesStepsActivity.class);
                                                // When the row had no Ids, its Id is sent under the
                                                // same ids key instead.
                                                if (rowIds.isEmpty())
                                                    intent.putExtra("ids", id);
                                                else
                                                    intent.putExtra("ids", rowIds);
                                                intent.putExtra("TypeInt", rowType);
                                                startActivity(intent);
                                                break;
                                        }
                                    }
                                });
                                // create alert dialog
                                AlertDialog alertDialog = builder.create();
                                // show it
                                alertDialog.show();
                            }
                        }
                    });
                    // The base callback runs only on this success path, after the adapter and
                    // listeners are in place.
                    super.callback();
                }
            }
        }, 0, guideId, todayString, "2");
    }
}
