/*
 * Prices one extra for a tour: per-age-group unit prices and amounts, rules such as minimum, flat
 * price and minimum pax, and counts.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class PriceBreakdown {

    public int PriceId;
    public String Desc;

    public int TourId;
    public int ExtraId;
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

    /**
     * Currency is an integer id here, not a code string.
     */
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
    /**
     * Voucher counts are kept separately from the plain counts above.
     */
    public int AdultCountVoucher;
    public int ChildCountVoucher;
    public int InfantCountVoucher;
    public int ToodleCountVoucher;


}
