/*
 * Wraps one file name; toString returns it unchanged, and PrintFileParser finds entries by
 * comparing that value.
 */
package com.dornenor.otis.otismobilemockup2.printer;

/**
 * One entry of the print file list: an asset file name.
 */
public class PrintFileDetails {

    private final String fileName;

    public PrintFileDetails(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
