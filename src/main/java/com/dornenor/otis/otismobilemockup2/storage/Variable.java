/*
 * Holds one named string value with a delete flag and an update date, using underscore accessors
 * like CacheEntry's.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class Variable {

    private int deleteFlag;
    private String name;
    private String value;
    /**
     * Typed as java.sql.Date, whereas CacheEntry uses java.util.Date.
     */
    private java.sql.Date updateDate;
    public int get_LDELETEFLAG() {
        return deleteFlag;
    }

    public java.sql.Date get_LUPDATEDATE() {
        return updateDate;
    }

    public String get_VARNAME() {
        return name;
    }

    public String get_VARVALUE() {
        return value;
    }
    public void set_LDELETEFLAG(int value) {
        this.deleteFlag = value;
    }

    public void set_LUPDATEDATE(java.sql.Date value) {
        this.updateDate = value;
    }

    public void set_VARNAME(String value) {
        this.name = value;
    }

    public void set_VARVALUE(String value) {
        this.value = value;
    }
    public Variable(){}
    /**
     * Sets only name and value; the delete flag stays 0 and the update date null.
     */
    public Variable(String _name, String _value){
        this.name = _name;
        this.value = _value;
    }
}
