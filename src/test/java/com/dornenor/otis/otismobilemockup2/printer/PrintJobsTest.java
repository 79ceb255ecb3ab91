/*
 * Drives the BtPrint4, BtPrint5 and BtPrint6 print screens end to end under Robolectric and reads
 * back the exact bytes they send. Each test builds a screen from an Intent carrying the extras its
 * caller would put there. It connects in one of three ways: choosing from DeviceListActivity,
 * typing an address, or Reconnect to an address already stored in PreferenceStore. It then clicks
 * Print and inspects the decoded label. The market and area keys are statics on
 * TourSaleSearchActivity that the screens read, so tearDown clears them to keep one test's choice
 * out of the next.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.TestServer;
import com.dornenor.otis.otismobilemockup2.TourSaleSearchActivity;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The print screens as their callers start them, printing to the host's Bluetooth stand-in: a
 * bonded device whose RFCOMM socket keeps the bytes written to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    /**
     * The one bonded device's address: choosePrinter expects it saved as DEVICEADDRESS, and
     * openConnected saves it there itself.
     */
    private static final String PRINTER = "00:11:22:AA:BB:CC";

    private Context context;
    private BluetoothAdapter adapter;
    /** What the app wrote to the printer's socket. */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be on and the device bonded, or the screens ask to enable Bluetooth and
        // the device list comes up empty.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("CPCL printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // the stand-in hands every RFCOMM connection the same socket: keep what is written to it
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Both write methods are overridden to copy into printed, so the stream never needs a
        // connected pipe reader, which an unconnected PipedOutputStream would demand before
        // accepting bytes.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
            }

            @Override
            public void write(int b) {
                printed.write(b);
            }
        });
    }

    @After
    public void tearDown() {
        // statics of the sale screens, which the print screen reads
        TourSaleSearchActivity.selectedMarketKey = null;
        TourSaleSearchActivity.selectedAreaKey = null;
    }

    private String printedText() {
        // ISO-8859-1 maps each byte to exactly one char, so the text matches the bytes one for one
        // whatever encoding the screen used.
        return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** The bytes sent are a CPCL label holding every value, with no placeholder left. */
    private void assertPrinted(String... values) {
        String out = printedText();
        // The label must open with the CPCL "! 0 200 200 " header; the whole output is the failure
        // message so a mismatch shows what was sent.
        assertTrue(out, out.startsWith("! 0 200 200 ") && !out.contains("Dummy"));
        for (String value : values) {
            assertTrue(value + " in\n" + out, out.contains(value));
        }
    }

    /** "Select Printer": the device list shows the bonded printer, a tap connects to it. */
    private void choosePrinter(final BtPrint5 screen) throws Exception {
        screen.findViewById(R.id.button_scan).performClick();
        // The scan button starts DeviceListActivity for a result. Robolectric only records that
        // start, so the test builds the list from the same intent, taps the first row and hands
        // its result back by hand.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), scan.intent.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, scan.intent).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.lstDevices);
        // Each row reads the device name, a newline, then its address.
        assertEquals("CPCL printer\n" + PRINTER, devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(screen).receiveResult(scan.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Connecting finishes after the result is handled, so the test waits for the button label
        // to change before going on.
        waitConnected(screen);
        // Choosing a device stores its address, which is what later lets Reconnect work without a
        // new choice.
        assertEquals(PRINTER, PreferenceStore.getVariable(context, "DEVICEADDRESS"));
    }

    private static void waitConnected(final BtPrint5 screen) throws Exception {
        final Button connect = (Button) screen.findViewById(R.id.buttonConnect);
        // The connect button's label switching to "disconnect" is the sign of a finished
        // connection that every connect path here waits on.
        TestServer.waitUntil(() -> "disconnect".contentEquals(connect.getText()));
    }

    @Test
    public void tourVouchersArePrintedOnTheChosenPrinter() throws Exception {
        // The phone number preference is what later appears after "Your Info Guide Number:".
        PreferenceStore.setVariable(context, "phonenumber", "+66 81 555");
        // "3" is one of the keys the template test below counts as English-speaking.
        TourSaleSearchActivity.selectedMarketKey = "3";
        // as TourSalePaymentActivity.printVouchers builds it for a sale sent online
        Intent intent = new Intent(context, BtPrint5.class);
        intent.putExtra("PinDummy:0", "100234");
        intent.putExtra("InvoiceDateDummy:0", "20.05.2025");
        intent.putExtra("ConceptDummy:0", "Standard");
        intent.putExtra("TourDummy:0", "Phi Phi Islands Speedboat");
        intent.putExtra("TourIdDummy:0", 17);
        intent.putExtra("DateDummy:0", "20.05.2025");
        intent.putExtra("PickUpDummy:0", "07:30");
        intent.putExtra("PickupPointDummy:0", "Hotel lobby");
        intent.putExtra("TransferDummy:0", "NO");
        intent.putExtra("NameDummy:0", "John Smith");
        intent.putExtra("RoomDummy:0", "204 ");
        intent.putExtra("HotelDummy:0", "Patong Beach Hotel");
        intent.putExtra("OperatorDummy:0", "TUI");
        intent.putExtra("ResnoDummy:0", "R-5521");
        intent.putExtra("GrandTotalDummy:0", "3300.00 THB");
        intent.putExtra("NetTotalDummy:0", "3142.86 THB");
        intent.putExtra("DiscountDummy:0", "0.00 THB");
        // Box fields are separated by ';' and each box ends with '!'; the asserts find every
        // field, so each one reaches the label.
        intent.putExtra("TransferBoxDummy:0", "Private Transfer;Airport - Hotel;1 ADL 0 CHD 0 TDL 0 INF ;500.0 THB!");
        intent.putExtra("TourBoxDummy:0", "TourPax ;-;2 ADL 1 CHD 0 TDL 0 INF ;2500.0 THB!");
        intent.putExtra("ExtraBoxDummy:0", "Extra ;Snorkel set;Amount: 2;300.0 THB!");
        intent.putExtra("NotesBoxDummy:0", "Bring a towel");
        // Payment text uses <br> for its line breaks, and is printed under "Payment Detail".
        intent.putExtra("PaymentBoxDummy:0", "CASH    3300.00 THB<br>");
        intent.putExtra("RefundConditionsBoxDummy:0", "");
        intent.putExtra("AdultCountDummy:0", 2);
        intent.putExtra("ChildCountDummy:0", 1);
        BtPrint5 screen = Robolectric.buildActivity(BtPrint5.class, intent).setup().get();
        choosePrinter(screen);

        screen.findViewById(R.id.btnPrintFile).performClick();

        // The barcode carries the PIN with "TEST:" in front, and the conditions text follows the
        // voucher.
        assertPrinted("Voucher No: 100234", "Invoice Date: 20.05.2025", "Tour: Phi Phi Islands Speedboat",
                "Tour Date: 20.05.2025", "Pick Up Time: 07:30", "Pick Up Point: Hotel lobby", "Transfer: NO",
                "Name: John Smith", "Room: 204", "Hotel: Patong Beach Hotel", "Operator: TUI", "Res No: R-5521",
                "Concept: Standard", "Total: 3300.00 THB", "Discount: 0.00 THB",
                "Extra Snorkel set", "Amount: 2", "300.0 THB", "Private Transfer", "Airport - Hotel", "500.0 THB",
                "TourPax", "2 ADL 1 CHD 0 TDL 0 INF", "2500.0 THB", "Payment Detail", "CASH    3300.00 THB",
                "Your Info Guide Number:", "+66 81 555", "BARCODE 128 1 1 80 129 ", "TEST:100234", "EG ", "1/1",
                "FORM\r\nPRINT\r\n", "EXCURSION CONDITIONS");
    }

    @Test
    public void shopAppointmentVoucherIsPrintedOnATypedAddress() throws Exception {
        PreferenceStore.setVariable(context, "phonenumber", "+66 81 555");
        // as Ind. Shop Appointment New's Print builds it (the time and date are the views' text)
        Intent intent = new Intent(context, BtPrint4.class);
        // BtPrint4 keys carry no index suffix: one voucher per screen.
        intent.putExtra("ShopPhoneDummy", "+66 81 555");
        intent.putExtra("VoucherDummy", "IS-7781");
        intent.putExtra("PaxDummy", "2 ADL 1 CHD 0 TDL 0 INF ");
        // These two are put as CharSequence, not String, as a view's getText would give them; they
        // must still be printed.
        intent.putExtra("PickUpDummy", (CharSequence) new StringBuilder("10:15"));
        intent.putExtra("OperatorDummy", "Jet2");
        intent.putExtra("NameDummy", "Mary Jones");
        intent.putExtra("RoomDummy", "118");
        // The assert expects the line to end after "Phu", so a long hotel name is cut to fit.
        intent.putExtra("HotelDummy", "Kata Palm Resort and Spa Phuket Thailand");
        intent.putExtra("ConceptDummy", "FREE");
        intent.putExtra("ShopDateDummy", (CharSequence) new StringBuilder("21.5.2025"));
        intent.putExtra("PrintDateDummy", "20.05.2025");
        // Shop names are separated by '|'; each is printed on its own line after "Shops:" with a
        // leading space.
        intent.putExtra("JewelleryShopDummy", "Gem Gallery|Silk House|");
        BtPrint4 screen = Robolectric.buildActivity(BtPrint4.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edtRemoteDevice)).setText("001122AABBCC");
        // The typed twelve hex digits, without colons, are accepted as an address.
        screen.findViewById(R.id.buttonConnect).performClick();
        waitConnected(screen);

        screen.findViewById(R.id.btnPrintFile).performClick();

        assertPrinted("SHOP APPOINTMENT", "Voucher No: IS-7781", "Print Date: 20.05.2025",
                "Shop Date: 21.5.2025", "Pick Up Time: 10:15", "Concept: FREE", "Name: Mary Jones", "Room: 118",
                "Hotel: Kata Palm Resort and Spa Phu\n", "Operator: Jet2", "Pax: 2 ADL 1 CHD 0 TDL 0 INF",
                "Info Guide Phone: +66 81 555", "Shops:", " Gem Gallery\r\n", " Silk House\r\n", "FORM\r\nPRINT\r\n");
    }

    @Test
    public void zReportIsPrintedOnTheKeptPrinter() throws Exception {
        // as ZReportDetailActivity.printReport builds it
        Intent intent = new Intent(context, BtPrint6.class);
        // String.format pads each column to a fixed width; the asserts expect these padded strings
        // unchanged in the label, spaces included.
        intent.putExtra("ListView1Dummy", String.format("%8s %4s %9s %9s %9s %3s", "Tour", "CASH", "6600.00", "0.00", "6600.00", "THB") + "<br><br>");
        intent.putExtra("ListView2Dummy", String.format("%10s %10s %3s", "CASH", "6600.00", "THB") + "<br><br>");
        intent.putExtra("ListView3Dummy", String.format("%4s %10s %1s %9s %3s", "CASH", "Cancel", "1", "500.00", "THB") + "<br><br>");
        intent.putExtra("ListView4Dummy", String.format("%4s %4s %1s %9s %3s", "HTL", "CASH", "2", "0.00", "THB") + "<br><br>");
        intent.putExtra("CollectorDummy", "Somchai K.");
        intent.putExtra("CreatedUserDummy", "guide1");
        intent.putExtra("DateDummy", "20.05.2025 18:40");
        intent.putExtra("GuideDummy", "Ayse Guide");
        intent.putExtra("PinDummy", "Z-2025-0042");
        // BtPrint6 is a BtPrint5, so the same Reconnect path serves it.
        BtPrint6 screen = openConnected(BtPrint6.class, intent);

        screen.findViewById(R.id.btnPrintFile).performClick();

        assertPrinted("Z REPORT", "Z Report No: Z-2025-0042", "Report Date: 20.05.2025 18:40",
                "Guide: Ayse Guide", "Collector: Somchai K.", "Created By: guide1",
                "    Tour CASH   6600.00      0.00   6600.00 THB", "      CASH    6600.00 THB",
                "CASH     Cancel 1    500.00 THB", " HTL CASH 2      0.00 THB", "FORM\r\nPRINT\r\n");
    }

    /** Connects through "Reconnect" to the printer kept from an earlier choice. */
    private <T extends BtPrint5> T openConnected(Class<T> screenClass, Intent intent) throws Exception {
        // Storing the address before the screen is built is what enables Reconnect, as the next
        // assert checks.
        PreferenceStore.setVariable(context, "DEVICEADDRESS", PRINTER);
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        assertTrue(screen.findViewById(R.id.btnReconnect).isEnabled());
        screen.findViewById(R.id.btnReconnect).performClick();
        waitConnected(screen);
        return screen;
    }

    /** One minimal voucher, keys numbered i as the callers number them. */
    private static void putVoucher(Intent intent, int i, String pin) {
        intent.putExtra("PinDummy:" + i, pin);
        intent.putExtra("NameDummy:" + i, "Guest " + i);
        intent.putExtra("TourDummy:" + i, "City Tour");
    }

    @Test
    public void pinIsMarkedTestCopyAndOfflineAndEveryLabelIsCounted() throws Exception {
        // a reprint: My Tour Sale turns GetMobileVoucher's Record into extras and marks the PIN a copy
        Bundle record = ServiceHelper.arraytoBundle("{\"PinDummy:0\":\"1003\",\"NameDummy:0\":\"Guest 0\",\"TourDummy:0\":\"City Tour\"}");
        record.putString("PinDummy:0", "COPY: " + record.getString("PinDummy:0"));
        Intent intent = new Intent(context, BtPrint5.class).putExtras(record);
        // Excursion Sale's offline sale; a voucher flagged offline; a PIN already marked
        putVoucher(intent, 1, "OFL:1004");
        putVoucher(intent, 2, "1005");
        // Only voucher 2 gets the offline flag; voucher 1 is offline through its "OFL:" PIN
        // instead.
        intent.putExtra("OfflineDummy:2", "1");
        putVoucher(intent, 3, "TEST:1006");
        BtPrint5 screen = openConnected(BtPrint5.class, intent);

        screen.findViewById(R.id.btnPrintFile).performClick();

        // Splitting on the title yields the text before the first label plus one part per label:
        // 1+4 = 5.
        String[] labels = printedText().split("EXCURSION VOUCHER");
        assertEquals(5, labels.length);
        // Per voucher, what "Voucher No:" shows and what the barcode holds. "COPY: " stays only in
        // the barcode. An "OFL:" PIN or the offline flag shows "OFL:" but not in the barcode. A
        // PIN already starting with "TEST:" is shown without it and is not prefixed again.
        String[][] expected = {{"1003", "TEST:COPY: 1003"}, {"OFL:1004", "TEST:1004"}, {"OFL:1005", "TEST:1005"}, {"1006", "TEST:1006"}};
        for (int i = 0; i < 4; i++) {
            String label = labels[i + 1];
            assertTrue(label, label.contains("Voucher No: " + expected[i][0] + "\n"));
            assertTrue(label, label.contains("BARCODE 128 1 1 80 129 ") && label.contains(" " + expected[i][1] + "\r\n"));
            // Names confirm the labels come out in index order, each numbered i+1 of 4.
            assertTrue(label, label.contains("Name: Guest " + i) && label.contains(" " + (i + 1) + "/4\r\n"));
        }
    }

    @Test
    public void thBuildPrintsItsTemplateThenTheConditionsOfTheMarket() throws Exception {
        Intent intent = new Intent(context, BtPrint5.class);
        putVoucher(intent, 0, "2001");
        BtPrint5 screen = openConnected(BtPrint5.class, intent);
        Button print = (Button) screen.findViewById(R.id.btnPrintFile);
        String[] english = {"56", "3", "4", "9", "11", "15", "17", "20", "24", "34", "40"};
        // The empty key and null both fall with the non-English keys.
        String[] other = {"1", "2", "5", "14", "", null};
        for (String[] keys : new String[][]{english, other}) {
            for (String key : keys) {
                TourSaleSearchActivity.selectedMarketKey = key;
                // Output is cleared so each key's label is checked alone.
                printed.reset();
                // Print is switched on again before every click so each key reaches the print
                // path, whatever state the previous print left the button in.
                print.setEnabled(true);
                print.performClick();
                String out = printedText();
                int conditions = out.indexOf("EXCURSION CONDITIONS");
                assertTrue(out, out.startsWith("! 0 200 200 ") && out.indexOf("EXCURSION VOUCHER") < conditions);
                // THEnExcRc.prn is the English-speaking markets' text; THAllExcRc.prn adds the line below
                assertEquals(key, keys == english, !out.contains("who can explain them in your language."));
                // The conditions part ends with bare line feeds, unlike the CRLF the builder
                // writes, so that text is sent with its own line endings.
                assertTrue(out, out.substring(conditions).endsWith("FORM\nPRINT\n"));
            }
        }
    }

    @Test
    public void bluetoothStatesAreShown() throws Exception {
        Intent intent = new Intent(context, BtPrint5.class);
        putVoucher(intent, 0, "3001");

        // switched off: Android is asked to switch it on; refused, the screen closes
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, building the screen starts Android's enable request.
        BtPrint5 screen = Robolectric.buildActivity(BtPrint5.class, intent).setup().get();
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Refusing that request shows a toast and finishes the screen.
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("bt not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // on, but no printer connected: nothing is sent and the screen closes
        shadowOf(adapter).setEnabled(true);
        screen = Robolectric.buildActivity(BtPrint5.class, intent).setup().get();
        screen.findViewById(R.id.btnPrintFile).performClick();
        // Running the main looper's queue lets the posted toast and finish happen before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please connect first!:Error", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // With no connection, not a byte reached the socket.
        assertEquals(0, printed.size());

        // no paired printer: the device list says so
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // The device list works when started without an intent; with no bonded devices it shows no
        // rows and a "No paired devices" title.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.lstDevices)).getCount());
        assertTrue(((TextView) list.findViewById(R.id.txtDeviceListTitle)).getText().toString().startsWith("No paired devices"));

        // no Bluetooth at all
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With support off the screen gets no adapter and reports it in a toast.
        Robolectric.buildActivity(BtPrint5.class, intent).setup();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTypedAddressMustBeAnUppercaseMac() throws Exception {
        Intent intent = new Intent(context, BtPrint5.class);
        putVoucher(intent, 0, "4001");
        BtPrint5 screen = Robolectric.buildActivity(BtPrint5.class, intent).setup().get();
        EditText address = (EditText) screen.findViewById(R.id.edtRemoteDevice);
        // The address field starts with the placeholder text, which is itself rejected.
        assertEquals("defaultaddress", address.getText().toString());
        // Rejected forms: the placeholder, lowercase hex, eleven digits, and dash separators. Each
        // gives the same toast and leaves the button at "connect".
        for (String typed : new String[]{"defaultaddress", "001122aabbcc", "00112233AAB", "00-11-22-AA-BB-CC"}) {
            ShadowToast.reset();
            address.setText(typed);
            screen.findViewById(R.id.buttonConnect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(typed, "Invalid BT MAC address:Information", ShadowToast.getTextOfLatestToast());
            assertEquals("connect", ((Button) screen.findViewById(R.id.buttonConnect)).getText().toString());
        }
        // twelve hex digits get their colons
        address.setText("001122AABBCC");
        // Twelve uppercase hex digits are accepted, and colons are put between the pairs.
        screen.findViewById(R.id.buttonConnect).performClick();
        waitConnected(screen);
        // pressed again, it disconnects
        screen.findViewById(R.id.buttonConnect).performClick();
        // The same button disconnects at once, and its label returns to "connect".
        assertEquals("connect", ((Button) screen.findViewById(R.id.buttonConnect)).getText().toString());
    }

    @Test
    public void grBuildTakesTheRegionalTemplateOfTheWholeAreaKey() throws Exception {
        // The version name is changed on the package info the screen reads, making this a GR
        // build.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.8.2.UAT.GR";
        Intent intent = new Intent(context, BtPrint5.class);
        putVoucher(intent, 0, "5001");
        BtPrint5 screen = openConnected(BtPrint5.class, intent);
        Button print = (Button) screen.findViewById(R.id.btnPrintFile);
        // area 2 is in no list; 3, 62 and 32 are each in one, and inside other keys of the others
        String[][] areaAndTemplate = {{"2", "tourvoucher111.prn"}, {"3", "tourvouchergr1crete.prn"},
                {"62", "tourvouchergr3kos.prn"}, {"32", "tourvouchergr2rhodes.prn"}};
        for (String[] area : areaAndTemplate) {
            TourSaleSearchActivity.selectedAreaKey = area[0];
            print.setEnabled(true);
            print.performClick();
            // demoFile holds the template chosen for the area. Area 2 falls back to
            // tourvoucher111.prn, and 3 and 32 each get their own file, so keys are compared whole
            // rather than by containment.
            assertEquals(area[0], area[1], screen.demoFile);
        }
    }
}
