/*
 * Lists tourists for the guide's hotels through two chained service calls. GetGuideHotel, queried
 * with the stored guide id, returns the hotels, and their Value fields are joined into one
 * comma-separated string. That string and today's date go to GetBirthDays, and the result fills a
 * multi-choice list. The bearer is first copied into a static field of TourSaleSearchActivity,
 * which both calls read.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BirthdaysActivity extends AppCompatActivity {

    private String guideId;
    private ListView birthdayList;

    public void backPressed(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(BirthdaysActivity.this);

        setContentView(R.layout.birthdaylistlayout);
        birthdayList = (ListView) findViewById(R.id.lstBirthdays);

        // Writes into a shared static field, so other screens that read
        // TourSaleSearchActivity.mybearer see this value from now on.
        TourSaleSearchActivity.mybearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");

        final Calendar c = Calendar.getInstance();
        // Year-month-day here, unlike the month-day-year format used for GetHotelsMobile.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String today = sdf.format(c.getTime());
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetGuideHotel", TourSaleSearchActivity.mybearer, new ServiceCallback() {
            @Override
            public void callback() {
                // With no hotel list the second call is never made.
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(BirthdaysActivity.this, "There is no assigned Hotel");
                } else {
                    String hotelIds = "";
                    for (int i = 0; i < returnAsJsonArray.size(); i++) {
                        // Each Value as plain text: 12 and "15" give "12,15,".
                        hotelIds += returnAsJsonArray.get(i).getAsJsonObject().get("Value").getAsString() + ",";
                    }

                    // Drops the trailing comma, so "12,15," becomes "12,15". An empty array leaves
                    // "", and GetBirthDays is still called with it.
                    if (hotelIds.endsWith(",")) {
                        hotelIds = hotelIds.substring(0, hotelIds.length() - 1);
                    }

                    final String finalHotelIds = hotelIds;



                    // Started inside the first callback, so it runs only after the hotel ids are
                    // known.
                    ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetBirthDays", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                        @Override
                        public void callback() {
                            // A null reply and an empty list give the same message, and the list
                            // is left unchanged.
                            if (returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                                ServiceHelper.messagebox(BirthdaysActivity.this, "Sorry, cannot find tourist(s)");
                            } else {

                                // The adapter shows the Name, AgeGroup, Market and PaxType fields
                                // of each row, and multiple choice lets several tourists be
                                // checked at once.
                                CheckableListAdapter adapter = new CheckableListAdapter(BirthdaysActivity.this,
                                        returnAsJsonArray,
                                        R.layout.birthdaylistlistlayout, false, "Name", "AgeGroup", "Market", "PaxType");
                                birthdayList.setAdapter(adapter);
                                birthdayList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                // super.callback() is reached only on the success path; the outer
                                // callback never calls it.
                                super.callback();
                            }

                        }
                    }, 0, finalHotelIds, today);
                }

            }
        }, 1, guideId);


    }
}
