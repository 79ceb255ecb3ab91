/*
 * Plain constant holder with no behaviour; EXTRA_FILE_NAME names the extra that carries a print
 * file name.
 */
package com.dornenor.otis.otismobilemockup2.printer;

/**
 * Result key of the print file choice (BtPrint5 request 3). No screen of this build makes that
 * choice, so only the key is kept here.
 */
public class FileSelectActivity {

    public static final String EXTRA_FILE_NAME = "file_name";
}
