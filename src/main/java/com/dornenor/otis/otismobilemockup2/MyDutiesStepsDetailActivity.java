/*
 * Loads the priced detail rows of one step from one of four GetStepDetail variants and lets the
 * user correct the Real counts and amount in each row before sending them to
 * MyDutiesSendOfficeActivity. The reply handler builds detailCallback and hands it to the adapter
 * through bindDetails; a tap on a field in a row runs that callback, which stores the row index in
 * selectedIndex and opens an edit box for the tapped field. Each edit box callback checks the
 * value with isWholeNumber, writes it into that row's map, recomputes the derived totals and
 * rebinds the adapter. btnSendOfficeClick serialises the adapter's row maps, edited values
 * included, into the JSON handed to the next screen.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.util.HashMap;

public class MyDutiesStepsDetailActivity extends AppCompatActivity {

    /**
     * Built inside the GetStepDetail reply handler and passed to the adapter; it reads
     * returnAsInteger as the tapped row and view as the tapped field.
     */
    ServiceCallback detailCallback;

    private String ids;
    private ListView detailList;
    private CheckableListAdapter detailAdapter;
    private String stepId;
    private String typeInt;
    private String supplierType;
    private boolean isSvCreated;
    /**
     * Written when a field is tapped and read later when that field's edit box is confirmed,
     * linking the two callbacks.
     */
    private int selectedIndex = 0;

    /**
     * The key list fixes which row fields the adapter shows, and the callback is what makes the
     * field taps handled in onCreate reach detailCallback.
     */
    private void bindDetails(JsonArray details, ServiceCallback callback) {
        detailAdapter = new CheckableListAdapter(MyDutiesStepsDetailActivity.this,
                details, R.layout.stepsdetailslistviewlayout,
                true, callback,
                "ServiceType", "RealAdult", "RealChild", "RealToodle", "RealInfant", "RealAmount", "FreeAdult", "FreeChild", "FreeToodle", "FreeInfant",
                "TotalAdult", "TotalChild", "TotalToodle", "TotalInfant", "RealTotal", "FreeAmount", "FreeTotal", "TotalAmount", "GrandTotal");
        detailList.setAdapter(detailAdapter);
    }

    /**
     * True when value is a whole number, as the counts and amounts must be; otherwise the user is
     * told so and the row is left as it was.
     */
    static boolean isWholeNumber(Activity activity, String value) {
        try {
            // parseInt accepts an optional sign, so "-3" passes while "", " 4", "12.5" and values
            // outside the int range are refused.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            ServiceHelper.messagebox(activity, "Enter a whole number");
            return false;
        }
    }

    public void backPressed(View view) {
        super.onBackPressed();
    }

    public void btnSendOfficeClick(View v) {
        // The adapter's current rows are sent, including edited values and recomputed totals.
        // detailAdapter is null until GetStepDetail answers, so a tap before that sends nothing.
        if (detailAdapter == null) return;
        // The adapter's row maps are turned into a JSON array and then into text for the "jsonstr"
        // extra.
        JsonArray jsonArray = ServiceHelper.convertKeyValuesToJsonArray(detailAdapter.list);
        String jsonStr = new Gson().toJson(jsonArray);
        Intent intent = new Intent(getBaseContext(), MyDutiesSendOfficeActivity.class);
        intent.putExtra("ids", ids);
        // These lowercase extra keys are the ones MyDutiesSendOfficeActivity reads, unlike the
        // "TypeInt" key this screen receives.
        intent.putExtra("typeInt", typeInt);
        intent.putExtra("stepid", stepId);
        intent.putExtra("jsonstr", jsonStr);
        intent.putExtra("suppliertype", supplierType);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);

        setContentView(R.layout.stepsdetaillayout);

        ids = getIntent().getStringExtra("ids");
        stepId = getIntent().getStringExtra("stepid");
        typeInt = getIntent().getStringExtra("TypeInt");
        supplierType = getIntent().getStringExtra("suppliertype");
        // Read from the intent with false as default; nothing else in this class uses it.
        isSvCreated = getIntent().getBooleanExtra("IsSVCreatedBeforeForShopSupplier", false);

        detailList = (ListView) findViewById(R.id.lstMyDutiesStepsDetails);

        String token = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        String methodName = "GetStepDetail";
        // Same four-way choice as the voucher service: type code "4", "5" or "6" selects the
        // _ArrDepH2H family, and supplier type "2" selects the ShopSupplier form within either
        // family.
        if (typeInt.equals("4") || typeInt.equals("5") || typeInt.equals("6")) {
            methodName = "GetStepDetail_ArrDepH2H";
            if(supplierType.equals("2"))
                methodName = "GetStepDetail_ArrDepH2H_ShopSupplier";
        }else{
            if(supplierType.equals("2"))
                methodName = "GetStepDetail_ShopSupplier";
        }
        ServiceHelper.callWebServiceMethod(getApplicationContext(), methodName, token,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonArray == null) {
                            ServiceHelper.messagebox(MyDutiesStepsDetailActivity.this,
                                    "GetStepDetail Servis Hatası");
                        }

                        // Asks for a new value of the tapped field in the selected row and recomputes its totals
                        detailCallback = new ServiceCallback() {
                            @Override
                            public void callback() {
                                // Stored before the sign check, so a negative index is kept as
                                // well, though edit boxes open only for indexes of 0 or more.
                                selectedIndex = returnAsInteger;
                                if (returnAsInteger >= 0) {
                                    // The id of the tapped view picks the field; only the five
                                    // Real field layouts are handled, and a tap on any other field
                                    // just reaches super.callback.
                                    long id = view.getId();
                                    if (id == R.id.layStepsDetailsRealAmount) {
                                        ServiceHelper.editbox(MyDutiesStepsDetailActivity.this,
                                                "Enter Real Amount ", "", new ServiceCallback() {
                                                    @Override
                                                    public void callback() {
                                                        // A refused value leaves the row map unchanged,
                                                        // since isWholeNumber has already shown its message.
                                                        if (detailAdapter != null && isWholeNumber(MyDutiesStepsDetailActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> list = detailAdapter.list.get(selectedIndex);
                                                            list.remove("RealAmount");
                                                            // Only a whole number gets here (isWholeNumber
                                                            // refuses the rest), so the parseInt below does
                                                            // not throw.
                                                            list.put("RealAmount", valueReturnAsString);

                                                            list.remove("TotalAmount");
                                                            // TotalAmount is RealAmount plus FreeAmount as
                                                            // integers. For example, "12" and "3" give "15"
                                                            // ("12.5" is refused above).
                                                            Integer TotalAmount = Integer.parseInt(list.get("RealAmount")) + Integer.parseInt(list.get("FreeAmount"));
                                                            list.put("TotalAmount", String.valueOf(TotalAmount));

                                                            // RealTotal is recomputed even though only the
                                                            // amount changed, so the row is written back with
                                                            // all totals consistent.
                                                            list.remove("RealTotal");
                                                            // Each of the four count keys must already hold a
                                                            // whole number, or parseInt throws; for example 2
                                                            // adults, 1 child, 0 toddlers and 1 infant give a
                                                            // RealTotal of 4.
                                                            Integer iRealTotal = Integer.parseInt(list.get("RealAdult")) + Integer.parseInt(list.get("RealChild")) + Integer.parseInt(list.get("RealToodle")) ;
                                                            iRealTotal = iRealTotal + Integer.parseInt(list.get("RealInfant"));
                                                            list.put("RealTotal", String.valueOf(iRealTotal));

                                                            list.remove("GrandTotal");
                                                            // Summed as doubles, so FreeTotal may hold decimal
                                                            // text and the result always carries a fraction:
                                                            // RealTotal "4" and FreeTotal "2" store "6.0".
                                                            Double GrandTotal = Double.parseDouble(list.get("RealTotal")) + Double.parseDouble(list.get("FreeTotal"));
                                                            list.put("GrandTotal", String.valueOf(GrandTotal));


                                                            // Setting the same adapter again makes the list
                                                            // redraw the edited row with its new values.
                                                            detailList.setAdapter(detailAdapter);
                                                        }
                                                    }
                                                });
                                    }
                                    // A child count changes only RealTotal and GrandTotal;
                                    // TotalAmount is left as it was.
                                    if (id == R.id.layStepsDetailsRealChild) {
                                        ServiceHelper.editbox(MyDutiesStepsDetailActivity.this,
                                                "Enter Real Child ", "", new ServiceCallback() {
                                                    @Override
                                                    public void callback() {
                                                        if (detailAdapter != null && isWholeNumber(MyDutiesStepsDetailActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> list = detailAdapter.list.get(selectedIndex);
                                                            list.remove("RealChild");
                                                            // Stored exactly as typed, so a value like "-3" or
                                                            // "+3" is kept in that form and sent on.
                                                            list.put("RealChild", valueReturnAsString);

                                                            list.remove("RealTotal");
                                                            Integer iRealTotal = Integer.parseInt(list.get("RealAdult")) + Integer.parseInt(list.get("RealChild")) + Integer.parseInt(list.get("RealToodle")) ;
                                                            iRealTotal = iRealTotal + Integer.parseInt(list.get("RealInfant"));
                                                            list.put("RealTotal", String.valueOf(iRealTotal));

                                                            list.remove("GrandTotal");
                                                            Double GrandTotal = Double.parseDouble(list.get("RealTotal")) + Double.parseDouble(list.get("FreeTotal"));
                                                            list.put("GrandTotal", String.valueOf(GrandTotal));


                                                            detailList.setAdapter(detailAdapter);
                                                        }
                                                    }
                                                });
                                    }
                                    // Adult, infant and toddler edits follow the same steps as the
                                    // child edit, differing only in the key they replace.
                                    if (id == R.id.layStepsDetailsRealAdult) {
                                        ServiceHelper.editbox(MyDutiesStepsDetailActivity.this,
                                                "Enter Real Adult ", "", new ServiceCallback() {
                                                    @Override
                                                    public void callback() {
                                                        if (detailAdapter != null && isWholeNumber(MyDutiesStepsDetailActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> list = detailAdapter.list.get(selectedIndex);

                                                            list.remove("RealAdult");
                                                            list.put("RealAdult", valueReturnAsString);

                                                            list.remove("RealTotal");
                                                            Integer iRealTotal = Integer.parseInt(list.get("RealAdult")) + Integer.parseInt(list.get("RealChild")) + Integer.parseInt(list.get("RealToodle")) ;
                                                            iRealTotal = iRealTotal + Integer.parseInt(list.get("RealInfant"));
                                                            list.put("RealTotal", String.valueOf(iRealTotal));

                                                            list.remove("GrandTotal");
                                                            Double GrandTotal = Double.parseDouble(list.get("RealTotal")) + Double.parseDouble(list.get("FreeTotal"));
                                                            list.put("GrandTotal", String.valueOf(GrandTotal));

                                                            detailList.setAdapter(detailAdapter);
                                                        }
                                                    }
                                                });
                                    }
                                    if (id == R.id.layStepsDetailsRealInfant) {
                                        ServiceHelper.editbox(MyDutiesStepsDetailActivity.this,
                                                "Enter Real Infant ", "", new ServiceCallback() {
                                                    @Override
                                                    public void callback() {
                                                        if (detailAdapter != null && isWholeNumber(MyDutiesStepsDetailActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> list = detailAdapter.list.get(selectedIndex);
                                                            list.remove("RealInfant");
                                                            list.put("RealInfant", valueReturnAsString);

                                                            list.remove("RealTotal");
                                                            Integer iRealTotal = Integer.parseInt(list.get("RealAdult")) + Integer.parseInt(list.get("RealChild")) + Integer.parseInt(list.get("RealToodle")) ;
                                                            iRealTotal = iRealTotal + Integer.parseInt(list.get("RealInfant"));
                                                            list.put("RealTotal", String.valueOf(iRealTotal));

                                                            list.remove("GrandTotal");
                                                            Double GrandTotal = Double.parseDouble(list.get("RealTotal")) + Double.parseDouble(list.get("FreeTotal"));
                                                            list.put("GrandTotal", String.valueOf(GrandTotal));


                                                            detailList.setAdapter(detailAdapter);
                                                        }
                                                    }
                                                });
                                    }

                                    // The row key is spelled "RealToodle" here and in bindDetails'
                                    // key list; the two must stay identical for the edit to show.
                                    if (id == R.id.layStepsDetailsRealToodle) {
                                        ServiceHelper.editbox(MyDutiesStepsDetailActivity.this,
                                                "Enter Real Toddle ", "", new ServiceCallback() {
                                                    @Override
                                                    public void callback() {
                                                        if (detailAdapter != null && isWholeNumber(MyDutiesStepsDetailActivity.this, valueReturnAsString)) {
                                                            HashMap<String, String> list = detailAdapter.list.get(selectedIndex);
                                                            list.remove("RealToodle");
                                                            list.put("RealToodle", valueReturnAsString);

                                                            list.remove("RealTotal");
                                                            Integer iRealTotal = Integer.parseInt(list.get("RealAdult")) + Integer.parseInt(list.get("RealChild")) + Integer.parseInt(list.get("RealToodle")) ;
                                                            iRealTotal = iRealTotal + Integer.parseInt(list.get("RealInfant"));
                                                            list.put("RealTotal", String.valueOf(iRealTotal));

                                                            list.remove("GrandTotal");
                                                            Double GrandTotal = Double.parseDouble(list.get("RealTotal")) + Double.parseDouble(list.get("FreeTotal"));
                                                            list.put("GrandTotal", String.valueOf(GrandTotal));


                                                            detailList.setAdapter(detailAdapter);
                                                        }
                                                    }
                                                });
                                    }

                                    // Reached for every non-negative tap, whether or not an edit
                                    // box was opened.
                                    super.callback();
                                }
                            }
                        };

                        // detailCallback is assigned above this line, so the adapter receives the
                        // finished callback rather than null.
                        bindDetails(returnAsJsonArray, detailCallback);
                        detailList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        // Returns false for every real position, so a long press is never consumed
                        // by this listener.
                        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> arg0, View view,
                                                           int i, long arg3) {
                                if (i >= 0) {
                                    return false;
                                }
                                return true;
                            }
                        });
                        // Whole-row taps do nothing; edits reach the rows only through the field
                        // taps routed to detailCallback.
                        detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public String HotelId;

                            @Override
                            public void onItemClick(AdapterView<?> arg0, View view,
                                                    int i, long arg3) {
                            }
                        });
                    }
                }, 5, ids, stepId);
    }

}
