/*
 * Go-show screen: it searches vouchers by voucher text, date and the hotel id from the Intent,
 * then lists them in a checkable list. A single checked voucher can then be marked as go-show for
 * the plan id from the Intent. onCreate stores the views, the bearer token from preferences and
 * the Intent extras. The search replaces voucherAdapter with one built from the service array. The
 * add button reads that adapter's checkstatus and list to pick the voucher. Pressing add before
 * any successful search does nothing, because voucherAdapter is still null.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

public class GoShowActivity extends AppCompatActivity {
    /**
     * Overwritten in onCreate by the "HotelId" extra, which is null if the Intent lacks it.
     */
    private String hotelId = "";
    private String planId;
    private String bearer;
    private ListView listView;
    private EditText dateInput;
    private EditText voucherInput;
    private CheckableListAdapter voucherAdapter;

    public void backPressed(View view) {
        super.onBackPressed();
    }

    public void btnGoShowAddClick(final View view) {
        // Checked rows are counted first. More than one shows a warning, and zero makes no call at
        // all.
        int checkStatusCount = 0;

        if(voucherAdapter != null) {
            for (int i = 0; i < voucherAdapter.list.size(); i++) {
                if (voucherAdapter.checkstatus.get(i) == true) {
                    checkStatusCount++;
                }
            }
        }
        if(checkStatusCount>1)
        {
            ServiceHelper.messagebox(this,"Please choose only one voucher");
        }
        else {
            if (voucherAdapter != null) {
                for (int i = 0; i < voucherAdapter.list.size(); i++) {
                    if (voucherAdapter.checkstatus.get(i) == true) {
                        // Reads the "Id" key of the checked row from the adapter's list. The count
                        // is at most one here, so the return after the call only ends the loop.
                        String voucherId = voucherAdapter.list.get(i).get("Id");
                        ServiceHelper.callWebServiceMethod(getApplicationContext(), "SetGoShowOnMobile", bearer, new ServiceCallback() {
                            public void callback() {
                                // A null response shows an error box. Otherwise the service's
                                // Message field is shown.
                                if (returnAsJsonElement == null) {
                                    ServiceHelper.messagebox(GoShowActivity.this, "SetGoShowOnMobile Servis Hatası");
                                } else {
                                    String message = returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                                    ServiceHelper.messagebox(GoShowActivity.this, message);
                                    super.callback();
                                }
                            }
                        }, 5, planId, voucherId);
                        return;
                    }
                }
            }
        }
    }

    public void btnGoShowSearchClick(final View view) {
        // The voucher and date inputs are read at click time, along with the hotel id from the
        // Intent.
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), bearer, "GetVoucherForGoShow", new ServiceCallback() {
                    public void callback() {
                        if (returnAsJsonArray != null && returnAsJsonArray.size() != 0) {
                                // A new adapter replaces any earlier one, so check states from a
                                // previous search are dropped. Tourist, Voucher and Guide are the
                                // columns shown with goshowlistlayout.
                                voucherAdapter = new CheckableListAdapter(GoShowActivity.this, returnAsJsonArray, R.layout.goshowlistlayout, true,new String[]{"Tourist","Voucher","Guide"});
                                listView.setAdapter(voucherAdapter);
                                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                super.callback();
                        } else {
                            ServiceHelper.messagebox(GoShowActivity.this, "No data returned from service GetVoucherForGoShow");
                            // An empty or missing result clears the list view.
                            listView.setAdapter(null);
                        }
                    }
                },
                1, voucherInput.getText().toString(), dateInput.getText().toString(), hotelId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.goshowlayout);
        listView = (ListView) findViewById(R.id.lstGoShow);
        dateInput = (EditText) findViewById(R.id.edtGoShowDate);
        voucherInput = (EditText) findViewById(R.id.edtVoucher);
        // The token is read once at creation, so a later change to the stored bearer is not seen
        // by this screen.
        bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        hotelId = getIntent().getStringExtra("HotelId");
        planId = getIntent().getStringExtra("PlanId");
    }
}
