/*
 * Lists the steps of the duties passed in as "ids", loaded from GetSteps, or GetSteps_ArrDepH2H
 * when the type code is "4", "5" or "6", and shows them as checkable rows. Tapping a row opens a
 * detail screen chosen by the row's SupplierType, passing ids, step id, type code and supplier
 * type along, unless the row says a service voucher already exists for its shop supplier; in that
 * case only a message is shown.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

public class MyDutiesStepsActivity extends AppCompatActivity {

	private ListView stepsList;
	private CheckableListAdapter stepsAdapter;
	/**
	 * Read from the "TypeInt" extra and forwarded under the same key, which
	 * MyDutiesStepsDetailActivity reads.
	 */
	private String typeInt;
    private String ids;

	public void backPressed(View view) {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceHelper.onActivityCreateSetTheme(this);

		setContentView(R.layout.stepsmainlayout);

        ids = getIntent().getStringExtra("ids");
        typeInt = getIntent().getStringExtra("TypeInt");
		
		stepsList = (ListView) findViewById(R.id.lstMyDutiesSteps);

		String token = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        String servisName = "GetSteps";
        if(typeInt.equals("4") || typeInt.equals("5") || typeInt.equals("6"))
            servisName = "GetSteps_ArrDepH2H";

		ServiceHelper.callWebServiceMethod(getApplicationContext(), servisName, token,
				new ServiceCallback() {

					@Override
					public void callback() {
						if (returnAsJsonArray == null) {
							ServiceHelper.messagebox(MyDutiesStepsActivity.this,
									"GetSteps Servis Hatası");
						}
						// The trailing strings are the row keys the adapter shows; the click
						// handler below also reads StepId from the adapter's row maps.
						stepsAdapter = new CheckableListAdapter(MyDutiesStepsActivity.this,
								returnAsJsonArray, R.layout.stepslistviewlayout, 
								true, "StepName", "ServiceType","SupplierName","RealPax","SVPax", "SupplierType", "IsSVCreatedBeforeForShopSupplier");
						stepsList.setAdapter(stepsAdapter);

						stepsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						stepsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
							public String HotelId;

							@Override
							public void onItemClick(AdapterView<?> arg0, View view,
									int i, long arg3) {
								if(i>=0){
									// Each row map must contain StepId, SupplierType and
									// IsSVCreatedBeforeForShopSupplier; a missing SupplierType or
									// flag makes the calls below throw.
									String stepId = stepsAdapter.list.get(i).get("StepId");
                                    String suppType = stepsAdapter.list.get(i).get("SupplierType");
                                    // equalsIgnoreCase makes "True" and "TRUE" count as set; any
                                    // other text counts as not created.
                                    boolean isSVCreatedBeforeForShop = stepsAdapter.list.get(i).get("IsSVCreatedBeforeForShopSupplier").equalsIgnoreCase("true");
									if(!isSVCreatedBeforeForShop) {
										Intent intent;
										// SupplierType "2" opens the supplier detail screen; every
										// other value opens MyDutiesStepsDetailActivity.
										if(suppType.equals("2")) {
											intent = new Intent(getBaseContext(), MyDutiesStepsDetailSupplierActivity.class);
										}else {
											intent = new Intent(getBaseContext(), MyDutiesStepsDetailActivity.class);
										}

                                        intent.putExtra("ids",ids);
										intent.putExtra("stepid",stepId);
										intent.putExtra("TypeInt",typeInt);
                                        intent.putExtra("suppliertype",suppType);
                                        // Always false at this point, because this branch runs
                                        // only when the flag is false.
                                        intent.putExtra("IsSVCreatedBeforeForShopSupplier",isSVCreatedBeforeForShop);
										startActivity(intent);
									}else{
										ServiceHelper.messagebox(MyDutiesStepsActivity.this, "The service voucher was created for the selected company");
									}
								}
							}
						});
					}
				},0, ids);
	}

}
