/*
 * Constructing this adds the keep-screen-on flag to the given activity's window, which holds while
 * that window shows.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window setup of the print screens: the screen stays on while they show, because BtPrint5 drops
 * the printer link in onStop, which a screen timeout would trigger mid-print.
 */
public class ActivityInitializer {

    public ActivityInitializer(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
