package com.dornenor.otis.otismobilemockup2.printer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Prints a Z report on BtPrint5's Bluetooth screen. The print button sends one label: template
 * zreport.prn with the header extras put in, then the four list blocks (ListView1Dummy ..
 * ListView4Dummy, rows ending "<br><br>").
 */
public class BtPrint6 extends BtPrint5 {

    private static final String[] PLACEHOLDERS = {"PinDummy", "DateDummy", "GuideDummy", "CollectorDummy", "CreatedUserDummy"};
    private static final String[] LISTS = {"ListView1Dummy", "ListView2Dummy", "ListView3Dummy", "ListView4Dummy"};
    private static final String[] LIST_TITLES = {"Sales and Refunds", "Totals", "Tour Refunds", "Hotel and Flight"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BtPrint5's listener prints only ":i"-indexed labels
        if (printButton != null) {
            printButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    printButton.setEnabled(false);
                    printFile(0, 1);
                }
            });
        }
    }

    @Override
    void printFile(int labelNo, int totalLabelCount) {
        Bundle extras = getIntent().getExtras();
        try {
            Charset iso8859_1 = Charset.forName("ISO-8859-1");
            String fileData = getFileContent(getAssets().open("zreport.prn"), iso8859_1.name());
            for (String placeholder : PLACEHOLDERS) {
                fileData = fileData.replace(placeholder, extra(extras, placeholder));
            }
            // The rows are up to 47 characters wide, so they start at the paper's edge, unboxed.
            LabelBuilder lb = new LabelBuilder(0, 250);
            for (int i = 0; i < LISTS.length; i++) {
                lb.makeNotesBox(extra(extras, LISTS[i]), LIST_TITLES[i], 7, false);
            }
            byte[] label = (fileData + lb.getPrintedData()).replace("! 0 200 200 3000 1", "! 0 200 200 " + lb.y + " 1").getBytes(iso8859_1);
            // 3 is the connected state; like BtPrint5, the screen closes when there is no link
            if (printService == null || printService.getState() != 3) {
                Toast.makeText(this, "Please connect first!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            printService.write(label);
            addLog("printed " + label.length + " bytes");
        } catch (IOException e) {
            Log.e("btprint", "Exception in printFile: " + e.getMessage());
            addLog("printing failed!");
            Toast.makeText(this, "Printing failed", Toast.LENGTH_LONG).show();
        }
    }

    private static String extra(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? "" : value.toString();
    }
}
