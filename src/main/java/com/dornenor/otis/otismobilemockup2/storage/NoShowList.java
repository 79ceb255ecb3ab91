/*
 * Pairs a list of per-pax visibility entries with an integer type code.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import java.util.ArrayList;

public class NoShowList {

    public ArrayList<PaxVisibility> NoShowList;
    public int TypeInt;
}
