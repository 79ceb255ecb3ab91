/*
 * Gives BtPrint5's print screen a one-label print path. A subclass supplies where the generated
 * part starts and how the template is filled. printFile then joins the template text with the
 * generated commands and sends them over the existing Bluetooth link. The print button is rebound
 * after BtPrint5 has set up the screen, so BtPrint5's own listener no longer runs.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * BtPrint5's Bluetooth screen for a voucher whose extras have no ":i" index: the print button
 * sends one label, the template asset with the extras put in and the LabelBuilder part below.
 */
public abstract class SingleLabelPrint extends BtPrint5 {

    /**
     * The label's template text with its placeholders replaced, and lb filled with what follows.
     */
    abstract String fillTemplate(Bundle extras, Charset charset, LabelBuilder lb) throws IOException;

    /** Where the LabelBuilder part of the label starts. */
    abstract LabelBuilder labelBuilder();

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
        try {
            Charset iso8859_1 = Charset.forName("ISO-8859-1");
            LabelBuilder lb = labelBuilder();
            String fileData = fillTemplate(getIntent().getExtras(), iso8859_1, lb);
            // Template text comes first and getPrintedData last, because the latter ends with FORM
            // and PRINT. The height field of the template's CPCL header is fixed at 3000 and is
            // rewritten to lb.y, so the label is only as long as its content; the shop voucher
            // with two shops ends at 450 + 30 + 2 * 30 + 10 = 550. ISO-8859-1 turns each character
            // into one byte.
            byte[] label = (fileData + lb.getPrintedData()).replace("! 0 200 200 3000 1", "! 0 200 200 " + lb.y + " 1").getBytes(iso8859_1);
            // 3 is the connected state; like BtPrint5, the screen closes when there is no link
            if (printService == null || printService.getState() != BluetoothPrintService.STATE_CONNECTED) {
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

    /**
     * Values arrive as String or CharSequence; a missing one prints empty.
     */
    static String extra(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? "" : value.toString();
    }
}
