/*
 * Collects CPCL commands in one buffer while x and y act as a cursor. Each block method takes y as
 * its top, draws its text, lines and boxes, and leaves y past its bottom plus GAP. Blocks
 * therefore stack down the label in call order, and the final y is the height used. Nothing is
 * sent from here; getPrintedData hands the text to the caller.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import com.dornenor.otis.otismobilemockup2.storage.PrintCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the generated part of a CPCL label, laid out from (x, y) downward. Every method moves y
 * below what it added, so callers may also move x and y between calls. Text uses font 7 (12 x 24
 * dots) on 30-dot rows, boxes end at the templates' right edge (546), and "<br>" in a text starts
 * a new line. getPrintedData closes the label, so it goes after the template text.
 */
public class LabelBuilder {

    /**
     * This is the right edge shared by every box and divider, and wrapped text stays left of it.
     */
    private static final int RIGHT = 546;
    private static final int ROW = 30;
    private static final int SHRINKED_ROW = 26;
    private static final int CHAR_WIDTH = 12;
    /** Space left under each box or barcode. */
    private static final int GAP = 10;

    /**
     * SingleLabelPrint reads y after the last block as the label height, so every block must leave
     * y below everything it drew.
     */
    public int x;
    public int y;
    private final StringBuilder commands = new StringBuilder();

