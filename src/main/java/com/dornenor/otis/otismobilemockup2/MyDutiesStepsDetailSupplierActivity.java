/*
 * Loads one step's detail from a web service chosen by TypeInt and suppliertype, then shows it as
 * a single editable row of counts and amounts above a list of the step's passengers with check
 * boxes. The Real adult, child, toddler and infant counts are rebuilt from the checked passengers
 * whenever the pax adapter calls back or a pax is added through the Add dialog. Tapping a count or
 * amount cell opens a number dialog that overwrites the value and recomputes RealTotal, GrandTotal
 * and, for the amount, TotalAmount. The two lists share state through paxList and the pax
 * adapter's checkstatus, matched by index. Sending packs the row plus every pax, each flagged with
 * UserSelected, into JSON for MyDutiesSendOfficeActivity.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.KeyValueListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyDutiesStepsDetailSupplierActivity extends AppCompatActivity {

    /**
     * Built once the step detail arrives and handed to the steps adapter as its callback; it reads
     * the tapped row from returnAsInteger and the tapped cell from view, and opens the edit dialog
     * for that cell.
     */
    ServiceCallback refreshCallback;
    /**
     * Read from the TypeInt extra; values 4, 5 and 6 select the ArrDepH2H endpoints, and the value
     * is forwarded to the send-office screen.
     */
    private String typeInt;
    /**
     * The value "2" selects a ShopSupplier endpoint variant; the value is also forwarded on send.
     */
    private String supplierType;
    /**
     * Holds exactly one row, the step object from the response, so the only valid row index is 0.
     */
    private KeyValueListAdapter stepsAdapter;
    /**
     * Its checkstatus list runs parallel to paxList: entry i tells whether pax i is checked.
     */
    private KeyValueListAdapter paxAdapter;
    /**
     * Last row index reported by refreshCallback; starts at 0, the single steps row, which
     * setupStepsAdapter also reads.
     */
    private int selectedRowIndex = 0;
    private Button addButton;
    private ListView paxListView;
    private ListView detailsListView;
    private boolean isSvCreatedBeforeForShopSupplier;
    private String dutyIds;
    private String stepId;

    /**
     * Backing list of the pax adapter, filled from the response's PaxList and extended by the Add
     * dialog; each map is one pax with keys such as PaxType and Unselectable.
     */
    ArrayList<HashMap<String, String>> paxList;

    /**
     * Zeroes every Real count and RealTotal on row 0 so recalcFromSelectedPaxes can count checked
     * paxes from scratch; values are strings because the row is a String map.
     */
    private void resetRealCounts() {
        HashMap<String, String> map = stepsAdapter.list.get(0);
        map.put("RealAdult", String.valueOf(0));
        map.put("RealChild", String.valueOf(0));
        map.put("RealToodle", String.valueOf(0));
        map.put("RealInfant", String.valueOf(0));
        map.put("RealTotal", String.valueOf(0));
    }

    /**
     * Wraps the one step object in a JsonArray so the adapter shows it as a single row, binding
     * the listed keys to cells and routing cell taps to callback. It then recomputes RealTotal and
     * forces ServiceType to Shop. Every Real count must be an integer string, or parseInt throws.
     */
    private void setupStepsAdapter(JsonElement jel, ServiceCallback callback) {
        JsonArray rows = new JsonArray();
        rows.add(jel);
        stepsAdapter = new KeyValueListAdapter(
                this,
                rows,
                R.layout.dep_stepsdetailslistviewlayout,
                true,
                callback,
                "ServiceType",
                "RealAdult",
                "RealChild",
                "RealToodle",
                "RealInfant",
                "RealAmount",
                "FreeAdult",
                "FreeChild",
                "FreeToodle",
                "FreeInfant",
                "TotalAdult",
                "TotalChild",
                "TotalToodle",
                "TotalInfant",
                "RealTotal",
                "FreeAmount",
                "FreeTotal",
                "TotalAmount",
                "GrandTotal");

        if (stepsAdapter != null) {
            HashMap<String, String> map = stepsAdapter.list.get(selectedRowIndex);
            map.remove("RealTotal");

            //set edilen realtotal değeri işleniyor.
            int rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
            rt = rt + Integer.parseInt(map.get("RealInfant"));
            // Example: adults 2, children 1, toddlers 0 and infants 1 give RealTotal 4.
            map.put("RealTotal", String.valueOf(rt));

            map.remove("ServiceType");
            // Overwrites whatever ServiceType the service sent, so both the displayed row and the
            // sent JSON say Shop.
            map.put("ServiceType", "Shop");
        }

        detailsListView.setAdapter(stepsAdapter);
    }

    /**
     * Adds one to the Real count matching a pax type code, ADL, CHD, TDL or INF, then recomputes
     * RealTotal; any other code changes no count but still refreshes the total. Always works on
     * row 0.
     */
    private void countPaxType(String paxType) {

        HashMap<String, String> map = stepsAdapter.list.get(0);

        if (paxType.equals("ADL")) {
            map.put("RealAdult", String.valueOf(Integer.parseInt(map.get("RealAdult")) + 1));
        }
        if (paxType.equals("CHD")) {
            map.put("RealChild", String.valueOf(Integer.parseInt(map.get("RealChild")) + 1));
        }
        if (paxType.equals("TDL")) {
            map.put("RealToodle", String.valueOf(Integer.parseInt(map.get("RealToodle")) + 1));
        }
        if (paxType.equals("INF")) {
            map.put("RealInfant", String.valueOf(Integer.parseInt(map.get("RealInfant")) + 1));
        }

        map.remove("RealTotal");

        //set edilen realtotal değeri işleniyor.
        int rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
        rt = rt + Integer.parseInt(map.get("RealInfant"));
        map.put("RealTotal", String.valueOf(rt));
    }

    /**
     * Creates paxList on first use. The map itself is stored, so later puts on it, such as
     * UserSelected, are seen through paxList.
     */
    private void addPax(HashMap<String, String> map) {
        if (paxList == null)
            paxList = new ArrayList<HashMap<String, String>>();
        paxList.add(map);
    }

    /**
     * Rebuilds the Real counts from the checked paxes. Example: checked ADL, ADL and CHD with an
     * unchecked INF give RealAdult 2, RealChild 1, RealInfant 0 and RealTotal 3. This overwrites
     * any counts typed into the edit dialogs. It does nothing before the steps row exists, but it
     * assumes paxAdapter is already built.
     */
    private void recalcFromSelectedPaxes() {
        if (stepsAdapter != null) {
            resetRealCounts();
            for (int i = 0; i < paxAdapter.list.size(); i++) {
                if (paxAdapter.checkstatus.get(i)) {
                    HashMap<String, String> map = paxAdapter.list.get(i);
                    countPaxType(map.get("PaxType"));
                }
            }
            // Setting the adapter again makes the list redraw the changed row.
            detailsListView.setAdapter(stepsAdapter);
        }
    }

    /**
     * Rebuilds the pax adapter over paxList while keeping the check states. On the first build a
     * pax starts checked only when its Unselectable value is "false" in any letter case. On later
     * builds the old states are copied back by index, but only when the list has not shrunk; rows
     * added at the end keep whatever state the new adapter gives them.
     */
    private void setupPaxAdapter() {
        if (paxList == null) {
            paxList = new ArrayList<HashMap<String, String>>();
        }

        boolean fillStatus = false;
        ArrayList<Boolean> oldStatus = null;
        if (paxAdapter != null) {
            // Cloned because the old adapter is replaced just below, and its states must outlive
            // it.
            oldStatus = (ArrayList<Boolean>) paxAdapter.checkstatus.clone();
        } else
            fillStatus = true;

        paxAdapter = new KeyValueListAdapter(this,
                paxList,
                R.layout.dep_stepsdetailslistviewlayout2,
                true,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        // Whenever the pax adapter fires its callback, the Real counts are rebuilt
                        // from the current checks.
                        recalcFromSelectedPaxes();
                        super.callback();
                    }
                },
                "PaxNameSurname", "OperatorName", "MarketName", "PaxType"
        );

        if (fillStatus) {
            for (int i = 0; i < paxAdapter.list.size(); i++) {
                // toLowerCase makes "False" and "FALSE" count as selectable; a pax without an
                // Unselectable value would throw here.
                paxAdapter.checkstatus.set(
                        i,
                        paxList.get(i).get("Unselectable").toLowerCase().equals("false")
                );
            }
        }

        if (oldStatus != null) {
            // Example: 3 old states and 4 rows after an Add restore rows 0 to 2, and the Add
            // handler then checks row 3.
            if (oldStatus.size() <= paxAdapter.checkstatus.size()) {
                for (int i = 0; i < oldStatus.size(); i++) {
                    paxAdapter.checkstatus.set(i, oldStatus.get(i));
                }
            }
        }

        paxListView.setAdapter(paxAdapter);
    }

    /**
     * Returns to the previous screen through the default back handling.
     */
    public void backPressed(View v) {
        super.onBackPressed();
    }

    /**
     * Builds the payload for the send-office screen: the single steps row as a JSON object with a
     * PaxList array attached, where each pax carries UserSelected "true" or "false" from its check
     * box. It relies on checkstatus having an entry for every pax in paxList.
     */
    public void btnSendOfficeClick(View v) {
        // Nothing to send before GetStepDetail has answered.
        if (stepsAdapter == null) return;

        JsonArray converted = ServiceHelper.convertKeyValuesToJsonArray(stepsAdapter.list);
        // Index 0 is the only row; pax data is attached to this object.
        JsonObject jel = (JsonObject) converted.get(0);

        // mark each pax with whether the user checked it
        for (int i = 0; i < paxList.size(); i++) {
            if (paxAdapter.checkstatus.get(i))
                paxList.get(i).put("UserSelected", "true");
            else
                paxList.get(i).put("UserSelected", "false");
        }
        // The variable is reused for the pax array, which is nested under PaxList.
        converted = ServiceHelper.convertKeyValuesToJsonArray(paxList);
        jel.add("PaxList", converted);

        Gson gson = new Gson();
        String jsonstr = gson.toJson(jel);

        // The type goes out under the key "typeInt", while it arrived here as "TypeInt".
        Intent intent = new Intent(getBaseContext(), MyDutiesSendOfficeActivity.class);
        intent.putExtra("ids", dutyIds);
        intent.putExtra("typeInt", typeInt);
        intent.putExtra("stepid", stepId);
        intent.putExtra("jsonstr", jsonstr);
        intent.putExtra("suppliertype", supplierType);
        startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView, since a theme only reaches the views if it is set before
        // the layout is inflated.
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.dep_stepsdetaillayout);

        dutyIds = getIntent().getStringExtra("ids");
        stepId = getIntent().getStringExtra("stepid");
        typeInt = getIntent().getStringExtra("TypeInt");
        supplierType = getIntent().getStringExtra("suppliertype");
        isSvCreatedBeforeForShopSupplier = getIntent().getBooleanExtra("IsSVCreatedBeforeForShopSupplier", false);

        detailsListView = (ListView) findViewById(R.id.lstMyDutiesStepsDetails);
        paxListView = (ListView) findViewById(R.id.lstMyDutiesStepsDetailsPaxes);
        addButton = (Button) findViewById(R.id.btnAdd);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the popup's callback reports booleanvalue true, its hashmap becomes a new
                // pax, marked IsGoShow true and selectable.
                ServiceHelper.insertbox(
                        MyDutiesStepsDetailSupplierActivity.this,
                        "Add Pax",
                        R.layout.dep_stepsdetailspopup,
                        new ServiceCallback() {
                            @Override
                            public void callback() {
                                if (booleanvalue) {
                                    hashmap.put("IsGoShow", "true");
                                    hashmap.put("Unselectable", "false");
                                    addPax(hashmap);
                                    setupPaxAdapter();
                                    // setupPaxAdapter restores only the old rows' states. The
                                    // appended pax is the last row, so it is checked here
                                    // explicitly, and counted.
                                    paxAdapter.checkstatus.set(paxAdapter.checkstatus.size() - 1, true);
                                    // Does nothing if the step detail has not arrived yet, because
                                    // stepsAdapter is still null.
                                    recalcFromSelectedPaxes();
                                }
                                super.callback();
                            }
                        }
                );
            }
        });

        // The stored bearer token is sent with the request.
        String bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        String endpoint = "GetStepDetail";

        // Example choices: typeInt 5 with supplierType 2 gives
        // GetStepDetail_ArrDepH2H_ShopSupplier, typeInt 1 with supplierType 2 gives
        // GetStepDetail_ShopSupplier, and typeInt 1 with any other supplierType keeps
        // GetStepDetail. A missing TypeInt extra makes equals throw.
        if (typeInt.equals("4") || typeInt.equals("5") || typeInt.equals("6")) {
            endpoint = "GetStepDetail_ArrDepH2H";
            if (supplierType.equals("2"))
                endpoint = "GetStepDetail_ArrDepH2H_ShopSupplier";
        } else if (supplierType.equals("2")) {
            endpoint = "GetStepDetail_ShopSupplier";
        }

        // A final copy lets the anonymous callback name the endpoint in its error message;
        // endpoint itself is reassigned, so it cannot be captured.
        final String serviceName = endpoint;

        ServiceHelper.callWebServiceMethod(
                getApplicationContext(),
                endpoint,
                bearer,
                new ServiceCallback() {
                    @Override
                    public void callback() {

                        // With no element, an error naming the endpoint is shown and neither list
                        // is built.
                        if (returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesStepsDetailSupplierActivity.this, serviceName + " Servis Hatas\u0131");
                            return;
                        }

                        refreshCallback = new ServiceCallback() {
                            @Override
                            public void callback() {
                                // The tapped cell's id decides which field is edited; a negative
                                // row opens no dialog.
                                selectedRowIndex = returnAsInteger;
                                if (selectedRowIndex >= 0) {
                                    long vid = view.getId();
                                    // Each branch opens a number dialog for one field; the ids
                                    // differ, so a tap opens at most one dialog.
                                    if (vid == R.id.txtRealAmount) {
                                        ServiceHelper.editbox(
                                                MyDutiesStepsDetailSupplierActivity.this,
                                                "Enter Real Amount ",
                                                "",
                                                new ServiceCallback() {
                                                    @Override
                                                    public void callback() {

                                                        // isWholeNumber gates the input, so only whole
                                                        // numbers reach parseInt; refused input leaves the
                                                        // row unchanged.
                                                        if (stepsAdapter != null && MyDutiesStepsDetailActivity.isWholeNumber(MyDutiesStepsDetailSupplierActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> map = stepsAdapter.list.get(selectedRowIndex);
                                                            map.remove("RealAmount");
                                                            map.put("RealAmount", valueReturnAsString);
                                                            map.remove("TotalAmount");

                                                            // TotalAmount = FreeAmount + RealAmount, e.g. 50 +
                                                            // 120 = 170. Input that is not an integer is refused
                                                            // above.
                                                            int rt = Integer.parseInt(map.get("RealAmount"));
                                                            map.put("TotalAmount", String.valueOf(
                                                                    Integer.parseInt(map.get("FreeAmount")) + rt
                                                            ));

                                                            // RealTotal is recomputed even though no count
                                                            // changed, so GrandTotal below uses a fresh sum.
                                                            map.remove("RealTotal");

                                                            //set edilen realtotal değeri işleniyor.
                                                            rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
                                                            rt = rt + Integer.parseInt(map.get("RealInfant"));
                                                            map.put("RealTotal", String.valueOf(rt));

                                                            map.remove("GrandTotal");
                                                            // GrandTotal is RealTotal plus FreeTotal, added as
                                                            // doubles, so it is stored with a decimal part:
                                                            // RealTotal 4 and FreeTotal 2 give "6.0".
                                                            map.put("GrandTotal", String.valueOf(Double.parseDouble(map.get("RealTotal")) + Double.parseDouble(map.get("FreeTotal"))));

                                                            detailsListView.setAdapter(stepsAdapter);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    if (vid == R.id.txtChild) {
                                        ServiceHelper.editbox(
                                                MyDutiesStepsDetailSupplierActivity.this,
                                                "Enter Real Child ",
                                                "",
                                                new ServiceCallback() {
                                                    @Override
                                                    public void callback() {

                                                        // Same steps as the amount edit minus TotalAmount:
                                                        // store the count, then recompute RealTotal and
                                                        // GrandTotal. A later recalcFromSelectedPaxes
                                                        // replaces a typed count with the checked-pax count.
                                                        if (stepsAdapter != null && MyDutiesStepsDetailActivity.isWholeNumber(MyDutiesStepsDetailSupplierActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> map = stepsAdapter.list.get(selectedRowIndex);
                                                            map.remove("RealChild");
                                                            map.put("RealChild", valueReturnAsString);

                                                            map.remove("RealTotal");

                                                            //set edilen realtotal değeri işleniyor.
                                                            int rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
                                                            rt = rt + Integer.parseInt(map.get("RealInfant"));
                                                            map.put("RealTotal", String.valueOf(rt));

                                                            map.remove("GrandTotal");
                                                            map.put("GrandTotal", String.valueOf(Double.parseDouble(map.get("RealTotal")) + Double.parseDouble(map.get("FreeTotal"))));

                                                            detailsListView.setAdapter(stepsAdapter);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    if (vid == R.id.txtAdult) {
                                        ServiceHelper.editbox(
                                                MyDutiesStepsDetailSupplierActivity.this,
                                                "Enter Real Adult ",
                                                "",
                                                new ServiceCallback() {
                                                    @Override
                                                    public void callback() {

                                                        // Adult edit, following the same steps as the child
                                                        // edit.
                                                        if (stepsAdapter != null && MyDutiesStepsDetailActivity.isWholeNumber(MyDutiesStepsDetailSupplierActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> map = stepsAdapter.list.get(selectedRowIndex);
                                                            map.remove("RealAdult");
                                                            map.put("RealAdult", valueReturnAsString);

                                                            map.remove("RealTotal");

                                                            //set edilen realtotal değeri işleniyor.
                                                            int rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
                                                            rt = rt + Integer.parseInt(map.get("RealInfant"));
                                                            map.put("RealTotal", String.valueOf(rt));

                                                            map.remove("GrandTotal");
                                                            map.put("GrandTotal", String.valueOf(Double.parseDouble(map.get("RealTotal")) + Double.parseDouble(map.get("FreeTotal"))));

                                                            detailsListView.setAdapter(stepsAdapter);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    if (vid == R.id.txtInfant) {
                                        ServiceHelper.editbox(
                                                MyDutiesStepsDetailSupplierActivity.this,
                                                "Enter Real Infant ",
                                                "",
                                                new ServiceCallback() {
                                                    @Override
                                                    public void callback() {

                                                        // Infant edit, following the same steps as the child
                                                        // edit.
                                                        if (stepsAdapter != null && MyDutiesStepsDetailActivity.isWholeNumber(MyDutiesStepsDetailSupplierActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> map = stepsAdapter.list.get(selectedRowIndex);
                                                            map.remove("RealInfant");
                                                            map.put("RealInfant", valueReturnAsString);

                                                            map.remove("RealTotal");

                                                            //set edilen realtotal değeri işleniyor.
                                                            int rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
                                                            rt = rt + Integer.parseInt(map.get("RealInfant"));
                                                            map.put("RealTotal", String.valueOf(rt));

                                                            map.remove("GrandTotal");
                                                            map.put("GrandTotal", String.valueOf(Double.parseDouble(map.get("RealTotal")) + Double.parseDouble(map.get("FreeTotal"))));

                                                            detailsListView.setAdapter(stepsAdapter);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    if (vid == R.id.txtToddle) {
                                        ServiceHelper.editbox(
                                                MyDutiesStepsDetailSupplierActivity.this,
                                                "Enter Real Toddle ",
                                                "",
                                                new ServiceCallback() {
                                                    @Override
                                                    public void callback() {

                                                        // The toddler count is stored under RealToodle, the
                                                        // key that the row binding and countPaxType use.
                                                        if (stepsAdapter != null && MyDutiesStepsDetailActivity.isWholeNumber(MyDutiesStepsDetailSupplierActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> map = stepsAdapter.list.get(selectedRowIndex);
                                                            map.remove("RealToodle");
                                                            map.put("RealToodle", valueReturnAsString);

                                                            map.remove("RealTotal");

                                                            //set edilen realtotal değeri işleniyor.
                                                            int rt = Integer.parseInt(map.get("RealAdult")) + Integer.parseInt(map.get("RealChild")) + Integer.parseInt(map.get("RealToodle"));
                                                            rt = rt + Integer.parseInt(map.get("RealInfant"));
                                                            map.put("RealTotal", String.valueOf(rt));

                                                            map.remove("GrandTotal");
                                                            map.put("GrandTotal", String.valueOf(Double.parseDouble(map.get("RealTotal")) + Double.parseDouble(map.get("FreeTotal"))));

                                                            detailsListView.setAdapter(stepsAdapter);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    super.callback();
                                }
                            }
                        };

                        //paxList parsing
                        ArrayList<HashMap<String, String>> paxes = ServiceHelper.convertJSONtoList(
                                returnAsJsonElement.getAsJsonObject().getAsJsonArray("PaxList")
                        );

                        //populate paxes to global paxList var
                        if (paxList == null)
                            paxList = new ArrayList<HashMap<String, String>>();
                        // The list is emptied and refilled from the response; each pax from the
                        // service is marked IsGoShow false, unlike those added through the dialog.
                        paxList.clear();

                        for (int i = 0; i < paxes.size(); i++) {
                            paxes.get(i).put("IsGoShow", "false");
                            addPax(paxes.get(i));
                        }

                        // Order matters: the pax adapter must exist before recalcFromSelectedPaxes
                        // reads its checks, and the steps row must exist for the counts to land
                        // anywhere.
                        setupPaxAdapter();

                        setupStepsAdapter(returnAsJsonElement, refreshCallback);
                        recalcFromSelectedPaxes();

                        detailsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        detailsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Returns false for any real position, so long presses are not
                                // consumed.
                                if (i < 0)
                                    return true;
                                return false;
                            }
                        });

                        detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public String HotelId;

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            }
                        });
                    }
                },
                5,
                dutyIds,
                stepId
        );
    }
}
