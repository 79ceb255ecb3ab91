/*
 * Builds a spinner from GetCompanySelectListByType as soon as the screen is created, and shows a
 * message box instead when the reply is missing or empty.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Spinner;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

/**
 * Spinner sample: the list DummyListActivity shows, in a spinner.
 */
public class DummyComboActivity extends AppCompatActivity {

    public void backPressed(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_dummy_combo);
        final Spinner spinner = (Spinner) findViewById(R.id.cmbDummy);
        // An empty bearer makes callTokenedWebServiceMethod use the stored "bearer" preference.
        // The 5 means a reply up to five minutes old is served from the cache, and "2" is the
        // single argument sent.
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), "", "GetCompanySelectListByType", new ServiceCallback() {
            public void callback() {
                if (returnAsJsonArray != null && returnAsJsonArray.size() != 0) {
                    // A plain ServiceCallback does nothing on selection, so choosing a company
                    // only changes what the spinner shows.
                    ServiceHelper.fillSpinner(DummyComboActivity.this, "Company", spinner, returnAsJsonArray, new ServiceCallback());
                } else {
                    ServiceHelper.messagebox(DummyComboActivity.this, "No data returned from service GetCompanySelectListByType");
                }
            }
        }, 5, "2");
    }
}
