/*
 * Collects a duty's guide, type code, work number, optional id and tour date from the launching
 * intent and the bearer token from preferences in onCreate, then on the send button posts them
 * with fixed values to the SaveGuideMeetingTimeAndRepot service and shows the service's Message
 * text in a dialog.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

public class MyDutiesSendMeetingTimeActivity extends AppCompatActivity {

	private String tourDate;
	private String typeInt;
	private String guide;
	private String workNo;
	private String itemId;
	private String token;

	public void backPressed(View view) {
		super.onBackPressed();
	}

	public void btnSendMeetingTimeClick(View v) {

		// Argument order after the 5 is workNo, guide, typeInt, six fixed values, itemId,
		// tourDate; the reply must be a JSON object holding a Message member, or the getAsString
		// below throws.
		ServiceHelper.callWebServiceMethod(getApplicationContext(),"SaveGuideMeetingTimeAndRepot",token,new ServiceCallback() {

			@Override
			public void callback() {
				if (returnAsJsonElement == null) {
					ServiceHelper.messagebox(MyDutiesSendMeetingTimeActivity.this,"SaveGuideMeetingTimeAndRepot Servis Hatası");
				} else {
					JsonObject resultJo = returnAsJsonElement.getAsJsonObject();
					String result = resultJo.get("Message").getAsString();
					ServiceHelper.messagebox(MyDutiesSendMeetingTimeActivity.this,result);
					super.callback();
				}				
			}
		},5, workNo,guide,typeInt,"","false","1","Test","1",itemId,tourDate);	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mydutiessendmeetingtime);

		guide = getIntent().getStringExtra("Guide");
		typeInt = getIntent().getStringExtra("TypeInt");
		workNo = getIntent().getStringExtra("WorkNo");
		// itemId stays null when the intent has no "id" extra, and null is then passed on to the
		// service call.
		if(getIntent().hasExtra("id"))
			itemId = getIntent().getStringExtra("id");
		tourDate = getIntent().getStringExtra("TourDate");

		token = PreferenceStore.getVariable(getApplicationContext(), "bearer");
	}	
}
