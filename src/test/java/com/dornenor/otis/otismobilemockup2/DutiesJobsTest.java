/*
 * Runs the Tasks screens in Robolectric against a MockWebServer prepared by
 * TestServer.startAsGuide, and checks both what the screens show and the exact requests they send.
 * Each test gets a fresh server in setUp and loses it in tearDown, so answers replaced with
 * TestServer.answer or setDispatcher never reach the next test. The helpers find rows through
 * their tagged TextViews, wait for replies with TestServer.waitUntil and pick recorded requests by
 * path. Most tests therefore read as a walk through screens followed by assertions on the decoded
 * request bodies.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornenor.uat.th.odzilla.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static com.dornenor.otis.otismobilemockup2.TestServer.latestMessage;
import static com.dornenor.otis.otismobilemockup2.TestServer.next;
import static com.dornenor.otis.otismobilemockup2.TestServer.tapMenu;
import static com.dornenor.otis.otismobilemockup2.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Tasks jobs from the menu label through the screens, and the rules they rest on, against the
 * stand-in data files.
 */
@RunWith(RobolectricTestRunner.class)
public class DutiesJobsTest {

    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startAsGuide();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the menu, taps "Tasks" and builds the duty list it starts, with its reply in. */
    private MyDutiesActivity openTasks() throws Exception {
        // tapMenu(0, 0) taps the first child of the first menu group, and next returns the
        // MyDutiesActivity that tap started, so the duty list fetches its duties as it would on a
        // device.
        final MyDutiesActivity duties = next(tapMenu(0, 0), MyDutiesActivity.class);
        final RecyclerView list = (RecyclerView) duties.findViewById(R.id.lstMyDuties);
        // The reply arrives later, so the helper waits until the adapter is set and at least one
        // group view exists before any test looks groups up.
        TestServer.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return duties;
    }

