/*
 * Parses the file list once, in the constructor, into printFileList, which getPrintFileDetails
 * then searches by name. Malformed XML surfaces as an IOException, so callers handle one exception
 * type for both reading and parsing.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the print file list (asset demofiles.xml): one {@code <printfile name="..."/>} element per
 * asset file.
 */
public class PrintFileParser {

    public ArrayList<PrintFileDetails> printFileList = new ArrayList<PrintFileDetails>();

    public PrintFileParser(InputStream inputStream) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(inputStream, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every printfile start tag counts, at any depth; other elements and text are
                // passed over.
                if (event == XmlPullParser.START_TAG && "printfile".equals(parser.getName())) {
                    printFileList.add(new PrintFileDetails(parser.getAttributeValue(null, "name")));
                }
            }
        } catch (XmlPullParserException e) {
            throw new IOException("demofiles.xml: " + e.getMessage());
        }
    }

    /**
     * The entry with this file name, or null.
     */
    public PrintFileDetails getPrintFileDetails(String name) {
        // This is a linear scan; when names are duplicated, the first entry in the list wins.
        for (PrintFileDetails details : printFileList) {
            if (details.toString().equals(name)) {
                return details;
            }
        }
        return null;
    }
}
