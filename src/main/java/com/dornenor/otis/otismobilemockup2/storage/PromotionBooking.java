/*
 * Groups tour summaries under one promotion id and an integer discount.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import java.util.List;

public class PromotionBooking
{
    public List<TourSummary> tours;
    public int PromotionId;
    public int PromotionDiscount;
}
