/*
 * Carries one tour booking: ids, date and meeting point, currency, pricing rules, per-age-group
 * prices, amounts, counts and age bounds, extras and transfers, and ticket and voucher details. It
 * has no logic, and every field is public.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import java.util.ArrayList;

public class TourBooking {

    /**
     * $id is a legal Java identifier, separate from ID.
     */
    public int $id;
    public int ID;
    public int MeetingPointId;

    public int TourType;
    public int PoolType;


     public String TourDate;
    public String TourDateStr;
    public String MeetingPoint;

    public String CurrencyDesc;
    public int Currency;

    public String CREATEDDATE;

    public String MODIFIEDDATE;

    public String TourCode;
    public String TourName;

    public String Title;

    public String PickUpTime;
    public int PlanId;
    public int TourId;


    /**
     * TourAmount is a boxed Double set to 0.0, so it is not null unless assigned null; TotalPrice
     * is a primitive.
     */
    public Double TourAmount = 0.0;
    public double TotalPrice = 0.0;

    public int PriceType;
    public int PriceId;
    public int PromotionId;

    public String VoucherNo;

    /**
     * Extras and transfers appear both as typed lists and as raw Gson arrays in extraJsonArray and
     * transferJsonArray; nothing here keeps the two forms in step.
     */
    public ArrayList<PriceBreakdown> ExtraTourist;
    public ArrayList<TransferPrice> TransferTourist;
    public double MinPrice;
    public double FlatPrice;
    public double MinPax;
    public double AdultPrice;
    public double ChildPrice;
    public double InfantPrice;
    public double ToodlePrice;

    public com.google.gson.JsonArray extraJsonArray;
    public com.google.gson.JsonArray transferJsonArray;

    public String Paref;
    public int AllotmenStatus;

    public double AdultAmount;
    public double ChildAmount;
    public double InfantAmount;
    public double ToodleAmount;

    public double InfantAge1;
    public double InfantAge2;
    public double ToodleAge1;
    public double ToodleAge2;
    public double ChildAge1;
    public double ChildAge2;

    public int AdultCount;
    public int ChildCount;
    public int InfantCount;
    public int ToodleCount;

    public int RemainingAllotment;
    public int TicketCount;
    public String Note;
    public String TicketNumber;
    public String RefundCondition;

    public boolean DetractChild;
    public boolean DetractKid;
    public boolean DetractAdult;
    public boolean DetractInfant;

    public boolean AskSell;


}
