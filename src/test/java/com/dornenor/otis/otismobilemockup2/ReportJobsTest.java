/*
 * Runs the report and view screens under Robolectric against a MockWebServer that setUp starts and
 * tearDown shuts down. Each test opens a screen from its menu position with tapMenu and next,
 * calls its button handlers directly, and waits for list rows or a shown message before it checks
 * what was sent. Requests are read with request, which also checks the bearer token on every
 * request it passes over, so the order of the reads follows the order of the requests. Tests that
 * swap the server's dispatcher keep the first one and put it back before they go on. Small helpers
 * count list rows, read cells by column tag, count spinner items and pick date ranges in dialogs.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.printer.BtPrint5;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint6;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.dornenor.otis.otismobilemockup2.TestServer.collect;
import static com.dornenor.otis.otismobilemockup2.TestServer.latestMessage;
import static com.dornenor.otis.otismobilemockup2.TestServer.next;
import static com.dornenor.otis.otismobilemockup2.TestServer.tapMenu;
import static com.dornenor.otis.otismobilemockup2.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report and view jobs, each from its menu label, against the stand-in data files.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * A new server is started for every test, so requests and answers set up in one test never
     * reach another.
     */
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startAsGuide();
        context = RuntimeEnvironment.getApplication();
        // Stored before any screen opens; the preview and create requests below read it back as
        // guideRegistrationNumber=guide1.
        PreferenceStore.setVariable(context, "username", "guide1");
    }

    @After
    public void tearDown() throws Exception {
        // Shut down after every test, whatever the result, so the next setUp starts a server with
        // no queued requests.
        server.shutdown();
    }

    /**
     * Gives -1 while the list has no adapter, so a wait such as rows(...) == 2 stays false until
     * the reply has been shown. Header views are subtracted: an adapter count of 3 with one header
     * gives 2 data rows.
     */
    private static int rows(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** The text of column tag of row (headers not counted) of the list. */
    private static String cell(Activity activity, int listId, int row, int tag) {
        ListView list = (ListView) activity.findViewById(listId);
        // Shifts past the headers: with one header, data row 0 is adapter position 1.
        int position = row + list.getHeaderViewsCount();
        // getView is called with a null convertView, so a new row view is built each time; the
        // column is found by the tag string of its index, so tag 3 looks for the view tagged "3".
        return ((TextView) list.getAdapter().getView(position, null, list).findViewWithTag(String.valueOf(tag))).getText().toString();
    }

    /** The next request to path, passing over requests to other paths; each went with the token. */
    private RecordedRequest request(String path) throws InterruptedException {
        // The lambda is run on each request the helper passes over, so a request sent without the
        // token fails the test even when its path is not the one asked for.
        return TestServer.request(server, path, request -> assertEquals("Bearer tok1", request.getHeader("Authorization")));
    }

    @Test
    public void zReportIsFoundOpenedAndHandedToThePrinter() throws Exception {
        // tapMenu(2, 0) taps the first item of the third menu group; next returns the screen
        // started from it.
        final Activity search = next(tapMenu(2, 0));
        ((TextView) search.findViewById(R.id.edtZreportDate)).setText("15.06.2024");
        ((ZReportSearchActivity) search).btnZreportSearchClick(null);
        // The rows are awaited before the request is read, so the reply has been handled and the
        // list filled by the time the path is checked.
        TestServer.waitUntil(() -> rows(search, R.id.lstZreportSearch) == 2);
        // The one typed date is sent as both start and end of the range, and the empty report
        // number is still sent as an empty parameter.
        assertEquals("/api/api/AccountingZReportMobile/SearchZReport?reportCreateDateStart=15.06.2024"
                + "&reportCreateDateEnd=15.06.2024&zReportNumber=&guideId=12", request("/api/api/AccountingZReportMobile/SearchZReport").getPath());

        ListView list = (ListView) search.findViewById(R.id.lstZreportSearch);
        list.performItemClick(null, 0, 0);
        // The detail screen gets the chosen report's number in the "ZReportNo" extra and loads its
        // data with it.
        final Activity detail = next(search);
        assertEquals("Z-240615-012", detail.getIntent().getStringExtra("ZReportNo"));
        // lstZReport4 is the last list the detail screen fills here; waiting on it means the guide
        // text and the other lists are already set.
        TestServer.waitUntil(() -> rows(detail, R.id.lstZReport4) == 1);
        assertEquals("/api/api/AccountingZReportMobile/GetReportData?zReportNumber=Z-240615-012", request("/api/api/AccountingZReportMobile/GetReportData").getPath());
        assertEquals("Guide One", ((TextView) detail.findViewById(R.id.txtZreportDetailGuide)).getText().toString());
        // Row 1, column 0 of the second list is the card payment line.
        assertEquals("Card", cell(detail, R.id.lstZReport2, 1, 0));

        ((ZReportDetailActivity) detail).btnZreportPrintClick(null);
        // getNextStartedActivity takes the intent off the queue, so a second call here would
        // return the next one.
        Intent print = shadowOf(detail).getNextStartedActivity();
        assertEquals(BtPrint6.class.getName(), print.getComponent().getClassName());
        // The printer takes its fields through extras named with a "Dummy" suffix; here the report
        // number, collector and report date and time.
        assertEquals("Z-240615-012", print.getStringExtra("PinDummy"));
        assertEquals("Office Phuket", print.getStringExtra("CollectorDummy"));
        assertEquals("15.06.2024 18:30", print.getStringExtra("DateDummy"));
    }

    /** Long-presses row 0 of the Z report search and picks item which of "Actions". */
    private static Activity zReportAction(Activity search, int which) {
        ListView list = (ListView) search.findViewById(R.id.lstZreportSearch);
        // The long click is sent straight to the listener with a null view; position 1 is the one
        // the listener expects for the first data row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // Cast to the support library AlertDialog: the actions dialog comes from
        // android.support.v7, not the platform class that ShadowAlertDialog tracks, unlike the
        // voucher dialog further down.
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, which, 0);
        // The action starts a screen from the search, which next returns.
        return next(search);
    }

    @Test
    public void zReportLongPressOpensItsPaymentsAndRefunds() throws Exception {
        final Activity search = next(tapMenu(2, 0));
        ((ZReportSearchActivity) search).btnZreportSearchClick(null);
        TestServer.waitUntil(() -> rows(search, R.id.lstZreportSearch) == 2);

        // Item 0 of "Actions" opens the payments, item 1 the refunds; the same search list is
        // long-pressed again for the second action.
        final Activity payments = zReportAction(search, 0);
        TestServer.waitUntil(() -> rows(payments, R.id.lstZReport1) == 2);
        // Column 3 of the second payment row holds its amount.
        assertEquals("1500", cell(payments, R.id.lstZReport1, 1, 3));
        final Activity refunds = zReportAction(search, 1);
        TestServer.waitUntil(() -> rows(refunds, R.id.lstZReport1) == 1);
        assertEquals("TH-0998", cell(refunds, R.id.lstZReport1, 0, 0));

        // Payments is read before refunds because the requests are taken in the order they were
        // sent.
        assertEquals("/api/api/AccountingZReportMobile/GetReportPayments?zReportNumber=Z-240614-011", request("/api/api/AccountingZReportMobile/GetReportPayments").getPath());
        assertEquals("/api/api/AccountingZReportMobile/GetReportRefunds?zReportNumber=Z-240614-011", request("/api/api/AccountingZReportMobile/GetReportRefunds").getPath());
    }

    @Test
    public void zReportPreviewIsShownAndTheZReportCreated() throws Exception {
        // Menu position (2, 2) opens the Z report preview.
        final Activity preview = next(tapMenu(2, 2));
        ((ZReportPreviewActivity) preview).btnDaiyRefundSearchClick(null);
        TestServer.waitUntil(() -> rows(preview, R.id.lstZReport1) == 2);
        // The preview is asked for by the stored username, not by a guide id.
        assertEquals("/api/api/AccountingZReportMobile/GetReportPreview?guideRegistrationNumber=guide1", request("/api/api/AccountingZReportMobile/GetReportPreview").getPath());
        // Row 0, column 1 of the second list holds the net amount of the first payment type.
        assertEquals("2700", cell(preview, R.id.lstZReport2, 0, 1));

        ((ZReportPreviewActivity) preview).btnDaiyRefundCreateClick(null);
        // Creating goes through a separate login screen where a collector signs the report off;
        // nothing is sent before that login.
        Activity login = next(preview);
        ((TextView) login.findViewById(R.id.edtZReportPreviewLoginUsername)).setText("collector1");
        ((TextView) login.findViewById(R.id.edtZReportPreviewLoginPassword)).setText("pw 7");
        ((ActivityZReportPreviewLogin) login).btnZReportPreviewLoginClick(null);
        // A successful create is shown as "Successful:" followed by the server's message.
        TestServer.waitUntil(() -> "Successful:Z report Z-240615-013 created".equals(latestMessage()));
        // The password is sent in the query string with its space encoded, so "pw 7" arrives as
        // pw%207.
        assertEquals("/api/api/AccountingZReportMobile/CreateZReport?guideRegistrationNumber=guide1&username=collector1&password=pw%207",
                request("/api/api/AccountingZReportMobile/CreateZReport").getPath());
    }

    @Test
    public void dailySaleReportShowsTheGuidesDay() throws Exception {
        // The daily sale screen sends its request on opening, with no button press.
        final Activity daily = next(tapMenu(2, 1));
        TestServer.waitUntil(() -> rows(daily, R.id.lstDailySale4) == 1);
        // Today's date in yyyy-MM-dd form, the same form the daily report request uses.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        assertEquals("/api/api/AccountingZReportMobile/GetGuideDailyReport?guideId=12&date=" + today,
                request("/api/api/AccountingZReportMobile/GetGuideDailyReport").getPath());
        // The first list holds the tour lines, the third the cancellations.
        assertEquals("Tour", cell(daily, R.id.lstDailySale1, 0, 0));
        assertEquals("Cancel", cell(daily, R.id.lstDailySale3, 0, 1));
    }

    @Test
    public void birthdayListAsksForTheGuidesHotels() throws Exception {
        // Menu position (1, 2) opens the birthday list.
        final Activity birthdays = next(tapMenu(1, 2));
        TestServer.waitUntil(() -> rows(birthdays, R.id.lstBirthdays) == 2);
        // The guide's hotels are fetched first; the birthday request is built from their ids.
        assertEquals("/api/api/IndShop/GetGuideHotel?id=12", request("/api/api/IndShop/GetGuideHotel").getPath());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
        // The hotel ids are joined with a comma, which is encoded, so hotels 101 and 102 arrive as
        // 101%2C102.
        assertEquals("/api/api/TourTransferPlan/GetBirthDays?hotelIds=101%2C102&date=" + today,
                request("/api/api/TourTransferPlan/GetBirthDays").getPath());
        assertEquals("Emil Holm", cell(birthdays, R.id.lstBirthdays, 1, 0));
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static int items(Activity activity, int spinnerId) {
        Spinner spinner = spinner(activity, spinnerId);
        // Gives 0 while the spinner has no adapter, so the waits on item counts stay false until
        // the lists are loaded.
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    /** Opens Speaking Hours and chooses area, hotel and guide row 1 (Patong, Beach Resort, Guide One). */
    private Activity speakingHoursChosen() throws Exception {
        final Activity sh = next(tapMenu(1, 3));
        // the area spinner's hint row loads the hotels of area "" on opening
        TestServer.waitUntil(() -> items(sh, R.id.cmbSHArea) == 3 && items(sh, R.id.cmbSHGuide) == 3 && items(sh, R.id.cmbSHHotel) == 3);
        // No error message may have been shown while the three lists loaded.
        assertNull(latestMessage());
        spinner(sh, R.id.cmbSHArea).setSelection(1);
        // Choosing area 1 asks for that area's hotels; settling lets that reply replace the hotel
        // list before a hotel is chosen from it.
        TestServer.settle(server, 25);
        spinner(sh, R.id.cmbSHHotel).setSelection(1);
        spinner(sh, R.id.cmbSHGuide).setSelection(1);
        // Idling the main looper runs the spinners' selection listeners, so the chosen hotel and
        // guide are set when the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return sh;
    }

    @Test
    public void speakingHoursAreFoundForTheChosenAreaHotelAndGuide() throws Exception {
        // The screen comes back with area, hotel and guide chosen, ready for the search button.
        final Activity sh = speakingHoursChosen();
        ((SHActivity) sh).btnSearchSHClick(null);
        TestServer.waitUntil(() -> rows(sh, R.id.lstSpeakingHours) == 1);
        // Column 2 of the found row holds the speaking time.
        assertEquals("10:00", cell(sh, R.id.lstSpeakingHours, 0, 2));

        // Two hotel requests were made: the first on opening with an empty area, the second for
        // area 7 once it was chosen.
        assertEquals("/api/api/Hotel/GetHotelSelectListByAreaRef?areaId=", request("/api/api/Hotel/GetHotelSelectListByAreaRef").getPath());
        assertEquals("/api/api/Hotel/GetHotelSelectListByAreaRef?areaId=7", request("/api/api/Hotel/GetHotelSelectListByAreaRef").getPath());
        // With no date picked the search sends today, month first and unpadded, together with the
        // chosen hotel 31, the guide and area 7.
        assertEquals("/api/api/GSpeakTime/GetSpeakTimeForMobile?HotelId=31&date=" + monthDayYear(Calendar.getInstance()) + "&guideId=12&areaId=7",
                request("/api/api/GSpeakTime/GetSpeakTimeForMobile").getPath());
    }

    /** Opens My Tour Sale, chooses the tour Phi Phi Islands and ticks Approved, and searches. */
    private static Activity myTourSalesFound() throws Exception {
        // Menu position (1, 0) opens My Tour Sale.
        final Activity sales = next(tapMenu(1, 0));
        TestServer.waitUntil(() -> items(sales, R.id.cmbTourName) == 3);
        spinner(sales, R.id.cmbTourName).setSelection(1);
        Spinner status = spinner(sales, R.id.cmbStatus);
        ((CheckBox) status.getAdapter().getDropDownView(1, null, status).findViewById(R.id.checkbox)).setChecked(true);
        // Idle so the check box's listener records the status before the search reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((MyTourSaleActivity) sales).btnSearchClick(null);
        // Waits for both found sales to be listed before the screen is returned.
        TestServer.waitUntil(() -> rows(sales, R.id.lstMyTourSales) == 2);
        return sales;
    }

    /** Long-presses row of My Tour Sale and picks option (Print, Copy, Note, Cancel). */
    private static void voucherAction(Activity sales, int row, String option) {
        ListView list = (ListView) sales.findViewById(R.id.lstMyTourSales);
        // The position is passed straight to the listener, with no header offset, unlike the Z
        // report search.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Options are matched by their text, so a change in their order does not matter; an option
        // that is missing is never clicked and the test then fails on what it expects next.
        for (int i = 0; i < items.getCount(); i++) {
            if (option.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, 0);
            }
        }
    }

    @Test
    public void myTourSalesAreListedShownAndReprinted() throws Exception {
        final Activity sales = myTourSalesFound();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 10);
        // With no dates picked the search sends today to ten days on, month first and unpadded,
        // leaves the sale date, voucher and sale end date empty, and sends the chosen tour 5 and
        // the ticked status 94.
        assertEquals("/api/api/TourSale/GetTourDetailForMobile?guideId=12&begindate=" + monthDayYear(start) + "&endDate=" + monthDayYear(end)
                        + "&saleDate=&voucher=&tourId=5&statusId=94&saleEndDate=",
                request("/api/api/TourSale/GetTourDetailForMobile").getPath());

        ListView list = (ListView) sales.findViewById(R.id.lstMyTourSales);
        // A plain click shows the sale in a dialog; its voucher field is found by the tag
        // "TourVoucher".
        list.performItemClick(null, 1, 0);
        assertEquals("TH-1002", ((TextView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("TourVoucher")).getText().toString());

        voucherAction(sales, 0, "Print");
        // Print fetches the voucher from the server before it starts the printer, so the test
        // waits for a started screen rather than checking at once.
        TestServer.waitUntil(() -> shadowOf(sales).peekNextStartedActivity() != null);
        assertEquals("/api/api/TourSale/GetMobileVoucher?voucher=TH-1001", request("/api/api/TourSale/GetMobileVoucher").getPath());
        Intent print = shadowOf(sales).getNextStartedActivity();
        assertEquals(BtPrint5.class.getName(), print.getComponent().getClassName());
        // A reprint marks the voucher with "COPY: "; the ":0" suffix marks the first voucher in
        // the intent.
        assertEquals("COPY: TH-1001", print.getStringExtra("PinDummy:0"));
        assertEquals("Anna Berg", print.getStringExtra("NameDummy:0"));
        // The static area key of the search screen is still "7" at this point; a static field
        // outlives the screens, so it is read here without a search screen open.
        assertEquals("7", TourSaleSearchActivity.selectedAreaKey);
    }

    @Test
    public void myTourSaleVoucherIsCopiedAndItsNoteEdited() throws Exception {
        final Activity sales = myTourSalesFound();
        voucherAction(sales, 0, "Copy");
        // Copy stores the voucher number under "copyvoucher", the key the cancel voucher screen
        // reads; voucherFound sets the same key.
        assertEquals("TH-1001", PreferenceStore.getVariable(context, "copyvoucher"));

        voucherAction(sales, 0, "Note");
        Activity note = next(sales);
        TextView text = (TextView) note.findViewById(R.id.txtWriteNotes);
        // The note screen opens with the sale's present note filled in.
        assertEquals("Vegetarian lunch", text.getText().toString());
        text.setText("Vegan lunch");
        ((MyTourSaleCreateNoteActivity) note).btnSendClick(null);
        TestServer.waitUntil(() -> "Note saved".equals(latestMessage()));
        // The note is saved under the sale's numeric id, with its space encoded as %20.
        assertEquals("/api/api/TourSale/UpdateSaleNoteforMobile?TourSaleId=1001&Note=Vegan%20lunch",
                request("/api/api/TourSale/UpdateSaleNoteforMobile").getPath());
    }

    @Test
    public void pickUpTimeChangesListOnlyTheSalesWhosePickUpTimeWasChanged() throws Exception {
        // The search answers two sales, only the first with a ManuelPickUpTime, so with the check
        // box ticked exactly one row must be listed.
        TestServer.answer(server, "/api/api/TourSale/GetTourDetailForMobile",
                "[{\"TourVoucher\":\"TH-1002\",\"ManuelPickUpTime\":\"08:15\"},{\"TourVoucher\":\"TH-1001\"}]");
        final Activity sales = next(tapMenu(1, 0));
        ((CheckBox) sales.findViewById(R.id.chkPickUpTimeChanges)).setChecked(true);
        ((MyTourSaleActivity) sales).btnSearchClick(null);
        TestServer.waitUntil(() -> rows(sales, R.id.lstMyTourSales) == 1);
    }

    private static String monthDayYear(Calendar date) {
        // Calendar months count from 0, hence the +1; no field is padded, so month index 8, day 5
        // gives "9-5-" and then the year.
        return (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH) + "-" + date.get(Calendar.YEAR);
    }

    /** Opens Cancel Voucher with the voucher copied on My Tour Sale, and searches it. */
    private Activity voucherFound() throws Exception {
        // Set before the screen opens so its search uses the voucher copied on My Tour Sale
        // without typing it.
        PreferenceStore.setVariable(context, "copyvoucher", "TH-1001");
        final Activity cancel = next(tapMenu(0, 3));
        ((CancelVoucherSearchActivity) cancel).btnVoucherSearchClick(null);
        // Three rule items mean both the voucher detail and its cancel rules are in.
        TestServer.waitUntil(() -> items(cancel, R.id.cmbCancelRule) == 3);
        return cancel;
    }

    @Test
    public void voucherIsCancelledWithTheFeeOfTheChosenRule() throws Exception {
        final Activity cancel = voucherFound();
        assertTrue(text(cancel, R.id.txtVoucherDetail).contains("Tour: Phi Phi Islands"));
        // Choosing rule 1 asks the server for its fee; the fee text is awaited because the reply
        // arrives later.
        spinner(cancel, R.id.cmbCancelRule).setSelection(1);
        TestServer.waitUntil(() -> text(cancel, R.id.txtCancelFee).equals("Cancel fee: 300 THB"));
        ((TextView) cancel.findViewById(R.id.edtCancelNote)).setText("Guest ill");
        ((CancelVoucherSearchActivity) cancel).btnCancelVoucherClick(null);
        TestServer.waitUntil(() -> "Successful:Sale cancelled".equals(latestMessage()));

        assertEquals("/api/api/TourSale/GetVoucherDetail?voucher=TH-1001", request("/api/api/TourSale/GetVoucherDetail").getPath());
        assertEquals("/api/api/TourSaleCancel/GetMobileCancelRules?saleId=1001", request("/api/api/TourSaleCancel/GetMobileCancelRules").getPath());
        assertEquals("/api/api/TourSaleCancel/CalculateCancelFee?cancelReasonId=1&saleId=1001", request("/api/api/TourSaleCancel/CalculateCancelFee").getPath());
        // CancelMobile sends a form body, not a query: the rule chosen, the typed note encoded,
        // the fee 300 returned for that rule and its currency.
        assertEquals("GuideId=12&CancelConditionId=1&Note=Guest%20ill&ChangeVoucher=false&TourSaleId=1001&Amount=300&CurrencyId=1&PaymentType=1",
                request("/api/api/TourSaleCancel/CancelMobile").getBody().readUtf8());
    }

    @Test
    public void zReportPrintHandsOverEachListRowByRowOnlyOnceTheReportIsIn() throws Exception {
        // The data dispatcher is kept to be put back once the failing case is done.
        Dispatcher files = server.getDispatcher();
        // Only GetReportData fails with 500, so the detail screen opens but never gets its report.
        TestServer.answer(server, "/api/api/AccountingZReportMobile/GetReportData", request -> new MockResponse().setResponseCode(500));
        Intent open = new Intent(context, ZReportDetailActivity.class).putExtra("ZReportNo", "Z-240615-012");
        // Opened straight from an intent with the report number, skipping the search.
        final ZReportDetailActivity failed = Robolectric.buildActivity(ZReportDetailActivity.class, open).setup().get();
        // A failed load is shown as the message "SearchZReport Servis Hatası".
        TestServer.waitUntil(() -> "SearchZReport Servis Hatası".equals(latestMessage()));
        failed.btnZreportPrintClick(null);
        // Without loaded data, print shows a toast and starts no printer screen.
        assertEquals("Preview Report is not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failed).getNextStartedActivity());

        // With the data back, a second detail screen built from the same intent loads the report.
        server.setDispatcher(files);
        final ZReportDetailActivity detail = Robolectric.buildActivity(ZReportDetailActivity.class, open).setup().get();
        TestServer.waitUntil(() -> rows(detail, R.id.lstZReport1) == 2);
        detail.btnZreportPrintClick(null);
        Intent print = shadowOf(detail).getNextStartedActivity();
        // Each row is padded into fixed columns and rows are joined by "<br><br>"; the first tour
        // row is cash 3000 less 300 cancelled, giving 2700 THB.
        assertEquals("    Tour Cash      3000       300      2700 THB<br><br>    Tour Card      1500         0      1500 THB<br><br>",
                print.getStringExtra("ListView1Dummy"));
        // The second list sums by payment type; cash matches the 2700 net of the first row.
        assertEquals("      Cash       2700 THB<br><br>      Card       1500 THB<br><br>", print.getStringExtra("ListView2Dummy"));
        assertEquals("Cash     Cancel 1       300 THB<br><br>", print.getStringExtra("ListView3Dummy"));
        assertEquals("Hotel Cash 1       500 THB<br><br>", print.getStringExtra("ListView4Dummy"));
    }

    /** Picks the range start - end (months zero-based) in the date dialog that clicking the view opens. */
    private static void pickRange(Activity activity, int viewId, String tag, int year, int month, int day, int yearEnd, int monthEnd, int dayEnd) {
        // The click shows a DialogFragment; executePendingTransactions commits it at once so it
        // can be found by its tag.
        activity.findViewById(viewId).performClick();
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // DatePickers are collected in view order: the first takes the range start, the second the
        // end.
        List<DatePicker> pickers = collect(dialog.getWindow().getDecorView(), DatePicker.class, new ArrayList<DatePicker>());
        pickers.get(0).updateDate(year, month, day);
        pickers.get(1).updateDate(yearEnd, monthEnd, dayEnd);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the OK button's listener, so the field text is set before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedDateIsSentMonthFirstUnpadded() throws Exception {
        final Activity sh = speakingHoursChosen();
        // The speaking hours dialog is found under the tag "dtTourDate", the same tag the sale
        // screen's tour date uses.
        pickRange(sh, R.id.dtSHDate, "dtTourDate", 2026, 8, 5, 2026, 8, 15);
        // The field shows day.month.year unpadded, while the request sends month-day-year: month
        // index 8, day 5 is shown as "5.9." and sent as "9-5-".
        assertEquals("5.9.2026", text(sh, R.id.dtSHDate));
        ((SHActivity) sh).btnSearchSHClick(null);
        TestServer.waitUntil(() -> rows(sh, R.id.lstSpeakingHours) == 1);
        assertTrue(request("/api/api/GSpeakTime/GetSpeakTimeForMobile").getPath().contains("&date=9-5-2026&"));

        final Activity sales = next(tapMenu(1, 0));
        // A range across the year end: month index 11 becomes 12 and index 0 of the next year
        // becomes 1.
        pickRange(sales, R.id.dtTourDate, "dtTourDate", 2026, 11, 20, 2027, 0, 3);
        pickRange(sales, R.id.dtSaleDate, "dtSaleDate", 2026, 10, 1, 2026, 10, 30);
        assertEquals("20.12.2026 : 3.1.2027", text(sales, R.id.dtTourDate));
        ((MyTourSaleActivity) sales).btnSearchClick(null);
        TestServer.waitUntil(() -> rows(sales, R.id.lstMyTourSales) == 2);
        String sent = request("/api/api/TourSale/GetTourDetailForMobile").getPath();
        // The tour date range is sent as begindate and endDate and the sale date range's start as
        // saleDate.
        assertTrue(sent, sent.contains("begindate=12-20-2026&endDate=1-3-2027&saleDate=11-1-2026&"));
        // The sale range's end is the last parameter of the query, so the path ends with it.
        assertTrue(sent, sent.endsWith("&saleEndDate=11-30-2026"));
    }

    @Test
    public void theFeeShownIsTheChosenRulesAndOnlyAShownFeeCancels() throws Exception {
        // Only rule 2 (cancelReasonId=2) gets a fee of 1500 THB; any other rule gets a 500.
        TestServer.answer(server, "/api/api/TourSaleCancel/CalculateCancelFee", request -> request.getPath().contains("cancelReasonId=2&")
                ? new MockResponse().setBody("{\"Amount\":1500,\"CurrencyId\":1,\"CurrencyDesc\":\"THB\"}")
                : new MockResponse().setResponseCode(500));
        final Activity cancel = voucherFound();
        spinner(cancel, R.id.cmbCancelRule).setSelection(2);
        // Rule 2 shows its fee once the reply arrives.
        TestServer.waitUntil(() -> text(cancel, R.id.txtCancelFee).equals("Cancel fee: 1500 THB"));

        spinner(cancel, R.id.cmbCancelRule).setSelection(1);
        // The failed fee for rule 1 shows the message "CalculateCancelFee Servis Hatası".
        TestServer.waitUntil(() -> "CalculateCancelFee Servis Hatas\u0131".equals(latestMessage()));
        // The fee of the earlier rule must not stay shown after the rule changed and its own fee
        // failed.
        assertEquals("", text(cancel, R.id.txtCancelFee));
        ((CancelVoucherSearchActivity) cancel).btnCancelVoucherClick(null);
        // With no fee shown, cancelling stops with a message and sends nothing.
        assertEquals("Please choose a cancel rule", latestMessage());

        spinner(cancel, R.id.cmbCancelRule).setSelection(2);
        TestServer.waitUntil(() -> text(cancel, R.id.txtCancelFee).equals("Cancel fee: 1500 THB"));
        // Going back to item 0 needs no server reply, so idling the looper is enough before the
        // fee is checked.
        spinner(cancel, R.id.cmbCancelRule).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(cancel, R.id.txtCancelFee));
        ((CancelVoucherSearchActivity) cancel).btnCancelVoucherClick(null);
        assertEquals("Please choose a cancel rule", latestMessage());
        // Each take waits up to one second and the loop ends on the first null, so every request
        // recorded in the test is checked and none may be a cancel.
        for (RecordedRequest sent = server.takeRequest(1, TimeUnit.SECONDS); sent != null; sent = server.takeRequest(1, TimeUnit.SECONDS)) {
            assertFalse(sent.getPath(), sent.getPath().contains("CancelMobile"));
        }
    }

    @Test
    public void emptyOrRefusedRepliesShowTheirMessage() throws Exception {
        Dispatcher files = server.getDispatcher();
        // The guide's hotels fail, so the birthday screen stops with a message before it asks for
        // birthdays.
        TestServer.answer(server, "/api/api/IndShop/GetGuideHotel", request -> new MockResponse().setResponseCode(500));
        next(tapMenu(1, 2));
        TestServer.waitUntil(() -> "There is no assigned Hotel".equals(latestMessage()));
        server.setDispatcher(files);
        // With the hotels back, an empty birthday list gives its own message.
        TestServer.answer(server, "/api/api/TourTransferPlan/GetBirthDays", "[]");
        next(tapMenu(1, 2));
        TestServer.waitUntil(() -> "Sorry, cannot find tourist(s)".equals(latestMessage()));

        TestServer.answer(server, "/api/api/AccountingZReportMobile/CreateZReport", "{\"IsSuccesful\":false,\"Message\":\"Wrong password\"}");
        // Built straight from its class with no intent extras and no typed fields; the refusal
        // comes from the answered reply alone.
        Activity login = Robolectric.buildActivity(ActivityZReportPreviewLogin.class).setup().get();
        ((ActivityZReportPreviewLogin) login).btnZReportPreviewLoginClick(null);
        // A refusal shows the server's Message as it is, without the "Successful:" prefix.
        TestServer.waitUntil(() -> "Wrong password".equals(latestMessage()));
    }
}
