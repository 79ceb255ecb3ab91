/*
 * Shows the vehicle, driver and guide details of a tour event from one GetTourEventDetail call,
 * using only the first element of the returned array. For TypeInt 1 it lists the event's Col and
 * Del entries merged together, with their numeric TypeInt 2 and 3 relabelled COL and DES. For any
 * other type it fills single text fields from the event's Exc object.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.KeyValueListAdapter;
import com.dornenor.uat.th.odzilla.R;

public class MyDutiesTourDetailActivity extends AppCompatActivity {

    /**
     * Copies one string field of a JSON object into a TextView. Any failure, such as a missing
     * field, a JSON null or a missing view, is printed and skipped, leaving that view's text
     * unchanged, so one absent field does not stop the others.
     */
    private void setTextFromJson(JsonElement jem, int viewId, String fieldName) {
        try {
            TextView txt = (TextView) findViewById(viewId);
            txt.setText(jem.getAsJsonObject().get(fieldName).getAsString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void backPressed(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.mydutiestourdetail);

        final String ids = getIntent().getStringExtra("ids");
        final String typeInt = getIntent().getStringExtra("TypeInt");
        // TypeInt 1 shows the list section and hides the Exc section, 2 and 3 do the reverse, and
        // any other value leaves both as the layout sets them; a missing extra makes equals throw.
        if (typeInt.equals("1")) {
            findViewById(R.id.mydutiestourdetails_coldes).setVisibility(View.VISIBLE);
            findViewById(R.id.mydutiestourdetails_exc).setVisibility(View.GONE);
        } else if (typeInt.equals("2") || typeInt.equals("3")) {
            findViewById(R.id.mydutiestourdetails_coldes).setVisibility(View.GONE);
            findViewById(R.id.mydutiestourdetails_exc).setVisibility(View.VISIBLE);
        }

        // The bearer comes from a static field of TourSaleSearchActivity.
        ServiceHelper.callWebServiceMethod(
                getApplicationContext(),
                "GetTourEventDetail",
                TourSaleSearchActivity.mybearer,
                new ServiceCallback() {
                    @Override
                    public void callback() {

                        // A null array is reported as an error, and an empty one as an empty
                        // detail.
                        if (returnAsJsonArray != null) {
                            if (returnAsJsonArray.size() == 0)
                                ServiceHelper.messagebox(MyDutiesTourDetailActivity.this, "GetTourEventDetail Empty Detail");
                            else {
                                // The callback's own returnAsJsonElement field is reused to hold
                                // the first event.
                                returnAsJsonElement = returnAsJsonArray.get(0);

                                // Only TypeInt 1 reads Col and Del; every other value takes the
                                // Exc branch, including values whose sections were not made
                                // visible.
                                if (typeInt.equals("1")) {
                                    JsonArray col = returnAsJsonElement.getAsJsonObject().get("Col").getAsJsonArray();
                                    JsonArray des = returnAsJsonElement.getAsJsonObject().get("Del").getAsJsonArray();
                                    // Col is deep-copied, so extending the merged list leaves the
                                    // response's Col array untouched. Del entries are added as
                                    // they are, so relabelling them below also changes them inside
                                    // the response.
                                    JsonArray colAndDel = col.deepCopy();
                                    colAndDel.addAll(des);
                                    // An entry with TypeInt 2 becomes COL and one with 3 becomes
                                    // DES, while other numbers stay; an entry without a numeric
                                    // TypeInt throws, which is caught, and the entry is left
                                    // unchanged.
                                    for (int i = 0; i < colAndDel.size(); i++) {
                                        try {
                                            int ti = colAndDel.get(i).getAsJsonObject().get("TypeInt").getAsInt();
                                            if (ti == 2) {
                                                colAndDel.get(i).getAsJsonObject().remove("TypeInt");
                                                colAndDel.get(i).getAsJsonObject().addProperty("TypeInt", "COL");
                                            }

                                            if (ti == 3) {
                                                colAndDel.get(i).getAsJsonObject().remove("TypeInt");
                                                colAndDel.get(i).getAsJsonObject().addProperty("TypeInt", "DES");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    KeyValueListAdapter adapter = new KeyValueListAdapter(
                                            MyDutiesTourDetailActivity.this,
                                            colAndDel,
                                            R.layout.mydutiestourdetail_listview_layout,
                                            false,
                                            "TypeInt", "Plate", "Driver", "DriverPhone", "MeetingPoint_ColOrDes", "VehicleNo", "GuideName", "GuidePhone");
                                    ListView mydutiestourdetails_listview = (ListView) findViewById(R.id.mydutiestourdetails_listview);
                                    mydutiestourdetails_listview.setAdapter(adapter);
                                } else {
                                    // Exc must be a JSON object, because a failure here is outside
                                    // any catch. Field-to-view pairs follow the code as written,
                                    // for example MeetingPoint goes to txtTourDetailRep2 and
                                    // VehicleNo to txtTourDetailRepNo2.
                                    JsonObject jel = returnAsJsonElement.getAsJsonObject().get("Exc").getAsJsonObject();
                                    setTextFromJson(jel, R.id.txtTourDetailPlate2, "Plate");
                                    setTextFromJson(jel, R.id.txtTourDetailDriver2, "Driver");
                                    setTextFromJson(jel, R.id.txtTourDetailDriverNo2, "DriverPhone");
                                    setTextFromJson(jel, R.id.txtTourDetailRep2, "MeetingPoint");
                                    setTextFromJson(jel, R.id.txtTourDetailRepNo2, "VehicleNo");
                                    setTextFromJson(jel, R.id.txtTourGuide2, "GuideName");
                                    setTextFromJson(jel, R.id.txtTourGuideNo2, "GuidePhone");
                                    setTextFromJson(jel, R.id.txtTourDetailKokartGuideName, "KokartGuideName");
                                    setTextFromJson(jel, R.id.txtTourDetailKokartGuidePhone, "KokartGuidePhone");
                                }
                            }
                        } else
                            ServiceHelper.messagebox(MyDutiesTourDetailActivity.this, "GetTourEventDetail Error");
                    }
                },
                5,
                ids
                , typeInt);
    }
}
