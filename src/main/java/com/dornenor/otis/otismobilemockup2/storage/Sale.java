/*
 * Header of one sale: total, discount, paid and coupon amounts, currency, note, date as text,
 * guide, hotel, market, promotion and coupon ids, and flags.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class Sale {

    public double TotalAmount;
    public double ManualDiscount;
    public double PaidAmount;
    public double CouponAmount;

    public int CurrencyId;
    public String Note;
    public String SaleDate;
    public int GuideId;
    public int IsMobile;
    public boolean IsOfficeSale;
    public int PromotionId;
    public int CouponId;

    public int ID;
    public int HotelId;
    public int MarketId;

}
