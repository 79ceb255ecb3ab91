/*
 * Connects to a Bluetooth printer through BluetoothPrintService and prints one or more voucher
 * labels from data carried in the launching intent's extras. onCreate wires the buttons. The print
 * button copies each indexed group of extras ("NameDummy:0", "NameDummy:1", …) into shared fields
 * and calls printFile once per group. printFile picks a template by the app version suffix, swaps
 * placeholder tokens, appends blocks built by LabelBuilder, sets the label height and writes the
 * bytes, followed by an optional conditions file. Connection events come back as Messages to
 * messageHandler, and printService is rebuilt in onStart/onResume and dropped in onStop/onDestroy.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenor.otis.otismobilemockup2.ExpandableMenuActivity;
import com.dornenor.otis.otismobilemockup2.IndividualShopSalesNewActivity;
import com.dornenor.otis.otismobilemockup2.TourSaleSearchActivity;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BtPrint5  extends Activity
{
	/**
	 * Null until setupPrintService runs. It is reset to null in onStop and onDestroy.
	 */
	BluetoothPrintService printService		= null;
	/**
	 * Assigned in onCreate only when the intent carries extras; addLog appends to it and scrolls
	 * it.
	 */
	TextView logView 						= null;
	Button exitButton    					= null;
	Button scanButton 						= null;
	Button extraButton 						= null;
	Button connectButton;
	Button printButton;
	private EditText remoteAddressField;
	/**
	 * Created in setupPrintService; messageHandler adds the text of sent and received bytes to it
	 * and clears it when a connection is made.
	 */
	private ArrayAdapter<String> deviceAdapter;
	private Button reconnectButton;
	/**
	 * Default template asset name. printFile overwrites it for the GR, UAE, EG and ES version
	 * suffixes, and onActivityResult (request codes 3 and 4) can also set it. A value beginning
	 * with "/" is read as a plain file path rather than an asset.
	 */
	String demoFile 						= "tourvoucher111.prn";
	/**
	 * Set by loadPrintFileDescriptions; stays null if demofiles.xml cannot be opened, which is why
	 * onActivityResult checks it before use.
	 */
	PrintFileParser printFileParser 		= null;
	/**
	 * Filled from the "device_name" entry of a what==4 message; null until the first connection,
	 * so earlier log lines print "null".
	 */
	private String connectedDeviceName 		= null;
	// variables to pass to demo file:
	String pin;
	/**
	 * Each of these fields is reset to "" and refilled for every label by the print button loop
	 * before printFile reads them. printFile also shortens guestName, hotel and tour and may blank
	 * discount and discountUae in place, so the values hold only for the current label.
	 */
	String operator;
	String pickUp;
	String pinWithPrefix;
	String pinWithoutOffline;
	String invoiceDate;
	String guestName;
	String room;
	String hotel;
	String concept;
	String tour = "";
	String tourId = "";
	String tourDate = "";
	String pickupPoint = "";
	String transfer = "";
	String resNo = "";
	String saleDate = "";
	String grandTotal = "";
	private String netTotal = "";
	private String vat = "";
	String grandTotalUae = "";
	private String netTotalUae = "";
	private String vatUae = "";

	String refundConditions = "";
	String adultCount = "";
	String childCount = "";
	String discount = "";
	String discountUae = "";
	/**
	 * Each box string holds entries separated by "!", with at least four ";"-separated fields per
	 * entry, as split in printFile.
	 */
	String transferBox = "";
	String extraBox = "";
	String tourBox = "";
	String notesBox = "";
	String paymentBox = "";
	/**
	 * When non-empty, the first 12 characters are a fixed prefix and the rest is parsed as the
	 * starting ticket counter.
	 */
	String portAventuraNumber = "";

	ArrayList<PrintFileDetails> printFileDescriptions;
	/**
	 * Stop a chooser activity from being started twice; each flag is raised before launch and
	 * cleared in onActivityResult whatever the result code.
	 */
	boolean deviceListOpen = false, fileBrowserOpen = false, demoFileSelectOpen = false;


	/**
	 * Set in onCreate only when extras are present; it stays null on a device without a Bluetooth
	 * adapter, and onStart skips all setup then.
	 */
	BluetoothAdapter bluetoothAdapter=null;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * activity, so these callbacks can touch views. msg.what codes: 1 state change, 2 bytes read,
	 * 3 bytes written, 4 device name, 5 toast text, 6 info.
	 */
	private final Handler messageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					Log.i("btprint", "handleMessage: MESSAGE_STATE_CHANGE: " + msg.arg1);
					// handleState runs first and sets the connect button text; the switch below
					// only adds log lines. For the connecting state, both add "connecting...", so
					// it is logged twice.
					handleState(msg.arg1);
					switch (msg.arg1)
					{
						case BluetoothPrintService.STATE_CONNECTED:
							addLog("connected to: " +  connectedDeviceName);
							// Messages shown before the connection are dropped once it is made.
							deviceAdapter.clear();
							Log.i("btprint", "handleMessage: STATE_CONNECTED: " +  connectedDeviceName);
							break;
						case BluetoothPrintService.STATE_CONNECTING:
							addLog("connecting...");
							Log.i("btprint", "handleMessage: STATE_CONNECTING: " +  connectedDeviceName);
							break;
						case 1:
							addLog("connection ready");
							Log.i("btprint", "handleMessage: STATE_LISTEN");
							break;
						case BluetoothPrintService.STATE_NONE:
							addLog("STATE_NONE");
							Log.i("btprint", "handleMessage: STATE_NONE: not connected");
							break;
						case BluetoothPrintService.STATE_DISCONNECTED:
							addLog("disconnected");
							Log.i("btprint", "handleMessage: STATE_DISCONNECTED");
							break;
					}
					break;
				case 3:
					// The whole written buffer is decoded with the platform default charset.
					byte[] writeBuf = (byte[]) msg.obj;
					// construct a string from the buffer
					String writeMessage = new String(writeBuf);
					deviceAdapter.add("Me:  " + writeMessage);
					break;
				case 2:
					// Only the first arg1 bytes of the read buffer are valid, so the decode stops
					// there.
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					deviceAdapter.add(connectedDeviceName + ":  " + readMessage);
					addLog("recv>>>" + readMessage);
					break;
				case 4:
					// save the connected device's name
					connectedDeviceName = msg.getData().getString("device_name");
					showToast(connectedDeviceName, "Connected");

					Log.i("btprint", "handleMessage: CONNECTED TO: " + msg.getData().getString("device_name"));
					// Sets the button text to "connect" after the device name arrives; a later
					// state message with STATE_CONNECTED switches it to "disconnect" through
					// handleState.
					updateConnectButton(false);
					break;
				case 5:
					showInfo(msg.getData().getString("toast"));
					Log.i("btprint", "handleMessage: TOAST: " + msg.getData().getString("toast"));
					addLog(msg.getData().getString("toast"));
					break;
				case 6:
					addLog(msg.getData().getString("info"));
					// The sender may put "info" as either a String or an int. When no text is
					// present, the int form is read, and Bundle.getInt gives 0 if that is absent
					// too.
					String infoText = msg.getData().getString("info");
					if (infoText == null || infoText.length() == 0) {
						infoText = String.format("int: %d", msg.getData().getInt("info"));
					}
					Log.i("btprint", "handleMessage: INFO: " + infoText);
					break;
			}
		}
	};

	/**
	 * Posts the toast to the UI thread, so it may be called from any thread; the text shown is
	 * name, a colon, then msg.
	 */
	private void showToast(final String name, final String msg)
	{
        runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
    			Toast.makeText(BtPrint5.this, name + ":" + msg, Toast.LENGTH_LONG).show();
            }
        });
	}
	
	@SuppressLint("ResourceType")
	private void setupPrintService() {
        // Initialize the array adapter for received and sent messages

        deviceAdapter = new ArrayAdapter<String>(this, R.id.edtRemoteDevice);
        Log.d("btprint", "setupComm()");
        // Handing messageHandler to the service is how every state, read, write and toast event
        // comes back to this activity.
        printService = new BluetoothPrintService(this, messageHandler);

        if(printService == null) {
        	Log.e("btprint", "btPrintService init() failed");
        }
    }
	
	/**
	 * readLine strips "\n", "\r" and "\r\n" endings, and a '\n' is then added after every line,
	 * including the last. So "A\r\nB" becomes "A\nB\n". The try-with-resources closes the reader
	 * and, with it, the given stream.
	 */
	public static String getFileContent(InputStream inputStream, String charset) throws IOException
	{
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset)))
		{
			final StringBuilder body = new StringBuilder();
			String       line;
			while ((line = reader.readLine()) != null)
			{
				body.append(line);

				// make sure line breaks are preserved
				body.append('\n');
			}

			return body.toString();
		}
	}

	/**
	 * On an IOException the error is logged and printFileParser and printFileDescriptions keep
	 * their earlier values; the stream is closed either way.
	 */
	void loadPrintFileDescriptions() {
    	InputStream is = null;
    	try {
    		is = getAssets().open("demofiles.xml");
     		printFileParser = new PrintFileParser(is);
    		printFileDescriptions = printFileParser.printFileList;
    	}
    	catch (IOException e) {
    		Log.e("btprint", "Exception in readPrintFileDescriptions: " + e.getMessage());
    	}
    	if (is != null) {
    		try {
    			is.close();
    		}
    		catch (IOException e) {
    		}
    	}
    }
    
    /**
     * Builds one label and sends it. The steps are: choose the template, replace its placeholder
     * tokens, add the LabelBuilder blocks and the notes bitmap, patch the height header, write,
     * then send a conditions file chosen by version and market. Reads the per-label fields set by
     * the print loop, and may call finish() when not connected, which ends the caller's loop
     * through isFinishing().
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	void printFile(int labelNo, int totalLabelCount) {
		if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("GR") && TourSaleSearchActivity.selectedAreaKey != null) {
			// Area keys are wrapped in commas so ",2," matches only key 2, not 12. The three area
			// checks are not exclusive. A key found in more than one list ends with the last match
			// (rhodes over kos over crete). The UAE, EG and ES checks below override any of them.
			String areaKey = "," + TourSaleSearchActivity.selectedAreaKey + ",";
			if (",1,3,4,5,6,7,8,9,10,11,12,13,14,15,16,27,28,29,30,31,33,34,35,36,37,98,99,100,101,".contains(areaKey)) {
				demoFile = "tourvouchergr1crete.prn";
			}
			if (",47,59,63,62,64,61,60,76,".contains(areaKey)) {
				demoFile = "tourvouchergr3kos.prn";
			}
			if (",23,24,32,38,39,82,17,22,18,21,19,20,25,26,32,83,".contains(areaKey)) {
				demoFile = "tourvouchergr2rhodes.prn";
			}
		}
		// Checked after the area selection, so these suffixes win. Because demoFile is a field,
		// whatever is chosen here also stays in place for later labels and calls.
		if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE")) {
			demoFile = "UAEAllVTemplate.prn";
		}
		if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG")) {
			demoFile = "EGAllVTemplate.prn";
		}
		if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES")) {
			demoFile = "tourvouchersp.prn";
		}

    	String filename = demoFile;
        // An empty name skips printing and only reports "no demo file".
        if (filename.length() > 0) {
            InputStream is;
            try {
	    		// A leading "/" marks a full path, as built from the file browser result in
	    		// onActivityResult case 4.
	    		if (filename.startsWith("/")) {
	    			is = new FileInputStream(filename);
	    			addLog("Using regular file: '" + filename + "'");
	    		} else {
		    		is = getAssets().open(filename);
		    		addLog("Using demo file: '" + filename + "'");
	    		}
	    		// ISO-8859-1 maps every byte to one char and back, so template bytes pass through
	    		// getFileContent and getBytes unchanged, apart from line endings.
	    		Charset iso8859_1 = Charset.forName("ISO-8859-1");
                // Every replacement value must be non-null or String.replace throws; the print
                // loop sets each field to "" before reading the extras. Token order matters where
                // one token contains another.
                String fileData = getFileContent(is, iso8859_1.name())
						.replace("PinDummy", pin)
						.replace("InvoiceDateDummy", invoiceDate)
						.replace("OperatorDummy", operator)
						.replace("PickUpDummy", pickUp);
				// Keeps only the text before the first "-", e.g. "ABC-2" prints as "ABC".
				if (guestName.contains("-")) {
					guestName = guestName.substring(0, guestName.indexOf("-"));
				}
				fileData = fileData.replace("NameDummy", guestName).replace("RoomDummy", room.trim());
				// Hotel is cut to 28 characters and tour to 25, presumably to fit their printed
				// fields. The fields themselves are overwritten.
				if (hotel.length() > 28) {
					hotel = hotel.substring(0, 28);
				}
				if (tour.length() > 25) {
					tour = tour.substring(0,25);
				}
				// The date token is matched with its leading space, so "InvoiceDateDummy" (already
				// replaced) and "PrintDateDummy" (replaced next) are not hit, since a letter
				// precedes "DateDummy" in both.
				fileData = fileData.replace("HotelDummy", hotel).replace("ConceptDummy", concept).replace("TourDummy", tour).replace("TourIdDummy", tourId).replace(" DateDummy", " " + tourDate);
				// Current device time in day-month-year form with dashes; printTime below is used
				// only in the ticket blocks.
				String printDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
				fileData = fileData.replace("PrintDateDummy", printDate);
				String printTime = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
				fileData = fileData.replace("PickupPointDummy", pickupPoint).replace("TransferDummy", transfer).replace("ResnoDummy", resNo).replace("GrandTotalDummy", grandTotal).replace("NetTotalDummy", netTotal).replace("VatDummy", vat)
						.replace("GrandTotalUAEDummy", grandTotalUae).replace("NetTotalUAEDummy", netTotalUae).replace("VatUAEDummy", vatUae);

				//Discount only on UAE version:
				if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE")) {
					// A trimmed discount beginning with "0.00 ", "0,00 " or "0 " counts as no
					// discount. The box token and the "Discount:" label are then removed and
					// discount is blanked. Otherwise the box token becomes printer commands whose
					// DiscountUAEDummy and DiscountDummy tokens are filled at the next replace.
					if (discount.trim().startsWith("0.00 ") || discount.trim().startsWith("0,00 ") || discount.trim().startsWith("0 ")) {
						//Situation without Discount:
						fileData = fileData.replace("DiscountBoxDummy", "");
						discount = "";
						fileData = fileData.replace("Discount:", "");
					} else {
						//Situation with Discount:
						fileData = fileData.replace("DiscountBoxDummy", "T 5 0 33 865 Discount:\n" + "T 7 0 247 865 DiscountUAEDummy\nT 7 0 247 894 DiscountDummy\n" +
								"BOX 241 890 546 920 1\nBOX 29 861 546 891 1\nL 241 861 241 891 1");
					}
				}
				// Only the "0.00 " form clears the second discount, and this runs for every
				// version.
				if (discountUae.trim().startsWith("0.00 ")) {
					discountUae = "";
				}
				// Must follow the DiscountBoxDummy replacement, since the inserted box text
				// carries these two tokens.
				fileData = fileData.replace("DiscountDummy", discount).replace("DiscountUAEDummy", discountUae);
				// Renames every "Grand Total" caption in the template, including any that a
				// replaced value introduced.
				fileData = fileData.replace("Grand Total", "Net Total");

					// Starting vertical value handed to LabelBuilder: 644 by default, 924 for UAE
					// and 684 for EG.
					int labelHeight = 644;
					if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE"))
						labelHeight += 280;
					if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG"))
						labelHeight += 40;

					LabelBuilder lb = new LabelBuilder(29, labelHeight);



					//Extra Box
					String[] entries = extraBox.split("!");
					// Splitting "" gives one empty entry, so an empty box adds nothing.
					// "a;b;c;d!e;f;g;h!" gives two calls, and the empty entry after the final "!"
					// is skipped. An entry with fewer than four fields throws
					// ArrayIndexOutOfBoundsException.
					for (int i = 0; i < entries.length; i++) {
						if (!entries[i].isEmpty()) {
							String[] fields = entries[i].split(";");
							lb.makeExtraBoxShrinked(fields[0], fields[1], fields[2], fields[3]);
						}
					}

				//Transfer Box
				entries = transferBox.split("!");
				// Transfer and tour entries use makeExtraBox; extra entries above use the shrunk
				// variant.
				for (int i = 0; i < entries.length; i++) {
					if (!entries[i].isEmpty()) {
						String[] fields = entries[i].split(";");
						lb.makeExtraBox(fields[0], fields[1], fields[2], fields[3]);
					}
				}

				//Tour Box
				entries = tourBox.split("!");
				for (int i = 0; i < entries.length; i++) {
					if (!entries[i].isEmpty()) {
						String[] fields = entries[i].split(";");
						lb.makeExtraBox(fields[0], fields[1], fields[2], fields[3]);
					}
				}

				//Payment Box
				lb.makeNotesBox(paymentBox, "Payment Detail");
				//Your Info Guide Number Box (above barcode)
					if (!ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE")) {
						// For non-UAE versions, a stored "phonenumber" preference adds its own box
						// after the always-added payment box.
						if (!PreferenceStore.getVariable(getApplicationContext(), "phonenumber").isEmpty())
							lb.makeNotesBox(PreferenceStore.getVariable(getApplicationContext(), "phonenumber"), "Your Info Guide Number:");
					}

				//Barcode
				if (!ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES")){
					// ES versions print no barcode. Elsewhere the barcode carries the PIN without
					// the "OFL:" prefix, and y moves down 32 after it.
					lb.printBarcode(pinWithoutOffline.trim());
					lb.y += 32;
				}

				//PortAventura Numbers
				if (!portAventuraNumber.isEmpty()) {
					// Stores start-1 so the loop's first increment prints the start value.
					// Example: a suffix of "0041" stores 40. With 2 adults and 1 child, tickets
					// 0041, 0042 and 0043 print and the preference ends at 43. Non-numeric counts
					// or suffix throw NumberFormatException, which the IOException handler here
					// does not catch.
					int cnt = Integer.valueOf(portAventuraNumber.substring(12))-1;
					PreferenceStore.setVariableInt(getApplicationContext(), "portaventuracounter", cnt);
					int totalPassengers = Integer.parseInt(adultCount) + Integer.parseInt(childCount);
					// The counter is read and written through the preference on each pass, so the
					// last number used persists.
					for (int i=0; i<totalPassengers; i++) {		//Print for each passenger
						cnt = PreferenceStore.getVariableInt(getApplicationContext(), "portaventuracounter");
						cnt++;
						PreferenceStore.setVariableInt(getApplicationContext(), "portaventuracounter", cnt);

						// The prefix plus the counter padded to four digits by %04d; a counter
						// above 9999 prints five digits.
						lb.printBarcode(portAventuraNumber.substring(0,12) + String.format("%04d", cnt), true, "Ticket Number:", 100, 96);
						lb.y += 32;
						String printDateTime = printDate + " " + printTime;
						// Two lines joined by "<br>", each with its value right-aligned in 16
						// characters by %16s.
						String portAventuraBox = String.format("%s %16s", "Ticket Number", portAventuraNumber.substring(0, 12) + String.format("%04d", cnt)) +"<br>";
						// The sale date from the extras if given, otherwise this print's date and
						// time.
						portAventuraBox += String.format("%s %16s", "Sale Date", saleDate.isEmpty() ? printDateTime : saleDate);
						lb.makeNotesBox(portAventuraBox, "PortAventura Ticket Detail");
					}
				}


				//NOTES:
				if (!notesBox.isEmpty()) {

					// Text scale for the notes bitmap: 3, or 3.5 for ES.
					float scale = 3;
					if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES")) scale = (float) 3.5;

					// Notes are drawn into a bitmap, shown in the on-screen preview image, and
					// appended to fileData as graphics at the builder's current x and y, not
					// through lb.
					Bitmap bmpObj = ServiceHelper.drawTextToBitmap(this, R.drawable.aa, notesBox, 0, scale);
					ImageView imgview = (ImageView) findViewById(R.id.imgRussian);
					try {
						imgview.setMinimumWidth(bmpObj.getWidth()+8);
						imgview.setMinimumHeight(bmpObj.getHeight()+8);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						imgview.setImageBitmap(bmpObj);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					fileData += ServiceHelper.extractGraphicsDataForCPCL(bmpObj, lb.x, lb.y);
					// Moves y past the bitmap plus a 15-dot gap; if the bitmap is null or its
					// height cannot be read, only the gap is added.
					if (bmpObj != null) {
						try {
							lb.y += bmpObj.getHeight()+15;
						} catch (Exception ex) {
							lb.y += 15;
							ex.printStackTrace();
						}
					} else {
						lb.y += 15;
					}
				}

				//Print 2/2 / 1 / 1 label
				lb.makeNotesBox((labelNo +1) + "/" + totalLabelCount, "", 7, false);
						
				//MAIN PRINT
				byte[] labelBytes = (fileData + lb.getPrintedData()).replace("! 0 200 200 3000 1", "! 0 200 200 " + lb.y + " 1").getBytes(iso8859_1);
					// The connection is checked only after the label is built. Without one, the
					// activity finishes, and the caller's loop sees isFinishing() and stops.
					if(printService.getState() != BluetoothPrintService.STATE_CONNECTED) {
	    				showToast("Please connect first!", "Error");
	    				finish();
	    				return;
	    			}	    				    		
					printService.write(labelBytes);

					// Conditions file sent after the label. The first matching branch wins, and
					// market keys are wrapped in commas as the area keys are. Example: TN with
					// market 2 gives "TNRuExcRc.prn", while TN with market 99 falls through to the
					// TN catch-all, "TRRuExcRc.prn". The last two branches test tourId and are
					// reached only when no version branch matched.
					String excFile = "";

					// UAE versions send no conditions file.
					if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE")) {
						excFile = "";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TH") && ",56,3,4,9,11,15,17,20,24,34,40,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "THEnExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TH")) {
						excFile = "THAllExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TN") && ",3,17,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TNEnExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TN") && ",2,6,7,8,13,16,26,31,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TNRuExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TN") && ",56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TNPlExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TN") && ",1,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TNTrExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TZ") && ",1,3,14,17,56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TZEnExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TZ") && ",2,6,7,8,13,16,26,31,40,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TZRuExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TZ") && ",56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TNPlExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TZ") && ",1,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TNTrExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG") && ",14,5,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "EGDeExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG") && ",2,4,6,7,13,16,26,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "EGRuExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG") && ",56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "EGPlExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("GR") && ",2,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "GRRuExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("GR") && ",56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "GRPlExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("GR") && ",14,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "GRDeExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("GR")) {
						excFile = "GRRuExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TN")) {
						excFile = "TRRuExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TZ")) {
						excFile = "TRRuExcRc.prn";
					} else if ((ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TR") || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")) && ",2,6,7,8,13,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TRRuExcRc.prn";
					} else if ((ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TR") || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")) && ",56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TRPlExcRc.prn";
					} else if ((ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TR") || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")) && ",14,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TRGerExcRc.prn";
					} else if ((ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TR") || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")) && ",3,17,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TREngExcRc.prn";
					} else if ((ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TR") || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")) && ",1,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "TRTrExcRc.prn";
					} else if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES") && ",56,".contains("," + TourSaleSearchActivity.selectedMarketKey + ",")) {
						excFile = "PolonyaKurallar.prn";
					} else if (",59,71,62,60,117,168,169,167,171,172,173,170,118,174,179,119,180,182,120,181,121,122,183,123,184,124,210,211,212,213,216,217,247,248,".contains("," + tourId + ",")) {
						excFile = "ESRuTicketRc.prn";
					} else if (",14,52,15,11,12,13,70,9,10,54,53,7,31,39,34,5,4,3,6,63,29,50,51,8,57,55,43,21,20,78,33,58,36,38,37,68,67,69,30,64,65,41,27,23,56,24,72,26,49,66,40,17,16,47,44,22,74,77,75,76,19,61,32,42,45,46,79,28,25,35,18,73,105,80,106,81,93,94,82,90,107,108,101,102,99,89,95,91,96,92,97,84,98,85,109,110,111,112,103,104,165,135,134,139,138,133,132,131,130,137,136,243,389,401,361,208,".contains("," + tourId + ",")) {
						excFile = "ESRuExcRc.prn";
					}



					// An empty name skips the second write. The file goes through getFileContent,
					// so its line endings become "\n".
					if (!excFile.isEmpty()) {
						is = getAssets().open(excFile);
						byte[] conditionsBytes = getFileContent(is, iso8859_1.name()).getBytes(iso8859_1);

						printService.write(conditionsBytes);
					}
					is.close();

				// The byte count covers the label only, not the conditions file.
				addLog("printed " + labelBytes.length + " bytes");
            }            	
            catch (IOException e) {
            	// Any failure to open the template or the conditions file ends here; in the second
            	// case the label has already been sent.
            	Log.e("btprint", "Exception in printFile: " + e.getMessage());
            	addLog("printing failed!");
            	showToast("Printing failed", "Error");	
            }
        } else {
        	// The early return leaves the caller's loop to go on to the next label.
        	addLog("no demo file");
			showToast("No demo file selected!", "Error");
        	return;
        }
        
    }

	/**
	 * Builds the service first if it is null, e.g. after onStop has cleared it. The result of
	 * connect arrives later as messages to messageHandler.
	 */
	void connectDevice(BluetoothDevice device) {
        if (device != null) {
        	addLog("connecting to " +  device.getAddress());
        	if(printService == null) {
        		setupPrintService();
        	}
        	printService.connect(device);
        } else {
        	addLog("unknown remote device!");
        }
	}

	/**
	 * Called both from messageHandler and directly by connectFromAddress after a manual stop. Only
	 * connected and disconnected change the button; the other states are just logged.
	 */
	void handleState(Integer state) {
		switch (state) {
		case BluetoothPrintService.STATE_CONNECTED:
			updateConnectButton(true);
			break;
		case BluetoothPrintService.STATE_DISCONNECTED:
			updateConnectButton(false);
			break;
		case BluetoothPrintService.STATE_NONE:
			addLog("state none");
			break;
		case BluetoothPrintService.STATE_CONNECTING:
			addLog("connecting...");
			break;
		case 1:
			addLog("listening...");
			break;
		default:
			addLog("unknown state var " + state.toString());
			break;
		}
	}
	
	void showInfo(String msg){
		showToast(msg, "Information");
	}
	
	/**
	 * The text mirrors connectFromAddress, which disconnects when connected and connects
	 * otherwise.
	 */
	void updateConnectButton(boolean isConnected) {
		if(isConnected) {
    		connectButton.setText("disconnect");
    	} else {
    		connectButton.setText("connect");
    	}
	}
	
	/**
	 * Touches logView, so it must run on the UI thread after onCreate has assigned the view.
	 */
	public void addLog(String s) {
        Log.d("btprint", s);
        logView.append(s + "\r\n");
        
        Integer scrollPos;
        
        try {
        	// Distance from the top of the text to the line past the last one, minus the view
        	// height. E.g. 20 lines of 30 px in a 400 px view gives 200, so the view scrolls to
        	// show the last line. getLayout() is null before the first layout, and the
        	// NullPointerException falls back to 0.
        	scrollPos = logView.getLayout().getLineTop(logView.getLineCount()) - logView.getHeight();
        } catch (NullPointerException e) {
        	scrollPos = 0;
        }
        if (scrollPos > 0) {
        	logView.scrollTo(0, scrollPos);
        } else {
        	logView.scrollTo(0, 0);
        }
    }
    
	/**
	 * Request code 1 is handled in onActivityResult case 1, which clears the flag again.
	 */
	void startDeviceScan() {
		if (!deviceListOpen) {
			deviceListOpen = true;
			startActivityForResult(new Intent(this, DeviceListActivity.class), 1);
		}
	}

	/**
	 * Click target for a view; it does the same as the back key.
	 */
	public void backPressed(View v) {
		onBackPressed();
	}

	//Menu - New Ind Shop Sale Button
	public void btnNewIndShopAppClick(View v) {
		startActivity(new Intent(getApplicationContext(), IndividualShopSalesNewActivity.class));
	}

	//Menu - New Tour Sale Button
	public void btnNewSaleClick(View v) {
		startActivity(new Intent(getApplicationContext(), TourSaleSearchActivity.class));
	}

	/**
	 * Acts as a toggle: an empty field does nothing, a live connection is stopped, and otherwise a
	 * connection is started to the typed address.
	 */
	void connectFromAddress() {
		// interpret MAC address string
		if(printService == null) {
    		setupPrintService();
    	}
		String address = remoteAddressField.getText().toString();
		BluetoothDevice rd = null;
		
		// The check sits after the service is created, so an empty field still leaves a service in
		// place.
		if (address.length() == 0) return;		
		
		// handleState is called directly because the manual stop posts no state message here.
		if(printService.getState() == BluetoothPrintService.STATE_CONNECTED) {
			printService.stop();
			handleState(BluetoothPrintService.STATE_DISCONNECTED);
			return;
		}
		// A 12-character address without colons gets a colon after every pair. "001122AABBCC"
		// becomes "00:11:22:AA:BB:CC". After the last pair j reaches 17, so no colon follows it.
		if (!address.contains(":") && (address.length() == 12)) {
			char[] c = new char[17];
			int j = 0;
			for (int i = 0; i < 12; i+=2) {
				address.getChars(i, i + 2, c, j);
				j+=2;
				if (j < 17)
					c[j++] = ':';
			}
			address = new String(c);
		}
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address; the
			// "defaultaddress" placeholder set in onCreate lands here.
			rd = bluetoothAdapter.getRemoteDevice(address);
		} catch (Exception e) {
			showInfo("Invalid BT MAC address");
		}
		if (rd != null) {
			addLog("connecting to " +  address);
        	printService.connect(rd);
        } else {
        	addLog("unknown remote device!");
        }	
	}
	
	/**
	 * Request codes: 1 device list, 2 Bluetooth enable, 3 template chooser, 4 file browser.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("btprint", "onActivityResult " + resultCode);

        switch (requestCode) {
        case 1:
        	addLog("onActivityResult: requestCode==REQUEST_CONNECT_DEVICE");
        	if (resultCode == Activity.RESULT_OK)
			{
				addLog("resultCode==OK");
				try
				{
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// The chosen address is saved so reconnect can reuse it.
					PreferenceStore.setVariable(getApplicationContext(), "DEVICEADDRESS", address);
					addLog("onActivityResult: got device=" + address);
					BluetoothDevice rd = bluetoothAdapter.getRemoteDevice(address);
					remoteAddressField.setText(rd.getAddress());
					addLog("onActivityResult: connecting device...");
					connectDevice(rd);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Cleared on every result, including cancel, so a scan can be started again.
			deviceListOpen = false;
        	break;
        case 3:
        	addLog("onActivityResult: requestCode==REQUEST_SELECT_DEMO_FILE");
        	if (resultCode == Activity.RESULT_OK) {
				addLog("resultCode==OK");
				try {
					// This local shadows the field; the field is set only after the details have
					// been looked up.
					String demoFile = data.getExtras().getString(FileSelectActivity.EXTRA_FILE_NAME);
					addLog("onActivityResult: got file=" + demoFile);
					if (printFileParser != null) {
						PrintFileDetails pfd = printFileParser.getPrintFileDetails(demoFile);
						addLog("printfile is:\n" + pfd.toString());
						showInfo("Demo File:\n" + pfd.toString());    					
					}
					this.demoFile = demoFile;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			demoFileSelectOpen = false;
        	break;
        case 4:
        	if (resultCode == Activity.RESULT_OK) {
        		String inputfile = data.getStringExtra("GetFileName");
        		String inputpath = data.getStringExtra("GetPath");
        		// Joins folder and name with exactly one "/", e.g. "/data" and "a.prn" give
        		// "/data/a.prn". printFile still replaces it for the GR, UAE, EG and ES versions.
        		if (!inputpath.endsWith("/")) inputpath += "/";
        		demoFile = inputpath + inputfile;
        		addLog("Filebrowser Result_OK: '" + demoFile + "'");
        	}
        	fileBrowserOpen = false;
			break;
			 case 2:
	            	addLog("requestCode==REQUEST_ENABLE_BT");
	    			// Without Bluetooth switched on the activity closes; with it, the print
	    			// service is set up.
	    			if (resultCode == Activity.RESULT_OK) {
	    				Log.i("btprint", "onActivityResult: resultCode==OK");
	    				Log.i("btprint", "onActivityResult: starting setupComm()...");
	    				setupPrintService();
	    			} else {
	    				Log.d("btprint", "onActivityResult: BT not enabled");
	    				Toast.makeText(this, "bt not enabled", Toast.LENGTH_SHORT).show();
	    				finish();
	    			}
	            	break;
 
        }
    }

	/**
	 * Opens the menu activity instead of the default finish of this one.
	 */
	@Override
	public void onBackPressed() {
		 startActivity(new Intent(getApplicationContext(), ExpandableMenuActivity.class));
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preview image is filled with a sample bitmap at scale 3; printFile replaces it with
        // the notes bitmap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btprint_main);
        Bitmap bmpObj = ServiceHelper.drawTextToBitmap(this, R.drawable.aa, "Hello Привет мир реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф реалзщгйф", 0, 3);
        ((ImageView) findViewById(R.id.imgRussian)).setImageBitmap(bmpObj);
        Bundle bundle;
        try {
        	bundle = this.getIntent().getExtras();
        } catch (Exception e) {
        	bundle = null;
        }
        // Everything below, including the print button and loadPrintFileDescriptions, is set up
        // only when the intent has extras. Without them, logView and the buttons stay null.
        if (bundle != null) {
		
	        logView = (TextView) findViewById(R.id.log);
	        logView.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			remoteAddressField = (EditText)findViewById(R.id.edtRemoteDevice);
	        // "defaultaddress" has 14 characters and no colons, so it is not reformatted, and
	        // connecting to it fails with the invalid-address message.
	        remoteAddressField.setText("defaultaddress");

	        reconnectButton = (Button) findViewById(R.id.btnReconnect);
	        // Reconnect is disabled until an address has been saved from the device list.
	        if (PreferenceStore.getVariable(getApplicationContext(), "DEVICEADDRESS").isEmpty() && reconnectButton != null) {
	        	reconnectButton.setEnabled(false);
	        }
	        
			connectButton = (Button)findViewById(R.id.buttonConnect);
	        connectButton.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
	        	{
					connectFromAddress();
	        	}
	        });
			
	        addLog("btprint2 started");
	        
	        // A null adapter only shows a toast; onStart then skips all Bluetooth setup.
	        bluetoothAdapter  =  BluetoothAdapter.getDefaultAdapter();
			if  (bluetoothAdapter  ==  null) {
				Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show(); 
			}
			exitButton = (Button)findViewById(R.id.button1);
	        exitButton.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
	        	{
	        		BtPrint5.this.finish();
	        	}
	        });
	        
	        scanButton = (Button)findViewById(R.id.button_scan);
	        scanButton.setOnClickListener(new View.OnClickListener()
	        {
	        	public void onClick(View v)
	        	{
	        		startDeviceScan(); 
	        	}
	        });
	        
			printButton = (Button)findViewById(R.id.btnPrintFile);
			// Copied to a final local so the click handler can read it.
			final Bundle printExtras = bundle;
			printButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					// The button is disabled at the start of a run, which blocks a second tap
					// while labels are sent, and enabled again at its end for a reprint.
					printButton.setEnabled(false);

					final Bundle bundle = printExtras;
					// number of consecutive labels; 20 when all 20 slots are filled
					int totalLabelCount = 20;
					// Counts labels up to the first missing index, e.g. keys for 0, 1 and 2 give
					// 3. This total is printed in each label's "n/total" box.
					for (int i = 0; i < 20; i++) {
						if (!bundle.containsKey("NameDummy:" + i)) {
							totalLabelCount = i;
							break;
						}
					}
					// Stops at the first missing index or once printFile has finished the
					// activity.
					for (int labelCount=0; labelCount < 20; labelCount++)
					{
						if (!bundle.containsKey("NameDummy:" + labelCount) || isFinishing()) break;
						//Extract data from bundle
						try {
							// Each field is reset before it is read so nothing carries over from
							// the previous label. toString() accepts any value type stored in the
							// extras.
							pickUp = ""; if (bundle.containsKey("PickUpDummy:" + labelCount)) pickUp = bundle.get("PickUpDummy:" + labelCount).toString();
							pinWithPrefix = ""; pin = ""; pinWithoutOffline = ""; if (bundle.containsKey("PinDummy:" + labelCount)) pinWithPrefix = bundle.get("PinDummy:" + labelCount).toString();
							// Test builds (version containing "UAT" or ending in "TS") add "TEST:"
							// unless the PIN already starts with "TEST".
							if (ServiceHelper.getApplicationVersion(getApplicationContext()).contains("UAT") || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")) {
								if (!pinWithPrefix.startsWith("TEST")) {
									pinWithPrefix = "TEST:" + pinWithPrefix;
								}
							}
								// A raw "123" in a test build marked offline becomes
								// "OFL:TEST:123"; then pin is "OFL:123" and pinWithoutOffline is
								// "TEST:123".
								if (bundle.containsKey("OfflineDummy:" + labelCount) && bundle.get("OfflineDummy:" + labelCount).toString().equals("1") && !pinWithPrefix.startsWith("OFL")) {
									pinWithPrefix = "OFL:" + pinWithPrefix;
								}
								pin = pinWithPrefix.replace("TEST:", "").replace("COPY:", "").trim();
								pinWithoutOffline = pinWithPrefix.replace("OFL:", "");
							invoiceDate = ""; if (bundle.containsKey("InvoiceDateDummy:" + labelCount)) invoiceDate = bundle.get("InvoiceDateDummy:" + labelCount).toString();
							operator = ""; if (bundle.containsKey("OperatorDummy:" + labelCount)) operator = bundle.get("OperatorDummy:" + labelCount).toString();
							guestName = ""; if (bundle.containsKey("NameDummy:" + labelCount)) guestName = bundle.get("NameDummy:" + labelCount).toString();
							room = ""; if (bundle.containsKey("RoomDummy:" + labelCount)) room = bundle.get("RoomDummy:" + labelCount).toString();
							hotel = ""; if (bundle.containsKey("HotelDummy:" + labelCount)) hotel = bundle.get("HotelDummy:" + labelCount).toString();
							concept = ""; if (bundle.containsKey("ConceptDummy:" + labelCount)) concept = bundle.get("ConceptDummy:" + labelCount).toString();

							refundConditions = ""; if (bundle.containsKey("RefundConditionsBoxDummy:" + labelCount)) refundConditions = bundle.get("RefundConditionsBoxDummy:" + labelCount).toString();
							adultCount = ""; if (bundle.containsKey("AdultCountDummy:" + labelCount)) adultCount = bundle.get("AdultCountDummy:" + labelCount).toString();
							childCount = ""; if (bundle.containsKey("ChildCountDummy:" + labelCount)) childCount = bundle.get("ChildCountDummy:" + labelCount).toString();

							tour = ""; if (bundle.containsKey("TourDummy:" + labelCount)) tour = bundle.get("TourDummy:" + labelCount).toString();
							tourId = ""; if (bundle.containsKey("TourIdDummy:" + labelCount)) tourId = bundle.get("TourIdDummy:" + labelCount).toString();
							tourDate = ""; if (bundle.containsKey("DateDummy:" + labelCount)) tourDate = bundle.get("DateDummy:" + labelCount).toString();
							pickupPoint = ""; if (bundle.containsKey("PickupPointDummy:" + labelCount)) pickupPoint = bundle.get("PickupPointDummy:" + labelCount).toString();
							transfer = ""; if (bundle.containsKey("TransferDummy:" + labelCount)) transfer = bundle.get("TransferDummy:" + labelCount).toString();
							resNo = ""; if (bundle.containsKey("ResnoDummy:" + labelCount)) resNo = bundle.get("ResnoDummy:" + labelCount).toString();
							saleDate = ""; if (bundle.containsKey("SaleDateDummy:" + labelCount)) saleDate = bundle.get("SaleDateDummy:" + labelCount).toString();
							grandTotal = ""; if (bundle.containsKey("GrandTotalDummy:" + labelCount)) grandTotal = bundle.get("GrandTotalDummy:" + labelCount).toString();
							netTotal = ""; if (bundle.containsKey("NetTotalDummy:" + labelCount)) netTotal = bundle.get("NetTotalDummy:" + labelCount).toString();
							vat = ""; if (bundle.containsKey("VatDummy:" + labelCount)) vat = bundle.get("VatDummy:" + labelCount).toString();
							grandTotalUae = ""; if (bundle.containsKey("GrandTotalUAEDummy:" + labelCount)) grandTotalUae = bundle.get("GrandTotalUAEDummy:" + labelCount).toString();
							netTotalUae = ""; if (bundle.containsKey("NetTotalUAEDummy:" + labelCount)) netTotalUae = bundle.get("NetTotalUAEDummy:" + labelCount).toString();
							vatUae = ""; if (bundle.containsKey("VatUAEDummy:" + labelCount)) vatUae = bundle.get("VatUAEDummy:" + labelCount).toString();
							discount = ""; if (bundle.containsKey("DiscountDummy:" + labelCount)) discount = bundle.get("DiscountDummy:" + labelCount).toString();
							discountUae = ""; if (bundle.containsKey("DiscountUAEDummy:" + labelCount)) discountUae = bundle.get("DiscountUAEDummy:" + labelCount).toString();
							transferBox = ""; if (bundle.containsKey("TransferBoxDummy:" + labelCount)) transferBox = bundle.get("TransferBoxDummy:" + labelCount).toString();
							extraBox = ""; if (bundle.containsKey("ExtraBoxDummy:" + labelCount)) extraBox = bundle.get("ExtraBoxDummy:" + labelCount).toString();
							tourBox = ""; if (bundle.containsKey("TourBoxDummy:" + labelCount)) tourBox = bundle.get("TourBoxDummy:" + labelCount).toString();
							notesBox = ""; if (bundle.containsKey("NotesBoxDummy:" + labelCount)) notesBox = bundle.get("NotesBoxDummy:" + labelCount).toString();
							paymentBox = ""; if (bundle.containsKey("PaymentBoxDummy:" + labelCount)) paymentBox = bundle.get("PaymentBoxDummy:" + labelCount).toString();

							portAventuraNumber = ""; if (bundle.containsKey("PortAventuraDummy:" + labelCount)) portAventuraNumber = bundle.get("PortAventuraDummy:" + labelCount).toString();

						} catch (Exception e) {
							// The message is shown and printFile still runs with whatever fields
							// were read before the failure.
							ServiceHelper.messagebox(BtPrint5.this, e.getMessage());
						}


						// Labels are sent one after another within this single click.
						printFile(labelCount, totalLabelCount);
					}
					printButton.setEnabled(true);
				}
			});

			// The demo file descriptions are loaded only on this extras-present path.
			new ActivityInitializer(this);
			// load demo file descriptions:
			loadPrintFileDescriptions();
        }
    }

    /**
     * Stops any connection and drops the service.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (printService != null) {
    		printService.stop();
    		printService = null;
    	}
		Log.e("btprint", "--- ON DESTROY ---");
    }

    @Override
    protected void onNewIntent(Intent intent) {    
    	super.onNewIntent(intent);

    }

    /**
     * Only logs; the connection is kept while paused.
     */
    @Override
	public synchronized void onPause() {
		super.onPause();
		Log.e("btprint", "- ON PAUSE -");
	}

    /**
     * Rebuilds the service if onStop cleared it, and logs the resume.
     */
    @Override
	public synchronized void onResume() {
		super.onResume();
		if (printService == null) {
			setupPrintService();
		}
		Log.e("btprint", "+ ON RESUME +");
		addLog("onResume");
	}

	/**
	 * If Bluetooth is off, request code 2 asks to turn it on and onActivityResult sets up the
	 * service or finishes. If it is on, the service is created here when missing.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.e("btprint", "++ ON START ++");
		// If BT is not on, request that it be enabled.
		// setupPrintService() will then be called during onActivityResult
		if(bluetoothAdapter != null) {
			if(!bluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 2);															
				// Otherwise, setup the print session
			} else  {
				if (printService == null) {
					setupPrintService();
				}
				addLog("starting print service...");
			}
		}
	}
    
    /**
     * Leaving the screen drops the connection, so a new one has to be made after returning.
     */
    @Override
	public void onStop() {
		super.onStop();
		if (printService != null) {
    		printService.stop();
    		printService = null;
		}
		Log.e("btprint", "-- ON STOP --");
	}

    /**
     * Click target that reconnects to the last address saved from the device list. Nothing happens
     * if none is saved or the address field was never set up.
     */
    public void reconnect(View v) {
		if (remoteAddressField != null) {
			String lastConnectedDeviceAddress = PreferenceStore.getVariable(getApplicationContext(), "DEVICEADDRESS");
			if (!lastConnectedDeviceAddress.isEmpty()) {
				remoteAddressField.setText(lastConnectedDeviceAddress);
				BluetoothDevice rd = bluetoothAdapter.getRemoteDevice(lastConnectedDeviceAddress);
				addLog("onActivityResult: connecting device...");
				connectDevice(rd);
			}
		}
	}
}
