/*
 * Fills the shop voucher template from the screen's extras and adds the shop list as a boxed notes
 * block under the template text. SingleLabelPrint calls labelBuilder first and fillTemplate with
 * that builder second, so the list starts at (29, 450) and the label ends where the list ends.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Prints the individual-shop appointment voucher on BtPrint5's Bluetooth screen: one label,
 * template shopvoucher.prn with the extras put in, and the shops ("A|B|" in JewelleryShopDummy)
 * listed one a line below.
 */
public class BtPrint4 extends SingleLabelPrint {

    private static final String[] PLACEHOLDERS = {"ShopPhoneDummy", "VoucherDummy", "PaxDummy", "PickUpDummy",
            "OperatorDummy", "NameDummy", "RoomDummy", "HotelDummy", "ConceptDummy", "ShopDateDummy", "PrintDateDummy"};

    @Override
    LabelBuilder labelBuilder() {
        return new LabelBuilder(29, 450);
    }

    @Override
    String fillTemplate(Bundle extras, Charset charset, LabelBuilder lb) throws IOException {
        String fileData = getFileContent(getAssets().open("shopvoucher.prn"), charset.name());
        for (String placeholder : PLACEHOLDERS) {
            String value = extra(extras, placeholder);
            // Hotel names over 28 characters are cut; a 30-character name keeps its first 28.
            if (placeholder.equals("HotelDummy") && value.length() > 28) {
                value = value.substring(0, 28);
            }
            fileData = fileData.replace(placeholder, value);
        }
        lb.makeNotesBox(extra(extras, "JewelleryShopDummy").replace("|", "<br>"), "Shops:");
        return fileData;
    }
}
