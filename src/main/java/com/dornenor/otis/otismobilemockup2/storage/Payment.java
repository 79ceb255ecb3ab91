/*
 * Holds one payment: currency and type ids, amounts as numbers and as strings, target and
 * converted currency values, and payer with reference.
 */
package com.dornenor.otis.otismobilemockup2.storage;

public class Payment {

    public String Currency;
    public String CurrencyId;

    public String PaymentType;
    public String TypeId;

    public double ConvertedPaymentAmount;
    public double PaymentAmount;
    public String PaymentAmountStr;

    public String TargetCurrency;

    public double TargetAmount;
    public String TargetAmountStr;

    public String ConvertedCurrency;

    public String PaidBy;
    public String PaidRef;

    public String ById;
    public String ByDesc;
}
