/*
 * Prices one transfer for a tour: per-age-group unit prices and amounts, rules such as minimum,
 * flat price and minimum pax, and counts.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class TransferPrice {

    /**
     * Same layout as PriceBreakdown, with TransferId in place of ExtraId and no voucher counts.
     */
    public int TransferId;
    public String Desc;

    public int TourId;
    public int PriceId;
    public int ItemCount;

    public String AgeGroup;
    public double AdultPrice;
    public double ChildPrice;
    public double InfantPrice;
    public double ToodlePrice;

    public double AdultAmount;
    public double ChildAmount;
    public double InfantAmount;
    public double ToodleAmount;

    public String TouristId;
    public int TourPlanId;

    public int Currency;
    public int PriceType;
    public double MinPrice;
    public double FlatPrice;
    public int MinPax;
    public double TotalPrice;
    public int Count;
    public int AdultCount;
    public int ChildCount;
    public int InfantCount;
    public int ToodleCount;
}
