/*
 * Robolectric tests that drive the individual shop appointment screen and the my-appointments list
 * against a MockWebServer, then check the requests the screens send and the intents they start.
 * setUp logs in as a guide, answers the lookup of tourist 5002 with EMMA, stores the market group
 * and phone preferences, and clears the screen's static hotel fields. The private helpers follow a
 * user's steps in order: open the screen from the menu, choose a hotel, add paxes, pass the steps
 * tab, pick date and time, and send. Each step settles the main looper until requests stop. form
 * decodes a posted body into fields, and delay slows the replies to chosen paths.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint4;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.dornenor.otis.otismobilemockup2.TestServer.latestMessage;
import static com.dornenor.otis.otismobilemockup2.TestServer.next;
import static com.dornenor.otis.otismobilemockup2.TestServer.pressOk;
import static com.dornenor.otis.otismobilemockup2.TestServer.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    /** The child's record, as the server gives it for her id. */
    private static final String EMMA = "[{\"$id\":\"1\",\"Age\":9,\"HotelId\":101,"
            + "\"AgeGroup\":\"CHD\",\"BirthDay\":\"2015-08-30\",\"Gender\":\"CHD\",\"ResNo\":\"R-7781\",\"Name\":\"SMITH EMMA\","
            + "\"HotelName\":\"Patong Beach Resort\",\"Operator\":\"Sunway Tours\",\"OprId\":11,\"TouristIdRef\":\"5002\"}]";

    /**
     * A new server is made for each test. Its recorded requests are taken in order, so once a
     * request has been taken the requests before it can no longer be read.
     */
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The bearer and guide id stored here are what the Authorization header and IND_GUIDEREF
        // "12" assertions read back.
        server = TestServer.startAsGuide();
        // answer wraps the data-file dispatcher, so only this path gets EMMA. A test that answers
        // the same path again puts its own layer in front of this one.
        TestServer.answer(server, "/api/api/IndShop/GetTouristInfo?touristId=5002", EMMA);
        context = RuntimeEnvironment.getApplication();
        // marketgroupid comes back as IND_MARKETGROUPREF "3" and phonenumber as ShopPhoneDummy,
        // both in the first test.
        PreferenceStore.setVariable(context, "marketgroupid", "3");
        PreferenceStore.setVariable(context, "phonenumber", "+66 81 000 0000");
        // hotelId and hoteldesc are static and outlive an activity, so without this reset a hotel
        // chosen in an earlier test would still be set.
        IndividualShopSalesNewActivity.hotelId = "";
        IndividualShopSalesNewActivity.hoteldesc = "";
    }

    @After
    public void tearDown() throws Exception {
        // start binds the fixed port from base_url, so the next test can only bind it once this
        // server is shut down.
        server.shutdown();
    }

    /** Waits, as a user would, until the screen has had its replies: no new request in 15 rounds. */
    private void settle() throws Exception {
        // TestServer.settle idles and sleeps about 20 ms per round, so this returns after roughly
        // 300 ms with an unchanged request count.
        TestServer.settle(server, 15);
    }

    private IndividualShopSalesNewActivity openAppointment() throws Exception {
        // The menu entry at group 0, child 2 starts the screen. next checks that the started
        // intent is for IndividualShopSalesNewActivity and builds the screen from that intent.
        IndividualShopSalesNewActivity shop = next(tapMenu(0, 2), IndividualShopSalesNewActivity.class);
        // Lets the screen's startup requests and their replies finish, so the spinners and lists
        // are filled before the caller uses them.
        settle();
        return shop;
    }

    private IndividualShopSalesNewActivity openAppointmentWithHotel() throws Exception {
        IndividualShopSalesNewActivity shop = openAppointment();
        chooseHotel(shop);
        return shop;
    }

    private void chooseHotel(IndividualShopSalesNewActivity shop) throws Exception {
        ((Spinner) shop.findViewById(R.id.cmbHotel)).setSelection(1);
        // A spinner selection only reaches its listener once the looper runs, and settle runs it
        // and waits for the replies that follow.
        settle();
        // Position 0 holds the hint entry, so position 1 is the first real hotel. That hotel's id
        // then shows up in the static field.
        assertEquals("101", IndividualShopSalesNewActivity.hotelId);
    }

    /** On to the steps tab, the shops at these places of its company list, then on to the Send tab. */
    private void addSteps(IndividualShopSalesNewActivity shop, int... companies) throws Exception {
        // Moves to the steps tab. settle waits for the company list to arrive before any position
        // in it is selected.
        shop.findViewById(R.id.btnContinue1).performClick();
        settle();
        // Each position adds the shop at that place in the company list as one more step. For
        // example, companies 1, 2 gives two steps sent with STP_ORDER 1 and 2.
        for (int company : companies) {
            ((Spinner) shop.findViewById(R.id.lstSteps)).setSelection(company);
        }
        // One settle after all the selections runs their posted listeners and waits for any
        // requests they make.
        settle();
        // No settle here, because every caller goes on to the Send tab's date and time next.
        shop.findViewById(R.id.btnContinue2).performClick();
    }

    /** Enters a pax by hand on AddPaxActivity, as the hotel tab's Manual button opens it. */
    private static void addPaxByHand(IndividualShopSalesNewActivity shop, String name, int gender) {
        // Robolectric does not launch the started activity. The intent is taken from the shadow
        // and the activity is built by hand.
        shop.findViewById(R.id.btnManual).performClick();
        Intent started = shadowOf(shop).getNextStartedActivityForResult().intent;
        // "ind" is the page extra that the hotel tab's Manual button sends.
        assertEquals("ind", started.getStringExtra("page"));
        AddPaxActivity addPax = Robolectric.buildActivity(AddPaxActivity.class, started).setup().get();
        ((EditText) addPax.findViewById(R.id.txtName)).setText(name);
        ((Spinner) addPax.findViewById(R.id.lstGender)).setSelection(gender);
        // Runs the spinner's posted selection before Add reads it.
        shadowOf(Looper.getMainLooper()).idle();
        addPax.findViewById(R.id.btnAddPax).performClick();
        // Delivers AddPaxActivity's result code and intent to the shop, as onActivityResult would
        // get them after the activity finished.
        shadowOf(shop).receiveResult(started, shadowOf(addPax).getResultCode(), shadowOf(addPax).getResultIntent());
    }

    /** Picks the date (month zero-based) in the date dialog the Send tab's date field opens. */
    private static void pickShopDate(IndividualShopSalesNewActivity shop, int year, int month, int day) {
        shop.findViewById(R.id.dtShopDate2).performClick();
        // The click shows the date dialog as a fragment, and idling commits that transaction so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) shop.getFragmentManager().findFragmentByTag("dtShopDate");
        // The picker takes a range, so the same date is passed as both start and end. The callback
        // is invoked directly instead of through the dialog's widgets.
        shop.onDateSet(picker, year, month, day, year, month, day);
    }

    /** The date (month zero-based) and the time of the appointment, then Send. */
    private static void send(IndividualShopSalesNewActivity shop, int month, int day, String time) {
        // The year is always 2024, so callers give only a zero-based month and a day.
        pickShopDate(shop, 2024, month, day);
        ((EditText) shop.findViewById(R.id.dtShopTime2)).setText(time);
        shop.findViewById(R.id.btnSend).performClick();
    }

    /** Holds back the server's replies to the paths that contain path by ms milliseconds. */
    private void delay(final String path, final long ms) {
        // The current dispatcher is kept, so delay stacks on any earlier answer. An answer made
        // after delay for the same path replies without the delay, because answer does not pass
        // that path on.
        final Dispatcher dataFiles = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse reply = dataFiles.dispatch(request);
                // Only the reply's headers are held back, so the request is recorded at once and
                // the app's reply arrives ms later. contains lets "/GetHotelsMobile?" match any
                // query.
                return request.getPath().contains(path) ? reply.setHeadersDelay(ms, TimeUnit.MILLISECONDS) : reply;
            }
        });
    }

    /**
     * The body is url-encoded form data. A key that appears twice keeps its last value.
     */
    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            // The limit of 2 splits only at the first '=' of a pair, and the value is then
            // percent-decoded as UTF-8.
            String[] field = pair.split("=", 2);
            fields.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
        }
        return fields;
    }

    /** Long-presses the step row and answers the dialog with the button; gives the label of its first button. */
    private static String longPressStep(ListView steps, int row, int button) {
        // Calls the step list's long-click listener directly with a null view, standing in for a
        // long press on that row.
        steps.getOnItemLongClickListener().onItemLongClick(steps, null, row, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive label is read before any click because it depends on the row. A favourite
        // row reads "Remove From Favorite" and any other row reads "Add To Favorite".
        String label = dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
        dialog.getButton(button).performClick();
        // Runs the work the button's listener posted before the caller checks the list or the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        return label;
    }

    @Test
    public void anAppointmentIsSentWithItsPaxesAndSteps() throws Exception {
        final IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        // hotel tab: the in-house tourists, a tap opens the booking's rows, Add takes them all
        final ListView inhouse = (ListView) shop.findViewById(R.id.lstExtra);
        // The two in-house tourists come from the data files for the hotel chosen above.
        assertEquals(2, inhouse.getAdapter().getCount());
        // A tap on row 0 fills the same list with that booking's rows, and Add then takes every
        // row as a pax.
        inhouse.performItemClick(null, 0, 0);
        settle();
        shop.findViewById(R.id.btnAdd).performClick();
        ListView paxes = (ListView) shop.findViewById(R.id.lstExtra2);
        assertEquals(2, paxes.getAdapter().getCount());

        // steps tab: a shop from the company list; send tab
        addSteps(shop, 1);
        assertEquals(1, ((ListView) shop.findViewById(R.id.lstStepsDetail)).getAdapter().getCount());
        ((EditText) shop.findViewById(R.id.txtRoom3)).setText("214");
        ((EditText) shop.findViewById(R.id.txtNotes2)).setText("Lobby");
        // Month index 5 is June; the form sends it month first and one-based, as 06.15.
        send(shop, 5, 15, "14:30");
        TestServer.waitUntil(() -> "Data was successfully submitted".equals(latestMessage()));

        // request passes over every earlier request until the save is found.
        RecordedRequest post = TestServer.request(server, "/api/api/IndShop/SaveForMobile");
        assertEquals("Bearer tok1", post.getHeader("Authorization"));
        Map<String, String> form = form(post);
        assertEquals("06.15.2024", form.get("IND_SHOPDATE"));
        assertEquals("14:30:00", form.get("IND_SHOPPICKUPTIME"));
        assertEquals("12", form.get("IND_GUIDEREF"));
        assertEquals("3", form.get("IND_MARKETGROUPREF"));
        assertEquals("3", form.get("IND_MARKETREF"));
        assertEquals("7", form.get("IND_AREAREF"));
        assertEquals("101", form.get("IND_HOTELREF"));
        assertEquals("Lobby", form.get("IND_NOTE"));
        // StrPaxes and StrSteps are JSON arrays carried as plain form fields, so they are parsed
        // again here.
        JsonArray sentPaxes = JsonParser.parseString(form.get("StrPaxes")).getAsJsonArray();
        assertEquals(2, sentPaxes.size());
        String paxesSent = sentPaxes.toString();
        // contains checks are used so the order in which the paxes are sent does not matter.
        assertTrue(paxesSent, paxesSent.contains("\"PAX_NAME\":\"SMITH JOHN\"") && paxesSent.contains("\"PAX_NAME\":\"SMITH EMMA\"")
                && paxesSent.contains("\"PAX_BIRTHDAY\":\"04.12.1983\"") && paxesSent.contains("\"PAX_ROOM\":\"214\""));
        JsonObject step = JsonParser.parseString(form.get("StrSteps")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(21, step.get("STP_COMPANY").getAsInt());
        assertEquals(1, step.get("STP_ORDER").getAsInt());
        // After the save, the very next request fetches the saved record by the id 9001.
        assertEquals("/api/api/IndShop/GetSingle?id=9001", server.takeRequest().getPath());

        // print hands the voucher to BtPrint4
        shop.findViewById(R.id.btnPrint).performClick();
        Intent print = shadowOf(shop).getNextStartedActivity();
        assertEquals(BtPrint4.class.getName(), print.getComponent().getClassName());
        assertEquals("IS-9001", print.getExtras().get("VoucherDummy").toString());
        // The adult and the nine-year-old child give 1 ADL and 1 CHD. This screen's string also
        // holds TDL and ends with a space.
        assertEquals("1 ADL 1 CHD 0 TDL 0 INF ", print.getExtras().get("PaxDummy").toString());
        assertEquals("Gem Gallery|", print.getExtras().get("JewelleryShopDummy").toString());
        // The print date is day first and not zero-padded, unlike the form's 06.15.2024.
        assertEquals("15.6.2024", print.getExtras().get("ShopDateDummy").toString());
        assertEquals("14:30", print.getExtras().get("PickUpDummy").toString());
        assertEquals("Patong Beach Resort", print.getExtras().get("HotelDummy").toString());
        assertEquals("+66 81 000 0000", print.getExtras().get("ShopPhoneDummy").toString());
    }

    @Test
    public void myAppointmentsOfADateRangeAreListedAndOneIsReprinted() throws Exception {
        // The menu entry at group 1, child 1 opens the list of the guide's own appointments.
        MyIndShopSaleActivity mine = next(tapMenu(1, 1), MyIndShopSaleActivity.class);
        mine.findViewById(R.id.dtTourDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Month index 5, days 15 to 20, is a range. The search button's handler is then called
        // directly with a null view.
        mine.onDateSet((DatePickerDialog) mine.getFragmentManager().findFragmentByTag("dtTourDate"), 2024, 5, 15, 2024, 5, 20);
        mine.btnSearchClick(null);
        final ListView list = (ListView) mine.findViewById(R.id.lstMyIndShopSales);
        TestServer.waitUntil(() -> list.getAdapter() != null);

        // The query holds guideId 12 and the range in unpadded month-day-year form, with the month
        // one-based.
        assertEquals("/api/api/IndShop/GetIndShopDetailForMobile?guideId=12&begindate=6-15-2024&endDate=6-20-2024",
                server.takeRequest().getPath());
        assertEquals(2, list.getAdapter().getCount());
        // A row view is built straight from the adapter, and its fields are found by the tag
        // strings "1" and "8".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Kata Garden Hotel", ((TextView) row.findViewWithTag("1")).getText().toString());
        assertEquals("MILLER ANNA", ((TextView) row.findViewWithTag("8")).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent print = shadowOf(mine).getNextStartedActivity();
        assertEquals(BtPrint4.class.getName(), print.getComponent().getClassName());
        assertEquals("IS-9001", print.getStringExtra("VoucherDummy"));
        // This screen's pax string has no TDL part and no trailing space, unlike the one built on
        // the new appointment screen.
        assertEquals("1 ADL 1 CHD 0 INF", print.getStringExtra("PaxDummy"));
        assertEquals("SMITH EMMA", print.getStringExtra("NameDummy"));
        assertEquals("Gem Gallery|Silk Factory|", print.getStringExtra("JewelleryShopDummy"));
        assertEquals("14:30", print.getStringExtra("PickUpDummy"));
    }

    @Test
    public void stepsCarryThePaxCountsByAgeGroupOfLookedUpAndHandEnteredPaxesLessADeletedOne() throws Exception {
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        // the in-house child, then two men and an infant entered by hand (genders MR, MRS, CHD, INF)
        ListView inhouse = (ListView) shop.findViewById(R.id.lstExtra);
        ((CheckBox) inhouse.getAdapter().getView(1, null, inhouse).findViewById(R.id.chk)).setChecked(true);
        shop.findViewById(R.id.btnAdd).performClick();
        addPaxByHand(shop, "BROWN PETER", 0);
        addPaxByHand(shop, "BROWN MARK", 0);
        addPaxByHand(shop, "BROWN LILY", 3);
        // the second man is deleted by a long press
        ListView paxes = (ListView) shop.findViewById(R.id.lstExtra2);
        // The pax rows are, in order, the child, PETER, MARK and LILY, so row 2 is MARK.
        paxes.getOnItemLongClickListener().onItemLongClick(paxes, null, 2, 2);
        assertEquals("Are you sure to delete?", latestMessage());
        pressOk();
        // Four paxes less the deleted one leaves three.
        assertEquals(3, ((ListView) shop.findViewById(R.id.lstExtra2)).getAdapter().getCount());

        addSteps(shop, 1, 2);
        send(shop, 5, 15, "14:30");
        TestServer.waitUntil(() -> "Data was successfully submitted".equals(latestMessage()));

        Map<String, String> form = form(TestServer.request(server, "/api/api/IndShop/SaveForMobile"));
        JsonArray sent = JsonParser.parseString(form.get("StrPaxes")).getAsJsonArray();
        assertEquals(3, sent.size());
        assertFalse(sent.toString().contains("BROWN MARK"));
        JsonArray steps = JsonParser.parseString(form.get("StrSteps")).getAsJsonArray();
        assertEquals(2, steps.size());
        for (int i = 0; i < 2; i++) {
            JsonObject step = steps.get(i).getAsJsonObject();
            assertEquals(i + 1, step.get("STP_ORDER").getAsInt());
            // Every step carries the counts of all remaining paxes: PETER as the adult, the child,
            // and LILY as the infant.
            assertEquals(1, step.get("STP_ADULTCOUNT").getAsInt());
            assertEquals(1, step.get("STP_CHILDCOUNT").getAsInt());
            assertEquals(1, step.get("STP_INFANTCOUNT").getAsInt());
        }
        shop.findViewById(R.id.btnPrint).performClick();
        assertEquals("1 ADL 1 CHD 0 TDL 1 INF ", shadowOf(shop).getNextStartedActivity().getStringExtra("PaxDummy"));
    }

    @Test
    public void aHandEnteredPaxDeletedAfterTouristsWereAddedIsNotSent() throws Exception {
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        addPaxByHand(shop, "BROWN PETER", 0);
        ListView inhouse = (ListView) shop.findViewById(R.id.lstExtra);
        ((CheckBox) inhouse.getAdapter().getView(1, null, inhouse).findViewById(R.id.chk)).setChecked(true);
        shop.findViewById(R.id.btnAdd).performClick();
        ListView paxes = (ListView) shop.findViewById(R.id.lstExtra2);
        paxes.getOnItemLongClickListener().onItemLongClick(paxes, null, 0, 0);
        pressOk();

        addSteps(shop, 1);
        send(shop, 5, 15, "14:30");
        TestServer.waitUntil(() -> "Data was successfully submitted".equals(latestMessage()));
        JsonArray sent = JsonParser.parseString(form(TestServer.request(server, "/api/api/IndShop/SaveForMobile")).get("StrPaxes")).getAsJsonArray();
        assertEquals(1, sent.size());
        assertTrue(sent.toString(), sent.toString().contains("SMITH EMMA"));
    }

    @Test
    public void sendNeedsPaxesStepsDateTimeAndAHotel() throws Exception {
        // The hotel list and the guide's hotels both fill the hotel spinner; the list comes last
        // here, so its "Hotel" hint stands and the hotel check is the one that refuses.
        delay("/GetHotelsMobile?", 400);
        IndividualShopSalesNewActivity shop = openAppointment();
        // Both tabs are passed with nothing chosen, so the first Send is refused by the combined
        // check.
        shop.findViewById(R.id.btnContinue1).performClick();
        shop.findViewById(R.id.btnContinue2).performClick();
        settle();
        shop.findViewById(R.id.btnSend).performClick();
        assertEquals("Please choose Paxe(s), Hotel, Date, Time and Step(s)", latestMessage());

        addPaxByHand(shop, "BROWN PETER", 0);
        addSteps(shop, 1);
        // A date without a time is still refused by the same check.
        pickShopDate(shop, 2024, 5, 15);
        shop.findViewById(R.id.btnSend).performClick();
        assertEquals("Please choose Paxe(s), Hotel, Date, Time and Step(s)", latestMessage());
        ((EditText) shop.findViewById(R.id.dtShopTime2)).setText("14:30");
        shop.findViewById(R.id.btnSend).performClick();
        // With paxes, steps, date and time all set, only the hotel check is left to refuse.
        assertEquals("Please choose Hotel before sending voucher", latestMessage());

        chooseHotel(shop);
        // checkedPerformClick fails the test unless the button is shown and enabled, so it also
        // proves that the refusals left Send usable.
        shadowOf((View) shop.findViewById(R.id.btnSend)).checkedPerformClick();
        TestServer.waitUntil(() -> "Data was successfully submitted".equals(latestMessage()));
        assertEquals("101", form(TestServer.request(server, "/api/api/IndShop/SaveForMobile")).get("IND_HOTELREF"));
    }

    @Test
    public void theDateIsSentMonthFirstAndATypedTimeAsHoursAndMinutes() throws Exception {
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        addPaxByHand(shop, "BROWN PETER", 0);
        addSteps(shop, 1);
        // Each typed time and the value sent for it: "0930" and "7" are padded out to hours and
        // minutes, and seconds are always sent as 00.
        String[][] times = {{"14:30", "14:30:00"}, {"0930", "09:30:00"}, {"7", "07:00:00"}, {"08:15:45", "08:15:00"}};
        for (String[] time : times) {
            send(shop, 2, 5, time[0]);
            Map<String, String> form = form(TestServer.request(server, "/api/api/IndShop/SaveForMobile"));
            // Month index 2 and day 5 go out month first and one-based, as 03.05.
            assertEquals("03.05.2024", form.get("IND_SHOPDATE"));
            // The typed time is the message, so a failure names the case that broke.
            assertEquals(time[0], time[1], form.get("IND_SHOPPICKUPTIME"));
            // Lets each send's follow-up requests finish before the next send.
            settle();
        }
    }

    @Test
    public void aLongPressedStepIsAddedToTheFavouritesOrDeleted() throws Exception {
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        addPaxByHand(shop, "BROWN PETER", 0);
        addSteps(shop, 1);
        ((Spinner) shop.findViewById(R.id.cmbAddFromFavoriteStep)).setSelection(1);
        settle();
        ListView steps = (ListView) shop.findViewById(R.id.lstStepsDetail);
        assertEquals(2, steps.getAdapter().getCount());
        // Takes the favourites request made so far, so that the later request call finds the one
        // made after the add.
        TestServer.request(server, "/api/api/Company/GetFavouriteShopList");

        // The neutral button on the favourite row leaves the two steps as they are.
        assertEquals("Remove From Favorite", longPressStep(steps, 1, AlertDialog.BUTTON_NEUTRAL));
        assertEquals("Add To Favorite", longPressStep(steps, 0, AlertDialog.BUTTON_POSITIVE));
        settle();
        // Row 0 is company 21 and not yet a favourite, so the positive button sends it with guide
        // 12.
        assertEquals("/api/api/Company/AddtoFavouriteCompany?companyIds=21&guideId=12", TestServer.request(server, "/api/api/Company/AddtoFavouriteCompany").getPath());
        TestServer.request(server, "/api/api/Company/GetFavouriteShopList");

        // The negative button deletes row 0, which leaves company 22. That step is then renumbered
        // to STP_ORDER 1 when it is sent.
        longPressStep(steps, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, steps.getAdapter().getCount());
        send(shop, 5, 15, "14:30");
        JsonArray sent = JsonParser.parseString(form(TestServer.request(server, "/api/api/IndShop/SaveForMobile")).get("StrSteps")).getAsJsonArray();
        assertEquals(1, sent.size());
        assertEquals(22, sent.get(0).getAsJsonObject().get("STP_COMPANY").getAsInt());
        assertEquals(1, sent.get(0).getAsJsonObject().get("STP_ORDER").getAsInt());
    }

    @Test
    public void touristsStayTappableAfterAPaxIsEnteredByHandAndInTheirBookingsRows() throws Exception {
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        addPaxByHand(shop, "BROWN PETER", 0);
        // the in-house list still shows both tourists: a tap opens the child's booking
        ListView inhouse = (ListView) shop.findViewById(R.id.lstExtra);
        // Tapping row 1 still works after a pax was entered by hand, and it loads the booking of
        // tourist 5002.
        inhouse.performItemClick(null, 1, 1);
        settle();
        String details = "/api/api/TourSale/GetInhoseListByPaxIdForMobile";
        assertEquals("5002", TestServer.request(server, details).getRequestUrl().queryParameter("paxId"));
        // The list now holds that booking's two rows.
        assertEquals(2, inhouse.getAdapter().getCount());
        // a tap on a row of the booking opens that pax's booking
        inhouse.performItemClick(null, 0, 0);
        settle();
        assertEquals("5001", TestServer.request(server, details).getRequestUrl().queryParameter("paxId"));
    }

    @Test
    public void aSendThatFailedOrWasRefusedIsSentAgainWithEachPaxOnce() throws Exception {
        // The counter lives in an array because the lambda can only capture an effectively final
        // variable. The first lookup gets an empty array and every later one gets EMMA.
        final int[] lookups = {0};
        TestServer.answer(server, "/api/api/IndShop/GetTouristInfo?touristId=5002",
                request -> new MockResponse().setBody(lookups[0]++ == 0 ? "[]" : EMMA));
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        addPaxByHand(shop, "BROWN PETER", 0);
        ((ListView) shop.findViewById(R.id.lstExtra)).performItemClick(null, 0, 0);
        settle();
        shop.findViewById(R.id.btnAdd).performClick();
        addSteps(shop, 1);
        // the child's first lookup fails, then a time no format reads is refused
        send(shop, 5, 15, "14:30");
        TestServer.waitUntil(() -> "Cannot get Tourist Info from service".equals(latestMessage()));
        // "noon" matches no time format, so the second Send is refused.
        send(shop, 5, 15, "noon");
        TestServer.waitUntil(() -> "Please choose time".equals(latestMessage()));
        // After both failures Send is enabled again, so a retry is possible.
        assertTrue(shop.findViewById(R.id.btnSend).isEnabled());
        // a pax entered by hand after these presses is deleted again
        addPaxByHand(shop, "BROWN MARK", 0);
        ListView paxes = (ListView) shop.findViewById(R.id.lstExtra2);
        // After PETER and the two tourists, MARK is row 3.
        paxes.getOnItemLongClickListener().onItemLongClick(paxes, null, 3, 3);
        pressOk();

        send(shop, 5, 15, "14:30");
        TestServer.waitUntil(() -> "Data was successfully submitted".equals(latestMessage()));
        Map<String, String> form = form(TestServer.request(server, "/api/api/IndShop/SaveForMobile"));
        assertEquals("14:30:00", form.get("IND_SHOPPICKUPTIME"));
        JsonArray sent = JsonParser.parseString(form.get("StrPaxes")).getAsJsonArray();
        // Three paxes, each sent once even though two earlier Sends were attempted.
        assertEquals(3, sent.size());
        assertFalse(sent.toString().contains("BROWN MARK"));
    }

    @Test
    public void aSavedAppointmentWhoseVoucherCannotBeReadStopsTheProgress() throws Exception {
        // The saved record answers with only its id, and that is the reply that leads to "Unknown
        // Error".
        TestServer.answer(server, "/api/api/IndShop/GetSingle", "{\"IND_ID\":9001}");
        IndividualShopSalesNewActivity shop = openAppointmentWithHotel();
        addPaxByHand(shop, "BROWN PETER", 0);
        addSteps(shop, 1);
        send(shop, 5, 15, "14:30");
        TestServer.waitUntil(() -> "Unknown Error".equals(latestMessage()));
        // The progress view is hidden again and Print stays disabled, so no voucher can be
        // printed.
        assertEquals(View.GONE, shop.findViewById(R.id.login_progress).getVisibility());
        assertFalse(shop.findViewById(R.id.btnPrint).isEnabled());
    }

    @Test
    public void theMarketsAndHotelsAnsweringAfterTheScreenIsClosedAreLeftUnused() throws Exception {
        // All three startup replies are held back for 2 s.
        for (String path : new String[]{"/GetGuideMarkets?", "/GetHotelsMobile?", "/GetGuideHotel?"}) {
            delay(path, 2000);
        }
        // The screen is built directly rather than through the menu, and the controller is kept so
        // that it can be destroyed.
        ActivityController<IndividualShopSalesNewActivity> shop = Robolectric.buildActivity(IndividualShopSalesNewActivity.class).setup();
        // Requests are recorded as soon as they arrive, so settle returns while the delayed
        // replies are still pending.
        settle();
        // No market is selected yet because the markets reply has not come.
        assertEquals("", shop.get().selectedMarketKey);
        // The screen is paused, stopped and destroyed before any delayed reply comes back.
        shop.pause().stop().destroy();
        // 2.5 s is longer than the 2 s delay, and waitUntil keeps idling the main looper the whole
        // time, so every delayed reply is delivered before the key is read.
        long replied = System.currentTimeMillis() + 2500;
        TestServer.waitUntil(() -> System.currentTimeMillis() > replied);
        assertEquals("3", shop.get().selectedMarketKey);
    }
}
