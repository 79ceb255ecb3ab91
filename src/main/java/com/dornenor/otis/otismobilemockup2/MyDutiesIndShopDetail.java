/*
 * Shows the details of one item, fetched by the "id" extra from GetIndShopDetailForMobile. The
 * callback copies eight named fields of the returned JSON object into eight text views, one
 * setTextFromJson call per field. When the response element is null, nothing is written and the
 * views keep their layout text.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.uat.th.odzilla.R;

public class MyDutiesIndShopDetail extends AppCompatActivity {

    /**
     * Each field is set independently. A missing field, a non-object element or a missing view
     * throws, and that exception is logged here. Only that one view keeps its old text, and the
     * remaining calls still run.
     */
    private void setTextFromJson(JsonElement el, int id, String fieldName) {
        try {
            TextView t = (TextView) findViewById(id);

            t.setText(el.getAsJsonObject().get(fieldName).getAsString());
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void backPressed(View view) {
        // Calls the superclass back handling directly from a layout click.
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_myduties_indshopdetail);

        final String id = getIntent().getStringExtra("id");
        String tInt = getIntent().getStringExtra("TypeInt");


        // Uses the token already held in TourSaleSearchActivity.mybearer, which this activity does
        // not refresh itself.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetIndShopDetailForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonElement != null) {

                            setTextFromJson(returnAsJsonElement, R.id.txtPickUpTime, "PickupTime");
                            setTextFromJson(returnAsJsonElement, R.id.txtSteps, "Steps");
                            setTextFromJson(returnAsJsonElement, R.id.txtStepStates, "StepStates");
                            setTextFromJson(returnAsJsonElement, R.id.txtShopDate, "ShopDate");
                            setTextFromJson(returnAsJsonElement, R.id.txtTotalCount, "TotalCount");
                            setTextFromJson(returnAsJsonElement, R.id.txtPaxes, "Paxes");
                            setTextFromJson(returnAsJsonElement, R.id.txtHotel, "Hotel");
                            setTextFromJson(returnAsJsonElement, R.id.txtPlates, "Plates");


                        }
                    }
                }, 0, id
        );


    }

}