    /**
     * Collects the text of every visible TextView below view, depth-first; it only feeds failure
     * messages that show what was on screen.
     */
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
            // Tag "2" is the group's title, "3" its nested row list and "5" the header that opens
            // it.
            if (title.equals(((TextView) group.findViewWithTag("2")).getText().toString())) {
                final RecyclerView rows = (RecyclerView) group.findViewWithTag("3");
                // The tap is made only while the rows are hidden, so calling the helper on a group
                // that is already open leaves it open.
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
            // Matches on tag "0", the ShortCode; the first row with that code is returned.
            if (code.equals(((TextView) rows.getChildAt(i).findViewWithTag("0")).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + code + " in " + texts(rows, new ArrayList<String>()));
    }

    /** The next recorded request to path (query string left out), skipping the others. */
    private RecordedRequest request(String path) throws Exception {
        // Every endpoint sits under /api/api/, so tests name only the part after it.
        return TestServer.request(server, "/api/api/" + path);
    }

    /** The list's rows once its reply is in. */
    private static ListView rows(Activity activity, int id) throws Exception {
        final ListView list = (ListView) activity.findViewById(id);
        TestServer.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Row position of list, scrolled into view. */
    private static View rowAt(final ListView list, final int position) throws Exception {
        // setSelection scrolls the position into view. ListView holds child views only for visible
        // rows, so the child index is the position minus the first visible one; position 2 with
        // row 1 at the top is child 1.
        list.setSelection(position);
        TestServer.waitUntil(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Picks item of the "Actions" menu a long press on row opens. */
    private static void longPressAction(View row, String item) {
        row.performLongClick();
        // The actions menu is a support-library AlertDialog, hence the cast and the lookup through
        // ShadowDialog. The framework AlertDialog used by answerEditBox is fetched through
        // ShadowAlertDialog instead.
        android.support.v7.app.AlertDialog actions = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = actions.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The click goes through the list with no row view, which the dialog's item
                // listener accepts.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no action " + item);
    }

    /** Types text into the open edit box and taps OK. */
    private static void answerEditBox(String title, String text) {
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        // The title is compared as it stands, trailing space included, for example "Enter Real
        // Adult ".
        assertEquals(title, shadowOf(box).getTitle().toString());
        ((EditText) shadowOf(box).getView()).setText(text);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before the caller asserts on
        // the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDutiesAreListedByDateWithSpeakingHoursApart() throws Exception {
        MyDutiesActivity duties = openTasks();
        RecyclerView speaking = openGroup(duties, "Speaking Hours");
        // Speaking hours form their own group with a single row, whose tag "5" shows the time.
        assertEquals(1, speaking.getChildCount());
        assertEquals("18:00:00", ((TextView) row(speaking, "SH").findViewWithTag("5")).getText().toString());
        RecyclerView day = openGroup(duties, "15.06.2024");
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < day.getChildCount(); i++) {
            codes.add(((TextView) day.getChildAt(i).findViewWithTag("0")).getText().toString());
        }
        // By meeting or info time: 07:00 COL, 08:00 EXC, 10:30 ARR, 11:00 INFO, 13:00 INT, 14:00 IND, 15:00 DEP, 17:00 DEL.
        assertEquals("[COL, EXC, ARR, INFO, INT, IND, DEP, DEL]", codes.toString());
        // The EXC row's tag "3" shows the excursion name.
        assertEquals("Phi Phi Islands", ((TextView) row(day, "EXC").findViewWithTag("3")).getText().toString());
        // Info and speaking-hour rows show the columns nine places on: HotelName, InfoDate, InfoTime, DateStr, StartTime.
        assertEquals("Beach Resort", ((TextView) row(day, "INFO").findViewWithTag("1")).getText().toString());

        // takeRequest returns requests in arrival order, so the duty fetch must be the first one
        // the server saw; its date is today's, formatted as yyyy-MM-dd.
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/api/TourTransferPlan/GetGuideDuties?guideId=12&date="
                + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + "&langId=2", request.getPath());
        assertEquals("Bearer tok1", request.getHeader("Authorization"));
    }

    @Test
    public void aCollectionsNoShowsAreSentFromItsHotelsPaxes() throws Exception {
        MyDutiesActivity duties = openTasks();
        // The COL row opens the hotel list of its plan; the request carries the plan's Ids (2101)
        // and type 2.
        row(openGroup(duties, "15.06.2024"), "COL").performClick();
        MyDutiesDetailActivity hotels = next(duties, MyDutiesDetailActivity.class);
        ListView hotelRows = rows(hotels, R.id.lstMyDutiesDetail);
        assertEquals(2, hotelRows.getCount());
        assertEquals("Checked Paxes:0", text(hotels, R.id.txtCheckedTotal3));
        assertEquals("Total Paxes:6", text(hotels, R.id.txtPaxTotal3));
        assertEquals("/api/api/TourTransferPlan/GetHotelListForMobile?guideId=12&ids=2101&typeInt=2",
                request("TourTransferPlan/GetHotelListForMobile").getPath());

        // Tapping the first hotel (301) opens its passengers, and the pax request reuses planId
        // 2101 and typeId 2.
        hotelRows.performItemClick(rowAt(hotelRows, 0), 0, 0);
        MyDutiesPaxesActivity paxes = next(hotels, MyDutiesPaxesActivity.class);
        ListView paxRows = rows(paxes, R.id.lstMyDutiesPaxes);
        assertEquals("/api/api/TourTransferPlan/GetColAndDelPaxes?planId=2101&hotelId=301&typeId=2",
                request("TourTransferPlan/GetColAndDelPaxes").getPath());
        assertEquals("Pax Total:3", text(paxes, R.id.txtPaxTotal));
        assertEquals("Checked Total:1", text(paxes, R.id.txtCheckedTotal));
        // Mia came, Jonas did not.
        ((CheckBox) rowAt(paxRows, 2).findViewById(R.id.chk)).performClick();
        // One of three paxes starts ticked, so the new tick makes 2 of 3.
        assertEquals("Checked Total:2", text(paxes, R.id.txtCheckedTotal));
        // Leaving with unsent ticks is answered with the reminder to use Send Office.
        paxes.onBackPressed();
        assertEquals("Click on Send Office button for checked paxes", latestMessage());

        // Sending posts a form whose jsonStr field holds the NoShowList: every pax is listed, with
        // Show true for the ticked ones (here 70001 and 70003), plus the plan's TypeInt.
        paxes.btnSendOfficeClick(null);
        TestServer.waitUntil(() -> "No-show list saved".equals(latestMessage()));
        RecordedRequest sent = request("TourTransferPlan/UpdateNoShow");
        assertEquals("Bearer tok1", sent.getHeader("Authorization"));
        assertEquals("{\"NoShowList\":[{\"PaxId\":70001,\"Show\":true},{\"PaxId\":70002,\"Show\":false},"
                + "{\"PaxId\":70003,\"Show\":true}],\"TypeInt\":2}",
                URLDecoder.decode(sent.getBody().readUtf8().replaceFirst("^jsonStr=", ""), "UTF-8"));
    }

    @Test
    public void anExcursionStepsCountsAreEditedAndItsServiceVoucherCreated() throws Exception {
        MyDutiesActivity duties = openTasks();
        // The EXC row's long press offers Steps, which lists the steps of duty 1101.
        longPressAction(row(openGroup(duties, "15.06.2024"), "EXC"), "Steps");
        MyDutiesStepsActivity steps = next(duties, MyDutiesStepsActivity.class);
        ListView stepRows = rows(steps, R.id.lstMyDutiesSteps);
        assertEquals("/api/api/ServiceVoucherNew/GetSteps?Ids=1101", request("ServiceVoucherNew/GetSteps").getPath());
        stepRows.performItemClick(rowAt(stepRows, 0), 0, 0);

        MyDutiesStepsDetailActivity detail = next(steps, MyDutiesStepsDetailActivity.class);
        ListView countRows = rows(detail, R.id.lstMyDutiesStepsDetails);
        assertEquals("/api/api/ServiceVoucherNew/GetStepDetail?Ids=1101&stepId=11",
                request("ServiceVoucherNew/GetStepDetail").getPath());
        // Tapping the Real Adult cell opens an edit box. Entering 5 makes the real total (tag 14)
        // 7, because the other real counts of this step add up to 2 (child 2, toddler 0, infant
        // 0).
        rowAt(countRows, 0).findViewById(R.id.layStepsDetailsRealAdult).performClick();
        answerEditBox("Enter Real Adult ", "5");
        assertEquals("7", ((TextView) rowAt(countRows, 0).findViewWithTag("14")).getText().toString());

        detail.btnSendOfficeClick(null);
        MyDutiesSendOfficeActivity office = next(detail, MyDutiesSendOfficeActivity.class);
        final Spinner users = (Spinner) office.findViewById(R.id.cmbCompany);
        // The company spinner is filled from GetCompanyUsers with 3 entries, and choosing position
        // 1 copies that user's login name into the user name field.
        TestServer.waitUntil(() -> users.getCount() == 3);
        assertEquals("/api/api/ServiceVoucherNew/GetCompanyUsers?Ids=1101&stepId=11",
                request("ServiceVoucherNew/GetCompanyUsers").getPath());
        users.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("andaman.office", text(office, R.id.edtMyDutiesCompanyLoginUserName));
        ((EditText) office.findViewById(R.id.edtMyDutiesCompanyLoginPassword)).setText("pier42");
        // Login sends both IsCompanyUserValid and CreateServiceVoucher, and the success message
        // carries the created voucher number.
        office.btnMyDutiesCompanyLoginClick(null);
        TestServer.waitUntil(() -> "Created voucher number is SV-240615-012".equals(latestMessage()));
        assertEquals("/api/api/ServiceVoucherNew/IsCompanyUserValid?Ids=1101&stepId=11&username=andaman.office&password=pier42",
                request("ServiceVoucherNew/IsCompanyUserValid").getPath());
        // The form names duty, step and action, then jsonstr with the step rows as a JSON array;
        // the edited counts travel as strings.
        String form = URLDecoder.decode(request("ServiceVoucherNew/CreateServiceVoucher").getBody().readUtf8(), "UTF-8");
        assertTrue(form, form.startsWith("Ids=1101&StepId=11&Action=1&jsonstr=[{"));
        JsonObject counts = JsonParser.parseString(form.substring(form.indexOf('[')))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("5", counts.get("RealAdult").getAsString());
        assertEquals("7", counts.get("RealTotal").getAsString());
        assertEquals("8.0", counts.get("GrandTotal").getAsString());

        // After OK on the result message, the screen goes back to the menu activity.
        TestServer.pressOk();
        assertEquals(ExpandableMenuActivity.class.getName(), shadowOf(office).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Renders an intent as its activity's simple class name followed by its extras sorted by key.
     * TreeSet puts upper case first, so TypeInt comes before ids, and the greedy regex strips
     * everything up to the last dot of the short name.
     */
    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        for (String key : new java.util.TreeSet<String>(intent.getExtras().keySet())) {
            text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }

    @Test
    public void aRowWithoutATypeIsListedAndItsLongPressOffersCreateReport() throws Exception {
        // The dates are built from today, so the row lands in the "Today" group whatever day the
        // test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + "T00:00:00";
        // Only IndShop has a row, and that row carries no TypeInt.
        TestServer.answer(server, "/api/api/TourTransferPlan/GetGuideDuties", "{\"SpeakTime\":[],\"Excursion\":[],\"Delivery\":[],\"Arrival\":[],"
                + "\"Collection\":[],\"InfoPlan\":[],\"Intern\":[],\"Departure\":[],"
                + "\"IndShop\":[{\"ShortCode\":\"IND\",\"Ids\":\"92\",\"Id\":92,\"TourDate\":\"" + today + "\",\"MeetingTime\":\"11:00:00\"}]}");
        // The only row sits first in Today, and its long press opens the actions menu read below.
        openGroup(openTasks(), "Today").getChildAt(0).performLongClick();
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Without a type, the long press offers only Create Report.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("Create Report", String.valueOf(items.getAdapter().getItem(0)));
    }

    @Test
    public void aRowsTypeChoosesTheScreenItsTapOpensAndTheActionsItsLongPressOffers() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + "T00:00:00";
        // There is one row per type: 2 collection, 7 info (twice), 6 intern, 5 departure and 9
        // shop. The collection row uses the SH short code, so the screen it opens is chosen by
        // TypeInt, not by the code.
        TestServer.answer(server, "/api/api/TourTransferPlan/GetGuideDuties", "{\"SpeakTime\":[],\"Excursion\":[],\"Delivery\":[],\"Arrival\":[],"
                + "\"Collection\":[{\"TypeInt\":\"2\",\"ShortCode\":\"SH\",\"Ids\":\"21,22\",\"Id\":21,\"TourDate\":\"" + today + "\",\"MeetingTime\":\"07:00:00\"}],"
                + "\"InfoPlan\":[{\"TypeInt\":\"7\",\"ShortCode\":\"INFO\",\"Id\":71,\"Date\":\"" + today + "\",\"InfoTime\":\"08:00:00\",\"ReelPax\":\"0(4)\"},"
                + "{\"TypeInt\":\"7\",\"ShortCode\":\"INFO\",\"Id\":72,\"Date\":\"" + today + "\",\"InfoTime\":\"08:30:00\",\"ReelPax\":\"3(4)\"}],"
                + "\"Intern\":[{\"TypeInt\":\"6\",\"ShortCode\":\"INT\",\"Id\":61,\"TourDate\":\"" + today + "\",\"MeetingTime\":\"09:00:00\"}],"
                + "\"Departure\":[{\"TypeInt\":\"5\",\"ShortCode\":\"DEP\",\"Ids\":\"51\",\"Id\":51,\"TourDate\":\"" + today + "\",\"MeetingTime\":\"10:00:00\"}],"
                + "\"IndShop\":[{\"TypeInt\":\"9\",\"ShortCode\":\"IND\",\"Id\":91,\"TourDate\":\"" + today + "\",\"MeetingTime\":\"11:00:00\"}]}");
        MyDutiesActivity duties = openTasks();
        RecyclerView day = openGroup(duties, "Today");
        // The expected intents follow the rows' meeting or info times, from 07:00 to 11:00. The
        // two info rows differ only in ReelPax: "0(4)" gives isCheckBoxEditable=true and "3(4)"
        // gives false.
        String[] opens = {
                "MyDutiesDetailActivity TypeInt=2 ids=21,22",
                "MyDutiesPaxesActivity hotelId= ids= isCheckBoxEditable=true planId=71 typeId=7",
                "MyDutiesPaxesActivity hotelId= ids= isCheckBoxEditable=false planId=72 typeId=7",
                "MyDutiesDetailActivity TypeInt=6 id=61 ids=",
                "MyDutiesDetailActivity TypeInt=5 id=51 ids=51",
                "MyDutiesIndShopDetail TypeInt=9 id=91 ids="};
        // getNextStartedActivity removes the intent it returns, so each tap is compared on its own
        // and the queue is empty again afterwards.
        assertEquals(opens.length, day.getChildCount());
        for (int i = 0; i < opens.length; i++) {
            day.getChildAt(i).performClick();
            assertEquals(opens[i], extras(shadowOf(duties).getNextStartedActivity()));
        }

        // Collection, intern and departure rows offer Send Meeting Time. Collection adds Tour
        // Detail, while intern and departure add an empty entry and Steps. Info and shop rows
        // offer only Create Report.
        String[] actions = {"[Create Report, Send Meeting Time, Tour Detail]", "[Create Report]", "[Create Report]",
                "[Create Report, Send Meeting Time, , Steps]", "[Create Report, Send Meeting Time, , Steps]", "[Create Report]"};
        for (int i = 0; i < actions.length; i++) {
            day.getChildAt(i).performLongClick();
            ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            List<String> offered = new ArrayList<String>();
            for (int k = 0; k < items.getAdapter().getCount(); k++) {
                offered.add(String.valueOf(items.getAdapter().getItem(k)));
            }
            assertEquals(actions[i], offered.toString());
        }
        // Steps of a duty without Ids go by its Id; the empty entry of a transfer opens nothing.
        longPressAction(day.getChildAt(3), "Steps");
        assertEquals("MyDutiesStepsActivity TypeInt=6 ids=61", extras(shadowOf(duties).getNextStartedActivity()));
        longPressAction(day.getChildAt(3), "");
        assertEquals(null, shadowOf(duties).getNextStartedActivity());
    }

    @Test
    public void anArrivalNoteScreenClosesOnceTheServiceHasSavedTheNote() throws Exception {
        // The note screen is built directly, with the reservation number it needs as an extra.
        MyDutiesCreateArrNoteActivity note = Robolectric.buildActivity(MyDutiesCreateArrNoteActivity.class,
                new Intent(context, MyDutiesCreateArrNoteActivity.class).putExtra("IncResNo", "R-6001")).setup().get();
        ((TextView) note.findViewById(R.id.txtWriteNotes)).setText("Late check-in");
        note.btnSendClick(null);
        // The screen stays open while the save is under way.
        assertFalse(note.isFinishing());
        // The saved message comes with the service reply, so the test waits for it before reading
        // the posted form of IncResNo and Note; the screen closes only once that message is
        // confirmed with OK.
        TestServer.waitUntil(() -> "Note saved".equals(latestMessage()));
        assertEquals("IncResNo=R-6001&Note=Late check-in",
                URLDecoder.decode(request("TourTransferPlan/AddArrivalNoteforMobile").getBody().readUtf8(), "UTF-8"));
        assertFalse(note.isFinishing());
        TestServer.pressOk();
        assertTrue(note.isFinishing());
    }

    @Test
    public void theNoShowListFollowsTheTicksAndATickSpreadsToTheReservation() throws Exception {
        // Three paxes, the first two on one reservation. The first row carries Id instead of
        // PaxId, yet it is still sent with PaxId 81 below.
        TestServer.answer(server, "/api/api/TourTransferPlan/GetArrAndDepPaxes", "[{\"Id\":81,\"Name\":\"Lena Berg\",\"IncResNo\":\"R-6001\",\"Show\":\"false\"},"
                + "{\"PaxId\":82,\"Name\":\"Olof Berg\",\"IncResNo\":\"R-6001\",\"Show\":\"false\"},"
                + "{\"PaxId\":83,\"Name\":\"Sara Lind\",\"IncResNo\":\"R-6002\",\"Show\":\"true\"}]");
        Intent arrival = new Intent(context, MyDutiesPaxesActivity.class)
                .putExtra("planId", "4101").putExtra("typeId", "4").putExtra("hotelId", "301");
        MyDutiesPaxesActivity paxes = Robolectric.buildActivity(MyDutiesPaxesActivity.class, arrival).setup().get();
        ListView rows = rows(paxes, R.id.lstMyDutiesPaxes);
        // Only the third pax arrives with Show true, so 1 is checked.
        assertEquals("Checked Total:1", text(paxes, R.id.txtCheckedTotal));
        CheckBox all = (CheckBox) paxes.findViewById(R.id.all_chk);
        // The all box ticks every row (3), and a second click clears them all (0).
        all.performClick();
        assertEquals("Checked Total:3", text(paxes, R.id.txtCheckedTotal));
        all.performClick();
        assertEquals("Checked Total:0", text(paxes, R.id.txtCheckedTotal));

        ((CheckBox) rowAt(rows, 1).findViewById(R.id.chk)).performClick();
        // Ticking the second row also ticks the first, which shares its reservation, so 0 becomes
        // 2. Unticking the first row then changes only that row, so 2 becomes 1.
        assertEquals("Checked Total:2", text(paxes, R.id.txtCheckedTotal));
        ((CheckBox) rowAt(rows, 0).findViewById(R.id.chk)).performClick();
        assertEquals("Checked Total:1", text(paxes, R.id.txtCheckedTotal));

        paxes.btnSendOfficeClick(null);
        TestServer.waitUntil(() -> "No-show list saved".equals(latestMessage()));
        // Show follows the ticks row by row, not the values the server sent: 81 false, 82 true, 83
        // false. TypeInt 4 matches the intent's typeId.
        assertEquals("{\"NoShowList\":[{\"PaxId\":81,\"Show\":false},{\"PaxId\":82,\"Show\":true},"
                + "{\"PaxId\":83,\"Show\":false}],\"TypeInt\":4}",
                URLDecoder.decode(request("TourTransferPlan/UpdateArrAndDepPlanNoShow").getBody().readUtf8()
                        .replaceFirst("^jsonStr=", ""), "UTF-8"));
    }

    /** Columns RealAdult, RealChild, RealToodle, RealInfant, RealAmount, RealTotal, TotalAmount, GrandTotal of the step row. */
    private static String realCounts(ListView steps) throws Exception {
        View row = rowAt(steps, 0);
        StringBuilder counts = new StringBuilder();
        for (String tag : new String[]{"1", "2", "3", "4", "5", "14", "17", "18"}) {
            counts.append(((TextView) row.findViewWithTag(tag)).getText()).append(' ');
        }
        return counts.toString().trim();
    }

    @Test
    public void aShopStepSendsTheCountsOfTheTickedPaxesWalkInsIncluded() throws Exception {
        // IsSVCreatedBeforeForShopSupplier false lets the shop step open; the refusals test sets
        // it true on the step list.
        Intent step = new Intent(context, MyDutiesStepsDetailSupplierActivity.class).putExtra("ids", "4101")
                .putExtra("stepid", "22").putExtra("TypeInt", "4").putExtra("suppliertype", "2")
                .putExtra("IsSVCreatedBeforeForShopSupplier", false);
        MyDutiesStepsDetailSupplierActivity detail = Robolectric.buildActivity(MyDutiesStepsDetailSupplierActivity.class, step).setup().get();
        ListView counts = rows(detail, R.id.lstMyDutiesStepsDetails);
        assertEquals("/api/api/ServiceVoucherNew/GetStepDetail_ArrDepH2H_ShopSupplier?tourTransferPlanArrAndDepId=4101&stepId=22",
                request("ServiceVoucherNew/GetStepDetail_ArrDepH2H_ShopSupplier").getPath());
        // Anna and Jonas (ADL) are ticked, Mia (CHD) is not selectable.
        assertEquals("2 0 0 0 0 2 0 3", realCounts(counts));

        // The row view comes straight from the adapter's getView. Unticking pax 1 removes one
        // adult, so RealAdult and RealTotal both go from 2 to 1.
        ListView paxes = (ListView) detail.findViewById(R.id.lstMyDutiesStepsDetailsPaxes);
        ((CheckBox) paxes.getAdapter().getView(1, null, paxes).findViewById(R.id.chk)).performClick();
        assertEquals("1 0 0 0 0 1 0 3", realCounts(counts));

        // Add opens a popup for a walk-in pax. Type position 3 is counted as an infant, so
        // RealInfant and RealTotal each rise by 1, giving 1 0 0 1 0 2.
        detail.findViewById(R.id.btnAdd).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(popup).getView().findViewWithTag("PaxNameSurname")).setText("Tom Walker");
        ((Spinner) shadowOf(popup).getView().findViewWithTag("PaxType")).setSelection(3);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 0 0 1 0 2 0 3", realCounts(counts));

        // An amount of 450 sets both RealAmount and TotalAmount to 450.
        rowAt(counts, 0).findViewById(R.id.txtRealAmount).performClick();
        answerEditBox("Enter Real Amount ", "450");
        assertEquals("1 0 0 1 450 2 450 2.0", realCounts(counts));

        // Send Office opens the login screen with the step as one JSON object in jsonstr. The
        // object holds the counts and a PaxList with every pax, where UserSelected follows the
        // ticks and the added walk-in is marked IsGoShow.
        detail.btnSendOfficeClick(null);
        Intent office = shadowOf(detail).getNextStartedActivity();
        JsonObject sent = JsonParser.parseString(office.getStringExtra("jsonstr")).getAsJsonObject();
        assertEquals("1 1 2 450", sent.get("RealAdult").getAsString() + " " + sent.get("RealInfant").getAsString()
                + " " + sent.get("RealTotal").getAsString() + " " + sent.get("RealAmount").getAsString());
        List<String> selected = new ArrayList<String>();
        for (com.google.gson.JsonElement pax : sent.getAsJsonArray("PaxList")) {
            selected.add(pax.getAsJsonObject().get("PaxNameSurname").getAsString() + ":"
                    + pax.getAsJsonObject().get("UserSelected").getAsString() + ":" + pax.getAsJsonObject().get("IsGoShow").getAsString());
        }
        assertEquals("[Anna Schmidt:true:false, Jonas Schmidt:false:false, Mia Svensson:false:false, Tom Walker:true:true]",
                selected.toString());
        assertEquals("MyDutiesSendOfficeActivity ids=4101 jsonstr=" + office.getStringExtra("jsonstr")
                + " stepid=22 suppliertype=2 typeInt=4", extras(office));

        // The login screen is built from that very intent, so it sends what the step screen
        // produced, and the voucher form ends with the same jsonstr unchanged.
        MyDutiesSendOfficeActivity login = Robolectric.buildActivity(MyDutiesSendOfficeActivity.class, office).setup().get();
        ((EditText) login.findViewById(R.id.edtMyDutiesCompanyLoginUserName)).setText("gem.cashier");
        ((EditText) login.findViewById(R.id.edtMyDutiesCompanyLoginPassword)).setText("gem7");
        login.btnMyDutiesCompanyLoginClick(null);
        TestServer.waitUntil(() -> "Created voucher number is SV-240615-012".equals(latestMessage()));
        assertTrue(request("ServiceVoucherNew/IsCompanyUserValid_ArrDepH2H").getPath().endsWith("username=gem.cashier&password=gem7"));
        String form = URLDecoder.decode(request("ServiceVoucherNew/CreateServiceVoucher_ArrDepH2H_ShopSupplier").getBody().readUtf8(), "UTF-8");
        assertTrue(form, form.startsWith("tourTransferPlanArrAndDepId=4101&"));
        assertTrue(form, form.endsWith("jsonstr=" + office.getStringExtra("jsonstr")));
    }

    @Test
    public void aStepCountOrAmountThatIsNoWholeNumberIsRefusedAndTheRowKept() throws Exception {
        // This is the plain step screen, whose counts for step 11 are 4 2 0 0 3000 6 3000 7.
        Intent step = new Intent(context, MyDutiesStepsDetailActivity.class).putExtra("ids", "1101")
                .putExtra("stepid", "11").putExtra("TypeInt", "1").putExtra("suppliertype", "1");
        MyDutiesStepsDetailActivity detail = Robolectric.buildActivity(MyDutiesStepsDetailActivity.class, step).setup().get();
        ListView counts = rows(detail, R.id.lstMyDutiesStepsDetails);
        rowAt(counts, 0).findViewById(R.id.layStepsDetailsRealAdult).performClick();
        // An empty entry and 12.5 are both refused with the same message, and the row keeps its
        // counts.
        answerEditBox("Enter Real Adult ", "");
        assertEquals("Enter a whole number", latestMessage());
        rowAt(counts, 0).findViewById(R.id.layStepsDetailsRealAmount).performClick();
        answerEditBox("Enter Real Amount ", "12.5");
        assertEquals("Enter a whole number", latestMessage());
        assertEquals("4 2 0 0 3000 6 3000 7", realCounts(counts));

        // The same intent, retargeted, opens the shop step, where abc is refused too and the
        // counts stay 2 0 0 0 0 2 0 3.
        step.setClass(context, MyDutiesStepsDetailSupplierActivity.class).putExtra("TypeInt", "4").putExtra("suppliertype", "2").putExtra("stepid", "22");
        MyDutiesStepsDetailSupplierActivity shop = Robolectric.buildActivity(MyDutiesStepsDetailSupplierActivity.class, step).setup().get();
        counts = rows(shop, R.id.lstMyDutiesStepsDetails);
        rowAt(counts, 0).findViewById(R.id.txtRealAmount).performClick();
        answerEditBox("Enter Real Amount ", "abc");
        assertEquals("Enter a whole number", latestMessage());
        assertEquals("2 0 0 0 0 2 0 3", realCounts(counts));
    }

    @Test
    public void aStepSentBeforeItsDetailIsInSendsNothing() throws Exception {
        // NO_RESPONSE keeps the detail request hanging, so the rows never arrive and Send Office
        // must start nothing.
        TestServer.answer(server, "/api/api/ServiceVoucherNew/GetStepDetail",
                request -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Intent step = new Intent(context, MyDutiesStepsDetailActivity.class).putExtra("ids", "1101")
                .putExtra("stepid", "11").putExtra("TypeInt", "1").putExtra("suppliertype", "1");
        MyDutiesStepsDetailActivity detail = Robolectric.buildActivity(MyDutiesStepsDetailActivity.class, step).setup().get();
        detail.btnSendOfficeClick(null);
        // A null from getNextStartedActivity means Send Office started no screen while the detail
        // was missing; the shop step is checked the same way below.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        TestServer.answer(server, "/api/api/ServiceVoucherNew/GetStepDetail_ShopSupplier",
                request -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        step.setClass(context, MyDutiesStepsDetailSupplierActivity.class).putExtra("suppliertype", "2");
        MyDutiesStepsDetailSupplierActivity shop = Robolectric.buildActivity(MyDutiesStepsDetailSupplierActivity.class, step).setup().get();
        shop.btnSendOfficeClick(null);
        assertEquals(null, shadowOf(shop).getNextStartedActivity());
    }

    @Test
    public void refusalsStopTheJobWithAMessage() throws Exception {
        // A shop step that already has a voucher (IsSVCreatedBeforeForShopSupplier true) is
        // refused on tap with a message, and no screen opens.
        TestServer.answer(server, "/api/api/ServiceVoucherNew/GetSteps", "[{\"StepId\":12,\"StepName\":\"Shop\",\"SupplierType\":\"2\",\"IsSVCreatedBeforeForShopSupplier\":true}]");
        MyDutiesStepsActivity steps = Robolectric.buildActivity(MyDutiesStepsActivity.class,
                new Intent(context, MyDutiesStepsActivity.class).putExtra("ids", "1101").putExtra("TypeInt", "1")).setup().get();
        ListView stepRows = rows(steps, R.id.lstMyDutiesSteps);
        stepRows.performItemClick(rowAt(stepRows, 0), 0, 0);
        assertEquals("The service voucher was created for the selected company", latestMessage());
        assertEquals(null, shadowOf(steps).getNextStartedActivity());

        // A false validity answer stops the login with the invalid-credentials message.
        TestServer.answer(server, "/api/api/ServiceVoucherNew/IsCompanyUserValid", "false");
        MyDutiesSendOfficeActivity office = Robolectric.buildActivity(MyDutiesSendOfficeActivity.class,
                new Intent(context, MyDutiesSendOfficeActivity.class).putExtra("ids", "1101").putExtra("stepid", "11")
                        .putExtra("typeInt", "1").putExtra("suppliertype", "1").putExtra("jsonstr", "[]")).setup().get();
        office.btnMyDutiesCompanyLoginClick(null);
        TestServer.waitUntil(() -> "Username or Password is invalid".equals(latestMessage()));

        // From here on, every request gets HTTP 500, and opening the duty list reports that
        // GetGuideDuties returned no data.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        // A fresh duty list is built directly; it fetches its duties at once, and that fetch now
        // fails.
        Robolectric.buildActivity(MyDutiesActivity.class).setup();
        TestServer.waitUntil(() -> "No data returned from GetGuideDuties".equals(latestMessage()));
        // takeRequest with a zero timeout returns null once no request is left, so the loop drains
        // every recorded request and checks that none of these refusals created a voucher.
        for (RecordedRequest r = server.takeRequest(0, TimeUnit.SECONDS); r != null; r = server.takeRequest(0, TimeUnit.SECONDS)) {
            assertTrue(r.getPath(), !r.getPath().contains("CreateServiceVoucher"));
        }
    }

    @Test
    public void everyOpenedPaxListColorsItsFirstReservationDarkAndTheNextLight() throws Exception {
        Intent arrival = new Intent(context, MyDutiesPaxesActivity.class)
                .putExtra("planId", "4101").putExtra("typeId", "4").putExtra("hotelId", "301");
        // The screen is opened twice, so any colour state kept between openings would change the
        // second round's colours.
        for (int open = 0; open < 2; open++) {
            ListView rows = rows(Robolectric.buildActivity(MyDutiesPaxesActivity.class, arrival).setup().get(), R.id.lstMyDutiesPaxes);
            int[] colors = new int[3];
            for (int i = 0; i < 3; i++) {
                // Each row's tag "0" cell carries the reservation colour as a ColorDrawable
                // background.
                colors[i] = ((ColorDrawable) rowAt(rows, i).findViewWithTag("0").getBackground()).getColor();
            }
            // Rows 0 and 1 share the first reservation and get the dark colour; row 2 starts the
            // next reservation and gets the light one.
            assertEquals(Color.argb(200, 20, 20, 80), colors[0]);
            assertEquals(colors[0], colors[1]);
            assertEquals(Color.argb(7, 0, 0, 0), colors[2]);
        }
    }
}
