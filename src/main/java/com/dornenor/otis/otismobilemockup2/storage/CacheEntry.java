/*
 * Holds one cache row in memory: URL, method, request and response text, an id, a delete flag and
 * a last-update time. CacheStore reads and writes it through the underscore accessors.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import java.util.Calendar;
import java.util.Date;

public class CacheEntry {

    private int deleteFlag;
    private String url;
    private String method;
    private String request;
    private String response;
    private long id;
    /**
     * Null only after the no-argument constructor or an explicit set; CacheStore then leaves the
     * LUPDATEFLAG column out of the row it writes.
     */
    private Date updateDate;
    public long get_ID() {
        return id;
    }

    public int get_LDELETEFLAG() {
        return deleteFlag;
    }

    public Date get_LUPDATEDATE() {
        return updateDate;
    }

    public String get_METHOD() {
        return method;
    }

    public String get_REQUEST() {
        return request;
    }

    public String get_RESPONSE() {
        return response;
    }

    public String get_URL() {
        return url;
    }

    public void set_ID(long value) {
        this.id = value;
    }

    public void set_LDELETEFLAG(int value) {
        this.deleteFlag = value;
    }

    public void set_LUPDATEDATE(Date value) {
        this.updateDate = value;
    }

    public void set_METHOD(String value) {
        this.method = value;
    }

    public void set_REQUEST(String value) {
        this.request = value;
    }

    public void set_RESPONSE(String value) {
        this.response = value;
    }

    public void set_URL(String value) {
        this.url = value;
    }

    public CacheEntry(){}

    /**
     * The int id widens to the long field, and the update time is set to the current moment.
     */
    public CacheEntry(int _id, String _url, String _method, String _request, String _response){
        this.id = _id;
        this.url = _url;
        this.method = _method;
        this.request = _request;
        this.response = _response;

        this.updateDate = Calendar.getInstance().getTime();
    }

    /**
     * Leaves id at 0, so CacheStore's ID-based lookups and deletes match this entry against rows
     * stored with ID 0.
     */
    public CacheEntry( String _url, String _method, String _request, String _response){
        this.url = _url;
        this.method = _method;
        this.request = _request;
        this.response = _response;

        this.updateDate = Calendar.getInstance().getTime();
    }
}
