package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Tasks jobs, from the menu label through the screens, against the stand-in data files. */
@RunWith(RobolectricTestRunner.class)
public class DutiesJobsTest {

    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.serveDataFiles(server);
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.setVariable(context, "covidwarningshown", "1");
        PreferenceStore.setVariable(context, "bearer", "Bearer tok1");
        PreferenceStore.setVariable(context, "guideid", "12");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the menu, taps "Tasks" and builds the duty list it starts, with its reply in. */
    private MyDutiesActivity openTasks() throws Exception {
        ExpandableMenuActivity menu = Robolectric.buildActivity(ExpandableMenuActivity.class).setup().get();
        ExpandableListView groups = (ExpandableListView) menu.findViewById(R.id.lvExp);
        groups.expandGroup(0);
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(MyDutiesActivity.class.getName(), next.getComponent().getClassName());
        final MyDutiesActivity duties = Robolectric.buildActivity(MyDutiesActivity.class, next).setup().get();
        final RecyclerView list = (RecyclerView) duties.findViewById(R.id.lstMyDuties);
        TestServer.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return duties;
    }

    private static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The rows of the date group titled title, opened by a tap on its header. */
    private static RecyclerView openGroup(MyDutiesActivity duties, String title) throws Exception {
        RecyclerView list = (RecyclerView) duties.findViewById(R.id.lstMyDuties);
        for (int i = 0; i < list.getChildCount(); i++) {
            View group = list.getChildAt(i);
            if (title.equals(((TextView) group.findViewWithTag("2")).getText().toString())) {
                final RecyclerView rows = (RecyclerView) group.findViewWithTag("3");
                if (rows.getVisibility() != View.VISIBLE) {
                    group.findViewWithTag("5").performClick();
                }
                TestServer.waitUntil(() -> rows.getChildCount() > 0);
                return rows;
            }
        }
        throw new AssertionError("no group " + title + " in " + texts(list, new ArrayList<String>()));
    }

    /** The row of rows whose first column (ShortCode) is code. */
    private static View row(RecyclerView rows, String code) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (code.equals(((TextView) rows.getChildAt(i).findViewWithTag("0")).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + code + " in " + texts(rows, new ArrayList<String>()));
    }

    /** Follows activity to the screen it started, built from that Intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next recorded request to path (query string left out), skipping the others. */
    private RecordedRequest request(String path) throws Exception {
        for (RecordedRequest r = server.takeRequest(1, TimeUnit.SECONDS); r != null; r = server.takeRequest(1, TimeUnit.SECONDS)) {
            if (r.getPath().replaceFirst("\\?.*", "").equals("/api/api/" + path)) {
                return r;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list's rows once its reply is in. */
    private static ListView rows(Activity activity, int id) throws Exception {
        final ListView list = (ListView) activity.findViewById(id);
        TestServer.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Row position of list, scrolled into view. */
    private static View rowAt(final ListView list, final int position) throws Exception {
        list.setSelection(position);
        TestServer.waitUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void theDutiesAreListedByDateWithSpeakingHoursApart() throws Exception {
        MyDutiesActivity duties = openTasks();
        RecyclerView speaking = openGroup(duties, "Speaking Hours");
        assertEquals(1, speaking.getChildCount());
        assertEquals("18:00:00", ((TextView) row(speaking, "SH").findViewWithTag("5")).getText().toString());
        RecyclerView day = openGroup(duties, "15.06.2024");
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < day.getChildCount(); i++) {
            codes.add(((TextView) day.getChildAt(i).findViewWithTag("0")).getText().toString());
        }
        // By meeting or info time: 07:00 COL, 08:00 EXC, 10:30 ARR, 11:00 INFO, 13:00 INT, 14:00 IND, 15:00 DEP, 17:00 DEL.
        assertEquals("[COL, EXC, ARR, INFO, INT, IND, DEP, DEL]", codes.toString());
        assertEquals("Phi Phi Islands", ((TextView) row(day, "EXC").findViewWithTag("3")).getText().toString());
        // Info and speaking-hour rows show the columns nine places on: HotelName, InfoDate, InfoTime, DateStr, StartTime.
        assertEquals("Beach Resort", ((TextView) row(day, "INFO").findViewWithTag("1")).getText().toString());

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/api/TourTransferPlan/GetGuideDuties?guideId=12&date="
                + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + "&langId=2", request.getPath());
        assertEquals("Bearer tok1", request.getHeader("Authorization"));
    }

    @Test
    public void aCollectionsNoShowsAreSentFromItsHotelsPaxes() throws Exception {
        MyDutiesActivity duties = openTasks();
        row(openGroup(duties, "15.06.2024"), "COL").performClick();
        MyDutiesDetailActivity hotels = next(duties, MyDutiesDetailActivity.class);
        ListView hotelRows = rows(hotels, R.id.lstMyDutiesDetail);
        assertEquals(2, hotelRows.getCount());
        assertEquals("Checked Paxes:0", text(hotels, R.id.txtCheckedTotal3));
        assertEquals("Total Paxes:6", text(hotels, R.id.txtPaxTotal3));
        assertEquals("/api/api/TourTransferPlan/GetHotelListForMobile?guideId=12&ids=2101&typeInt=2",
                request("TourTransferPlan/GetHotelListForMobile").getPath());

        hotelRows.performItemClick(rowAt(hotelRows, 0), 0, 0);
        MyDutiesPaxesActivity paxes = next(hotels, MyDutiesPaxesActivity.class);
        ListView paxRows = rows(paxes, R.id.lstMyDutiesPaxes);
        assertEquals("/api/api/TourTransferPlan/GetColAndDelPaxes?planId=2101&hotelId=301&typeId=2",
                request("TourTransferPlan/GetColAndDelPaxes").getPath());
        assertEquals("Pax Total:3", text(paxes, R.id.txtPaxTotal));
        assertEquals("Checked Total:1", text(paxes, R.id.txtCheckedTotal));
        // Mia came, Jonas did not.
        ((CheckBox) rowAt(paxRows, 2).findViewById(R.id.chk)).performClick();
        assertEquals("Checked Total:2", text(paxes, R.id.txtCheckedTotal));
        paxes.onBackPressed();
        assertEquals("Click on Send Office button for checked paxes", latestMessage());

        paxes.btnSendOfficeClick(null);
        TestServer.waitUntil(() -> "No-show list saved".equals(latestMessage()));
        RecordedRequest sent = request("TourTransferPlan/UpdateNoShow");
        assertEquals("Bearer tok1", sent.getHeader("Authorization"));
        assertEquals("{\"NoShowList\":[{\"PaxId\":70001,\"Show\":true},{\"PaxId\":70002,\"Show\":false},"
                + "{\"PaxId\":70003,\"Show\":true}],\"TypeInt\":2}",
                URLDecoder.decode(sent.getBody().readUtf8().replaceFirst("^jsonStr=", ""), "UTF-8"));
    }
}
