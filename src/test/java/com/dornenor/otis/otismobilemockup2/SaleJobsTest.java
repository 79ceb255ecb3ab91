/*
 * Runs the Excursion Sale flow under Robolectric against a MockWebServer: a tour search on
 * TourSaleSearchActivity, tours ticked with a pick-up time, then TourSalePaymentActivity where
 * paxes, extras, transfers, notes, coupons, discounts and payments are added before the sale is
 * sent online or queued offline. The helpers build on one another: openSearch chooses the hotel,
 * choose searches and goes on to the payment screen, chooseFor also answers the in-house list and
 * adds every pax, and payAndSend pays, sends and returns the print intent. Checks read sent form
 * bodies, whose JSON follows "data=" URL-encoded, and the extras of the intent that starts
 * BtPrint5. Tests answer single paths or wrap the server's dispatcher, and static fields of
 * TourSaleSearchActivity carry the search's state into the payment screen.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint5;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import static com.dornenor.otis.otismobilemockup2.TestServer.pressOk;
import static com.dornenor.otis.otismobilemockup2.TestServer.tapMenu;
import static com.dornenor.otis.otismobilemockup2.TestServer.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Excursion Sale, run from its menu label: search, payment, send online or queue offline. */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

    /**
     * Started again in every setUp, so answered paths and recorded requests never carry over
     * between tests.
     */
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

    /** Menu › Operations › "Excursion Sale", with the hotel chosen once the lists are in. */
    private TourSaleSearchActivity openSearch() throws Exception {
        // The hotel spinner starts with one item, so more than one means the hotel list is in.
        TourSaleSearchActivity search = startSearch();
        final Spinner hotels = (Spinner) search.findViewById(R.id.cmbHotel);
        TestServer.waitUntil(() -> hotels.getCount() > 1);
        hotels.setSelection(1);
        // Choosing the hotel sets the static area key; waiting for "7" makes sure the later search
        // sends Area=7.
        TestServer.waitUntil(() -> "7".equals(TourSaleSearchActivity.selectedAreaKey));
        return search;
    }

    /** Menu › Operations › "Excursion Sale". */
    private static TourSaleSearchActivity startSearch() {
        // Menu position (0, 1) is "Excursion Sale".
        return (TourSaleSearchActivity) next(tapMenu(0, 1));
    }

    private static CheckableListAdapter rowsOf(ListView list) {
        // A list with header or footer views wraps its adapter in a HeaderViewListAdapter;
        // unwrapping it reaches the CheckableListAdapter and its list and checkstatus fields.
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // The cast fails for any list not backed by a CheckableListAdapter.
        return (CheckableListAdapter) adapter;
    }

    /** Ticks row i of a check list, as a tap on its check box does. */
    private static void tick(ListView list, int i) {
        ((CheckBox) rowsOf(list).getView(i, null, list).findViewById(R.id.chk)).performClick();
    }

    /** Types text into the open edit box and presses OK. */
    private static void answer(String text) {
        // The first EditText of the latest dialog takes the text; pressOk then confirms it.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText(text);
        pressOk();
    }

    /** Taps the date field, sets the picker's start (and end) date and presses OK. */
    private static void pickDates(Activity screen, int field, Calendar... dates) throws Exception {
        // The click opens the date dialog; its pickers are looked for in the latest dialog.
        screen.findViewById(field).performClick();
        final List<DatePicker> pickers = new ArrayList<>();
        // collect fills the same list each try; the wait ends as soon as a picker is found, so
        // later tries never add duplicates.
        TestServer.waitUntil(() -> collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class, pickers).size() > 0);
        // Dates go to pickers in order: one for a single date, two for a range; more dates than
        // pickers ends in an index error.
        for (int i = 0; i < dates.length; i++) {
            pickers.get(i).updateDate(dates[i].get(Calendar.YEAR), dates[i].get(Calendar.MONTH), dates[i].get(Calendar.DAY_OF_MONTH));
        }
        pressOk();
    }

    private static Calendar daysFromNow(int days) {
        Calendar date = Calendar.getInstance();
        // A negative count goes back in time, as the birthday tests use it.
        date.add(Calendar.DATE, days);
        return date;
    }

    /** The activity's next started screen of the given class, passing over the others. */
    private static Intent nextStarted(Activity activity, Class<?> screen) {
        // Intents of other classes are taken off the queue and lost, so a later call will not see
        // them; null when none matches.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Searches, gives each chosen tour (by row) the pick-up time 09:30, ticks it and goes on to the payment screen. */
    private TourSalePaymentActivity choose(TourSaleSearchActivity search, int... rows) throws Exception {
        // The search runs first; continuing needs both the found tours and their pick-up times.
        search.btnSearchClick(null);
        final ListView tours = (ListView) search.findViewById(R.id.lstTours);
        // Three tours are in the search reply this test data gives.
        TestServer.waitUntil(() -> tours.getAdapter() != null && rowsOf(tours).getCount() == 3);
        for (int row : rows) {
            // Rows are offset by one because position 0 of lstTours is not a tour; the click asks
            // for the pick-up time.
            tours.performItemClick(null, row + 1, 0);
            // Typed as four digits; the sent sale carries it as "09:30:00".
            answer("0930");
            // The tick goes to lstTours1 by the row index itself, with no header offset.
            tick((ListView) search.findViewById(R.id.lstTours1), row);
        }
        search.btnSelectAndContinueClick(null);
        Intent next = nextStarted(search, TourSalePaymentActivity.class);
        // The payment screen is built from the captured intent, since a started intent is only
        // recorded and not run.
        return Robolectric.buildActivity(TourSalePaymentActivity.class, next).setup().get();
    }

    /** In-house paxes of room 214, as name and age pairs, born that many years and a month ago. */
    private static String paxesAged(Object... nameAndAge) {
        JsonArray paxes = new JsonArray();
        for (int i = 0; i < nameAndAge.length; i += 2) {
            // Each pax is born the given number of years and one more month ago, so the age is
            // exactly that number whatever today's date is.
            Calendar born = Calendar.getInstance();
            born.add(Calendar.YEAR, -(Integer) nameAndAge[i + 1]);
            born.add(Calendar.MONTH, -1);
            JsonObject pax = new JsonObject();
            // IDs count up from 40001 per pair: the first pax is 40001, the second 40002.
            pax.addProperty("ID", 40001 + i / 2);
            pax.addProperty("Name", (String) nameAndAge[i]);
            pax.addProperty("ResNo", "R-7100");
            pax.addProperty("Gender", "MR");
            // Every pax is sent as ADL; the sale test below expects the 7-year-old as CHD, so the
            // age group is worked out from the birthday.
            pax.addProperty("AgeGroup", "ADL");
            pax.addProperty("PassPort", "");
            pax.addProperty("Room", "214");
            pax.addProperty("OprId", 12);
            pax.addProperty("Operator", "Sunway Tours");
            pax.addProperty("Age", (Integer) nameAndAge[i + 1]);
            pax.addProperty("Birthdate", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(born.getTime()));
            pax.addProperty("Phone", "");
            paxes.add(pax);
        }
        return paxes.toString();
    }

    /** Ticks every in-house pax once the list is in, and adds them to the sale. */
    private static void addAllInHouse(TourSalePaymentActivity payment, final int count) throws Exception {
        final ListView inHouse = (ListView) payment.findViewById(R.id.lstInHouse);
        // The wait needs the full count so every pax can be ticked.
        TestServer.waitUntil(() -> inHouse.getAdapter() != null && rowsOf(inHouse).getCount() == count);
        for (int i = 0; i < count; i++) {
            tick(inHouse, i);
        }
        // Adding moves the ticked paxes into the sale.
        payment.btnAddClick(null);
    }

    /** The payment screen for the tours (by row) chosen on a search, with all count in-house paxes in it. */
    private TourSalePaymentActivity chooseFor(String paxes, int count, int... tours) throws Exception {
        // Answered before the payment screen is built, so its in-house request gets these paxes.
        TestServer.answer(server, "/api/api/TourSale/GetInHouseListForMobile", paxes);
        TourSalePaymentActivity payment = choose(openSearch(), tours);
        addAllInHouse(payment, count);
        return payment;
    }

    /** Opens the payment panel and waits for its payment type and currency lists. */
    private static void proceedToPayment(final TourSalePaymentActivity payment) throws Exception {
        payment.btnProceedToPaymentClick(null);
        // Both lists hold one item before loading, so more than one means each reply is in.
        TestServer.waitUntil(() -> ((Spinner) payment.findViewById(R.id.cmbPaymentCurrency)).getCount() > 1
                && ((Spinner) payment.findViewById(R.id.cmbPaymentType)).getCount() > 1);
    }

    /** Pays amount in the chosen currency, sends the sale, confirms its saved message and gives the vouchers' print intent. */
    private static Intent payAndSend(final TourSalePaymentActivity payment, String amount, final String saved) throws Exception {
        ((EditText) payment.findViewById(R.id.edtPaymentAmount)).setText(amount);
        // The typed amount must be added as a payment before sending, or the balance stays open.
        payment.btnAddPaymentClick(null);
        payment.btnPrintVoucherAndSendClick(null);
        // The saved message lists the voucher numbers given by the server, "(1,)" for one voucher.
        TestServer.waitUntil(() -> saved.equals(latestMessage()));
        pressOk();
        // A one-slot array carries the intent out of the lambda, which can only use effectively
        // final locals.
        final Intent[] print = new Intent[1];
        // nextStarted passes over any other started screens and leaves the wait only once BtPrint5
        // has been started.
        TestServer.waitUntil(() -> (print[0] = nextStarted(payment, BtPrint5.class)) != null);
        return print[0];
    }

    /** Books on each chosen tour in turn the transfer at the given list position, a count of one. */
    private static void bookTransfers(TourSalePaymentActivity payment, int... positions) {
        payment.btnAddTransferClick(null);
        Spinner tourOfTransfer = (Spinner) payment.findViewById(R.id.cmbTour2);
        ListView transfers = (ListView) payment.findViewById(R.id.lstTransfer);
        // cmbTour2 starts its tours at position 1, so tour counts from 1 and each position is read
        // from positions[tour - 1].
        for (int tour = 1; tour <= positions.length; tour++) {
            tourOfTransfer.setSelection(tour);
            // Idling runs the tour spinner's listener, which fills the transfer list for that tour
            // before a row is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            transfers.performItemClick(null, positions[tour - 1], 0);
            ((EditText) payment.findViewById(R.id.edtFlatAmount2)).setText("1");
            // Adding another transfer books the current one and leaves the panel open for the next
            // tour.
            payment.btnAddAnotherTransferClick(null);
        }
    }

    /** The tours the stand-in server's search finds (data-sale.txt). */
    private static JsonArray foundTours() throws Exception {
        JsonArray found = null;
        // Each data line holds a method and path, a tab and the JSON reply; the reply after the
        // first tab is parsed.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data-sale.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("POST api/api/TourSale/SearchTour\t")) {
                found = JsonParser.parseString(line.substring(line.indexOf('\t') + 1)).getAsJsonArray();
            }
        }
        // The last matching line wins, and null comes back if none matches.
        return found;
    }

    @Test
    public void searchListsTheToursForTheChosenHotelAndMarket() throws Exception {
        TourSaleSearchActivity search = openSearch();
        // Two dates because the tour date field is a range, from tomorrow to three days on.
        pickDates(search, R.id.dtTourDate, daysFromNow(1), daysFromNow(3));
        search.btnSearchClick(null);
        final ListView tours = (ListView) search.findViewById(R.id.lstTours);
        TestServer.waitUntil(() -> tours.getAdapter() != null && rowsOf(tours).getCount() == 3);

        // Rows keep the order of the reply; column values are read by key from the adapter's list.
        assertEquals("Phi Phi Islands", rowsOf(tours).list.get(0).get("TourName"));
        assertEquals("James Bond Island", rowsOf(tours).list.get(1).get("TourName"));
        String form = TestServer.request(server, "/api/api/TourSale/SearchTour").getBody().readUtf8();
        SimpleDateFormat date = new SimpleDateFormat("M-d-yyyy", Locale.ENGLISH);
        // The form carries guide 12, market 3, the chosen hotel 101, area 7 and the picked range
        // formatted M-d-yyyy.
        assertTrue(form, form.contains("Guide=12&Market=3&Hotel=101&Area=7&TourDateStart=" + date.format(daysFromNow(1).getTime())
                + "&TourDateEnd=" + date.format(daysFromNow(3).getTime()) + "&"));
    }

    @Test
    public void aGroupPricedTransferAddsToTheTransfersBookedBeforeIt() throws Exception {
        // James Bond Island also has a minibus at 1000 for up to two paxes
        JsonArray tours = foundTours();
        // The second tour's transfers; the minibus is a deep copy of its second transfer so the
        // original stays in the list.
        JsonArray boatTransfers = tours.get(1).getAsJsonObject().getAsJsonArray("Transfers");
        JsonObject minibus = boatTransfers.get(1).getAsJsonObject().deepCopy();
        // A new $id keeps the copy apart from the transfer it came from.
        minibus.addProperty("$id", 906);
        minibus.addProperty("Desc", "Minibus");
        // PriceType 37 with MinPax 2 and MinPrice 1000 makes a group price: 1000 covers up to two
        // paxes.
        minibus.addProperty("PriceType", 37);
        minibus.addProperty("MinPax", 2);
        minibus.addProperty("MinPrice", 1000);
        boatTransfers.add(minibus);
        TestServer.answer(server, "/api/api/TourSale/SearchTour", tours.toString());
        // Two paxes, an adult and a child, on tours 0 and 1.
        TourSalePaymentActivity payment = chooseFor(paxesAged("John Smith", 40, "Emma Smith", 7), 2, 0, 1);
        // the private van, then the minibus
        bookTransfers(payment, 2, 3);
        // The van on tour 0 costs 800 and the minibus adds its 1000 for the two paxes, 800 + 1000
        // = 1800, added to what was booked before it.
        assertEquals("1800.0", text(payment, R.id.edtTransferAmount));
    }

    @Test
    public void aSentSaleCannotBeSentAgainWhenThePaymentPanelIsReopened() throws Exception {
        TourSalePaymentActivity payment = chooseFor(paxesAged("John Smith", 40, "Emma Smith", 7), 2, 0);
        proceedToPayment(payment);
        // One tour gives one voucher, "(1,)"; 2700 is the adult's 1800 plus the child's 900.
        payAndSend(payment, "2700", "Sale saved (1,)");
        // reopening the payment panel prices the sale again
        payment.btnProceedToPaymentClick(null);
        // After reopening and pricing again, the send button stays off, so the same sale cannot be
        // sent twice.
        assertFalse(payment.findViewById(R.id.btnPrintVoucherAndSend).isEnabled());
    }

    @Test
    public void saleIsSentOnlineWithEverythingChosenAndItsVouchersGoToThePrinter() throws Exception {
        final Dispatcher dataFiles = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            // Lets only the first SaveMobileSale be refused; every other request, the second save
            // included, goes to the data files.
            private boolean asked;

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!asked && request.getPath().endsWith("SaveMobileSale")) {
                    asked = true;
                    // DUPLICATEPAX makes the app ask whether to go on; going on sends the sale
                    // again with AllowDuplicatePax set.
                    return new MockResponse().setBody("{\"IsSuccesful\":false,\"ResultKey\":\"DUPLICATEPAX\",\"Message\":\"John Smith is on another voucher\"}");
                }
                return dataFiles.dispatch(request);
            }
        });
        // Three in-house paxes; tapping one asks for the paxes of the same booking, which this
        // second answer limits to two.
        TestServer.answer(server, "/api/api/TourSale/GetInHouseListForMobile", paxesAged("John Smith", 40, "Emma Smith", 7, "Hans Weber", 58));
        TestServer.answer(server, "/api/api/TourSale/GetInhoseListByPaxIdForMobile", paxesAged("John Smith", 40, "Emma Smith", 7));
        final TourSalePaymentActivity payment = choose(openSearch(), 0);

        // paxes: tap one in-house pax, who brings the paxes of the same booking, and add them
        final ListView inHouse = (ListView) payment.findViewById(R.id.lstInHouse);
        TestServer.waitUntil(() -> inHouse.getAdapter() != null && rowsOf(inHouse).getCount() == 3);
        inHouse.performItemClick(null, 0, 0);
        // The list drops from three to two once the booking's paxes replace it.
        TestServer.waitUntil(() -> rowsOf(inHouse).getCount() == 2);
        payment.btnAddClick(null);
        // extra per person for both paxes
        payment.btnAddExtraClick(null);
        ((ListView) payment.findViewById(R.id.lstExtra)).performItemClick(null, 1, 0);
        ListView extraPaxes = (ListView) payment.findViewById(R.id.lstInHouseExtra);
        tick(extraPaxes, 0);
        tick(extraPaxes, 1);
        payment.btnAddAnotherExtraClick(null);
        // the free transfer comes with the tour; a private van is booked flat
        payment.btnAddTransferClick(null);
        ((Spinner) payment.findViewById(R.id.cmbTour2)).setSelection(1);
        final ListView transfers = (ListView) payment.findViewById(R.id.lstTransfer);
        TestServer.waitUntil(() -> transfers.getAdapter() != null);
        // Position 2 of the transfer list is the private van, booked flat with a count of 1.
        transfers.performItemClick(null, 2, 0);
        ((EditText) payment.findViewById(R.id.edtFlatAmount2)).setText("1");
        payment.btnAddAnotherTransferClick(null);
        payment.btnNotesClick(null);
        ((EditText) payment.findViewById(R.id.edtNotes)).setText("Vegetarian lunch");
        // payment: the whole balance in cash, in the tour's currency
        proceedToPayment(payment);
        EditText amount = (EditText) payment.findViewById(R.id.edtPaymentAmount);
        // 3750 = tour 2700 (adult 1800 + child 900) + extras 250 (150 + 100) + van 800; the amount
        // box starts at the full balance.
        assertEquals("3750.00", amount.getText().toString());
        payment.btnAddPaymentClick(null);
        assertEquals("0.00 THB", ((EditText) payment.findViewById(R.id.edtBalance)).getText().toString());
        // Send is enabled only once the balance is 0.
        assertTrue(payment.findViewById(R.id.btnPrintVoucherAndSend).isEnabled());

        payment.btnPrintVoucherAndSendClick(null);
        // The refused first save shows the server's message followed by a question; OK sends the
        // sale again.
        TestServer.waitUntil(() -> String.valueOf(latestMessage()).endsWith("Do you want to continue ?"));
        pressOk();
        TestServer.waitUntil(() -> "Sale saved (1,)".equals(latestMessage()));
        pressOk();
        final Intent[] print = new Intent[1];
        TestServer.waitUntil(() -> (print[0] = shadowOf(payment).getNextStartedActivity()) != null);

        // The first, refused save is read and dropped; the second is the one checked.
        TestServer.request(server, "/api/api/TourSale/SaveMobileSale");
        String form = TestServer.request(server, "/api/api/TourSale/SaveMobileSale").getBody().readUtf8();
        // The body is "data=" followed by URL-encoded JSON, so the prefix is cut off before
        // decoding.
        JsonObject sale = JsonParser.parseString(URLDecoder.decode(form.substring("data=".length()), "UTF-8")).getAsJsonObject();
        assertEquals("1", sale.get("AllowDuplicatePax").getAsString());
        assertEquals("0", sale.get("IsOffline").getAsString());
        JsonObject multiSale = sale.getAsJsonObject("MultiSale");
        assertEquals(12, multiSale.get("GuideId").getAsInt());
        assertEquals(1, multiSale.get("CurrencyId").getAsInt());
        assertEquals(101, multiSale.get("HotelId").getAsInt());
        assertEquals(3, multiSale.get("MarketId").getAsInt());
        assertEquals(3750, multiSale.get("TotalAmount").getAsDouble(), 0.001);
        assertEquals(3750, multiSale.get("PaidAmount").getAsDouble(), 0.001);
        // The sale date is the start of the search's tour range, kept in a static field of the
        // search screen.
        assertEquals(TourSaleSearchActivity.tourDateStart, multiSale.get("SaleDate").getAsString());
        assertEquals("Vegetarian lunch", multiSale.get("Note").getAsString());
        JsonObject tour = sale.getAsJsonArray("TourList").get(0).getAsJsonObject();
        assertEquals(7001, tour.get("PlanId").getAsInt());
        assertEquals("1", tour.get("VoucherNo").getAsString());
        // The pick-up time typed as "0930" is sent as "09:30:00".
        assertEquals("09:30:00", tour.get("PickUpTime").getAsString());
        assertEquals(3750, tour.get("TotalPrice").getAsDouble(), 0.001);
        assertEquals(2, tour.getAsJsonArray("ExtraTourist").size());
        assertEquals(1, tour.getAsJsonArray("TransferTourist").size());
        assertEquals("Private van", tour.getAsJsonArray("TransferTourist").get(0).getAsJsonObject().get("Desc").getAsString());
        JsonArray paxes = sale.getAsJsonArray("Paxes");
        // PAX_TOURISTREF carries the in-house ID of the first pax.
        assertEquals("40001", paxes.get(0).getAsJsonObject().get("PAX_TOURISTREF").getAsString());
        // The second pax, seven years old, is sent as CHD although the in-house reply gave ADL.
        assertEquals("CHD", paxes.get(1).getAsJsonObject().get("PAX_AGEGROUP").getAsString());
        // One list entry per pax on the tour: two paxes on one tour give two.
        assertEquals(2, sale.getAsJsonArray("PaxTourLists").size());
        JsonObject paid = sale.getAsJsonArray("Payments").get(0).getAsJsonObject();
        assertEquals("CASH", paid.get("TypeId").getAsString());
        // The payment is recorded as made by the first pax.
        assertEquals("40001", paid.get("ById").getAsString());
        assertEquals(3750, paid.get("PaymentAmount").getAsDouble(), 0.001);

        assertEquals(BtPrint5.class.getName(), print[0].getComponent().getClassName());
        Bundle voucher = print[0].getExtras();
        assertEquals("1", voucher.getString("PinDummy:0"));
        assertEquals("Phi Phi Islands", voucher.getString("TourDummy:0"));
        assertEquals("John Smith", voucher.getString("NameDummy:0"));
        // Keys end in the voucher index, ":0" for the first; the grand total carries the tour's
        // currency.
        assertEquals("3750.00 THB", voucher.getString("GrandTotalDummy:0"));
        assertEquals("Free cancellation until 18:00 the day before the tour.", voucher.getString("RefundConditionsBoxDummy:0"));
    }

    @Test
    public void offlineSearchUsesTheDownloadedToursAndTheSaleWaitsInTheQueueUntilSent() throws Exception {
        // the downloaded tours run in the next days
        final String soon = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        final Dispatcher dataFiles = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse reply = dataFiles.dispatch(request);
                return request.getPath().contains("GetTourSearchCache")
                        ? reply.setBody(reply.getBody().readUtf8().replaceAll("\\d{4}-\\d\\d-\\d\\dT", soon + "T")) : reply;
            }
        });
        TourSaleSearchActivity search = openSearch();
        search.btnGetOfflineDataClick(null);
        // Downloading offline data first asks for a confirmation.
        pressOk();
        TestServer.waitUntil(() -> "Offline data was updated".equals(latestMessage()));
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app works offline from here on.
        shadowOf(network).setActiveNetworkInfo(null);

        // The search now runs on the downloaded tours, without a server request.
        final TourSalePaymentActivity payment = choose(search, 0);
        // a pax typed in by hand
        payment.btnManuelClick(null);
        // The typed-in pax form is started for a result, with the extra "page" set to "tour".
        Intent typeIn = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals("tour", typeIn.getStringExtra("page"));
        // The form is built from the captured intent so the test can fill it and read its result.
        AddPaxActivity addPax = Robolectric.buildActivity(AddPaxActivity.class, typeIn).setup().get();
        ((EditText) addPax.findViewById(R.id.txtName)).setText("Maria Garcia");
        ((Spinner) addPax.findViewById(R.id.lstGender)).setSelection(2);
        Calendar born = Calendar.getInstance();
        born.set(1990, Calendar.MAY, 20);
        pickDates(addPax, R.id.dtBirthday, born);
        ((EditText) addPax.findViewById(R.id.txtRoom)).setText("118");
        addPax.findViewById(R.id.btnAddPax).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(addPax).getResultCode());
        // The form's result is handed back to the payment screen as the real callback would.
        shadowOf(payment).receiveResult(typeIn, Activity.RESULT_OK, shadowOf(addPax).getResultIntent());
        // paid in full in cash
        proceedToPayment(payment);
        // One adult on one tour gives a balance of 1800.
        assertEquals("1800.00", ((EditText) payment.findViewById(R.id.edtPaymentAmount)).getText().toString());
        payment.btnAddPaymentClick(null);
        payment.btnPrintVoucherAndSendClick(null);
        TestServer.waitUntil(() -> "This sale has been added to offline queue.".equals(latestMessage()));
        pressOk();
        Intent print = nextStarted(payment, BtPrint5.class);
        // An offline voucher's number starts with "OFL:".
        assertEquals("OFL:1", print.getStringExtra("PinDummy:0"));

        // The queued sale is kept as the same JSON text that is sent later.
        String queued = ServiceHelper.getOfflineTourSale(context).get_RESPONSE();
        JsonObject sale = JsonParser.parseString(queued).getAsJsonObject();
        assertEquals("1", sale.get("IsOffline").getAsString());
        assertEquals(1800, sale.getAsJsonObject("MultiSale").get("TotalAmount").getAsDouble(), 0.001);
        JsonObject pax = sale.getAsJsonArray("Paxes").get(0).getAsJsonObject();
        assertEquals("Maria Garcia", pax.get("PAX_NAME").getAsString());
        assertEquals("MRS", pax.get("PAX_GENDER").getAsString());
        assertEquals("1990-05-20", pax.get("PAX_BIRTHDAY").getAsString());
        assertEquals("ADL", pax.get("PAX_AGEGROUP").getAsString());
        assertEquals("118", pax.get("PAX_ROOM").getAsString());
        // A typed-in pax is queued with PAX_OPRTYPE 1.
        assertEquals(1, pax.get("PAX_OPRTYPE").getAsInt());
        search.btnSearchClick(null);
        // While a sale waits in the queue, a new search is refused with this message.
        assertEquals("Please send offline sales first.", latestMessage());

        // back online, the menu's "Send Offline Sales" sends it
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Takes every request recorded so far without waiting, so the next SaveMobileSale read is
        // the one sent from the queue.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
            // the requests so far
        }
        // Menu position (0, 4) is "Send Offline Sales".
        tapMenu(0, 4);
        TestServer.waitUntil(() -> "There is no more offline sales to be sent".equals(latestMessage()));
        String form = TestServer.request(server, "/api/api/TourSale/SaveMobileSale").getBody().readUtf8();
        // The sent form, once decoded, must equal the queued JSON character for character.
        assertEquals(queued, URLDecoder.decode(form.substring("data=".length()), "UTF-8"));
    }

    @Test
    public void tourPricesFollowEachPaxsAgeBandAndThePriceTypeOfTheTour() throws Exception {
        // Six paxes aged 40, 42, 12, 11, 3 and 1 on three tours.
        TourSalePaymentActivity payment = chooseFor(paxesAged("Anna Berg", 40, "Olaf Berg", 42, "Nils Berg", 12, "Ida Berg", 11, "Liv Berg", 3, "Mats Berg", 1), 6, 0, 1, 2);
        proceedToPayment(payment);

        ListView added = (ListView) payment.findViewById(R.id.lstInHouseDetail);
        String[] groups = new String[6];
        for (int i = 0; i < 6; i++) {
            groups[i] = rowsOf(added).list.get(i).get("PAX_AGEGROUP");
        }
        // A 12-year-old counts as ADL, 11 as CHD, 3 as TDL and 1 as INF.
        assertArrayEquals(new String[]{"ADL", "ADL", "ADL", "CHD", "TDL", "INF"}, groups);
        // The summary ends with the count of each age group.
        assertTrue(text(payment, R.id.txtSummary).endsWith(" 3ADL 1CHD 1TDL 1INF "));
        // per person 3 x 1800 + 900 + 400 + 0; group: 5000 for four, then the toddler's 300; flat 9000
        assertEquals("21000.00", text(payment, R.id.edtTotalAmount));
    }

    @Test
    public void extrasAndTransfersArePricedFlatOrPerPersonAndADeletedPaxTakesItsOwnBookings() throws Exception {
        final TourSalePaymentActivity payment = chooseFor(paxesAged("John Smith", 40, "Emma Smith", 7), 2, 0, 1);
        payment.btnAddExtraClick(null);
        ListView extras = (ListView) payment.findViewById(R.id.lstExtra);
        // Item 1 is the per-person snorkel set, priced by each ticked pax's age.
        extras.performItemClick(null, 1, 0);
        tick((ListView) payment.findViewById(R.id.lstInHouseExtra), 0);
        tick((ListView) payment.findViewById(R.id.lstInHouseExtra), 1);
        payment.btnAddAnotherExtraClick(null);
        // Adult 150 + child 100 = 250.
        assertEquals("250.0", text(payment, R.id.edtExtraAmount));
        // Item 2 is priced flat, here a count of 2.
        extras.performItemClick(null, 2, 0);
        ((EditText) payment.findViewById(R.id.edtFlatAmount)).setText("2");
        payment.btnAddAnotherExtraClick(null);
        // Two longtail boats at 1200 each add 2400: 250 + 2400 = 2650.
        assertEquals("2650.0", text(payment, R.id.edtExtraAmount));
        // Position 2 on each tour: the van on tour 0 (800) and the boat on tour 1 (1500), 2300
        // together.
        bookTransfers(payment, 2, 2);
        assertEquals("2300.0", text(payment, R.id.edtTransferAmount));
        proceedToPayment(payment);
        // tours 2700 + 5000, snorkel sets 150 + 100, two longtail boats 2400, van 800, boat 1500
        assertEquals("12650.00", text(payment, R.id.edtTotalAmount));

        ListView added = (ListView) payment.findViewById(R.id.lstInHouseDetail);
        added.performItemClick(null, 0, 0);
        // Tapping a pax asks for a room; the typed room is stored in that row's PAX_ROOM.
        answer("301");
        assertEquals("301", rowsOf(added).list.get(0).get("PAX_ROOM"));
        added.getOnItemLongClickListener().onItemLongClick(added, null, 1, 0);
        // The long press asks first, showing the row and the index it will delete.
        assertEquals("Item to be deleted:1:0", latestMessage());
        pressOk();
        // Emma's tour price (900) and snorkel set (100) go; the longtail boats stay
        assertEquals("11650.00", text(payment, R.id.edtTotalAmount));
        assertEquals(1, rowsOf(added).getCount());
    }

    @Test
    public void thePanelsStartClosedAndAnExtraIsReachedThroughItsHeaderWithoutACrash() throws Exception {
        TestServer.answer(server, "/api/api/TourSale/GetInHouseListForMobile", paxesAged("John Smith", 40));
        TourSalePaymentActivity payment = choose(openSearch(), 0);
        // Every panel is hidden when the payment screen opens.
        for (int panel : new int[]{R.id.lstInHouse, R.id.lstExtra, R.id.lstTransfer, R.id.edtNotes, R.id.lstPayment}) {
            assertFalse(payment.findViewById(panel).isShown());
        }
        payment.btnAddPaxClick(null);
        assertTrue(payment.findViewById(R.id.lstInHouse).isShown());
        addAllInHouse(payment, 1);
        payment.btnAddExtraClick(null);
        // Opening the extras panel closes the pax panel, so only one panel shows at a time.
        assertFalse(payment.findViewById(R.id.lstInHouse).isShown());
        ListView extras = (ListView) payment.findViewById(R.id.lstExtra);
        assertTrue(extras.isShown());
        extras.performItemClick(null, 1, 0);
        tick((ListView) payment.findViewById(R.id.lstInHouseExtra), 0);
        payment.btnAddAnotherExtraClick(null);
        // One adult on the per-person snorkel set gives 150.
        assertEquals("150.0", text(payment, R.id.edtExtraAmount));
    }

    @Test
    public void theCouponIsSpreadOverTheVouchersSoTheirTotalsAndPaymentLinesAddUpToWhatWasCharged() throws Exception {
        final TourSalePaymentActivity payment = chooseFor(paxesAged("John Smith", 40, "Emma Smith", 7), 2, 0, 1);
        proceedToPayment(payment);
        // tours 2700 + 5000, less a coupon of 10 EUR at 38.5, paid in cash
        ((EditText) payment.findViewById(R.id.edtCoupon)).setText("CP-2026-0042");
        payment.btnApplyClick(null);
        // 7700 - 385 = 7315, shown once the coupon reply is in.
        TestServer.waitUntil(() -> "7315.00".equals(text(payment, R.id.edtTotalAmount)));
        Intent print = payAndSend(payment, "7315", "Sale saved (1,2,)");

        // the coupon's 385 goes 135 and 250 by the tours' prices
        assertEquals("2565.00 THB", print.getStringExtra("GrandTotalDummy:0"));
        assertEquals("4750.00 THB", print.getStringExtra("GrandTotalDummy:1"));
        // Each voucher's payment line carries that voucher's own total, so the lines add up to
        // what was charged.
        assertTrue(print.getStringExtra("PaymentBoxDummy:0").contains(" 2565.00 THB"));
        assertTrue(print.getStringExtra("PaymentBoxDummy:1").contains(" 4750.00 THB"));
    }

    @Test
    public void discountsAndPaymentsInAnotherCurrencyMustSettleTheBalanceBeforeSending() throws Exception {
        final TourSalePaymentActivity payment = chooseFor(paxesAged("John Smith", 40, "Emma Smith", 7), 2, 0);
        payment.btnAddPaymentClick(null);
        // Adding a payment before the payment panel has loaded its currencies is refused with this
        // message.
        assertEquals("Please select currency", latestMessage());
        proceedToPayment(payment);
        assertEquals("2700.00", text(payment, R.id.edtTotalAmount));

        // a coupon of 10 EUR at 38.5, then 15 THB off by hand
        ((EditText) payment.findViewById(R.id.edtCoupon)).setText("CP-2026-0042");
        payment.btnApplyClick(null);
        // 2700 - 385 = 2315 once the coupon is applied.
        TestServer.waitUntil(() -> "2315.00".equals(text(payment, R.id.edtTotalAmount)));
        ((EditText) payment.findViewById(R.id.edtDiscount)).setText("15");
        payment.btnApplyClick(null);
        // The hand discount of 15 is applied on top: 2315 - 15 = 2300, and the total discount is
        // 385 + 15 = 400.
        assertEquals("2300.00", text(payment, R.id.edtTotalAmount));
        assertEquals("400.00", text(payment, R.id.edtTotalDiscount));

        // a payment added by mistake is deleted
        EditText amount = (EditText) payment.findViewById(R.id.edtPaymentAmount);
        amount.setText("100");
        payment.btnAddPaymentClick(null);
        assertEquals("100.00", text(payment, R.id.edtPaid));
        ListView paid = (ListView) payment.findViewById(R.id.lstPayment);
        // Long-pressing the payment row asks to delete it; OK takes it off and paid goes back to
        // 0.
        paid.getOnItemLongClickListener().onItemLongClick(paid, null, 1, 0);
        pressOk();
        assertEquals("0.00", text(payment, R.id.edtPaid));

        // paid in euros, in two goes that make one row
        Spinner currencies = (Spinner) payment.findViewById(R.id.cmbPaymentCurrency);
        // Currency item 2 is the euro, converted at 38.5.
        currencies.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        amount.setText("40");
        payment.btnAddPaymentClick(null);
        // 40 EUR x 38.5 = 1540 THB paid, leaving 2300 - 1540 = 760.
        TestServer.waitUntil(() -> "1540.00".equals(text(payment, R.id.edtPaid)));
        assertEquals("760.00 THB", text(payment, R.id.edtBalance));
        // Send stays off while a balance remains.
        assertFalse(payment.findViewById(R.id.btnPrintVoucherAndSend).isEnabled());
        amount.setText("19.74");
        payment.btnAddPaymentClick(null);
        // 19.74 x 38.5 = 759.99, so the euros paid come to 2299.99.
        TestServer.waitUntil(() -> "2299.99".equals(text(payment, R.id.edtPaid)));
        // Two euro payments are merged into one row of 59.74 EUR.
        assertEquals(1, rowsOf(paid).getCount());
        assertTrue(payment.findViewById(R.id.btnPrintVoucherAndSend).isEnabled());

        payment.btnPrintVoucherAndSendClick(null);
        TestServer.waitUntil(() -> "Sale saved (1,)".equals(latestMessage()));
        // This sale is sent without a duplicate-pax question, so the saved message comes straight
        // after the send.
        String form = TestServer.request(server, "/api/api/TourSale/SaveMobileSale").getBody().readUtf8();
        JsonObject sale = JsonParser.parseString(URLDecoder.decode(form.substring("data=".length()), "UTF-8")).getAsJsonObject();
        JsonObject multiSale = sale.getAsJsonObject("MultiSale");
        assertEquals(15, multiSale.get("ManualDiscount").getAsDouble(), 0.001);
        assertEquals(385, multiSale.get("CouponAmount").getAsDouble(), 0.001);
        // The coupon goes with the id the server gave for it, 55.
        assertEquals(55, multiSale.get("CouponId").getAsInt());
        assertEquals(2299.99, multiSale.get("PaidAmount").getAsDouble(), 0.001);
        assertEquals(1, sale.getAsJsonArray("Payments").size());
        JsonObject euros = sale.getAsJsonArray("Payments").get(0).getAsJsonObject();
        assertEquals("2", euros.get("CurrencyId").getAsString());
        assertEquals(59.74, euros.get("PaymentAmount").getAsDouble(), 0.001);
        // The euro payment records THB, the sale's currency, as the currency it was converted to.
        assertEquals("THB", euros.get("ConvertedCurrency").getAsString());
    }

    @Test
    public void aPromotionChosenOnTheSearchIsAppliedByTheServerAndSentWithTheSale() throws Exception {
        TestServer.answer(server, "/api/api/TourSale/GetInHouseListForMobile", paxesAged("John Smith", 40, "Emma Smith", 7));
        TourSaleSearchActivity search = openSearch();
        final Spinner promotions = (Spinner) search.findViewById(R.id.cmbPromotionTour);
        // no request for half a second, the replies handled
        TestServer.settle(server, 25);
        promotions.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        final TourSalePaymentActivity payment = choose(search, 0);
        addAllInHouse(payment, 2);
        proceedToPayment(payment);
        // The server's promotion takes 270 off 2700, giving 2430.
        TestServer.waitUntil(() -> "2430.00".equals(text(payment, R.id.edtTotalAmount)));
        assertEquals("270.00", text(payment, R.id.edtTotalDiscount));
        // The promotion request carries the chosen promotion id and, per tour, its plan, amount
        // and counts of adults and children.
        String form = TestServer.request(server, "/api/api/TourSale/ApplyPromotionMobile").getBody().readUtf8();
        JsonObject asked = JsonParser.parseString(URLDecoder.decode(form.substring("data=".length()), "UTF-8")).getAsJsonObject();
        assertEquals(9, asked.get("PromotionId").getAsInt());
        JsonObject tour = asked.getAsJsonArray("tours").get(0).getAsJsonObject();
        assertEquals(7001, tour.get("PlanId").getAsInt());
        assertEquals(2700, tour.get("TourAmount").getAsDouble(), 0.001);
        assertEquals(1, tour.get("Adl").getAsInt());
        assertEquals(1, tour.get("Chd").getAsInt());

        Intent print = payAndSend(payment, "2430", "Sale saved (1,)");
        // The discount and the reduced total both appear on the voucher.
        assertEquals("270.00 THB", print.getStringExtra("DiscountDummy:0"));
        assertEquals("2430.00 THB", print.getStringExtra("GrandTotalDummy:0"));
        form = TestServer.request(server, "/api/api/TourSale/SaveMobileSale").getBody().readUtf8();
        JsonObject sale = JsonParser.parseString(URLDecoder.decode(form.substring("data=".length()), "UTF-8")).getAsJsonObject();
        assertEquals(9, sale.getAsJsonObject("MultiSale").get("PromotionId").getAsInt());
        // The sale is sent with the promotion id and the total before the discount, 2700.
        assertEquals(2700, sale.getAsJsonObject("MultiSale").get("TotalAmount").getAsDouble(), 0.001);
    }

    @Test
    public void aTypedInPaxTakesItsAgeGroupFromTheBirthdayAndTheSearchsHotel() throws Exception {
        // The birthday is replaced by one in a slash form that the yyyy-MM-dd reading cannot
        // parse, which shows the invalid-date message while the pax is still added.
        TourSalePaymentActivity payment = chooseFor(paxesAged("Tom Hill", 40).replaceFirst("\"Birthdate\":\"[^\"]*\"", "\"Birthdate\":\"14/03/1986\""), 1, 0);
        assertEquals("Invalid Date for Birthday", latestMessage());

        payment.btnManuelClick(null);
        Intent typeIn = shadowOf(payment).getNextStartedActivityForResult().intent;
        // The form receives the child age limit as the double extra "childage2", 11 here.
        assertEquals(11.0, typeIn.getDoubleExtra("childage2", 0), 0);
        AddPaxActivity addPax = Robolectric.buildActivity(AddPaxActivity.class, typeIn).setup().get();
        ((EditText) addPax.findViewById(R.id.txtName)).setText("Al");
        addPax.findViewById(R.id.btnAddPax).performClick();
        // A name of two characters is refused; at least three are needed.
        assertEquals("At least 3 characters allowed for Name Field", latestMessage());
        // an adult needs a gender; a child of seven does not
        ((EditText) addPax.findViewById(R.id.txtName)).setText("Leo Garcia");
        addPax.findViewById(R.id.btnAddPax).performClick();
        // With no birthday set the pax counts as an adult, and an adult needs a gender.
        assertEquals("Please Choose Gender", latestMessage());
        // Forty days past the birthday and seven years back gives a child of seven, who needs no
        // gender.
        Calendar born = daysFromNow(-40);
        born.add(Calendar.YEAR, -7);
        pickDates(addPax, R.id.dtBirthday, born);
        // The hotel list is awaited so the typed-in pax gets the search's hotel 101.
        TestServer.waitUntil(() -> ((Spinner) addPax.findViewById(R.id.cmbHotel)).getCount() > 1);
        addPax.findViewById(R.id.btnAddPax).performClick();
        Intent typed = shadowOf(addPax).getResultIntent();
        assertEquals("CHD", typed.getStringExtra("agegroup"));
        assertEquals("101", typed.getStringExtra("hotel"));
        for (int[] ageAndGroup : new int[][]{{2, 'T'}, {1, 'I'}, {12, 'A'}}) {
            AddPaxActivity another = Robolectric.buildActivity(AddPaxActivity.class, typeIn).setup().get();
            ((EditText) another.findViewById(R.id.txtName)).setText("Ana Garcia");
            ((Spinner) another.findViewById(R.id.lstGender)).setSelection(2);
            Calendar birthday = daysFromNow(-40);
            birthday.add(Calendar.YEAR, -ageAndGroup[0]);
            pickDates(another, R.id.dtBirthday, birthday);
            another.findViewById(R.id.btnAddPax).performClick();
            assertEquals((char) ageAndGroup[1], shadowOf(another).getResultIntent().getStringExtra("agegroup").charAt(0));
        }

        // the child, typed in without a room, is added; any panel then asks for a room
        shadowOf(payment).receiveResult(typeIn, Activity.RESULT_OK, typed);
        ListView added = (ListView) payment.findViewById(R.id.lstInHouseDetail);
        assertEquals("CHD", rowsOf(added).list.get(0).get("PAX_AGEGROUP"));
        payment.btnAddExtraClick(null);
        // Opening any panel is refused while a pax has no room.
        assertEquals("Please enter room for any of the paxes", latestMessage());
    }

    @Test
    public void searchNeedsAHotelAndShowsBothPoolsAndContinuingNeedsATickedTourWithAPickUpTime() throws Exception {
        TourSaleSearchActivity search = startSearch();
        final Spinner hotels = (Spinner) search.findViewById(R.id.cmbHotel);
        TestServer.waitUntil(() -> hotels.getCount() > 1);
        search.btnSearchClick(null);
        // Searching before a hotel is chosen is refused with "Choose Hotel".
        assertEquals("Choose Hotel", latestMessage());
        search = openSearch();
        JsonArray found = foundTours();
        JsonObject pools = new JsonObject();
        pools.add("Havuz1", found);
        JsonArray promotionPool = new JsonArray();
        // found is the same array already put under "Havuz1", so removing its third tour for
        // "PromosyonHavuzu" leaves two tours in the first pool too.
        promotionPool.add(found.remove(2));
        pools.add("PromosyonHavuzu", promotionPool);
        TestServer.answer(server, "/api/api/TourSale/SearchTour", pools.toString());
        search.btnSearchClick(null);
        final ListView tours = (ListView) search.findViewById(R.id.lstTours);
        final ListView promotionTours = (ListView) search.findViewById(R.id.lstPromotionTours);
        // The promotion list gets an adapter only once the reply has been shown, so both lists are
        // filled by then.
        TestServer.waitUntil(() -> promotionTours.getAdapter() != null);
        assertEquals(2, rowsOf(tours).getCount());
        assertEquals("Phang Nga Sunset Dinner", rowsOf(promotionTours).list.get(0).get("TourName"));

        search.btnSelectAndContinueClick(null);
        // Continuing with no tour ticked is refused.
        assertEquals("Please select at least one tour", latestMessage());
        tick((ListView) search.findViewById(R.id.lstTours1), 1);
        search.btnSelectAndContinueClick(null);
        // A ticked tour without a pick-up time is refused as well, and no payment screen is
        // started.
        assertEquals("Please fill PickUpTime field of selected tour(s).", latestMessage());
        assertNull(nextStarted(search, TourSalePaymentActivity.class));

        // Both pools null gives the "No Option For You" message.
        TestServer.answer(server, "/api/api/TourSale/SearchTour", "{\"Havuz1\":null,\"PromosyonHavuzu\":null}");
        search.btnSearchClick(null);
        TestServer.waitUntil(() -> "No Option For You".equals(latestMessage()));
    }

    @Test
    public void aTickedTourIsListedOnceWhileFilteredAndThePromotionPoolKeepsTheToursExtrasAndDeletesTheLongPressedRow() throws Exception {
        TourSaleSearchActivity search = openSearch();
        search.btnSearchClick(null);
        final ListView tours = (ListView) search.findViewById(R.id.lstTours);
        TestServer.waitUntil(() -> tours.getAdapter() != null && rowsOf(tours).getCount() == 3);
        tick((ListView) search.findViewById(R.id.lstTours1), 0);
        ((EditText) search.findViewById(R.id.edtTour)).setText("Phi Phi");
        // Filtering by the typed name leaves one row, the ticked tour listed once.
        assertEquals(1, rowsOf(tours).getCount());
        // The tick survives the filter.
        assertTrue(rowsOf(tours).checkstatus.get(0));

        // the tour pool's Phi Phi Islands brings two extras, the promotion pool's tours none
        JsonArray found = null;
        // Reads the same search reply from the data file that foundTours reads.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data-sale.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("POST api/api/TourSale/SearchTour\t")) {
                found = JsonParser.parseString(line.substring(line.indexOf('\t') + 1)).getAsJsonArray();
            }
        }
        JsonObject pools = new JsonObject();
        JsonArray tourPool = new JsonArray();
        // The first tour alone goes to the tour pool; the rest go to the promotion pool.
        tourPool.add(found.remove(0));
        pools.add("Havuz1", tourPool);
        pools.add("PromosyonHavuzu", found);
        TestServer.answer(server, "/api/api/TourSale/SearchTour", pools.toString());
        search.btnSearchClick(null);
        final ListView promotionTours = (ListView) search.findViewById(R.id.lstPromotionTours);
        TestServer.waitUntil(() -> promotionTours.getAdapter() != null);
        // The static extras list holds the two extras of the tour pool's tour; the promotion tours
        // add none.
        assertEquals(2, TourSaleSearchActivity.allextrasJsonArray.size());
        // Long-press at position 1 asks to delete a promotion row; OK removes it and leaves one.
        promotionTours.getOnItemLongClickListener().onItemLongClick(promotionTours, null, 1, 0);
        pressOk();
        assertEquals(1, rowsOf(promotionTours).getCount());
        assertEquals("Phang Nga Sunset Dinner", rowsOf(promotionTours).list.get(0).get("TourName"));
    }

    @Test
    public void anOfflineSearchWithoutDownloadedToursSaysSoAndShowsTheToursPanelAgain() throws Exception {
        TourSaleSearchActivity search = openSearch();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search.btnSearchClick(null);
        // Searching offline with no downloaded tours shows a message that starts with "ERR".
        assertTrue(latestMessage(), latestMessage().startsWith("ERR"));
        // The progress view is hidden again and the tours panel shown, so the screen stays usable
        // after the failure.
        assertEquals(View.GONE, search.findViewById(R.id.login_progress).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.lytTours).getVisibility());
    }

    @Test
    public void aTypedInPaxKeepsTheSearchsHotelWhenTheHotelServiceGivesNothing() throws Exception {
        TourSalePaymentActivity payment = chooseFor(paxesAged("Tom Hill", 40), 1, 0);
        // Answered after the payment screen is built, so only the typed-in pax form gets the null
        // hotel list.
        TestServer.answer(server, "/api/api/TourSale/GetHotelsMobile", "null");
        payment.btnManuelClick(null);
        AddPaxActivity addPax = Robolectric.buildActivity(AddPaxActivity.class, shadowOf(payment).getNextStartedActivityForResult().intent).setup().get();
        // The form's hotel request is taken, then the server is let settle so its reply has been
        // handled before the pax is added.
        TestServer.request(server, "/api/api/TourSale/GetHotelsMobile");
        TestServer.settle(server, 25);
        ((EditText) addPax.findViewById(R.id.txtName)).setText("Leo Garcia");
        ((Spinner) addPax.findViewById(R.id.lstGender)).setSelection(1);
        addPax.findViewById(R.id.btnAddPax).performClick();
        // With no hotel list, the typed-in pax still keeps the search's hotel 101.
        assertEquals("101", shadowOf(addPax).getResultIntent().getStringExtra("hotel"));
    }
}
