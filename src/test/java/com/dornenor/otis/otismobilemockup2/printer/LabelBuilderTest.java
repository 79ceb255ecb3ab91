/*
 * Checks the CPCL text LabelBuilder produces and how far each call moves its y cursor. A builder
 * starts from a left x and a top y. Each make or print call appends T (text), L (line), BOX and
 * BARCODE commands at coordinates derived from the current y, then advances y past what it drew.
 * getPrintedData returns everything appended, followed by FORM and PRINT. Exact coordinates are
 * asserted, so any change to row heights, gaps or wrapping shows up as a moved number.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The layout of the generated part of a label: every box lies between the y it started at and the
 * y it leaves, which BtPrint5 puts in the label's header as its height.
 */
public class LabelBuilderTest {

    @Test
    public void extraBoxesAreTwoRowsAndALongDescriptionWrapsInItsCell() {
        // Left edge 29, top 644: text is placed 4 to the right (x 33) and boxes and row lines end
        // at x 546.
        LabelBuilder lb = new LabelBuilder(29, 644);
        lb.makeExtraBoxShrinked("Extra ", "Snorkel set", "Amount: 2", "300.0 THB");
        // The shrinked box has two 26-high rows and a 10 gap: 644+26+26 = 696 is the BOX bottom,
        // and 696+10 = 706 is the new y.
        assertEquals(644 + 26 + 26 + 10, lb.y);
        lb.makeExtraBox("Private Transfer", "Airport - Hotel - Old Town Market", "1 ADL 0 CHD 0 TDL 0 INF ", "500.0 THB");
        // The description wraps into two 30-high rows in its cell at x 245, then a 30-high pax and
        // price row: 706+90 = 796 for the box, plus 10 gives 806.
        assertEquals(706 + 30 + 30 + 30 + 10, lb.y);
        // Text sits 1 (shrinked) or 3 (full) below its row top, for example 706+3 = 709; vertical
        // L lines split each row's cells.
        assertEquals("T 7 0 33 645 Extra Snorkel set\r\n"
                + "L 29 670 546 670 1\r\n"
                + "T 7 0 33 671 Amount: 2\r\n"
                + "T 7 0 394 671 300.0 THB\r\n"
                + "L 390 670 390 696 1\r\n"
                + "BOX 29 644 546 696 1\r\n"
                + "T 7 0 33 709 Private Transfer\r\n"
                + "T 7 0 245 709 Airport - Hotel - Old\r\n"
                + "T 7 0 245 739 Town Market\r\n"
                + "L 241 706 241 766 1\r\n"
                + "L 29 766 546 766 1\r\n"
                + "T 7 0 33 769 1 ADL 0 CHD 0 TDL 0 INF \r\n"
                + "T 7 0 394 769 500.0 THB\r\n"
                + "L 390 766 390 796 1\r\n"
                + "BOX 29 706 546 796 1\r\n"
                + "FORM\r\nPRINT\r\n", lb.getPrintedData());
    }

    @Test
    public void notesBoxHasATitleAndALineForEachBreakOrFortyFiveCharacters() {
        LabelBuilder lb = new LabelBuilder(29, 100);
        // A notes value holding only breaks, or nothing at all, draws nothing, not even the title,
        // and leaves y at 100.
        lb.makeNotesBox("<br><br>", "Payment Detail");
        lb.makeNotesBox("", "Your Info Guide Number:");
        assertEquals(100, lb.y);
        assertEquals("FORM\r\nPRINT\r\n", lb.getPrintedData());

        lb.makeNotesBox("CASH 100.00 THB<br>CARD 50.00 THB<br><br>", "Payment Detail");
        // The title takes a 30 row at 100, and the two non-empty pieces after splitting on <br>
        // take 30 each, so BOX spans 130 to 190; the trailing empty piece adds no row, and the 10
        // gap gives 200.
        assertEquals(100 + 30 + 2 * 30 + 10, lb.y);
        // With an empty title and false, no title row and no BOX are written. The 50 characters
        // break at 45 into two rows at 203 and 233, and y becomes 200+60+10 = 270.
        lb.makeNotesBox("123456789012345678901234567890123456789012345EXTRA", "", 7, false);
        assertEquals(200 + 2 * 30 + 10, lb.y);
        assertEquals("T 7 0 33 100 Payment Detail\r\n"
                + "T 7 0 33 133 CASH 100.00 THB\r\n"
                + "T 7 0 33 163 CARD 50.00 THB\r\n"
                + "BOX 29 130 546 190 1\r\n"
                + "T 7 0 33 203 123456789012345678901234567890123456789012345\r\n"
                + "T 7 0 33 233 EXTRA\r\n"
                + "FORM\r\nPRINT\r\n", lb.getPrintedData());
    }

    @Test
    public void barcodeTakesItsBarsAndTextAndValuesStayOnOneLine() {
        // The one-argument barcode is bracketed by BARCODE-TEXT on and off, drawn 80 high at x
        // 129. y moves by 80, a further 29 and the 10 gap: 500 becomes 619.
        LabelBuilder lb = new LabelBuilder(29, 500);
        lb.printBarcode("TEST:1001");
        assertEquals(500 + 80 + 29 + 10, lb.y);
        // With a title, the title takes a 30 row at 619, so the 96-high barcode starts at 649; y
        // ends at 619+30+96+29+10 = 784.
        lb.printBarcode("1234567890120005", true, "Ticket Number:", 100, 96);
        assertEquals(619 + 30 + 96 + 29 + 10, lb.y);
        // The carriage return and line feed each become a space, so the value prints as one row at
        // 784+3 = 787.
        lb.makeNotesBox("Room 12\r\nsea view", "", 7, false);
        assertEquals("BARCODE-TEXT 7 0 5\r\n"
                + "BARCODE 128 1 1 80 129 500 TEST:1001\r\n"
                + "BARCODE-TEXT OFF\r\n"
                + "T 7 0 33 619 Ticket Number:\r\n"
                + "BARCODE-TEXT 7 0 5\r\n"
                + "BARCODE 128 1 1 96 129 649 1234567890120005\r\n"
                + "BARCODE-TEXT OFF\r\n"
                + "T 7 0 33 787 Room 12  sea view\r\n"
                + "FORM\r\nPRINT\r\n", lb.getPrintedData());
    }
}
