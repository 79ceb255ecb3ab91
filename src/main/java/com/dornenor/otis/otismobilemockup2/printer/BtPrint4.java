package com.dornenor.otis.otismobilemockup2.printer;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Prints the individual-shop appointment voucher on BtPrint5's Bluetooth screen. Its extras have
 * no ":i" index, so the print button sends one label: template shopvoucher.prn with the extras
 * put in, and the shops ("A|B|" in JewelleryShopDummy) listed one a line below.
 */
public class BtPrint4 extends BtPrint5 {

    private static final String[] PLACEHOLDERS = {"ShopPhoneDummy", "VoucherDummy", "PaxDummy", "PickUpDummy",
            "OperatorDummy", "NameDummy", "RoomDummy", "HotelDummy", "ConceptDummy", "ShopDateDummy", "PrintDateDummy"};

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
            String fileData = getFileContent(getAssets().open("shopvoucher.prn"), iso8859_1.name());
            for (String placeholder : PLACEHOLDERS) {
                String value = extra(extras, placeholder);
                if (placeholder.equals("HotelDummy") && value.length() > 28) {
                    value = value.substring(0, 28);
                }
                fileData = fileData.replace(placeholder, value);
            }
            LabelBuilder lb = new LabelBuilder(29, 450);
            lb.makeNotesBox(extra(extras, "JewelleryShopDummy").replace("|", "<br>"), "Shops:");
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

    /**
     * Values arrive as String or CharSequence; a missing one prints empty.
     */
    private static String extra(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? "" : value.toString();
    }
}
