/*
 * Summarizes one tour in a promotion booking: tour, plan and price type, date in two forms,
 * per-age-group amounts, four pax counts and promotion discount.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class TourSummary
{

	public int TourId;
	public int PriceType;
	public String TourDate;
	public String TourDateStr;
	public double TotalAmount;
	public int PlanId;


	public double AdultAmount;
	public double ChildAmount;
	public double InfantAmount;
	public double ToodleAmount;
	public double TourAmount;

	public int Adl;
	public int Tdl;
	public int Chd;
	public int Inf;
	public double PromotionDiscount;
    public double PaxTotalAmount;
}
