/*
 * Fills the Z report template with its header extras and appends the four lists as unboxed text
 * rows starting at (0, 250), each under its own title. The lists go in LISTS order and are paired
 * by index with LIST_TITLES, so the two arrays must keep the same length and order.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Prints a Z report on BtPrint5's Bluetooth screen: one label, template zreport.prn with the
 * header extras put in, then the four list blocks (ListView1Dummy .. ListView4Dummy, rows ending
 * "<br><br>").
 */
public class BtPrint6 extends SingleLabelPrint {

    private static final String[] PLACEHOLDERS = {"PinDummy", "DateDummy", "GuideDummy", "CollectorDummy", "CreatedUserDummy"};
    private static final String[] LISTS = {"ListView1Dummy", "ListView2Dummy", "ListView3Dummy", "ListView4Dummy"};
    private static final String[] LIST_TITLES = {"Sales and Refunds", "Totals", "Tour Refunds", "Hotel and Flight"};

    /** The rows are up to 47 characters wide, so they start at the paper's edge, unboxed. */
    @Override
    LabelBuilder labelBuilder() {
        return new LabelBuilder(0, 250);
    }

    @Override
    String fillTemplate(Bundle extras, Charset charset, LabelBuilder lb) throws IOException {
        String fileData = getFileContent(getAssets().open("zreport.prn"), charset.name());
        for (String placeholder : PLACEHOLDERS) {
            fileData = fileData.replace(placeholder, extra(extras, placeholder));
        }
        for (int i = 0; i < LISTS.length; i++) {
            // An empty list adds neither rows nor its title, because makeNotesBox returns before
            // writing anything; font 7 is the same font the other generated rows use.
            lb.makeNotesBox(extra(extras, LISTS[i]), LIST_TITLES[i], 7, false);
        }
        return fileData;
    }
}