    public LabelBuilder(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Like makeExtraBox on lower rows: "title description" over "count | price". Example:
     * ("Extra ", "Boat trip", "Amount: 2", "20.0 THB").
     */
    public void makeExtraBoxShrinked(String title, String description, String count, String price) {
        int top = y;
        // Title and description share one wrapped cell across the full width; from x = 29 that is
        // (546 - 29 - 8) / 12 = 42 characters a row.
        y = textRows(title.trim() + " " + description.trim(), x, RIGHT, y, SHRINKED_ROW);
        line(x, y, RIGHT, y);
        twoCells(count, price, priceColumn(), SHRINKED_ROW);
        box(x, top, RIGHT, y);
        y += GAP;
    }

    /**
     * Two rows: "title | description" and "count | price". Example: ("Private Transfer",
     * "Airport - Hotel", "1 ADL 0 CHD 0 TDL 0 INF ", "20.0 THB"). A long description wraps inside
     * its cell.
     */
    public void makeExtraBox(String title, String description, String count, String price) {
        int top = y;
        // The title cell is 212 dots wide and only the description wraps, in the cell from middle
        // to RIGHT; with x = 29 that is (546 - 241 - 8) / 12 = 24 characters a row.
        int middle = x + 212;
        text(x + 4, y + textOffset(ROW), title);
        int bottom = textRows(description, middle, RIGHT, y, ROW);
        // The divider must span all description rows, so it is drawn only after textRows has
        // returned the bottom.
        line(middle, y, middle, bottom);
        y = bottom;
        line(x, y, RIGHT, y);
        twoCells(count, price, priceColumn(), ROW);
        box(x, top, RIGHT, y);
        y += GAP;
    }

    /**
     * A title line, then the text in a box, e.g. the payment rows.
     */
    public void makeNotesBox(String text, String title) {
        makeNotesBox(text, title, 7, true);
    }

    /**
     * A title line (left out when empty), then the text lines in the given font, boxed or not.
     * Lines follow PrintCommand: split at "<br>" (a line ended so is printed whole), else at
     * PrintCommand.linesize characters. Trailing "<br>"s add no rows; a text without any
     * characters but "<br>" adds nothing.
     */
    public void makeNotesBox(String text, String title, int font, boolean boxed) {
        String rest = text;
        // Text made of nothing but "<br>" means nothing to print, so not even the title is written
        // and y stays where it was.
        if (rest.replace("<br>", "").isEmpty()) {
            return;
        }
        if (!title.isEmpty()) {
            text(x + 4, y, title);
            y += ROW;
        }
        int top = y;
        while (!rest.replace("<br>", "").isEmpty()) {
            // Each pass lets PrintCommand cut the next line from rest; y + 3 centres the 24-dot
            // font in a 30-dot row.
            PrintCommand line = new PrintCommand("T", font, x + 4, y + 3, rest);
            // A blank line writes no command but still takes its row, so empty lines between
            // "<br>"s keep their spacing.
            if (!line.printeddata.trim().isEmpty()) {
                commands.append(line.command).append(' ').append(line.size).append(" 0 ").append(line.x)
                        .append(' ').append(line.y).append(' ').append(clean(line.printeddata)).append("\r\n");
            }
            y += ROW;
            rest = line.getNotPrintedData();
        }
        if (boxed) {
            box(x, top, RIGHT, y);
        }
        y += GAP;
    }

    /**
     * Code 128 barcode with its text underneath, e.g. the voucher number.
     */
    public void printBarcode(String data) {
        printBarcode(data, true, "", 100, 80);
    }

    /**
     * Code 128 barcode under an optional title line. indent moves it right of x; height is the bar
     * height in dots. withText prints the data under the bars.
     */
    public void printBarcode(String data, boolean withText, String title, int indent, int height) {
        if (!title.isEmpty()) {
            text(x + 4, y, title);
            y += ROW;
        }
        // BARCODE-TEXT must be set before BARCODE for the readable line to print. It is switched
        // off right after, so later barcodes are not affected.
        if (withText) {
            commands.append("BARCODE-TEXT 7 0 5\r\n");
        }
        commands.append("BARCODE 128 1 1 ").append(height).append(' ').append(x + indent).append(' ')
                .append(y).append(' ').append(clean(data)).append("\r\n");
        // y advances by the bar height, then by 5 + 24 for the text under the bars (the offset
        // given in BARCODE-TEXT plus the font height), then by GAP. The default call moves y by 80
        // + 29 + 10 = 119.
        y += height;
        if (withText) {
            commands.append("BARCODE-TEXT OFF\r\n");
            y += 5 + 24;
        }
        y += GAP;
    }

    /**
     * The commands added so far, followed by FORM and PRINT.
     */
    public String getPrintedData() {
        return commands.toString() + "FORM\r\nPRINT\r\n";
    }

    /** Left edge of the price cell: room for 12 characters before the right edge. */
    private int priceColumn() {
        // 546 - 13 * 12 = 390; with the 4-dot margins the price cell holds (546 - 390 - 8) / 12 =
        // 12 characters, the same count textRows would compute.
        return RIGHT - 13 * CHAR_WIDTH;
    }

    /** One row with left text from x and right text from split, divided by a line. */
    private void twoCells(String left, String right, int split, int rowHeight) {
        text(x + 4, y + textOffset(rowHeight), left);
        text(split + 4, y + textOffset(rowHeight), right);
        line(split, y, split, y + rowHeight);
        y += rowHeight;
    }

    /**
     * Writes text wrapped to the cell from left to right, one row each from top (at least one),
     * and returns the y under the last row.
     */
    private int textRows(String text, int left, int right, int top, int rowHeight) {
        // This is the usable width in whole characters: a 4-dot margin on each side and 12 dots
        // per character.
        int width = (right - left - 8) / CHAR_WIDTH;
        List<String> rows = new ArrayList<String>();
        for (String part : text.split("<br>")) {
            // break at the last space that fits, or inside a word longer than the cell
            while (part.length() > width) {
                // Example with width 24: a 30-character part whose last space at or before index
                // 24 is at 20 gives a 20-character row and continues with the trimmed 9-character
                // rest. A cut of 0 or -1 means no usable space, so the word is split at 24.
                int cut = part.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                rows.add(part.substring(0, cut));
                part = part.substring(cut).trim();
            }
            rows.add(part);
        }
        int rowY = top;
        for (String row : rows) {
            text(left + 4, rowY + textOffset(rowHeight), row);
            rowY += rowHeight;
        }
        // Math.max keeps at least one row's height, so an empty cell still gets a full row.
        return Math.max(rowY, top + rowHeight);
    }

    /** Centres the 24-dot font in a row. */
    private static int textOffset(int rowHeight) {
        // This gives (30 - 24) / 2 = 3 for ROW and (26 - 24) / 2 = 1 for SHRINKED_ROW.
        return (rowHeight - 24) / 2;
    }

    private void text(int textX, int textY, String text) {
        if (!text.trim().isEmpty()) {
            commands.append("T 7 0 ").append(textX).append(' ').append(textY).append(' ').append(clean(text)).append("\r\n");
        }
    }

    private void box(int x0, int y0, int x1, int y1) {
        commands.append("BOX ").append(x0).append(' ').append(y0).append(' ').append(x1).append(' ').append(y1).append(" 1\r\n");
    }

    private void line(int x0, int y0, int x1, int y1) {
        commands.append("L ").append(x0).append(' ').append(y0).append(' ').append(x1).append(' ').append(y1).append(" 1\r\n");
    }

    /** A line break inside a value would end the CPCL command early. */
    private static String clean(String text) {
        return text.replace('\r', ' ').replace('\n', ' ');
    }
}
