/*
 * The checkbox mirrors the default-SharedPreferences flag that
 * ServiceHelper.onActivityCreateSetTheme reads in every onCreate. A change here only affects
 * activities created afterwards, which is why the caller is always handed RESULT_OK to prompt a
 * re-read.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

/**
 * The app's one setting: the dark theme, kept as the default-SharedPreferences boolean
 * "prefDayMode".
 */
public class SettingsActivity extends AppCompatActivity {

    public void backPressed(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_settings);
        // However the screen is left, the caller is told OK and re-reads the setting.
        setResult(RESULT_OK);

        CheckBox chkDarkTheme = (CheckBox) findViewById(R.id.chkDarkTheme);
        // The box is set before the listener is attached, so loading the current value does not
        // write it back.
        chkDarkTheme.setChecked(ServiceHelper.getPreferenceBoolean(getApplicationContext(), "prefDayMode"));
        chkDarkTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // apply() writes in the background; a theme change shows in the next activity
                // created, not on this screen.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("prefDayMode", checked).apply();
            }
        });
    }
}
