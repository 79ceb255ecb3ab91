/*
 * Describes one tourist; every field, including Age, BirthDay and the ids, is a String, so numeric
 * values arrive as text.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class Tourist{

    public String Age;
    public String BirthDay;
    public String Gender;
    public String Name;
    public String Room;

    public String TouristIdRef;
    public String ID;
    public String HotelName;
    public String HotelId;
    public String AgeGroup;
    public String Passport;

    public String Resno;
    public String OprId;
    public String Operator;
}
