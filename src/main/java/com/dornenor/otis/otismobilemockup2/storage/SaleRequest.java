/*
 * Bundles one sale's booked tours, passengers, pax-plan links, payments and the MultiSale header;
 * IsOffline and AllowDuplicatePax are strings, not booleans.
 */
package com.dornenor.otis.otismobilemockup2.storage;

import com.dornenor.otis.otismobilemockup2.infrastructure.WebServices;

import java.util.ArrayList;

public class SaleRequest {

    public ArrayList<TourBooking> TourList;
    public ArrayList<WebServices.PassengerInfo> Paxes ;
    public ArrayList<PaxPlan> PaxTourLists;
    public ArrayList<Payment> Payments;
    public String IsOffline;
    public String AllowDuplicatePax;

    public Sale MultiSale;

}
