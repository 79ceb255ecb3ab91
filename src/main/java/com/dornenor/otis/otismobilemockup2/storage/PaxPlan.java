/*
 * Links a plan id to a string ID, with age group and gender.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class PaxPlan {

    public int PlanId;
    public String ID;
    public String AgeGroup;
    public String Gender;
}
