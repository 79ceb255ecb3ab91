/*
 * Records whether the entry with PaxId should be shown.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class PaxVisibility {

    public int PaxId;
    public boolean Show;
}
