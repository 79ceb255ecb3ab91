/*
 * Drives the app from its launcher activity through login to the menu inside Robolectric and
 * prints each screen's visible text; it asserts nothing, and the printout is its result. The test
 * taps the login screen's first Button, waits for the activity that tap starts, and builds that
 * activity from the same intent. When no screen follows, it prints the latest dialog's message
 * instead. show and print walk the view tree, and findButton searches the same tree for the tap
 * target.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dornenor.uat.th.odzilla.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, in Robolectric as its host, against the stand-in server
 * (java stubs/server/StandInServer.java): the launcher screen, a login as -Duser / -Dpassword
 * (default guide1 / secret), then the menu, printing what each screen shows. Not part of the
 * default test run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names whichever activity the manifest marks as launcher, so the test
        // follows manifest changes without edits.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((EditText) login.findViewById(R.id.edtUserName)).setText(System.getProperty("user", "guide1"));
        ((EditText) login.findViewById(R.id.edtPassword)).setText(System.getProperty("password", "secret"));
        show(login);
        System.out.println("[tap Login]");
        // The first Button in depth-first order is tapped; a Button placed above the login button
        // in the layout would change what this clicks.
        findButton(login.getWindow().getDecorView()).performClick();
        final Activity from = login;
        final Intent[] next = new Intent[1];
        try {
            // The lambda stores the started intent in next[0] while testing it, because a lambda
            // can only capture effectively final variables; the one-element array carries the
            // value out.
            TestServer.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        } catch (AssertionError noScreen) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("No next screen. Message: "
                    + (dialog == null ? "none" : ((TextView) dialog.findViewById(android.R.id.message)).getText()));
            return;
        }
        Activity menu = Robolectric.buildActivity(
                Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.lvExp);
        // The menu entries are read through its adapter, because print does not descend into an
        // ExpandableListView.
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            System.out.println("Menu group " + list.getExpandableListAdapter().getGroup(group) + ":");
            for (int child = 0; child < list.getExpandableListAdapter().getChildrenCount(group); child++) {
                System.out.println("    " + list.getExpandableListAdapter().getChild(group, child));
            }
        }
        show(menu);
    }

    private static void show(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets; with no hint either, shown stays empty
            // and nothing is printed.
            String shown = text.getText().length() > 0 || text.getHint() == null ? text.getText().toString() : "(" + text.getHint() + ")";
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                // Masks every character of a password field, the bracketed hint included, so the
                // printed line keeps only its length.
                shown = shown.replaceAll(".", "*");
            }
            if (!shown.isEmpty()) {
                System.out.println((view instanceof Button ? "[" + shown + "]" : shown));
            }
        }
        if (view instanceof ViewGroup && !(view instanceof ExpandableListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
