/*
 * Runs the last step of a tour sale. It gathers passengers, adds extras and transfers for each
 * selected tour plan and prices them. It applies promotion, coupon and manual discounts and takes
 * payments in several currencies. Finally it sends the sale or queues it offline, then passes the
 * vouchers to the BtPrint5 print activity. Tour data and session keys come from static fields of
 * TourSaleSearchActivity. paxList and paxes hold the same passengers in the same order, while
 * extraBookings, transferBookings and payments hold the selections. Most edits end in
 * refreshPrices, which rebuilds the totals and enables the print button only when the balance is
 * near zero. Opening the payment section through btnProceedToPaymentClick builds paxPlans and the
 * promotion shares and fetches the voucher and ticket counters that submitSale, sendSale and
 * printVouchers rely on.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.time.RadialPickerLayout;
import com.borax12.materialdaterangepicker.time.TimePickerDialog;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.dornenor.otis.otismobilemockup2.infrastructure.ApiClient;
import com.dornenor.otis.otismobilemockup2.infrastructure.ResponseHandler;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.WebServices;
import com.dornenor.otis.otismobilemockup2.printer.BtPrint5;
import com.dornenor.otis.otismobilemockup2.storage.CacheEntry;
import com.dornenor.otis.otismobilemockup2.storage.CacheStore;
import com.dornenor.otis.otismobilemockup2.storage.PaxPlan;
import com.dornenor.otis.otismobilemockup2.storage.Payment;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.storage.PriceBreakdown;
import com.dornenor.otis.otismobilemockup2.storage.PromotionBooking;
import com.dornenor.otis.otismobilemockup2.storage.Sale;
import com.dornenor.otis.otismobilemockup2.storage.SaleRequest;
import com.dornenor.otis.otismobilemockup2.storage.TourBooking;
import com.dornenor.otis.otismobilemockup2.storage.TourSummary;
import com.dornenor.otis.otismobilemockup2.storage.TransferPrice;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnTimeSetListener so that the pickup-time dialog opened in onCreate reports back
 * through onTimeSet.
 */
public class TourSalePaymentActivity  extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Filled from the GetTextsForMobile reply after a successful online sale and printed as the
     * refund conditions box of each voucher. It stays as it was if the reply has no readable Rule.
     */
    private String refundRule = "";
    private String voucherContent = "";
    /**
     * Set once a sale succeeds or is queued offline. After that, refreshPrices keeps the print
     * button disabled, so the same sale cannot be sent again from this screen.
     */
    private boolean saleDone = false;
    private Button printButton;
    /**
     * Static, so manually added passengers get ID values 0, 1, 2 and onward, and these keep rising
     * across instances of this activity within the process. In-house passengers take their ID from
     * the service instead.
     */
    private static int paxIdCounter = 0;
    /**
     * Gross sum of tours, extras and transfers before any discount. refreshPrices rebuilds it and
     * submitSale sends it as the sale's TotalAmount.
     */
    private Double totalAmount;
    private EditText totalAmountEdit;
    private EditText totalDiscountEdit;
    private EditText paidEdit;
    /**
     * currencyText and currencyId follow the payment currency spinner, paymentType and typeId the
     * payment type spinner, and byDesc and byId the payer spinner. addPayment copies them into
     * each new Payment, and merging compares against them.
     */
    private String currencyText;
    private String currencyId;
    private String paymentType;
    private String typeId;
    private String byDesc;
    private String byId;
    /**
     * netTotal minus paidTotal in the sale currency. refreshPrices sets it and the convert button
     * reads it.
     */
    Double balance = 0.0;
    /**
     * Cleared by any GetExhangeRates reply that is null or empty during payment, coupon or balance
     * conversion, and set again by a reply with rows. submitSale refuses to run while it is false.
     */
    private boolean exchangeRateAvailable = true;
    /**
     * Currency chosen in the balance currency spinner, which is the target of the convert button.
     * btnProceedToPaymentClick resets it to the sale currency.
     */
    private String selectedCurrencyName = "";
    private String selectedCurrencyId = "";
    private View progressView;
    /**
     * Grand total of one voucher in printVouchers: that tour's TotalPrice less its promotionPrices
     * share, rounded.
     */
    private double lineGrandTotal;
    /**
     * Read from the discount field in refreshPrices. It is 0 when the field is empty or not a
     * number, and submitSale sends it as ManualDiscount.
     */
    private double manualDiscount = 0.0;
    /**
     * Currency of the last tour plan visited in onCreate, sent as the sale's CurrencyId.
     */
    private int tourCurrencyId;
    private ExpandableRelativeLayout addPaxLayout;
    private ExpandableRelativeLayout notesLayout;

    /**
     * Concatenates TourCode, a fixed digit string, Paref padded to two digits and the counter
     * padded to at least four digits. With TourCode 918, Paref 3 and counter 101, the result ends
     * in 030101. Paref has to parse as an integer. A counter above 9999 simply makes the number
     * longer.
     */
    private String buildPaTicketNumber(TourBooking tb, int counter) {
        return tb.TourCode + "9649352" + String.format("%02d", Integer.parseInt(tb.Paref)) + String.format("%04d", counter);
    }

    /**
     * Loads in-house guests for the selected hotel, tour start date, tour and market. An empty or
     * missing reply clears the list and shows a message. Otherwise the JSON is kept in
     * inHouseJson, so the search field can refilter it without another call. Tapping a guest
     * replaces the list with the rows that GetInhouseListByPaxIdForMobile returns for that guest's
     * ID, all of them pre-checked and ready for btnAddClick.
     */
    private void loadInHouseList(final ListView lstView, final CheckableListAdapter[] adapters) {
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), TourSaleSearchActivity.mybearer, "GetInHouseListForMobile", new ServiceCallback() {
            public void callback() {
                final JsonArray jsonArray1 = returnAsJsonArray;
                if (jsonArray1 == null || jsonArray1.size() == 0) {
                    ServiceHelper.messagebox(TourSalePaymentActivity.this, "No data returned from service GetInHouseList");
                    lstView.setAdapter(null);
                } else {
                    inHouseJson = jsonArray1;
                    fillInHousePaxList(jsonArray1, paxSearchEdit.getText().toString());
                    lstView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                    // position indexes inHousePaxes directly because this list has
                                    // no header row. It refers to the list as it was last filtered
                                    // by the search text.
                                    String pax_id = inHousePaxes.get(position).get("ID").toString();
                                    ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), TourSaleSearchActivity.mybearer, "GetInhouseListByPaxIdForMobile", new ServiceCallback() {
                                        public void callback() {
                                            if (returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                                                ServiceHelper.messagebox(TourSalePaymentActivity.this, "No data returned from service GetInhouseListByPaxIdForMobile");
                                                lstView.setAdapter(null);
                                            } else {
                                                // inHouseJson is replaced as well, so a following
                                                // search filters within this smaller set of rows.
                                                inHouseJson = returnAsJsonArray;
                                                inHousePaxes = ServiceHelper.fillListData(returnAsJsonArray, new String[]{"ID", "Name", "ResNo", "Gender", "AgeGroup", "PassPort", "Room", "OprId", "Operator", "Age", "Birthdate", "Phone"});
                                                // A fresh adapter with every row checked, so
                                                // btnAddClick takes all of these guests unless the
                                                // user unchecks some.
                                                inHouseAdapters[0] = new CheckableListAdapter(TourSalePaymentActivity.this, inHousePaxes, true, new String[]{"Name"});
                                                for (int i = 0; i < inHouseAdapters[0].list.size(); i++)
                                                    inHouseAdapters[0].setCheckStatus(i, true);
                                                lstView.setAdapter(inHouseAdapters[0]);
                                                lstView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                                                super.callback();
                                            }
                                        }
                                    }, 5, pax_id, tourId);

                                }
                            });
                    super.callback();
                }

            }
        }, 5, TourSaleSearchActivity.selectedHotelKey, TourSaleSearchActivity.tourDateStart, tourId, "", TourSaleSearchActivity.selectedMarketKey);
    }
    /**
     * Extras of every selected tour plan, collected in onCreate and turned into one JsonArray for
     * fillTourList.
     */
    private ArrayList<Object> extraObjects = new ArrayList<Object>();

    /**
     * Shows the combined extras in tourListView and wires row taps. fillListData copies the row
     * data out of the JSON, while the tapped JSON element itself is kept in selectedExtra for
     * btnAddAnotherExtraClick. Versions whose name ends in ES use their own row layout and header.
     */
    private void fillTourList(final JsonArray tours) {
        extraRows = ServiceHelper.fillListData(tours, new String[]{"Desc", "Currency", "CurrencyDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalAmount", "FlatPrice", "PriceTypeDesc","TourName"});

        if(ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES")) {
            tourAdapter = new CheckableListAdapter(this, extraRows, R.layout.spainmulticolumnslayout, true, new String[]{"TourName", "Desc", "PriceTypeDesc", "CurrencyDesc", "FlatPrice", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalAmount"});
        }else{
            tourAdapter = new CheckableListAdapter(this, extraRows, true, false, new String[]{"TourName", "Desc", "PriceTypeDesc", "CurrencyDesc", "FlatPrice", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "MinPrice", "MinPax", "TotalAmount"});
        }
        // The header is added only once and reused on later calls, so list positions stay shifted
        // by one relative to the JSON array.
        if (tourListView.getHeaderViewsCount() == 0) {
            if(ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES")) {
                ViewGroup header = (ViewGroup) getLayoutInflater()
                        .inflate(R.layout.spainextralistheader, tourListView, false);
                tourListView.addHeaderView(header);
            }else{
                ViewGroup header = (ViewGroup) getLayoutInflater()
                        .inflate(R.layout.extralistheader, tourListView, false);
                tourListView.addHeaderView(header);
            }
        }
        tourListView.setAdapter(tourAdapter);
        tourListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        tourListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position 0 is the header row
                        if (position < 1)
                            return;
                        selectedExtra = tours.get(position - 1);
                        extraRowView = v;
                        // PriceType 36 and 37 extras take a typed count in the flat amount field,
                        // and 35 extras are chosen per passenger. Other types change neither view,
                        // so btnAddAnotherExtraClick uses whichever input was showing before.
                        int pricetype = selectedExtra.getAsJsonObject().get("PriceType").getAsInt();
                        if (pricetype == 36||pricetype==37) {
                            extraFlatAmountEdit.setVisibility(View.VISIBLE);
                            inHouseExtraListView.setVisibility(View.GONE);
                        } else if (pricetype == 35) {
                            inHouseExtraListView.setVisibility(View.VISIBLE);
                            extraFlatAmountEdit.setVisibility(View.GONE);
                            // extraPaxAdapters[0] is created by btnAddExtraClick, so the extra
                            // section must have been opened first. Checks are cleared, then the
                            // passengers already booked on this extra are re-checked. A match
                            // needs ExtraId equal to the extra's $id and TouristId equal to the
                            // passenger's ID.
                            extraPaxAdapters[0].resetChecks();
                            if (extraBookings != null && paxList != null)
                                for (int extraindex = 0; extraindex < paxList.size(); extraindex++)
                                    for (int extraaindex = 0; extraaindex < extraBookings.size(); extraaindex++)
                                        if (String.valueOf(extraBookings.get(extraaindex).ExtraId).equals(selectedExtra.getAsJsonObject().get("$id").getAsString()) && extraBookings.get(extraaindex).TouristId.equals(paxList.get(extraindex).get("ID"))) {
                                            extraPaxAdapters[0].setCheckStatus(extraindex, true);
                                        }
                            bindInHouseExtraList(extraPaxAdapters[0]);
                        }
                    }
                });
    }


    /**
     * Rebuilds the in-house list from the stored JSON and passes the search text to fillListData
     * as its filter. It runs on each change of the search field and when the list first loads.
     */
    private void fillInHousePaxList(JsonArray inhousepaxes, String filter) {
        inHousePaxes = ServiceHelper.fillListData(inhousepaxes, new String[]{"ID", "Name", "ResNo", "Gender", "AgeGroup", "PassPort", "Room", "OprId", "Operator", "Age", "Birthdate", "Phone"}, filter);
        inHouseAdapters[0] = new CheckableListAdapter(TourSalePaymentActivity.this,  inHousePaxes, true, new String[] {"Name"});

        inHouseListView.setAdapter(inHouseAdapters[0]);
        inHouseListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Tidies this plan's transfer rows once paid transfers exist. With more than one transfer row
     * in total, the first row of this plan that has Count 0 and a Desc other than Free is dropped.
     * Then, if this plan still has more than one row of any kind, each of its Free rows is
     * removed. Example: a Free row and a private row with Count 2 for the same plan count as two
     * rows, so the Free row goes. A lone Free row stays.
     */
    private void removeFreeRows(TourBooking tb) {
        // prevent free count to be bigger than paxcount
        if (transferBookings != null && transferBookings.size() > 1) {
            for (int dvdindex = 0; dvdindex < transferBookings.size(); dvdindex++) {
                if (transferBookings.get(dvdindex).TourPlanId == tb.PlanId && transferBookings.get(dvdindex).Count == 0 && transferBookings.get(dvdindex).Desc.equals("Free") == false) {
                    transferBookings.remove(dvdindex);
                    break;
                }
            }
        }
        int freerows = 0;
        if (transferBookings != null && transferBookings.size() > 1) {
            for (int dvdindex = 0; dvdindex < transferBookings.size(); dvdindex++) {
                if (transferBookings.get(dvdindex).TourPlanId == tb.PlanId) {
                    freerows++;
                }
            }
        }
        if (freerows > 1 && transferBookings != null) {
            // The index advances only when nothing is removed, so adjacent Free rows are not
            // skipped over.
            for (int dvdindex = 0; dvdindex < transferBookings.size(); ) {
                if (transferBookings.get(dvdindex).TourPlanId == tb.PlanId && transferBookings.get(dvdindex).Desc.equals("Free")) {
                    transferBookings.remove(dvdindex);

                } else {
                    dvdindex++;
                }
            }
        }
    }

    /**
     * Posts the serialized SaleRequest to SaveMobileSale and handles the reply in its callback. A
     * DUPLICATEPAX result asks for confirmation and, if given, resends the same request with
     * AllowDuplicatePax set to 1. On success the sale is marked done and the message is shown with
     * the voucher numbers. After the message is closed, the refund rule and voucher text are
     * loaded and the vouchers print online. Exceptions raised while building the call are only
     * logged.
     */
    private void sendSale(final SaleRequest saleRequest) {
        try {
            String request = new Gson().toJson(saleRequest);
            ApiClient.getInstance(getApplicationContext()).getWebServices().SaveMobileSale(TourSaleSearchActivity.mybearer, request).enqueue(new ResponseHandler("", new ServiceCallback()
            {
                @Override
                public void callback() {
                    progressView.setVisibility(View.GONE);

                    // A null reply means there was no usable response. The progress view is
                    // already hidden and saleDone stays false, so the user can send again.
                    if (returnAsJsonElement==null) {
                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "Please Click Send and Print Again");
                    } else {
                        {
                            returnAsJsonElement.toString();
                            String isSuccessfull = "false";
                            String resultKey = "";
                            // If reading ResultKey fails, IsSuccesful is never read. If either
                            // read fails, the success flag stays false and the flow ends in the
                            // failure message.
                            try {
                                resultKey = returnAsJsonElement.getAsJsonObject().get("ResultKey").getAsString();
                                isSuccessfull = returnAsJsonElement.getAsJsonObject().get("IsSuccesful").getAsString();
                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            String message;
                            // Message falls back to the raw JSON text when it is not a plain
                            // string.
                            try {
                                message = returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                            }catch(Exception e)
                            {
                                message = returnAsJsonElement.getAsJsonObject().get("Message").toString();
                            }
                            if (resultKey.equals("DUPLICATEPAX")) {
                                ServiceHelper.confirmbox(TourSalePaymentActivity.this, message+".This sale has duplicate pax. Do you want to continue ?", new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        // The recursion resends the same request object, and each
                                        // new reply is handled by a fresh callback.
                                        if (this.booleanvalue) {
                                            saleRequest.AllowDuplicatePax = "1";
                                            sendSale(saleRequest);
                                        }
                                        super.callback();
                                    }
                                });
                                super.callback();
                            } else {
                                final String[] shownMessage = new String[]{message};

                                // voucherNumbers was filled by submitSale, one number per tour,
                                // each followed by a comma.
                                if( isSuccessfull.toLowerCase().equals("true"))
                                    shownMessage[0] += " (" + voucherNumbers + ")";

                                if ( isSuccessfull.toLowerCase().equals("true"))
                                {
                                    // The print button is disabled here and again in the message
                                    // callback, so the open message does not leave a way to
                                    // resend.
                                    saleDone = true;
                                    if (printButton!=null)
                                        printButton.setEnabled(false);}

                                final String finalSuccessfull = isSuccessfull;
                                ServiceHelper.messagebox(TourSalePaymentActivity.this, shownMessage[0], new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        if (finalSuccessfull.toLowerCase().equals("true")) {
                                            saleDone = true;
                                            if (printButton!=null)
                                                printButton.setEnabled(false);

                                            // GetTextsForMobile gets today's date in yyyy-MM-dd
                                            // form together with tourId, which onCreate leaves at
                                            // the last selected tour.
                                            String todayuk = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                                            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTextsForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                                                @Override
                                                public void callback() {

                                                    // A null reply only shows a message. The reads below
                                                    // then fail quietly, refundRule and voucherContent
                                                    // keep their earlier values, and the vouchers still
                                                    // print.
                                                    if (returnAsJsonElement == null) {
                                                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetTextsForMobile Servis Hatası");
                                                    }
                                                    try {
                                                        refundRule = returnAsJsonElement.getAsJsonObject().get("Rule").getAsString();
                                                    }catch(Exception e)
                                                    {
                                                    }
                                                    try {
                                                        voucherContent = returnAsJsonElement.getAsJsonObject().get("VoucherContent").getAsString();
                                                    }catch(Exception e)
                                                    {
                                                    }
                                                    // Printing waits for the texts reply, so the refund
                                                    // rule is already in place when the vouchers are
                                                    // built.
                                                    printVouchers(true);
                                                }
                                            }, 5, tourId, todayuk, TourSaleSearchActivity.selectedMarketKey);
                                            super.callback();
                                        }else {
                                            // Failure path: the server message, or an empty string
                                            // if it cannot be read, is appended to a fixed error
                                            // text. saleDone stays false, so the sale can be sent
                                            // again.
                                            try {
                                                shownMessage[0] = returnAsJsonElement.getAsJsonObject().get("Message").getAsString();
                                            }catch(Exception e)
                                            {
                                                shownMessage[0]="";
                                                e.printStackTrace();
                                            }
                                            ServiceHelper.messagebox(TourSalePaymentActivity.this, "There is a server related error in sale .Sale is not successful."+shownMessage[0]);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the per-passenger checklist for a person-priced extra. The check state lives in the
     * adapter passed in, which btnAddAnotherExtraClick later reads.
     */
    private void bindInHouseExtraList(final CheckableListAdapter adapter) {
        inHouseExtraListView.setAdapter(adapter);
        inHouseExtraListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        inHouseExtraListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        String resno = paxList.get(position).get("PAX_ID").toString();
                    }
                });
    }

    /**
     * tmpCurrencyText and tmpConvertedAmount are the payment in the sale currency, while
     * PaymentAmount is typedAmount, the amount as typed in the payment currency (as
     * btnAddPaymentClick parsed it).
     */
    private void addPayment(String tmpCurrencyText, Double tmpConvertedAmount, Double typedAmount) {
        if (payments == null)
            payments = new ArrayList<>();
        boolean exists = false;
        // Merging example: a payment of 50 and then one of 30, in the same currency and type by
        // the same payer, leave one row with PaymentAmount 80. Merged amounts skip the checks
        // below, which guard only new rows.
        for (int j = 0; j < payments.size(); j++) {
            Payment toCompare = payments.get(j);
            // same payer, currency and type are merged into one row
            if (toCompare.ById.equals(byId) && toCompare.CurrencyId.equals(currencyId) && toCompare.TypeId.equals(typeId)) {
                toCompare.PaymentAmount += typedAmount;
                toCompare.ConvertedPaymentAmount += tmpConvertedAmount;
                exists = true;
            }
        }
        // newly added
        if (!exists) {
            Payment payment = new Payment();

            payment.PaymentAmount = typedAmount;
            payment.ByDesc = byDesc;
            payment.ById = byId;
            payment.Currency = currencyText;
            payment.CurrencyId = currencyId;
            payment.PaymentType = paymentType;
            payment.TypeId = typeId;
            payment.ConvertedCurrency = tmpCurrencyText;
            payment.ConvertedPaymentAmount = tmpConvertedAmount;

            // The row is built before these checks but added only after them, so a rejected
            // payment leaves payments and the list untouched and prices are not refreshed.
            if  (payment.TypeId.isEmpty())
            {
                ServiceHelper.messagebox(TourSalePaymentActivity.this, "Please select payment type");
                return;
            }
            if  (payment.ById.isEmpty())
            {
                ServiceHelper.messagebox(TourSalePaymentActivity.this, "Please select paid by");
                return;
            }
            // The limit applies to the amount converted into the sale currency, not to the amount
            // as typed.
            if  (payment.ConvertedPaymentAmount>999999)
            {
                ServiceHelper.messagebox(TourSalePaymentActivity.this, "Huge amount");
                return;
            }
            payments.add(payment);
        }

        // The row maps and the adapter are rebuilt from payments, so the displayed rows match the
        // stored Payment objects index for index.
        paymentRows = ServiceHelper.fillListData(payments, new String[]{"PaymentType", "Currency", "ByDesc", "PaymentAmount", "ById", "CurrencyId", "TypeId", "ConvertedCurrency", "ConvertedPaymentAmount"});
        paymentAdapter = new CheckableListAdapter(this, paymentRows, R.layout.paymentlistlayout, true, new String[]{"PaymentType", "PaymentAmount", "Currency", "ByDesc"});
        // The header is added only once, so each list position is one above the matching payments
        // index.
        if (paymentListView.getHeaderViewsCount() == 0) {
            ViewGroup header = (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.paymentlistheader, paymentListView, false);
            paymentListView.addHeaderView(header);
        }
        paymentListView.setAdapter(paymentAdapter);

        paymentListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Deleting removes the same index from paymentRows and payments so the two stay aligned.
        // refreshPrices then recomputes the paid total and the balance.
        paymentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                ServiceHelper.confirmbox(TourSalePaymentActivity.this, "Item to be deleted:" + position + ":" + id, new ServiceCallback() {
                    public void callback() {
                        if (this.booleanvalue) {
                            // position 0 is the header row
                            if (position <= 0)
                                return;
                            paymentRows.remove(position - 1);
                            payments.remove(position - 1);
                            paymentAdapter = new CheckableListAdapter(TourSalePaymentActivity.this, paymentRows, true, new String[]{"PaymentType", "PaymentAmount", "Currency", "ByDesc"});
                            paymentListView.setAdapter(paymentAdapter);
                            refreshPrices();
                        }
                        super.callback();
                    }
                });

                return true;
            }
        });
        refreshPrices();
    }


    JsonArray jsonArray = new JsonArray();
    /**
     * Last converted payment amount from btnAddPaymentClick, in the sale currency.
     */
    Double convertedAmount = 0.0;

    private Button convertButton;
    /**
     * Shows the transfers of one tour plan, chosen in the transfer tour spinner, and wires row
     * taps. Before the adapter is set, each row with PriceType 0 is checked and booked at once
     * through btnAddAnotherTransferClick, so free transfers join the sale without a tap. Taps work
     * as in fillTourList: PriceType 36 or 37 shows the count field and 35 shows the per-passenger
     * list.
     */
    private void fillTransferList(final JsonArray transferJSON) {
        transferRows = ServiceHelper.fillListData(transferJSON, new String[]{"PriceType", "PriceTypeDesc", "ChildPrice", "TotalAmount", "Desc", "FlatPrice", "InfantPrice", "Currency", "TypeDesc", "MinPax", "MinPrice", "TourName", "CurrencyDesc", "AdultPrice", "ToodlePrice"});
        transferAdapter = new CheckableListAdapter(this, transferRows, true, false, new String[]{"Desc", "PriceTypeDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "FlatPrice", "CurrencyDesc"});
        if (transferListView.getHeaderViewsCount() == 0) {
            ViewGroup header = (ViewGroup) getLayoutInflater()
                    .inflate(R.layout.transferlistheader, transferListView, false);
            transferListView.addHeaderView(header);
        }
        for (int i = 0; i < transferRows.size(); i++) {
            if (transferRows.get(i).get("PriceType").equals("0")) { //  automatically check every free transfer
                transferAdapter.setCheckStatus(i, true);
                // selectedTransfer must point at the free row before the call, because
                // btnAddAnotherTransferClick books whatever selectedTransfer holds.
                selectedTransfer = transferJSON.get(i);
                btnAddAnotherTransferClick(null);
            }
        }
        transferListView.setAdapter(transferAdapter);

        transferListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        transferListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position 0 is the header row
                        if (position < 1)
                            return;
                        selectedTransfer = transferJSON.get(position - 1);
                        transferRowView = v;

                        int pricetype = selectedTransfer.getAsJsonObject().get("PriceType").getAsInt();
                        if (pricetype == 36||pricetype==37) {
                            transferFlatAmountEdit.setVisibility(View.VISIBLE);
                            inHouseTransferListView.setVisibility(View.GONE);
                        } else if (pricetype == 35) {
                            inHouseTransferListView.setVisibility(View.VISIBLE);
                            transferFlatAmountEdit.setVisibility(View.GONE);
                            // Rows already booked on this transfer are checked here, but earlier
                            // checks are not cleared. transferPaxAdapters[0] comes from
                            // btnAddTransferClick, which therefore has to run first.
                            if (transferBookings != null)
                                for (int trfindex = 0; trfindex < paxList.size(); trfindex++)
                                    for (int trfaindex = 0; trfaindex < transferBookings.size(); trfaindex++)
                                        if (String.valueOf(transferBookings.get(trfaindex).TransferId).equals(selectedTransfer.getAsJsonObject().get("$id").getAsString()) && transferBookings.get(trfaindex).TouristId.equals(paxList.get(trfindex).get("ID"))) {
                                            transferPaxAdapters[0].setCheckStatus(trfindex, true);
                                        }
                            bindInHouseTransferList(transferPaxAdapters[0]);
                        }

                    }
                });
    }


    /**
     * Same as bindInHouseExtraList, but for transfers. btnAddAnotherTransferClick reads the checks
     * from the adapter passed in.
     */
    private void bindInHouseTransferList(final CheckableListAdapter adapter) {
        inHouseTransferListView.setAdapter(adapter);
        inHouseTransferListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        inHouseTransferListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        String resno = paxList.get(position).get("PAX_ID").toString();
                    }
                });
    }


    /**
     * Values used by refreshPrices. subtotal is reused for each section, netTotal is the total
     * after discounts and paidTotal is the sum of the converted payments.
     */
    Double subtotal = 0.0;
    Double netTotal = 0.0;
    Double paidTotal = 0.0;

    /**
     * Recomputes the totals, then shows a toast with the net total that refreshPrices has just
     * written.
     */
    private void refreshAndToast() {
        refreshPrices();
        Toast.makeText(getApplicationContext(), totalAmountEdit.getText(), Toast.LENGTH_LONG).show();
    }

    /**
     * Layout click handler that goes through onBackPressed, so the leave confirmation applies here
     * too.
     */
    public void backPressed(View v) {
        this.onBackPressed();
    }

    /**
     * The two flat amount fields take the count for flat and max-priced items. The transfer and
     * extra amount fields show the running totals written by the add handlers.
     */
    private EditText transferFlatAmountEdit;
    private EditText extraFlatAmountEdit;
    private EditText transferAmountEdit;
    private EditText extraAmountEdit;
    /**
     * couponEdit holds the coupon serial for btnApplyClick, and discountEdit holds the manual
     * discount that refreshPrices reads. A non-empty discount field makes btnApplyClick skip the
     * coupon lookup.
     */
    private EditText couponEdit;
    private EditText discountEdit;

    /**
     * Opens or closes the extra section and collapses the other sections, so at most one is open.
     * Nothing opens until some passenger has a room. A new per-passenger adapter is built from
     * paxList on each press, so its checks start empty and fillTourList re-checks the existing
     * bookings.
     */
    public void btnAddExtraClick(View v) {

        if(validateRooms()==false)
            return;

        addExtraLayout.toggle();
        if (addPaxLayout.isExpanded())
            addPaxLayout.collapse();
        if (addTransferLayout.isExpanded() == true)
            addTransferLayout.collapse();
        if (paymentLayout.isExpanded() == true)
            paymentLayout.collapse();
        if (notesLayout.isExpanded() == true)
            notesLayout.collapse();
        extraPaxAdapters[0] = new CheckableListAdapter(this, paxList, true, new String[]{"PAX_NAME"});

    }

    /**
     * Passes when there are no passengers, or when at least one passenger has a non-empty room.
     * One room covers the whole group: three passengers with rooms empty, empty and 204 pass.
     */
    boolean validateRooms() {
        boolean foundroom=false;
        if (paxes!=null)
            for (int i = 0; i < paxes.size(); i++) {
                String room = paxes.get(i).PAX_ROOM;
                if (room.isEmpty()==false)
                {
                    foundroom = true;
                    break;
                }
            }
        if (foundroom==false&&paxes!=null&&paxes.size()>0)
        {
            ServiceHelper.messagebox(this,"Please enter room for any of the paxes");
            return false;
        }
        return true;
    }

    /**
     * Adds, updates or removes bookings of selectedExtra, then recomputes extraTotal and the price
     * of each booking. The flat amount field decides the path. When it is visible, one row with
     * TouristId 0 carries the typed count. Otherwise there is one row per checked passenger.
     * Afterwards all extra rows are repriced from scratch through extraPriceById, and
     * refreshAndToast updates the totals.
     */
    public void btnAddAnotherExtraClick(View v) {
        if (selectedExtra==null||selectedExtra.isJsonNull()) {
            ServiceHelper.messagebox(this,"Please select paxe(s)");
            return;
        }

        // These fields are looked up on each click rather than in onCreate. Both must exist in the
        // layout, because their text is set further down.
        transferAmountEdit = (EditText) findViewById(R.id.edtTransferAmount);
        extraAmountEdit = (EditText) findViewById(R.id.edtExtraAmount);
        if (extraBookings == null)
            extraBookings = new ArrayList<>();
        // The tapped row's checkbox is checked and locked, marking the extra as booked in the
        // list.
        if (extraRowView != null) {
            CheckBox chk = (CheckBox) extraRowView.findViewById(R.id.chk);
            chk.setChecked(true);
            chk.setEnabled(false);
        }
        if (extraFlatAmountEdit.getVisibility() == View.VISIBLE) {// FLAT
            PriceBreakdown toAdd = new PriceBreakdown();
            toAdd.PriceType = selectedExtra.getAsJsonObject().get("PriceType").getAsInt();
            toAdd.TourId = selectedExtra.getAsJsonObject().get("TourId").getAsInt();
            toAdd.TourPlanId = selectedExtra.getAsJsonObject().get("TourPlanId").getAsInt();
            toAdd.Desc = selectedExtra.getAsJsonObject().get("Desc").getAsString();
            toAdd.TouristId = "0";
            toAdd.AgeGroup = "";
            if (extraFlatAmountEdit.getText().toString().isEmpty()) {
                ServiceHelper.messagebox(TourSalePaymentActivity.this,"Please fill the Flat Amount field");
                return;
            }
            // Count and ItemCount both hold the typed number. For PriceType 36 it multiplies
            // FlatPrice, and for 37 it multiplies the plan units built from MinPax and MinPrice.
            toAdd.Count = Integer.parseInt(extraFlatAmountEdit.getText().toString());
            toAdd.ItemCount = Integer.parseInt(extraFlatAmountEdit.getText().toString());
            toAdd.ExtraId = selectedExtra.getAsJsonObject().get("$id").getAsInt();
            toAdd.PriceId = selectedExtra.getAsJsonObject().get("PriceId").getAsInt();
            toAdd.AdultPrice = selectedExtra.getAsJsonObject().get("AdultPrice").getAsDouble();
            toAdd.ChildPrice = selectedExtra.getAsJsonObject().get("ChildPrice").getAsDouble();
            toAdd.Currency = selectedExtra.getAsJsonObject().get("Currency").getAsInt();
            toAdd.FlatPrice = selectedExtra.getAsJsonObject().get("FlatPrice").getAsDouble();
            toAdd.InfantPrice = selectedExtra.getAsJsonObject().get("InfantPrice").getAsDouble();
            toAdd.ToodlePrice = selectedExtra.getAsJsonObject().get("ToodlePrice").getAsDouble();
            toAdd.MinPax = selectedExtra.getAsJsonObject().get("MinPax").getAsInt();
            toAdd.MinPrice = selectedExtra.getAsJsonObject().get("MinPrice").getAsDouble();
            toAdd.AdultAmount = selectedExtra.getAsJsonObject().get("AdultAmount").getAsDouble();
            toAdd.ChildAmount = selectedExtra.getAsJsonObject().get("ChildAmount").getAsDouble();
            toAdd.ToodleAmount = selectedExtra.getAsJsonObject().get("ToodleAmount").getAsDouble();
            toAdd.InfantAmount = selectedExtra.getAsJsonObject().get("InfantAmount").getAsDouble();

            // A new flat row replaces the first earlier row of the same extra, and a count of 0 is
            // not added back. Typing 0 therefore cancels a flat extra.
            for (int i = 0; i < extraBookings.size(); i++) {
                PriceBreakdown exba = extraBookings.get(i);
                if (exba.ExtraId == toAdd.ExtraId) {
                    extraBookings.remove(i);
                    break;
                }
            }
            if (toAdd.Count>0)
              extraBookings.add(toAdd);
        } else {
            // Walks every passenger in the adapter, which mirrors paxList by index. Unchecked
            // passengers lose their row for this extra, and checked ones gain a row unless it
            // already exists. AgeGroup is worked out from the birthday against this tour plan's
            // age limits.
            for (int i = 0; i < extraPaxAdapters[0].getCount(); i++) {
                PriceBreakdown toAdd = new PriceBreakdown();
                toAdd.PriceType = selectedExtra.getAsJsonObject().get("PriceType").getAsInt();
                toAdd.TourId = selectedExtra.getAsJsonObject().get("TourId").getAsInt();
                toAdd.TourPlanId = selectedExtra.getAsJsonObject().get("TourPlanId").getAsInt();
                toAdd.Desc = selectedExtra.getAsJsonObject().get("Desc").getAsString();
                toAdd.TouristId = paxList.get(i).get("ID").toString();
                toAdd.AgeGroup = ServiceHelper.calculateBirthday(TourSaleSearchActivity.tourMap.get(toAdd.TourPlanId), paxList.get(i).get("PAX_BIRTHDAY"), false, true);
                toAdd.ExtraId = selectedExtra.getAsJsonObject().get("$id").getAsInt();
                toAdd.PriceId = selectedExtra.getAsJsonObject().get("PriceId").getAsInt();
                toAdd.AdultPrice = selectedExtra.getAsJsonObject().get("AdultPrice").getAsDouble();
                toAdd.ChildPrice = selectedExtra.getAsJsonObject().get("ChildPrice").getAsDouble();
                toAdd.Currency = selectedExtra.getAsJsonObject().get("Currency").getAsInt();
                toAdd.FlatPrice = selectedExtra.getAsJsonObject().get("FlatPrice").getAsDouble();
                toAdd.InfantPrice = selectedExtra.getAsJsonObject().get("InfantPrice").getAsDouble();
                toAdd.ToodlePrice = selectedExtra.getAsJsonObject().get("ToodlePrice").getAsDouble();
                toAdd.MinPax = selectedExtra.getAsJsonObject().get("MinPax").getAsInt();
                toAdd.MinPrice = selectedExtra.getAsJsonObject().get("MinPrice").getAsDouble();
                toAdd.AdultAmount = selectedExtra.getAsJsonObject().get("AdultAmount").getAsDouble();
                toAdd.ChildAmount = selectedExtra.getAsJsonObject().get("ChildAmount").getAsDouble();
                toAdd.ToodleAmount = selectedExtra.getAsJsonObject().get("ToodleAmount").getAsDouble();
                toAdd.InfantAmount = selectedExtra.getAsJsonObject().get("InfantAmount").getAsDouble();
                if (extraPaxAdapters[0].checkstatus.get(i) == false) // This will be removed
                {
                    for (int j = 0; j < extraBookings.size(); j++) {
                        if (extraBookings.get(j).ExtraId == toAdd.ExtraId && extraBookings.get(j).TouristId.equals(toAdd.TouristId)) {
                            extraBookings.remove(j);
                            break;
                        }
                    }
                } else {
                    boolean exists = false;
                    for (int j = 0; j < extraBookings.size(); j++) {
                        if (extraBookings.get(j).ExtraId == toAdd.ExtraId && extraBookings.get(j).TouristId.equals(toAdd.TouristId)) {
                            exists = true;
                        }
                    }
                    if (exists == false)
                        extraBookings.add(toAdd);
                }

            }
        }
        // Totals are rebuilt from the whole list on each click, so repeated clicks do not count
        // anything twice.
        extraTotal = 0;
        extraPriceById.clear();
        for (int i = 0; i < extraBookings.size(); i++) {
            PriceBreakdown exba = extraBookings.get(i);

            // Per-person example: two ADL rows at AdultPrice 20 and one CHD row at ChildPrice 10
            // add 50 to extraTotal and store 50 under that ExtraId.
            if (exba.PriceType == 36) { // flat
                addExtraPrice(exba.ExtraId, exba.FlatPrice*exba.Count);
                extraTotal += exba.FlatPrice * exba.Count;

            } else if (exba.PriceType == 35) { // person
                if (exba.AgeGroup.equals("ADL")) {
                    addExtraPrice(exba.ExtraId, exba.AdultPrice);
                    extraTotal += exba.AdultPrice;
                }
                if (exba.AgeGroup.equals("CHD")) {
                    addExtraPrice(exba.ExtraId, exba.ChildPrice);
                    extraTotal += exba.ChildPrice;
                }
                if (exba.AgeGroup.equals("TDL")) {
                    addExtraPrice(exba.ExtraId, exba.ToodlePrice);
                    extraTotal += exba.ToodlePrice;
                }
                if (exba.AgeGroup.equals("INF")) {
                    addExtraPrice(exba.ExtraId, exba.InfantPrice);
                    extraTotal += exba.InfantPrice;
                }
            }else if (exba.PriceType == 37) {
                int maxPaxCount = paxList.size();


                int choosenPaxCount = exba.Count;
                if (choosenPaxCount < 1)
                    choosenPaxCount = 1;
                int paxCountInPlan = exba.MinPax;
                double planPrice = exba.MinPrice;
                // coveredPax reduces to MinPax × Count: the number of paxes the plan price covers. A
                // Count below 1 is treated as 1. With MinPax 0 or less, the plan price is charged
                // Count times and no per-pax price is added.
                int coveredPax = maxPaxCount - ((maxPaxCount - (paxCountInPlan * choosenPaxCount)));

                if (coveredPax <= 0) {
                    extraTotal += choosenPaxCount * planPrice;

                    addExtraPrice(exba.ExtraId, choosenPaxCount * planPrice);
                } else {
                    int childCountInPlan = 0;
                    int adultCountInPlan = 0;
                    int toodleCountInPlan = 0;
                    int infantCountInPlan = 0;

                    for (int extraindex = 0; extraindex < paxList.size(); extraindex++) {
                        String paxAgeGroup = paxList.get(extraindex).get("PAX_AGEGROUP").toString();
                        // Counts use each passenger's age group for this tour plan, recalculated
                        // from the birthday.
                        String ageGroup = ServiceHelper.calculateBirthday(TourSaleSearchActivity.tourMap.get(exba.TourPlanId), paxList.get(extraindex).get("PAX_BIRTHDAY"), false, true);
                        if (ageGroup.equals("ADL"))
                            adultCountInPlan++;
                        if (ageGroup.equals("CHD"))
                            childCountInPlan++;
                        if (ageGroup.equals("TDL"))
                            toodleCountInPlan++;
                        if (ageGroup.equals("INF"))
                            infantCountInPlan++;
                    }
                    // paxes covered by the plan price are taken from adults first, then children, toddlers and infants
                    int dif = adultCountInPlan - coveredPax;
                    // difch carries the uncovered remainder on to the next group. With coveredPax
                    // 5 and 3 adults, the adults drop to 0 and 2 covered places pass on to the
                    // children.
                    int difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    adultCountInPlan = dif;
                    dif = childCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    childCountInPlan = dif;
                    dif = toodleCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    toodleCountInPlan = dif;
                    dif = infantCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    infantCountInPlan = dif;

                    { // assign
                        // Example: MinPax 2, MinPrice 50 and Count 1 with 3 ADL and 1 CHD give
                        // coveredPax 2. Two adults are covered, leaving 1 ADL and 1 CHD charged
                        // per person, so the price is AdultPrice + ChildPrice + 50.
                        double maxPrice = adultCountInPlan * exba.AdultPrice + childCountInPlan * exba.ChildPrice + toodleCountInPlan * exba.ToodlePrice + infantCountInPlan * exba.InfantPrice + planPrice * choosenPaxCount;
                        extraTotal += maxPrice;
                        addExtraPrice(exba.ExtraId, maxPrice);


                    }

                }

            }

            // set count by agegroup
            int adult = 0;
            int child = 0;
            int toodle = 0;
            int infant = 0;
            int adult2 = 0;
            int child2 = 0;
            int toodle2 = 0;
            int infant2 = 0;
            // This pass looks at the row's own AgeGroup once per passenger. AdultCount to
            // InfantCount become 1 for that group, and an empty group counts as adult. The voucher
            // counts set here are replaced by the pass below.
            if (paxList != null) {

                for (int j = 0; j < paxList.size(); j++) {
                    String ageGroup = exba.AgeGroup;

                    if (ageGroup.equals("")) {
                        adult = 1;
                        adult2++;
                    }
                    if (ageGroup.equals("ADL")) {
                        adult = 1;
                        adult2++;
                    }
                    if (ageGroup.equals("CHD")) {
                        child = 1;
                        child2++;
                    }
                    if (ageGroup.equals("TDL")) {
                        toodle = 1;
                        toodle2++;
                    }
                    if (ageGroup.equals("INF")) {
                        infant = 1;
                        infant2++;
                    }
                }
            }
            exba.AdultCount = adult;
            exba.ChildCount = child;
            exba.ToodleCount = toodle;
            exba.InfantCount = infant;
            exba.AdultCountVoucher = adult2;
            exba.ChildCountVoucher = child2;
            exba.ToodleCountVoucher = toodle2;
            exba.InfantCountVoucher = infant2;

            // Every booking row of an extra gets that extra's accumulated price. Two adults on a
            // per-person extra at 20 both carry 40. This is why the voucher prints each extra once
            // and why buildPromotionRequest takes one row's value of each extra.
            exba.TotalPrice = extraPriceById.get(exba.ExtraId);
            extraBookings.set(i, exba);
        }

        // Set extra price back to list
        for (int i = 0; i < extraBookings.size(); i++) {
            PriceBreakdown exba = extraBookings.get(i);
            exba.TotalPrice = extraPriceById.get(exba.ExtraId);
            int adult= 0;
            int child= 0;
            int toodle= 0;
            int infant= 0;
            // A row's voucher counts are the numbers of rows of the same extra in each age group,
            // ignoring PriceType 0 and 36. Example: an extra booked for 2 ADL and 1 CHD gives each
            // of those three rows 2 ADL 1 CHD, which printVouchers shows once.
            for (int k=0;k<extraBookings.size();k++) {
                PriceBreakdown others = extraBookings.get(k);
                if (exba.ExtraId==others.ExtraId&&others.PriceType!=0&&others.PriceType!=36)
                {
                    if (others.AgeGroup.equals("ADL"))
                        adult++;
                    if (others.AgeGroup.equals("CHD"))
                        child++;
                    if (others.AgeGroup.equals("TDL"))
                        toodle++;
                    if (others.AgeGroup.equals("INF"))
                        infant++;
                }
            }
            exba.AdultCountVoucher= adult;
            exba.ChildCountVoucher= child;
            exba.ToodleCountVoucher= toodle;
            exba.InfantCountVoucher= infant;
            extraBookings.set(i, exba);
        }


        // extraTotal covers the extras of every tour plan together.
        extraAmountEdit.setText(String.valueOf(extraTotal));
        refreshAndToast();
    }

    /**
     * Running totals written by the add-extra and add-transfer handlers and shown in the amount
     * fields. refreshPrices computes its own totals from the booking lists.
     */
    double extraTotal = 0;
    double transferTotal = 0;

    /**
     * Books selectedTransfer and reprices all transfer rows. fillTransferList and
     * btnProceedToPaymentClick also call it with a null view to add free transfers. More than one
     * checked non-Free row in the current transfer list is refused. The flat path applies when the
     * count field is visible or PriceType is 0: one row with TouristId 0, replacing an earlier row
     * of the same transfer. Otherwise there is one row per checked passenger.
     */
    public void btnAddAnotherTransferClick(View v) {
        int selectedcount=0;
        // The check counts rows of the list last loaded into transferRows and transferAdapter, so
        // transfers of other tour plans are not included.
        if (transferRows!=null)
            for (int i=0;i<transferRows.size();i++)
            if (transferAdapter.checkstatus.get(i)==true&&transferRows.get(i).get("Desc").equals("Free")==false)
                selectedcount++;
        if (selectedcount>1)
        {
            ServiceHelper.messagebox(this,"Only one transfer can be checked");
            return;
        }
        transferAmountEdit = (EditText) findViewById(R.id.edtTransferAmount);
        extraAmountEdit = (EditText) findViewById(R.id.edtExtraAmount);

        if (transferBookings == null)
            transferBookings = new ArrayList<>();

        // Unlike the extra row, this checkbox stays enabled.
        if (transferRowView != null) {
            CheckBox chk = (CheckBox) transferRowView.findViewById(R.id.chk);
            chk.setChecked(true);
        }
        // With no transfer selected, nothing happens after the checks above.
        if (selectedTransfer != null) {
            int pricetype = selectedTransfer.getAsJsonObject().get("PriceType").getAsInt();
            if (transferFlatAmountEdit.getVisibility() == View.VISIBLE||pricetype==0) {// FLAT
                TransferPrice toAdd = new TransferPrice();
                toAdd.PriceType = pricetype;
                toAdd.TourId = selectedTransfer.getAsJsonObject().get("TourId").getAsInt();
                toAdd.TourPlanId = selectedTransfer.getAsJsonObject().get("TourPlanId").getAsInt();
                toAdd.Desc = selectedTransfer.getAsJsonObject().get("Desc").getAsString();
                toAdd.TouristId = "0";
                toAdd.AgeGroup = "";
                // A count that does not parse is logged, and Count keeps the value the new object
                // was created with.
                try {
                    toAdd.Count = Integer.parseInt(transferFlatAmountEdit.getText().toString());
                    toAdd.ItemCount = Integer.parseInt(transferFlatAmountEdit.getText().toString());
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                toAdd.PriceId = selectedTransfer.getAsJsonObject().get("PriceId").getAsInt();
                toAdd.TransferId = selectedTransfer.getAsJsonObject().get("$id").getAsInt();
                toAdd.AdultPrice = selectedTransfer.getAsJsonObject().get("AdultPrice").getAsDouble();
                toAdd.ChildPrice = selectedTransfer.getAsJsonObject().get("ChildPrice").getAsDouble();
                toAdd.Currency = selectedTransfer.getAsJsonObject().get("Currency").getAsInt();
                toAdd.FlatPrice = selectedTransfer.getAsJsonObject().get("FlatPrice").getAsDouble();
                toAdd.InfantPrice = selectedTransfer.getAsJsonObject().get("InfantPrice").getAsDouble();
                toAdd.ToodlePrice = selectedTransfer.getAsJsonObject().get("ToodlePrice").getAsDouble();
                toAdd.MinPax = selectedTransfer.getAsJsonObject().get("MinPax").getAsInt();
                toAdd.MinPrice = selectedTransfer.getAsJsonObject().get("MinPrice").getAsDouble();
                toAdd.AdultAmount = selectedTransfer.getAsJsonObject().get("AdultAmount").getAsDouble();
                toAdd.ChildAmount = selectedTransfer.getAsJsonObject().get("ChildAmount").getAsDouble();
                toAdd.ToodleAmount = selectedTransfer.getAsJsonObject().get("ToodleAmount").getAsDouble();
                toAdd.InfantAmount = selectedTransfer.getAsJsonObject().get("InfantAmount").getAsDouble();

                // A flat row replaces the first earlier row of the same transfer. Unlike extras, a
                // row with count 0 is still added.
                for (int i = 0; i < transferBookings.size(); i++) {
                    TransferPrice exba = transferBookings.get(i);
                    if (exba.TransferId == toAdd.TransferId) {
                        transferBookings.remove(i);
                        break;
                    }
                }
                transferBookings.add(toAdd);
            } else {
                // Per-passenger rows take the stored PAX_AGEGROUP, not a tour-specific group.
                // transferPaxAdapters[0] must have been built by btnAddTransferClick.
                for (int i = 0; i < transferPaxAdapters[0].getCount(); i++) {
                    TransferPrice toAdd = new TransferPrice();
                    toAdd.PriceType = selectedTransfer.getAsJsonObject().get("PriceType").getAsInt();
                    toAdd.TourId = selectedTransfer.getAsJsonObject().get("TourId").getAsInt();
                    toAdd.TourPlanId = selectedTransfer.getAsJsonObject().get("TourPlanId").getAsInt();
                    toAdd.Desc = selectedTransfer.getAsJsonObject().get("Desc").getAsString();
                    toAdd.TouristId = paxList.get(i).get("ID").toString();
                    toAdd.AgeGroup = paxList.get(i).get("PAX_AGEGROUP").toString();
                    toAdd.PriceId = selectedTransfer.getAsJsonObject().get("PriceId").getAsInt();
                    toAdd.TransferId = selectedTransfer.getAsJsonObject().get("$id").getAsInt();
                    toAdd.AdultPrice = selectedTransfer.getAsJsonObject().get("AdultPrice").getAsDouble();
                    toAdd.ChildPrice = selectedTransfer.getAsJsonObject().get("ChildPrice").getAsDouble();
                    toAdd.Currency = selectedTransfer.getAsJsonObject().get("Currency").getAsInt();
                    toAdd.FlatPrice = selectedTransfer.getAsJsonObject().get("FlatPrice").getAsDouble();
                    toAdd.InfantPrice = selectedTransfer.getAsJsonObject().get("InfantPrice").getAsDouble();
                    toAdd.ToodlePrice = selectedTransfer.getAsJsonObject().get("ToodlePrice").getAsDouble();
                    toAdd.MinPax = selectedTransfer.getAsJsonObject().get("MinPax").getAsInt();
                    toAdd.MinPrice = selectedTransfer.getAsJsonObject().get("MinPrice").getAsDouble();
                    toAdd.AdultAmount = selectedTransfer.getAsJsonObject().get("AdultAmount").getAsDouble();
                    toAdd.ChildAmount = selectedTransfer.getAsJsonObject().get("ChildAmount").getAsDouble();
                    toAdd.ToodleAmount = selectedTransfer.getAsJsonObject().get("ToodleAmount").getAsDouble();
                    toAdd.InfantAmount = selectedTransfer.getAsJsonObject().get("InfantAmount").getAsDouble();
                    if (transferPaxAdapters[0].checkstatus.get(i) == false) // This will be removed
                    {
                        for (int j = 0; j < transferBookings.size(); j++) {
                            if (transferBookings.get(j).TransferId == toAdd.TransferId && transferBookings.get(j).TouristId.equals(toAdd.TouristId)) {
                                transferBookings.remove(j);
                                break;
                            }
                        }
                    } else {
                        boolean exists = false;
                        for (int j = 0; j < transferBookings.size(); j++) {

                            if (transferBookings.get(j).TransferId == toAdd.TransferId && transferBookings.get(j).TouristId.equals(toAdd.TouristId)) {
                                exists = true;
                            }
                        }
                        if (exists == false)
                            transferBookings.add(toAdd);
                    }

                }
            }
            // transferTotal is rebuilt from all rows on each call, and PriceType 0 rows add
            // nothing to it.
            transferTotal = 0;
            for (int i = 0; i < transferBookings.size(); i++) {
                TransferPrice exba = transferBookings.get(i);
                if (exba.PriceType == 36) {
                    transferTotal += exba.FlatPrice * exba.Count;
                } else if (exba.PriceType == 35) {
                    if (exba.AgeGroup.equals("ADL"))
                        transferTotal += exba.AdultPrice;
                    if (exba.AgeGroup.equals("CHD"))
                        transferTotal += exba.ChildPrice;
                    if (exba.AgeGroup.equals("TDL"))
                        transferTotal += exba.ToodlePrice;
                    if (exba.AgeGroup.equals("INF"))
                        transferTotal += exba.InfantPrice;
                }else if (exba.PriceType==37) { // MAX PRICE

                        int maxPaxCount = paxList.size();

                        int choosenPaxCount = exba.Count;
                        if (choosenPaxCount < 1)
                            choosenPaxCount = 1;
                        int paxCountInPlan = exba.MinPax;
                        double planPrice = exba.MinPrice;
                        int coveredPax = maxPaxCount - ((maxPaxCount - (paxCountInPlan * choosenPaxCount)));

                        if (coveredPax <= 0) {
                            transferTotal += choosenPaxCount * planPrice;

                        } else {
                            int childCountInPlan = 0;
                            int adultCountInPlan = 0;
                            int toodleCountInPlan = 0;
                            int infantCountInPlan = 0;

                            for (int extraindex = 0; extraindex < paxList.size(); extraindex++) {
                                String paxAgeGroup = paxList.get(extraindex).get("PAX_AGEGROUP").toString();
                                String ageGroup = ServiceHelper.calculateBirthday(TourSaleSearchActivity.tourMap.get(exba.TourPlanId), paxList.get(extraindex).get("PAX_BIRTHDAY"), false, true);
                                if (ageGroup.equals("ADL"))
                                    adultCountInPlan++;
                                if (ageGroup.equals("CHD"))
                                    childCountInPlan++;
                                if (ageGroup.equals("TDL"))
                                    toodleCountInPlan++;
                                if (ageGroup.equals("INF"))
                                    infantCountInPlan++;
                            }
                            int dif = adultCountInPlan - coveredPax;
                            int difch = 0;
                            if (dif < 0) {
                                difch = -dif;
                                dif = 0;
                            }
                            adultCountInPlan = dif;
                            dif = childCountInPlan - difch;
                            difch = 0;
                            if (dif < 0) {
                                difch = -dif;
                                dif = 0;
                            }
                            childCountInPlan = dif;
                            dif = toodleCountInPlan - difch;
                            difch = 0;
                            if (dif < 0) {
                                difch = -dif;
                                dif = 0;
                            }
                            toodleCountInPlan = dif;
                            dif = infantCountInPlan - difch;
                            difch = 0;
                            if (dif < 0) {
                                difch = -dif;
                                dif = 0;
                            }
                            infantCountInPlan = dif;

                            { // assign
                                transferTotal += adultCountInPlan * exba.AdultPrice + childCountInPlan * exba.ChildPrice + toodleCountInPlan * exba.ToodlePrice + infantCountInPlan * exba.InfantPrice + planPrice * choosenPaxCount;

                            }

                        }

                    }


                // set count by agegroup
                int adult = 0;
                int child = 0;
                int toodle = 0;
                int infant = 0;
                // AdultCount to InfantCount count every passenger by age group for the row's tour
                // plan, whoever the row is for. printVouchers prints them for private transfers.
                if (paxList != null) {

                    for (int j = 0; j < paxList.size(); j++) {
                        String paxAgeGroup = paxList.get(j).get("PAX_AGEGROUP").toString();
                        String ageGroup = ServiceHelper.calculateBirthday(TourSaleSearchActivity.tourMap.get(exba.TourPlanId), paxList.get(j).get("PAX_BIRTHDAY"), false, true);

                        if (ageGroup.equals("ADL"))
                            adult++;
                        if (ageGroup.equals("CHD"))
                            child++;
                        if (ageGroup.equals("TDL"))
                            toodle++;
                        if (ageGroup.equals("INF"))
                            infant++;
                    }
                }

                // TotalPrice takes transferTotal as accumulated up to and including this row, or 0
                // for free rows. Example: a row of 30 followed by one of 20 store 30 and 50.
                // buildPromotionRequest reads the last matching row of a plan.
                exba.AdultCount = adult;
                exba.ChildCount = child;
                exba.ToodleCount = toodle;
                exba.InfantCount = infant;
                if (exba.PriceType==0)
                    exba.TotalPrice =0;
                else
                exba.TotalPrice = transferTotal;
                transferBookings.set(i, exba);
            }

            transferAmountEdit.setText(String.valueOf(transferTotal));

            refreshAndToast();
        }
    }

    /**
     * Toggles the transfer section, collapses the others and builds a fresh per-passenger adapter
     * from paxList, which transfer row taps rely on.
     */
    public void btnAddTransferClick(View v) {
        if(validateRooms()==false)
            return;
        addTransferLayout.toggle();
        if (addPaxLayout.isExpanded() == true)
            addPaxLayout.collapse();
        if (addExtraLayout.isExpanded() == true)
            addExtraLayout.collapse();
        if (paymentLayout.isExpanded() == true)
            paymentLayout.collapse();
        if (notesLayout.isExpanded() == true)
            notesLayout.collapse();
        transferPaxAdapters[0] = new CheckableListAdapter(this, paxList, true, new String[]{"PAX_NAME"});
    }

    /**
     * Toggles the passenger section and collapses the others. Like the other section buttons, it
     * needs a room on some passenger, and the check passes while there are no passengers.
     */
    public void btnAddPaxClick(View v) {
        if(validateRooms()==false)
            return;
        addPaxLayout.toggle();
        if (addExtraLayout.isExpanded() == true)
            addExtraLayout.collapse();
        if (addTransferLayout.isExpanded() == true)
            addTransferLayout.collapse();
        if (paymentLayout.isExpanded() == true)
            paymentLayout.collapse();
        if (notesLayout.isExpanded())
            notesLayout.collapse();
    }

    /**
     * Turns the checked in-house rows into PassengerInfo records and appends them to paxList and
     * paxes in the same order, then rebinds the passenger grid. The age group from the hotel list
     * is replaced by one computed from the birthday against each selected tour in turn, so the
     * last tour's limits decide. A birthday that fails to parse stops the whole add, and no
     * passenger is added.
     */
    public void btnAddClick(View v) {
        newPaxes = new ArrayList<>();
        // inHouseAdapters[0] stays null until the in-house list has loaded.
        if (inHouseAdapters[0] == null) {
            ServiceHelper.messagebox(this, "Please add paxes manually");
            return;
        }
        for (int i = 0; i < inHouseAdapters[0].getCount(); i++) {
            if (inHouseAdapters[0].checkstatus.get(i) == false)
                continue;
            WebServices.PassengerInfo row = new WebServices.PassengerInfo();
            row.PAX_AGEGROUP = inHousePaxes.get(i).get("AgeGroup");
            row.PAX_BIRTHDAY = inHousePaxes.get(i).get("Birthdate");
            row.PAX_GENDER = inHousePaxes.get(i).get("Gender");
            if (row != null) {
                // age group is recalculated from the birthday against the age limits of the selected tours
                for (Integer planId : TourSaleSearchActivity.selectedTourMap) {
                    TourBooking tb = TourSaleSearchActivity.tourMap.get(planId);
                    Calendar birthday;
                    try {
                        // Birthdays are expected in yyyy-MM-dd form.
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(row.PAX_BIRTHDAY);
                        birthday = Calendar.getInstance();
                        birthday.setTime(date);
                    } catch (ParseException e) {
                        ServiceHelper.messagebox(this, "Invalid Date for Birthday");
                        e.printStackTrace();
                        return;
                    }
                    if (birthday != null) {
                        // Calendar months start at 0, hence the +1 before getAge.
                        int age = ServiceHelper.getAge(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH) + 1, birthday.get(Calendar.DAY_OF_MONTH));
                        // Ranges are tried in the order child, toddler, infant, and a range whose
                        // upper bound is 0 is skipped. Example: ChildAge1 2, ChildAge2 12 and age
                        // 8 give CHD, while age 30 matches none and becomes ADL.
                        if (tb.ChildAge2 > 0 && age >= tb.ChildAge1 && age <= tb.ChildAge2)
                            row.PAX_AGEGROUP = "CHD";
                        else if (tb.ToodleAge2 > 0 && age >= tb.ToodleAge1 && age <= tb.ToodleAge2)
                            row.PAX_AGEGROUP = "TDL";
                        else if (tb.InfantAge2 > 0 && age >= tb.InfantAge1 && age <= tb.InfantAge2)
                            row.PAX_AGEGROUP = "INF";
                        else
                            row.PAX_AGEGROUP = "ADL";
                    }
                }
            }
            // In-house rows get PAX_OPRTYPE 2 and the service ID. Manual rows in onActivityResult
            // get 1 and the local counter.
            row.PAX_SOURCEREF = 0;
            row.PAX_RESNO = inHousePaxes.get(i).get("ResNo");
            row.PAX_NAME = inHousePaxes.get(i).get("Name");
            row.PAX_OPRNAME = inHousePaxes.get(i).get("Operator");
            row.PAX_OPRID = Integer.parseInt(inHousePaxes.get(i).get("OprId"));
            row.PAX_PASSPORT = inHousePaxes.get(i).get("PassPort");
            row.PAX_ROOM = inHousePaxes.get(i).get("Room");
            try {
                row.PAX_TOURISTREF = inHousePaxes.get(i).get("ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
            row.PAX_ROWVERSION = 1;
            row.PAX_OPRTYPE = 2;
            row.PAX_STATUS = 1;
            row.PAX_PHONE = inHousePaxes.get(i).get("Phone");
            row.ID = Integer.parseInt(inHousePaxes.get(i).get("ID"));
            newPaxes.add(row);
        }
        // Checks are cleared so that a second tap does not add the same guests again.
        inHouseAdapters[0].resetChecks();
        if (paxList == null)
            paxList = new ArrayList<>();
        ArrayList<HashMap<String, String>> newRows = ServiceHelper.fillListData(newPaxes, new String[]{"PAX_ID", "PAX_GENDER", "PAX_SOURCEREF", "PAX_AGEGROUP", "PAX_NAME", "PAX_BIRTHDAY", "PAX_RESNO", "PAX_OPRID", "PAX_OPRNAME", "PAX_PASSPORT", "PAX_ROOM", "PAX_TOURISTREF", "PAX_ROWVERSION", "PAX_OPRTYPE", "PAX_STATUS", "PAX_PHONE", "PAX_CHECKOUT_DATE", "ID"});
        paxList.addAll(newRows);
        paxes.addAll(newPaxes);
        final CheckableListAdapter[] adapters = new CheckableListAdapter[]{new CheckableListAdapter(this, paxList, false, new String[]{"PAX_NAME", "PAX_AGEGROUP", "PAX_ROOM"})};
        inHouseDetailListView.setAdapter(adapters[0]);
        inHouseDetailListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        bindPaxDetailList(adapters);
        refreshAndToast();
    }



    /**
     * Sends the promotion request. From the reply's Record it stores the total PromotionDiscount
     * and one discount share per tour in promotionPrices, then refreshes prices. promotionDiscount
     * is zeroed first, so with no tours it stays 0 and printVouchers computes the shares itself.
     */
    private void applyPromotion(ArrayList<TourSummary> details, String request) {

        promotionDiscount = 0;

        if (details.size() > 0) {
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "ApplyPromotionMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() { // for promotion

                public void callback() {
                    if (returnAsJsonElement == null) {
                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "ApplyPromotionMobile Servis Hatası");
                    } else {

                        JsonObject theResult = returnAsJsonElement.getAsJsonObject().get("Record").getAsJsonObject();
                        promotionDiscount = theResult.get("PromotionDiscount").getAsDouble();

                        promotionPrices.clear();
                        JsonArray tourlist = theResult.getAsJsonArray("tours");
                        // denum is the sum of the tour amounts after promotion, and manual and
                        // coupon discounts are split in proportion to it. Example: tours of 100
                        // (promotion 10) and 50 (promotion 0) with a manual discount of 14 give
                        // denum 140. The shares are 10 + 90/140 × 14 = 19 and 50/140 × 14 = 5.
                        double denum = 0;
                        for (int i = 0; i < tourlist.size(); i++) {
                            double pd = tourlist.get(i).getAsJsonObject().get("PromotionDiscount").getAsDouble();
                            double lamt = tourlist.get(i).getAsJsonObject().get("TourAmount").getAsDouble();
                            denum += (lamt - pd);
                        }
                        // manual and coupon discounts are spread over the tours by their discounted amount
                        for (int i = 0; i < tourlist.size(); i++) {
                            double toAdd = tourlist.get(i).getAsJsonObject().get("PromotionDiscount").getAsDouble();
                            double tourAmount = tourlist.get(i).getAsJsonObject().get("TourAmount").getAsDouble();

                            // A zero denominator keeps just the promotion share and avoids
                            // dividing by zero.
                            if(denum==0)
                                promotionPrices.add(i, 0+toAdd);
                            else
                            promotionPrices.add(i, toAdd + (tourAmount-toAdd)/denum*(manualDiscount + couponAmount));
                         }
                        refreshPrices();

                        super.callback();

                    }
                }
            }, 5, request);
        }

    }

    /**
     * Builds one intent for BtPrint5 that carries every voucher, with keys made of a name, a colon
     * and the voucher index. Each voucher's extras are cached under its number, then the print
     * activity starts. It reads tourBookings as submitSale built them, and promotionPrices needs
     * one entry per booking in the same order. When online is false, the PIN gets the prefix OFL:.
     */
    private void printVouchers(final boolean online) {
        // Appends the current voucher counters to log.txt on external storage before printing.
        ServiceHelper.addFile(getApplicationContext(), Environment.getExternalStorageDirectory() + "/log.txt", "SAL", "Print Voucher:" + PreferenceStore.getVariable(getApplicationContext(), "vouchercounter") + "-" + PreferenceStore.getVariable(getApplicationContext(), "vouchercounterori"));

        Intent printIntent = new Intent(getApplicationContext(), BtPrint5.class);

        // without a promotion, manual and coupon discounts are spread over the tours by their price
        if (promotionDiscount == 0 ) {
            promotionPrices.clear();
            double denum = 0;
            for (int i = 0; i < tourBookings.size(); i++) {
                denum += (tourBookings.get(i).TotalPrice);
            }
            for (int i = 0; i < tourBookings.size(); i++) {
                // Example: discounts of 10 over tours priced 60 and 40 give shares of 6.00 and
                // 4.00, each rounded to cents.
                if (denum==0)
                promotionPrices.add(i, 0.0);
                else
                promotionPrices.add(i, (double) Math.round((manualDiscount+ couponAmount)*tourBookings.get(i).TotalPrice/denum*100)/100);
            }
        }
        List<VoucherRecord> voucherRecords = new ArrayList<VoucherRecord>();
        for (int vcno = 0; vcno < tourBookings.size(); vcno++) {
            VoucherRecord vr = new VoucherRecord();
            vr.items=new ArrayList<VoucherItem>();

            printIntent.putExtra("PinDummy:"+vcno, (online==false?"OFL:":"")+ tourBookings.get(vcno).VoucherNo);
            try {
                printIntent.putExtra("InvoiceDateDummy:"+vcno, tourBookings.get(vcno).TourDateStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            printIntent.putExtra("ConceptDummy:"+vcno, TourSaleSearchActivity.selectedTourConcept);
            printIntent.putExtra("TourDummy:"+vcno, tourBookings.get(vcno).TourName);
            printIntent.putExtra("TourIdDummy:"+vcno, tourBookings.get(vcno).TourId);
            printIntent.putExtra("DateDummy:"+vcno, tourBookings.get(vcno).TourDateStr);
            printIntent.putExtra("PickUpDummy:"+vcno, tourBookings.get(vcno).PickUpTime);
            printIntent.putExtra("PickupPointDummy:"+vcno, tourBookings.get(vcno).MeetingPoint==null?"":tourBookings.get(vcno).MeetingPoint);
            // YES when the tour's first transfer row has PriceType 0, NO for any other type, and
            // empty when the tour has no transfers.
            printIntent.putExtra("TransferDummy:"+vcno, tourBookings.get(vcno).TransferTourist.size()>0?tourBookings.get(vcno).TransferTourist.get(0).PriceType==0? "YES":"NO":"");
            if (paxes.size() > 0) {
                printIntent.putExtra("NameDummy:"+vcno, paxes.get(0).PAX_NAME);
                printIntent.putExtra("RoomDummy:"+vcno, paxes.get(0).PAX_ROOM);
            }
            printIntent.putExtra("HotelDummy:"+vcno, TourSaleSearchActivity.selectedHotelValue);
            if (paxes.size() > 0) {
                printIntent.putExtra("OperatorDummy:"+vcno, paxes.get(0).PAX_OPRNAME);
                printIntent.putExtra("ResnoDummy:"+vcno, paxes.get(0).PAX_RESNO);
            }
            // Example: a tour of 110 with a share of 5 gives 105, a VAT part of 5 and a net of
            // 100. The EG figure is 14% of 105, which is 14.70.
            lineGrandTotal = ServiceHelper.newDecimalRound(tourBookings.get(vcno).TotalPrice-promotionPrices.get(vcno));

            double vatValue = lineGrandTotal - ((lineGrandTotal) / 1.05);
            double vatINDNValue = lineGrandTotal * 0.14;
            double netTotal = lineGrandTotal - vatValue;
            String format = "%.2f";
            String unit = TourSaleSearchActivity.selectedCurrencyValue;
            printIntent.putExtra("GrandTotalDummy:"+vcno, String.format(format, lineGrandTotal) + " " + unit);
            printIntent.putExtra("NetTotalDummy:"+vcno, String.format(format, netTotal) + " " + unit);
            // The VAT line is added only for versions ending in UAE or EG. The AED lines below use
            // the fixed factor 3.671 whatever the version.
            if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE")) {
                printIntent.putExtra("VatDummy:"+vcno, String.format(format, vatValue) + " " + unit);
            }
            if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG")) {
                printIntent.putExtra("VatDummy:"+vcno, String.format(format, vatINDNValue) + " " + unit);
            }

            printIntent.putExtra("GrandTotalUAEDummy:"+vcno, String.format(format, lineGrandTotal * 3.671) + " " + "AED");
            printIntent.putExtra("NetTotalUAEDummy:"+vcno, String.format(format, netTotal * 3.671) + " " + "AED");
            printIntent.putExtra("VatUAEDummy:"+vcno, String.format(format, vatValue * 3.671) + " " + "AED");
            printIntent.putExtra("DiscountDummy:"+vcno, String.format(format, promotionPrices.get(vcno)) + " " + unit);
            printIntent.putExtra("DiscountUAEDummy:"+vcno, String.format(format, promotionPrices.get(vcno) * 3.671) + " " + "AED");
            String transferBox = "";

            // only non-free transfers are printed, once per transfer
            int lastCheckedTransferId=0;
            for (int i = 0; i < tourBookings.get(vcno).TransferTourist.size(); i++) {
                TransferPrice transferrow = tourBookings.get(vcno).TransferTourist.get(i);
                if (transferrow.TourPlanId==tourBookings.get(vcno).PlanId) {
                    int currentTransferId = transferrow.TransferId;
                    // Only a repeat of the directly preceding transfer ID is skipped, so rows of
                    // one transfer print once when they are adjacent.
                    if (lastCheckedTransferId==currentTransferId)
                        continue;


                    String tcount = "";

                    if (transferrow.PriceType == 0)
                        tcount = "Amount: " + transferrow.Count;
                    else
                        tcount = transferrow.AdultCount + " ADL " + transferrow.ChildCount + " CHD " + transferrow.ToodleCount + " TDL " + transferrow.InfantCount + " INF ";

                    // Each entry is four fields joined by ';' and closed by '!'.
                    if (transferrow.PriceType != 0)
                        transferBox += "Private Transfer" + ";" + transferrow.Desc + ";" + tcount + ";" + transferrow.TotalPrice + " " + TourSaleSearchActivity.selectedCurrencyValue + "!";
                    lastCheckedTransferId=currentTransferId;
                }
            }
            int lastCheckedExtraId=0;
            // add tourax.ListExtraTourist row contents, one by one
            String extraBox = "";
            for (int i = 0; i < tourBookings.get(vcno).ExtraTourist.size(); i++) {
                PriceBreakdown extrarow = tourBookings.get(vcno).ExtraTourist.get(i);
                if (extrarow.TourPlanId==tourBookings.get(vcno).PlanId) {
                    int currentExtraId = extrarow.ExtraId;

                    if (lastCheckedExtraId==currentExtraId)
                        continue;
                    String tcount = "";
                    if (extrarow.PriceType == 0||extrarow.PriceType==36)
                        tcount = "Amount: " + extrarow.Count;
                     else
                        tcount = extrarow.AdultCountVoucher + " ADL " + extrarow.ChildCountVoucher + " CHD " + extrarow.ToodleCountVoucher + " TDL " + extrarow.InfantCountVoucher + " INF ";
                    // Long descriptions keep their last 28 characters. The change is written into
                    // the booking row itself.
                    if (extrarow.Desc.length()>28)
                        extrarow.Desc=extrarow.Desc.substring(extrarow.Desc.length() - 28);
                    if (extrarow.PriceType != 0)
                        extraBox += "Extra " + ";" + extrarow.Desc + ";" + tcount + ";" + extrarow.TotalPrice + " " + TourSaleSearchActivity.selectedCurrencyValue + "!";
                    lastCheckedExtraId=currentExtraId;

                }
            }
            int adleleme = 0;
            int chdeleme = 0;
            int infeleme = 0;
            int tdleleme = 0;
            for (int i = 0; i < paxes.size(); i++) {
                if (paxes.get(i).PAX_AGEGROUP.equals("ADL"))
                    adleleme++;
                if (paxes.get(i).PAX_AGEGROUP.equals("CHD"))
                    chdeleme++;
                if (paxes.get(i).PAX_AGEGROUP.equals("TDL"))
                    tdleleme++;
                if (paxes.get(i).PAX_AGEGROUP.equals("INF"))
                    infeleme++;
            }
            // calculate agegroup info
            int adultCount = tourBookings.get(vcno).AdultCount;
            int childCount = tourBookings.get(vcno).ChildCount;
            int toodleCount =tourBookings.get(vcno).ToodleCount;
            int infantCount = tourBookings.get(vcno).InfantCount;

            // ticket tours sold only as adult tickets or only as child tickets
            if (tourBookings.get(vcno).TourCode!=null) {
                // These lists match the ones in submitSale, which has already zeroed the same
                // counts on the booking.
                if (",918,634,870,637,646,808,811,814,817,820,876,867,895,882,885,935,661,861,858,".contains("," + tourBookings.get(vcno).TourCode + ",")) {
                    childCount = 0;
                }
                if (",919,635,868,871,896,638,647,809,812,815,818,821,877,883,886,937,662,862,859,".contains("," + tourBookings.get(vcno).TourCode + ",")) {
                    adultCount = 0;
                }
            }

            // paidSum is the converted total of all payments. With no payments, a zero row built
            // from the current spinner choices is added so the payment box is not empty. That row
            // also stays in payments.
            double paidSum=0;
            if (payments!=null)
            for (int i=0;i<payments.size();i++){
                paidSum+=payments.get(i).ConvertedPaymentAmount;
            }
            else {
                if (payments==null)
                    payments = new ArrayList<Payment>();
                try {
                    Payment zeroPayment = new Payment();
                    zeroPayment.PaymentAmount = 0;
                    zeroPayment.ByDesc = byDesc;
                    zeroPayment.ById = byId;
                    zeroPayment.Currency = currencyText;
                    zeroPayment.CurrencyId = currencyId;
                    zeroPayment.PaymentType = paymentType;
                    zeroPayment.TypeId = typeId;
                    zeroPayment.ConvertedCurrency = currencyText;
                    zeroPayment.ConvertedPaymentAmount = 0;

                    payments.add(zeroPayment);
                }catch(Exception e1)
                {
                    e1.printStackTrace();
                }
            }
            String paymentBox="";
            if (payments!=null)

                for (int i=0;i<payments.size();i++) {
                    // ratio scales each payment to this voucher's share. Example: tours of 60 and
                    // 40 paid by one cash payment of 100 show 60 on the first voucher and 40 on
                    // the second. With paidSum 0 the ratio is 1.
                    double ratio=1;
                    if (paidSum!=0)
                        ratio=(tourBookings.get(vcno).TotalPrice-promotionPrices.get(vcno))/paidSum;
                    boolean discounted = manualDiscount +couponAmount+promotionDiscount>0;
                    // Amounts are rounded only when some discount applies. UAE versions print
                    // CREDIT in place of CARD.
                    String row =(discounted?String.format("%s %10.2f %3s",payments.get(i).PaymentType, ServiceHelper.newDecimalRound(payments.get(i).ConvertedPaymentAmount*ratio), payments.get(i).ConvertedCurrency):String.format("%s %10.2f %3s",payments.get(i).PaymentType, payments.get(i).ConvertedPaymentAmount*ratio, payments.get(i).ConvertedCurrency));
                    if(ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE"))
                        row=row.replace("CARD","CREDIT");
                    paymentBox+=row+"<br>";
                    VoucherItem vi = new VoucherItem();
                    vi.currency=payments.get(i).ConvertedCurrency;
                    vi.payer= payments.get(i).ById;
                    vi.payer= payments.get(i).ByDesc;
                    vi.typeId=payments.get(i).TypeId;
                    vi.amount=ratio*payments.get(i).ConvertedPaymentAmount;
                    if (discounted)
                    vi.amount=ServiceHelper.newDecimalRound(vi.amount);
                    vr.items.add(vi);
                }
            vr.voucherNo = tourBookings.get(vcno).VoucherNo;
            // vr.amount holds this voucher's discount share.
            vr.amount = promotionPrices.get(vcno);
            voucherRecords.add(vr);
            String tourBox = "TourPax ;" + "-" + ";" + adultCount + " ADL " + childCount + " CHD " +toodleCount+" TDL "+ infantCount + " INF " + ";" + tourBookings.get(vcno).TourAmount + " " + TourSaleSearchActivity.selectedCurrencyValue + "!";

            printIntent.putExtra("TransferBoxDummy:"+vcno, transferBox);
            printIntent.putExtra("TourBoxDummy:"+vcno, tourBox);
            printIntent.putExtra("ExtraBoxDummy:"+vcno, extraBox);

            EditText notes = (EditText) findViewById(R.id.edtNotes);
            printIntent.putExtra("NotesBoxDummy:"+vcno, tourBookings.get(vcno).Note==null?"":tourBookings.get(vcno).Note);
            printIntent.putExtra("PaymentBoxDummy:"+vcno, paymentBox);
            printIntent.putExtra("RefundConditionsBoxDummy:"+vcno, refundRule);
            printIntent.putExtra("AdultCountDummy:"+vcno, tourBookings.get(vcno).AdultCount);
            printIntent.putExtra("ChildCountDummy:"+vcno, tourBookings.get(vcno).ChildCount);

            // Ticket numbers start one above the stored counter, and the counter then moves past
            // this voucher's adult and child tickets. Example: a counter of 100 with 2 ADL and 1
            // CHD prints ticket 101 and stores 103.
            if ((tourBookings.get(vcno).TourCode!=null)&&(",918,919,634,870,637,646,808,811,814,817,820,876,635,867,868,871,895,896,638,647,809,812,815,818,821,877,882,885,883,886,935,937,661,662,861,862,858,859,"
                    .contains("," + tourBookings.get(vcno).TourCode + ",")))
            {

                int lastValue = PreferenceStore.getVariableInt(getApplicationContext(), "portaventuracounter");
                int firstValue = lastValue+1;
                printIntent.putExtra("PortAventuraDummy:"+vcno, buildPaTicketNumber(tourBookings.get(vcno), firstValue));
                int newCount = adultCount+childCount;
                PreferenceStore.setVariableInt(getApplicationContext(), "portaventuracounter",firstValue+newCount-1);

            }

            // The same intent collects extras for all vouchers, so each later voucher's cached
            // bundle also holds the keys of the earlier ones.
            String bundle = ServiceHelper.bundletoArray(printIntent.getExtras());
            CacheEntry ce = new CacheEntry("excursion", tourBookings.get(vcno).VoucherNo, "", bundle);
            CacheStore.insertPost(getApplicationContext(), ce, 21600, true);
        }
        // The VoucherRecord list goes only to standard output, as JSON.
        String toprint = new Gson().toJson(voucherRecords);
        System.out.println(toprint);

        // All vouchers travel to the print activity in this one intent.
        startActivity(printIntent);
    }

    /**
     * Wires the passenger grid: a long press deletes a passenger after confirmation, and a tap
     * asks for a room. Both use the list position as an index into paxList and paxes, which relies
     * on the two lists holding the same passengers in the same order.
     */
    private void bindPaxDetailList(final CheckableListAdapter[] adapters) {
        inHouseDetailListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                ServiceHelper.confirmbox(TourSalePaymentActivity.this, "Item to be deleted:" + position + ":" + id, new ServiceCallback() {
                    public void callback() {
                        if (this.booleanvalue) {
                            // Deleting first drops the passenger's extra rows and per-passenger
                            // transfer rows, matched by TouristId against the passenger's ID. Flat
                            // PriceType 36 transfer rows are kept.
                            if (extraBookings != null)
                            for (int j=0;j<extraBookings.size();) {
                                if (extraBookings.get(j).TouristId.equals(paxList.get(position).get("ID"))) {
                                        extraBookings.remove(j);
                                } else {
                                    j++;
                                }
                            }
                            if (transferBookings != null)
                            for (int j=0;j<transferBookings.size();) {
                                if (transferBookings.get(j).TouristId.equals(paxList.get(position).get("ID"))) {
                                    if (transferBookings.get(j).PriceType!= 36)
                                    transferBookings.remove(j);
                                    else
                                        j++;

                                } else {
                                    j++;
                                }
                            }

                            // Removing the same index from both lists keeps them aligned for later
                            // taps.
                            paxList.remove(position);
                            paxes.remove(position);
                            adapters[0] = new CheckableListAdapter(TourSalePaymentActivity.this, paxList, R.layout.extrapaxeslayout, false, new String[]{"PAX_NAME", "PAX_AGEGROUP", "PAX_ROOM"});
                            inHouseDetailListView.setAdapter(adapters[0]);

                            refreshAndToast();
                        }
                        super.callback();
                    }
                });


                return true;
            }
        });
        inHouseDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The room edit updates both the map row and the PassengerInfo, then rebinds with
                // a fresh adapter array so these listeners see the new adapter.
                ServiceHelper.editbox(TourSalePaymentActivity.this, "Enter Pax Room", "", new ServiceCallback() {
                    public void callback() {
                        HashMap<String, String> hmap = paxList.get(position);
                        hmap.remove("PAX_ROOM");
                        hmap.put("PAX_ROOM", this.valueReturnAsString);
                        paxList.set(position, hmap);

                        WebServices.PassengerInfo info = paxes.get(position);
                        info.PAX_ROOM = this.valueReturnAsString;
                        paxes.set(position, info);
                        CheckableListAdapter[] tmpAdapters = new CheckableListAdapter[]{new CheckableListAdapter(TourSalePaymentActivity.this, paxList, R.layout.extrapaxeslayout, false, new String[]{"PAX_NAME", "PAX_AGEGROUP", "PAX_ROOM"})};
                        inHouseDetailListView.setAdapter(tmpAdapters[0]);
                        bindPaxDetailList(tmpAdapters);
                        super.callback();

                    }
                });

            }
        });
    }

    /**
     * Parses the typed amount with the default locale's number format and adds it as a payment. In
     * the sale currency it is added as is. Otherwise rates for today, or for the last online date
     * when offline, convert it as amount × payment BUYRATE ÷ sale BUYRATE. Example: 100 at BUYRATE
     * 1.1 against a sale BUYRATE of 1.0 adds 110. A currency missing from the rates keeps rate
     * 1.0.
     */
    public void btnAddPaymentClick(View v) {
        if (currencyId == null||currencyId.isEmpty())
        {
            ServiceHelper.messagebox(this, "Please select currency");
            return;
        }

        // The default locale decides the decimal separator, so "1,5" parses as 1.5 where the comma
        // is the separator.
        NumberFormat nf = NumberFormat.getInstance();
        Double parsedAmount;
        try {
            parsedAmount = nf.parse(paymentAmountEdit.getText().toString()).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            ServiceHelper.messagebox(this,"There is an error converting value for your current regional settings. Please inform system administrator about this");
            return;
        }
        final Double amount = parsedAmount;

        if (Integer.parseInt(currencyId) == TourSaleSearchActivity.selectedCurrencyKey) {
            addPayment(currencyText, amount, amount);
        } else {
            String todayuk2 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetExhangeRates", TourSaleSearchActivity.mybearer, new ServiceCallback() {

                public void callback() {
                    if (returnAsJsonArray == null) {
                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetExhangeRates Servis Hatası");
                        // exchangeRateAvailable gates submitSale, so a failed rate call blocks
                        // sending until a later call returns rates.
                        exchangeRateAvailable=false;
                    } else {
                        if (returnAsJsonArray.size()>0)
                            exchangeRateAvailable=true;
                        else
                            exchangeRateAvailable=false;
                        String paymentCurrencyName = "";
                        String selectedCurrencyCode = "";

                        Double payedbuyrate = 1.0;
                        Double selectedbuyrate = 1.0;
                        for (int j = 0; j < returnAsJsonArray.size(); j++) {
                            JsonObject rate = returnAsJsonArray.get(j).getAsJsonObject();
                            int currencyRef = rate.get("CURREF").getAsInt();

                            if (currencyRef == Integer.parseInt(currencyId)) {
                                paymentCurrencyName = rate.get("SHORTCODE").getAsString();
                                payedbuyrate = rate.get("BUYRATE").getAsDouble();
                            }
                            if (currencyRef == TourSaleSearchActivity.selectedCurrencyKey) {
                                selectedCurrencyCode = rate.get("SHORTCODE").getAsString();
                                selectedbuyrate = rate.get("BUYRATE").getAsDouble();
                            }
                        }


                        convertedAmount = (amount) * payedbuyrate / selectedbuyrate;
                        addPayment(selectedCurrencyCode, convertedAmount, amount);

                        super.callback();
                    }
                }
            }, 1000, ServiceHelper.checkMobileInternetConn(getApplicationContext()) ? todayuk2 : PreferenceStore.getVariable(getApplicationContext(), "lastonlinedate"));


        }

    }

    /**
     * voucherfetched is "0" from the moment a fetch starts until it succeeds. In that state the
     * fetch is retried, and submitSale runs only from its success callback.
     */
    public void btnPrintVoucherAndSendClick(View v) {
        if (PreferenceStore.getVariable(getApplicationContext(), "voucherfetched").equals("0")) {
            ServiceHelper.messagebox(this, "Voucher Number cannot be fetched from Server. Now I am trying again");
            fetchVoucherNo(TourSalePaymentActivity.this, getApplicationContext(), new ServiceCallback() {
                @Override
                public void callback() {
                    if (this.booleanvalue == true) {
                        submitSale();
                    } else {
                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "Please try it again. Click print button again");
                    }
                    super.callback();
                }
            });
        } else
        submitSale();
    }

    /**
     * Reloads the in-house list with the same hotel, date, tour and market keys that onCreate
     * used.
     */
    public void btnRefreshClick(View v) {
        loadInHouseList(inHouseListView, inHouseAdapters);
    }

    /**
     * Shows the balance followed by the last payment's converted currency.
     * btnProceedToPaymentClick copies its number into the payment amount.
     */
    private EditText balanceEdit;
    /**
     * Opens the payment section and prepares the sale. It recomputes per-tour counts, paxPlans and
     * the promotion request, and starts the voucher number and ticket counter fetches. It fills
     * the payment type, currency, balance currency and payer spinners, prefills the amount with
     * the balance and re-adds free transfers for every selected tour. Prices are refreshed here
     * only when there are no promotion tours, because otherwise applyPromotion's callback
     * refreshes them.
     */
    public void btnProceedToPaymentClick(View v) {
        if(validateRooms()==false)
            return;
        paymentLayout.toggle();
        if (addPaxLayout.isExpanded() == true)
            addPaxLayout.collapse();
        if (addExtraLayout.isExpanded() == true)
            addExtraLayout.collapse();
        if (addTransferLayout.isExpanded() == true)
            addTransferLayout.collapse();
        if (notesLayout.isExpanded() == true)
            notesLayout.collapse();
        int promotionTourCount=buildPromotionRequest();
        fetchVoucherNo(TourSalePaymentActivity.this, getApplicationContext(), null);
        fetchPortAventuraCounter(TourSalePaymentActivity.this, getApplicationContext(), null);

        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetPaymentTypes", TourSaleSearchActivity.mybearer, new ServiceCallback() {

            public void callback() {
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetPaymentTypes Servis Hatası");
                }
                JsonArray ja = new JsonArray();
                if (returnAsJsonArray != null)
                    for (int j = 0; j < returnAsJsonArray.size(); j++) {
                        // Each payment type is a plain string used as both key and label. CASH is
                        // the default until a selection is made.
                        String anobject = returnAsJsonArray.get(j).getAsString();
                        JsonObject jo = new JsonObject();
                        jo.addProperty("Value", anobject);
                        jo.addProperty("Text", anobject);
                        ja.add(jo);
                    }
                paymentType = "CASH";
                typeId = "CASH";
                ServiceHelper.fillSpinner(getApplicationContext(), "Type", "CASH", paymentTypeSpinner, ja, "Value", "Text", new ServiceCallback() {
                    public void callback() {
                        paymentType = this.valueReturnAsString;
                        typeId = this.keyReturnAsString;

                        super.callback();
                    }
                });

                super.callback();
            }
        }, 5, "");
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetSelectList", TourSaleSearchActivity.mybearer, new ServiceCallback() {
            public void callback() {
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetSelectList Servis Hatası");
                }
                // The sale currency is the default for both the payment and the balance currency
                // spinners.
                currencyText = String.valueOf(TourSaleSearchActivity.selectedCurrencyValue);
                currencyId = String.valueOf(TourSaleSearchActivity.selectedCurrencyKey);

                ServiceHelper.fillSpinner(getApplicationContext(), "Currency", String.valueOf(TourSaleSearchActivity.selectedCurrencyKey), paymentCurrencySpinner, returnAsJsonArray, "Value", "Text", new ServiceCallback() {
                    public void callback() {
                        currencyText = this.valueReturnAsString;
                        currencyId = this.keyReturnAsString;
                        super.callback();
                    }
                });
                selectedCurrencyId = String.valueOf(TourSaleSearchActivity.selectedCurrencyKey);
                selectedCurrencyName = String.valueOf(TourSaleSearchActivity.selectedCurrencyValue);
                ServiceHelper.fillSpinner(getApplicationContext(), "Currency", String.valueOf(TourSaleSearchActivity.selectedCurrencyKey), balanceCurrencySpinner, returnAsJsonArray, "Value", "Text", new ServiceCallback() {
                    public void callback() {
                        selectedCurrencyName = this.valueReturnAsString;
                        selectedCurrencyId = this.keyReturnAsString;
                        super.callback();
                    }
                });
                super.callback();
            }
        }, 5, "");
        JsonArray ja = ServiceHelper.convertKeyValuesToJsonArray(paxList);
        String pckID = "";
        String pckName = "";
        // the first adult is the default payer
        if (paxList != null)
            for (int j = 0; j < paxList.size(); j++) {
                String ageGroup = paxList.get(j).get("PAX_AGEGROUP");
                if (ageGroup.equals("ADL")) {
                    pckID = paxList.get(j).get("ID");
                    pckName = paxList.get(j).get("PAX_NAME");
                    break;
                }
            }

        // The service calls above have already started when this returns for a missing passenger
        // list.
        if (paxList==null)
        {
            ServiceHelper.messagebox(this,"Please add paxes first");
            return;
        }
        // With no adult present, the first passenger becomes the default payer.
        if (pckID.isEmpty() && 0 < paxList.size()) {
            pckID = paxList.get(0).get("ID");
            pckName = paxList.get(0).get("PAX_NAME");
        }
        byDesc = pckName;
        byId = pckID;
        ServiceHelper.fillSpinner(getApplicationContext(), "By", pckID, paymentBySpinner, ja, "ID", "PAX_NAME", new ServiceCallback() {
            public void callback() {
                byDesc = this.valueReturnAsString;
                byId = this.keyReturnAsString;

                super.callback();
            }
        });
        if (promotionTourCount==0)
            refreshPrices();
        balanceEdit = (EditText) findViewById(R.id.edtBalance);

        // Only the number before the space is copied, because balanceEdit ends with a currency
        // code. Example: "42.50 USD" prefills 42.50.
        String balanceText =balanceEdit.getText().toString();
        if (balanceText.contains(" "))
            balanceText=  balanceText.split(" ")[0];
        paymentAmountEdit.setText(balanceText);

        // For each selected plan, the transfer row and adapter fields are rebuilt and the free
        // rows booked again, leaving both fields on the last plan. Rebooking replaces the earlier
        // free row of the same transfer instead of adding a second one.
        for (int ij = 0; ij < tourItems.size(); ij++) {
            int planId = Integer.parseInt(tourItems.get(ij).get("Value").toString());

            JsonArray transferJSON = TourSaleSearchActivity.transferJsonMap.get(planId);
            transferRows = ServiceHelper.fillListData(transferJSON, new String[]{"PriceType", "PriceTypeDesc", "ChildPrice", "TotalAmount", "Desc", "FlatPrice", "InfantPrice", "Currency", "TypeDesc", "MinPax", "MinPrice", "TourName", "CurrencyDesc", "AdultPrice", "ToodlePrice"});
            transferAdapter = new CheckableListAdapter(this, transferRows, true, new String[]{"Desc", "PriceTypeDesc", "AdultPrice", "ChildPrice", "InfantPrice", "ToodlePrice", "FlatPrice", "CurrencyDesc"});
            for (int i = 0; i < transferRows.size(); i++) {
                if (transferRows.get(i).get("PriceType").equals("0")) { //  automatically check every free transfer
                    transferAdapter.setCheckStatus(i, true);
                    selectedTransfer = transferJSON.get(i);
                    btnAddAnotherTransferClick(null);
                }
            }
        }


    }

    /**
     * Toggles the notes section. submitSale reads the note text from the same layout.
     */
    public void btnNotesClick(View v) {
        if(validateRooms()==false)
            return;
        notesLayout.toggle();
        if (addPaxLayout.isExpanded() == true)
            addPaxLayout.collapse();
        if (addExtraLayout.isExpanded() == true)
            addExtraLayout.collapse();
        if (addTransferLayout.isExpanded() == true)
            addTransferLayout.collapse();
        if (paymentLayout.isExpanded() == true)
            paymentLayout.collapse();

    }


    /**
     * Recomputes per-tour age counts and passenger amounts and rebuilds paxPlans. When a promotion
     * is selected, it sends one TourSummary per tour to applyPromotion. It returns the number of
     * summaries, which is 0 without a promotion. As a side effect, removeFreeRows runs for each
     * plan.
     */
    private int buildPromotionRequest() {
        int adultPaxCount=0;
        int childPaxCount=0;
        int toodlePaxCount=0;
        int infantPaxCount=0;
        if (paxList!=null) {
            for (int j=0;j<paxList.size();j++)
            {
                String ageGroup=paxList.get(j).get("PAX_AGEGROUP").toString();
                if (ageGroup.equals("ADL")) {
                     adultPaxCount++;
                }
                if (ageGroup.equals("CHD")) {
                    childPaxCount++;
                }
                if (ageGroup.equals("TDL")) {
                    toodlePaxCount++;
                }
                if (ageGroup.equals("INF")) {
                    infantPaxCount++;
                }
            }
        }

        // The summary text uses the stored age groups, while the per-tour counts below use groups
        // worked out for each tour.
        String summary="";
        for(Integer planId:TourSaleSearchActivity.selectedTourMap)
            summary+=TourSaleSearchActivity.tourMap.get(planId).TourName +",";

        TextView txt = (TextView) findViewById(R.id.txtSummary);
        if (txt!=null)
           txt.setText(summary + " " + adultPaxCount + "ADL "+childPaxCount+"CHD "+toodlePaxCount+"TDL "+infantPaxCount+"INF ");
        PromotionBooking pb = new PromotionBooking();
        pb.PromotionDiscount = 0;
        // A promotion key that does not parse counts as no promotion.
        try {
            pb.PromotionId = Integer.parseInt(TourSaleSearchActivity.selectedPromotionTourKey);
        }catch(Exception e)
        {
            pb.PromotionId = 0;
        }
        ArrayList<TourSummary> tourlist = new ArrayList<>();


        // paxPlans is rebuilt with one entry per passenger per tour plan, carrying the
        // tour-specific age group. submitSale sends it as PaxTourLists.
        if (paxPlans!=null)
            paxPlans.clear();

        for(Integer planId:TourSaleSearchActivity.selectedTourMap) {
            double adultAmount = 0;
            double childAmount = 0;
            double toodleAmount = 0;
            double infantAmount = 0;
            TourBooking tb = TourSaleSearchActivity.tourMap.get(planId);

            // every row of an extra carries that extra's price, so each extra is counted once
            double extraAmount =0;
            HashSet<Integer> countedExtras = new HashSet<>();
            if (extraBookings!=null)
            for (int j=0;j<extraBookings.size();j++)
                if (extraBookings.get(j).TourPlanId==tb.PlanId && countedExtras.add(extraBookings.get(j).ExtraId))
                    extraAmount += extraBookings.get(j).TotalPrice;


            removeFreeRows(tb);

            // transferAmount takes the TotalPrice of the last row of this plan.
            double transferAmount =0;
            if (transferBookings!=null)
            for (int j=0;j<transferBookings.size();j++){
                if (transferBookings.get(j).TourPlanId==tb.PlanId)
                    transferAmount = transferBookings.get(j).TotalPrice;}

            // calculate amounts by agegroup
            int adultCount = 0;
            int childCount = 0;
            int toodleCount = 0;
            int infantCount = 0;
            if (paxList!=null)
            for (int j=0;j<paxList.size();j++) {
                String agegroup = paxList.get(j).get("PAX_AGEGROUP");
                String tourAgeGroup=ServiceHelper.calculateBirthday(tb,paxList.get(j).get("PAX_BIRTHDAY"),false,true);
                if (tourAgeGroup.equals("ADL")) {
                    adultAmount += tb.AdultPrice;
                    adultCount++;
                }
                if (tourAgeGroup.equals("CHD")) {
                    childAmount += tb.ChildPrice;
                    childCount++;
                }
                if (tourAgeGroup.equals("TDL")) {
                    toodleAmount += tb.ToodlePrice;
                    toodleCount++;
                }
                if (tourAgeGroup.equals("INF")) {
                    infantAmount += tb.InfantPrice;
                    infantCount++;
                }
                PaxPlan paxplan = new PaxPlan();
                paxplan.ID = paxList.get(j).get("ID").toString();
                paxplan.PlanId= tb.PlanId;
                paxplan.AgeGroup=tourAgeGroup;
                try {
                    paxplan.Gender = paxList.get(j).get("PAX_GENDER");
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                if (paxPlans!=null)
                    paxPlans.add(paxplan);
            }
            tb.AdultCount=adultCount;
            tb.ChildCount=childCount;
            tb.ToodleCount=toodleCount;
            tb.InfantCount=infantCount;

            tb.AdultAmount=adultAmount;
            tb.ChildAmount=childAmount;
            tb.ToodleAmount=toodleAmount;
            tb.InfantAmount=infantAmount;

            // Only person-priced tours get their TotalPrice here. Flat and max-priced tours keep
            // the value that refreshPrices set.
            if (tb.PriceType==35)
                tb.TotalPrice=tb.AdultAmount +tb.ChildAmount+tb.ToodleAmount+tb.InfantAmount;
            if (pb.PromotionId!=0){

                TourSummary ts = new TourSummary();
                ts.Adl=adultCount;
                ts.Chd=childCount;
                ts.Inf=infantCount;
                ts.Tdl=toodleCount;
                ts.AdultAmount=adultAmount;
                ts.ChildAmount=childAmount;
                ts.InfantAmount=infantAmount;
                ts.ToodleAmount=toodleAmount;
                ts.PaxTotalAmount=adultAmount+childAmount+infantAmount+toodleAmount;
                ts.PriceType=tb.PriceType;
                ts.PromotionDiscount=0;
                ts.TotalAmount=ts.PaxTotalAmount+extraAmount+transferAmount;
                ts.TourAmount=adultAmount+childAmount+infantAmount+toodleAmount;
                ts.TourDate=tb.TourDate;
                ts.TourId=tb.TourId;
                ts.PlanId=tb.PlanId;
                tourlist.add(ts);
            }
        }

        pb.tours=tourlist;
        String promo = new Gson().toJson(pb);

        applyPromotion(tourlist, promo);

        return tourlist.size();
    }

    /**
     * Applies either a manual discount or a coupon. With the discount field empty, the coupon
     * serial is looked up. A valid coupon (state 1) has its AMOUNT converted to the sale currency
     * as amount × coupon BUYRATE ÷ sale BUYRATE, so 20 at 1.2 against 1.0 gives 24. With text in
     * the discount field, only prices are refreshed. In both cases the promotion request is
     * rebuilt.
     */
    public void btnApplyClick(View v) {
        final String couponNumber = couponEdit.getText().toString();
        couponState=0;

        if (discountEdit.getText().toString().isEmpty())
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetBySerialNoForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {
                    if (returnAsJsonElement == null) {
                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetBySerialNoForMobile Servis Hatası");
                    } else {
                        // A JSON null reply from the lookup means there is no usable coupon.
                        if (returnAsJsonElement.toString().equals("null")) {
                            ServiceHelper.messagebox(TourSalePaymentActivity.this, "Coupon is used before or invalid");
                        } else {
                            String todayuk2 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                            final String[] couponCurrencyName = {""};
                            final Double[] couponBuyRate = {1.0};
                            final String[] selectedCurrencyCode = {""};
                            final Double[] selectedBuyRate = {1.0};

                            final JsonObject jsonCoupon = returnAsJsonElement.getAsJsonObject();
                            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetExhangeRates", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                                public void callback() {
                                    if (returnAsJsonArray == null) {
                                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetExhangeRates Servis Hatası");
                                        exchangeRateAvailable=false;
                                    } else {
                                        if (returnAsJsonArray.size()>0)
                                            exchangeRateAvailable=true;
                                        else
                                            exchangeRateAvailable=false;
                                        // Only state 1 sets couponAmount. Any other state shows
                                        // the message.
                                        couponState = jsonCoupon.get("COUPON_STATE").getAsInt();
                                        couponCurrencyId = jsonCoupon.get("CURRENCY_REF").getAsInt();
                                        couponId = jsonCoupon.get("ID").getAsInt();
                                        for (int j = 0; j < returnAsJsonArray.size(); j++) {
                                            JsonObject rate = returnAsJsonArray.get(j).getAsJsonObject();
                                            int currencyRef = rate.get("CURREF").getAsInt();

                                            if (currencyRef == couponCurrencyId) {
                                                couponCurrencyName[0] = rate.get("SHORTCODE").getAsString();
                                                couponBuyRate[0] = rate.get("BUYRATE").getAsDouble();
                                            }
                                            if (currencyRef == TourSaleSearchActivity.selectedCurrencyKey) {
                                                selectedCurrencyCode[0] = rate.get("SHORTCODE").getAsString();
                                                selectedBuyRate[0] = rate.get("BUYRATE").getAsDouble();
                                            }
                                        }

                                        if (couponState == 1) {

                                            double amountInCouponCurrency = jsonCoupon.get("AMOUNT").getAsDouble();
                                            couponAmount = amountInCouponCurrency * couponBuyRate[0] / selectedBuyRate[0];
                                            couponCurrencySymbol = jsonCoupon.get("CUR_SYMBOL").getAsString();
                                            // The symbol ends up as the sale currency code,
                                            // matching couponAmount after conversion.
                                            couponCurrencySymbol = selectedCurrencyCode[0];
                                        } else {
                                            ServiceHelper.messagebox(TourSalePaymentActivity.this, "Coupon is used before or invalid");
                                        }

                                        refreshPrices();
                                        super.callback();
                                    }
                                }
                            }, 60, ServiceHelper.checkMobileInternetConn(getApplicationContext()) ? todayuk2 : PreferenceStore.getVariable(getApplicationContext(), "lastonlinedate"));
                        }
                    }
                }
            }, 60, couponNumber);
        else
            refreshPrices();
        buildPromotionRequest();

    }

    /**
     * Coupon ID, amount in the sale currency and state from the last lookup. submitSale sends the
     * ID and amount, then resets couponId to 0.
     */
    private int couponId=0;
    private double couponAmount=0;
    private String couponCurrencySymbol;
    private int couponState;
    private int couponCurrencyId;

    private EditText paxSearchEdit;


    /**
     * Per-voucher summary built in printVouchers: the voucher number, its discount share and one
     * item per payment.
     */
    private class VoucherRecord {
        List<VoucherItem> items;
        String voucherNo;
        double amount;
    }

    /**
     * One payment as shown on a voucher, with the amount already scaled to that voucher's share.
     */
    private class VoucherItem {
        String payer;
        String typeId;
        String currency;
        double amount;
    }

    /**
     * Writes the picked time as hour:minute without zero padding, so 09:05 shows as 9:5.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second, int millisecond) {
        String time = "" + hourOfDay + ":" + minute;
        pickupTimeView.setText(time);
    }

    /**
     * Builds the SaleRequest from the current state and either queues it offline or sends it.
     * tourBookings is rebuilt from the selected plans, each with its own extras and transfers and
     * a new voucher number. Ticket tours also get a ticket number and count.
     */
    private void submitSale() {

        // exchangeRateAvailable starts true, so it blocks only after a rate call came back empty
        // or failed.
        if (exchangeRateAvailable==false)
        {
            ServiceHelper.messagebox(this, "You cannot complete the process without exchange rate definition",new ServiceCallback());
            return;
        }
        // progressView is hidden again when the SaveMobileSale reply arrives.
        progressView = findViewById(R.id.login_progress);
        progressView.setVisibility(View.VISIBLE);
        if (transferBookings==null)
            transferBookings=new ArrayList<>();
        if (extraBookings==null)
            extraBookings=new ArrayList<>();
        SaleRequest sm = new SaleRequest();
        Sale s = new Sale();

        try {
            // GuideId and CurrencyId share one try block, so a guide ID that fails to parse leaves
            // CurrencyId unset as well.
            s.GuideId = Integer.parseInt(PreferenceStore.getVariable(getApplicationContext(), "guideid"));
            s.CurrencyId = this.tourCurrencyId;
        }catch(Exception e)
        {
        }

        try {
            if (Integer.parseInt(TourSaleSearchActivity.selectedPromotionTourKey)!=0) {
                s.PromotionId = Integer.parseInt(TourSaleSearchActivity.selectedPromotionTourKey);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        try {
            s.HotelId = Integer.parseInt(TourSaleSearchActivity.selectedHotelKey);
        }catch(Exception e)
        {
        }
        try {
            s.MarketId = Integer.parseInt(TourSaleSearchActivity.selectedMarketKey);
        }catch(Exception e)
        {
        }

        s.IsMobile = 1;
        if (manualDiscount + couponAmount + promotionDiscount > 0) {
        }

        s.ManualDiscount = manualDiscount;
        s.CouponAmount = couponAmount;
        s.CouponId = couponId;
        // couponId is cleared once it has been copied into the sale.
        couponId=0;

        boolean discounted = manualDiscount +couponAmount+promotionDiscount>0;
        // PaidAmount is rounded only when a discount applies, matching the rounding in
        // printVouchers.
        if (discounted)
            s.PaidAmount = ServiceHelper.newDecimalRound(paidTotal);
        else
            s.PaidAmount = paidTotal;
        s.SaleDate =TourSaleSearchActivity.tourDateStart;
        s.TotalAmount = totalAmount;
        EditText note = (EditText) findViewById(R.id.edtNotes);
        s.Note = note.getText().toString();
        // Clearing first means a resubmit rebuilds the bookings instead of appending to them.
        tourBookings.clear();
        voucherNumbers = "";
        // pacount starts one above the stored ticket counter and advances per ticket tour.
        // Example: with a counter of 100, a first ticket tour with 2 adults gets a TicketNumber
        // built from 101 and TicketCount 2, and the next ticket tour starts at 103. The counter is
        // stored back by printVouchers, not here.
        int lastValue = PreferenceStore.getVariableInt(getApplicationContext(), "portaventuracounter");
        int firstValue = lastValue+1;
        int pacount = firstValue;
        for (Integer planId: TourSaleSearchActivity.selectedTourMap) // split extra and transfer bookings per tour
        {
            ArrayList<PriceBreakdown> planExtras = new ArrayList<PriceBreakdown>();
            ArrayList<TransferPrice> planTransfers = new ArrayList<TransferPrice>();

            TourBooking tb = TourSaleSearchActivity.tourMap.get(planId);

            for (int j = 0; j < extraBookings.size(); j++) {
                if (extraBookings.get(j).TourPlanId == tb.PlanId)
                    planExtras.add(extraBookings.get(j));
            }
            // removeFreeRows runs before this plan's transfers are copied, so the rows it drops
            // are not sent.
            removeFreeRows(tb);

            for (int j = 0; j < transferBookings.size(); j++) {
                if (transferBookings.get(j).TourPlanId == tb.PlanId)
                    planTransfers.add(transferBookings.get(j));
            }
            tb.ExtraTourist = planExtras;
            tb.TransferTourist = planTransfers;
            tb.extraJsonArray=null;
            // The JSON arrays are nulled so that Gson leaves them out of the request.
            tb.transferJsonArray=null;

            // Versions ending in UAE, GR or ES draw from the invoice counter and the others from
            // the plain counter. Each tour gets its own number.
            if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("UAE")||ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("GR") ||ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES"))
                tb.VoucherNo = ServiceHelper.generateInvoiceCounter(getApplicationContext());
            else
                tb.VoucherNo = ServiceHelper.generateCounter(getApplicationContext());

            voucherNumbers+=tb.VoucherNo+",";

            // ticket tours: adult-only codes drop children, child-only codes drop adults
            if (tb.TourCode!=null&&(",918,919,634,870,637,646,808,811,814,817,820,876,867,895,882,885,935,635,868,871,896,638,647,809,812,815,818,821,877,883,886,937,661,662,861,862,858,859,".contains("," + tb.TourCode + ",")))
            {
                // The excluded age group is removed from this plan's paxPlans as well as zeroed in
                // the counts.
                if (",918,634,870,637,646,808,811,814,817,820,876,867,895,882,885,935,661,861,858,".contains("," + tb.TourCode + ",")){
                    tb.ChildCount=0;
                    if (paxPlans != null) {
                        for (int i = 0; i < paxPlans.size(); ) {
                            if (paxPlans.get(i).PlanId == tb.PlanId && paxPlans.get(i).AgeGroup.equals("CHD")) {
                                paxPlans.remove(i);

                            } else {
                                i++;
                            }
                        }
                    }}
                if (",919,635,868,871,896,638,647,809,812,815,818,821,877,883,886,937,662,862,859,".contains("," + tb.TourCode + ",")) {
                    tb.AdultCount=0;
                    if (paxPlans != null) {
                        for (int i = 0; i < paxPlans.size(); ) {
                            if (paxPlans.get(i).PlanId == tb.PlanId && paxPlans.get(i).AgeGroup.equals("ADL")) {
                                paxPlans.remove(i);

                            } else {
                                i++;
                            }
                        }
                    }}
                tb.TicketNumber = buildPaTicketNumber(tb, pacount);
                // TicketCount is adults plus children after that exclusion.
                tb.TicketCount = tb.AdultCount + tb.ChildCount;
                // A ticket tour with no adult or child left asks the user to correct the age
                // groups, but the booking is still added.
                if (tb.AdultCount + tb.ChildCount==0) {
                    try {
                        ServiceHelper.confirmbox(this,"Please select correct age group for PA Tickets",new ServiceCallback());
                    }catch(Exception e)
                    {

                    }
                }
                pacount = pacount +tb.AdultCount+ tb.ChildCount;
            }

            tourBookings.add(tb);
        }
        sm.MultiSale = s;
        sm.TourList = tourBookings;
        sm.Payments = payments;
        sm.Paxes = paxes;
        sm.PaxTourLists = paxPlans;
        String request = "";
        // IsOffline records whether the request was built without a connection.
        boolean connected = ServiceHelper.checkMobileInternetConn(getApplicationContext());
        if (connected==false)
            sm.IsOffline="1";
        else
            sm.IsOffline="0";
        sm.AllowDuplicatePax = "0";
        // The request JSON is also written to standard output.
        request = new Gson().toJson(sm);
        System.out.println(request);
        // Offline: the request joins the offline queue, and after the message the vouchers print
        // with the OFL prefix.
        if (connected==false) {
            ServiceHelper.addOfflineTourSale(getApplicationContext(), request);
            ServiceHelper.messagebox(TourSalePaymentActivity.this, "This sale has been added to offline queue.", new ServiceCallback() {
                @Override
                public void callback() {
                    ServiceHelper.addFile(getApplicationContext(), Environment.getExternalStorageDirectory() + "/log.txt", "SAL", "Offline:" + PreferenceStore.getVariable(getApplicationContext(), "vouchercounter") + "-" + PreferenceStore.getVariable(getApplicationContext(), "vouchercounterori"));
                    saleDone  = true;
                    printVouchers(false);
                    super.callback();
                }
            });
        }
        else {
            // Online: a pending offline queue has to be sent first, and this sale is not sent
            // while one exists.
            CacheEntry existingOfflineQueue = ServiceHelper.getOfflineTourSale(getApplicationContext());
            if (existingOfflineQueue!=null)
                ServiceHelper.messagebox(TourSalePaymentActivity.this, "Please send offline sales first.");
            else
                sendSale(sm);
        }

    }
    /**
     * dialogContext shows dialogs and appContext reads preferences and the network state.
     * onFetched, when given, gets booleanvalue true on success and false on failure.
     */
    public static void fetchVoucherNo(final Context dialogContext, final Context appContext, final ServiceCallback onFetched) {

        // Voucher numbers are fetched only when online and only for versions ending in GR, UAE,
        // TR, TN, TZ or ES. Otherwise nothing is stored and onFetched is not called.
        if (ServiceHelper.checkMobileInternetConn(appContext) == false ||
                (ServiceHelper.getApplicationVersion(appContext).endsWith("GR") == false && ServiceHelper.getApplicationVersion(appContext).endsWith("UAE") == false
                        && ServiceHelper.getApplicationVersion(appContext).endsWith("TR") == false
                        && ServiceHelper.getApplicationVersion(appContext).endsWith("TN") == false
                        && ServiceHelper.getApplicationVersion(appContext).endsWith("TZ") == false
                        && ServiceHelper.getApplicationVersion(appContext).endsWith("ES") == false
                )
                )
            return;
        // voucherfetched is set to "0" before the call, so btnPrintVoucherAndSendClick treats an
        // unfinished fetch as failed.
        PreferenceStore.setVariable(appContext,"voucherfetched","0");
        ServiceHelper.callWebServiceMethod(appContext, "GetMaxGuideVoucherNumber", TourSaleSearchActivity.mybearer, new ServiceCallback() {
            @Override
            public void callback() {
                try {
                    // The reply holds the highest voucher number used so far, and both
                    // vouchercounter and vouchercounterori store it.
                    int maxVoucherNo = Integer.parseInt(returnAsJsonElement.getAsString());
                    PreferenceStore.setVariableInt(appContext, "vouchercounter",maxVoucherNo);
                    PreferenceStore.setVariableInt(appContext, "vouchercounterori",maxVoucherNo);
                    PreferenceStore.setVariable(appContext, "voucherfetched","1");
                    if (onFetched != null) {
                        onFetched.booleanvalue = true;
                        onFetched.callback();
                    }
                }catch(Exception e)
                {
                    // On failure vouchercounterori becomes -1, which the log lines written by
                    // printVouchers and submitSale then show.
                    PreferenceStore.setVariable(appContext, "voucherfetched","0");
                    PreferenceStore.setVariableInt(appContext, "vouchercounterori",-1);
                    ServiceHelper.messagebox(dialogContext, "Cannot Get Voucher Number:"+e.getMessage());
                    e.printStackTrace();

                    if (onFetched != null) {
                        onFetched.booleanvalue = false;
                        onFetched.callback();
                    }
                }

                super.callback();
            }
        },0,PreferenceStore.getVariable(appContext, "guideid"));

    }

    /**
     * Opens this screen with no extras, since all input comes from the static fields of
     * TourSaleSearchActivity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TourSalePaymentActivity.class);
        context.startActivity(intent);
    }

    /**
     * Passenger records sent with the sale. They are kept index-aligned with paxList, the string
     * maps that the lists display.
     */
    private ArrayList<WebServices.PassengerInfo> paxes = new ArrayList<>();
    private ArrayList<HashMap<String, String>> paxList;

    /**
     * Accumulated price per ExtraId, rebuilt by btnAddAnotherExtraClick on each click.
     */
    HashMap<Integer, Double> extraPriceById = new HashMap<>();

    /**
     * Adds price to the amount stored for the extra, starting from 0. Two calls of 20 leave 40.
     */
    void addExtraPrice(Integer extraId, Double price) {
        double extaciklama=0;
        if (extraPriceById.containsKey(extraId))  {
            extaciklama=extraPriceById.get(extraId);
            extraPriceById.remove(extraId);
        }
        extraPriceById.put(extraId,extaciklama+price);

    }
    // Paxes grid part
    private ListView inHouseDetailListView;
    private Spinner extraSpinner;
    private Spinner transferTourSpinner;
    private Spinner tourSpinner;
    // EXTRAS grid part
    private ArrayList<HashMap<String, String>> extraRows;
    private ListView tourListView;
    private ListView transferListView;
    private ArrayList<HashMap<String, String>> transferRows;

    private ListView inHouseExtraListView;
    private ExpandableRelativeLayout addExtraLayout;
    private ExpandableRelativeLayout addTransferLayout;
    private ExpandableRelativeLayout paymentLayout;
    /**
     * Extra rows for all tour plans. Rows with TouristId 0 are count-based, and the others belong
     * to one passenger. submitSale splits them by TourPlanId.
     */
    private ArrayList<PriceBreakdown> extraBookings;
    private ArrayList<TransferPrice> transferBookings;
    /**
     * JSON elements last tapped or picked. The add handlers book whatever these hold.
     */
    private JsonElement selectedExtra;
    private JsonElement selectedTransfer;

    // In house paxes grid part
    private ListView inHouseListView;
    private ListView inHouseTransferListView;
    private ArrayList<Payment> payments;

    private ListView paymentListView;
    private ArrayList<HashMap<String, String>>  paymentRows;

    private ArrayList<HashMap<String, String>>  inHousePaxes;
    /**
     * One-element arrays, so inner callbacks can swap the adapter while other code reads the
     * current one.
     */
    private CheckableListAdapter[] inHouseAdapters = new CheckableListAdapter[]{null};
    private CheckableListAdapter[] extraPaxAdapters=new CheckableListAdapter[]{null};
    private CheckableListAdapter[] transferPaxAdapters=new CheckableListAdapter[]{null};

    private CheckableListAdapter tourAdapter;
    private CheckableListAdapter paymentAdapter;
    private CheckableListAdapter transferAdapter;
    private Spinner balanceCurrencySpinner;
    private Spinner paymentBySpinner;
    private Spinner paymentTypeSpinner;
    private Spinner paymentCurrencySpinner;
    private EditText paymentAmountEdit;
    private TextView pickupTimeView;
    private View extraRowView;
    private View transferRowView;
    private String pickUpTime;
    private String tourId;
    /**
     * Value (plan ID) and Text (tour name) for each selected plan. btnProceedToPaymentClick uses
     * them to revisit each plan's transfers.
     */
    private ArrayList<HashMap<String, String>> tourItems;
    private JsonArray inHouseJson;

    /**
     * Binds the views and sets up the balance converter, the search and input watchers and the
     * pickup-time picker. It collects the selected tours' extras and pickup time, requests each
     * tour's refund rule and voucher text, loads the in-house list and fills the tour spinners.
     * The last plan visited decides tourId, pickUpTime and tourCurrencyId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_tour_sale_payment);
        paxSearchEdit = (EditText) findViewById(R.id.edtPax);
        printButton = (Button) findViewById(R.id.btnPrintVoucherAndSend);
        balanceCurrencySpinner = (Spinner) findViewById(R.id.cmbBalanceCurrency);
        convertButton = (Button) findViewById(R.id.btnConvert);
        // The balance converter is visible only on versions ending in TR, TN, TZ, TS or EG.
        // Elsewhere it is invisible but still takes up its space.
        if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TR")||
            ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TN") ||
            ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TZ") ||
            ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("TS")
                || ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("EG"))
        {
            balanceCurrencySpinner.setVisibility(View.VISIBLE);
            convertButton.setVisibility(View.VISIBLE);

        }else {
            balanceCurrencySpinner.setVisibility(View.INVISIBLE);
            convertButton.setVisibility(View.INVISIBLE);
        }

        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String todayuk2 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetExhangeRates", TourSaleSearchActivity.mybearer, new ServiceCallback() {

                    public void callback() {
                        if (returnAsJsonArray == null) {
                            ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetExhangeRates Servis Hatası");
                            exchangeRateAvailable=false;
                        } else {
                            if (returnAsJsonArray.size()>0)
                                exchangeRateAvailable=true;
                            else
                                exchangeRateAvailable=false;
                            String paymentCurrencyName = "";

                            Double payedbuyrate = 1.0;
                            Double selectedbuyrate = 1.0;
                            for (int j = 0; j < returnAsJsonArray.size(); j++) {
                                JsonObject rate = returnAsJsonArray.get(j).getAsJsonObject();
                                int currencyRef = rate.get("CURREF").getAsInt();

                                // Converts the balance from the payment spinner's currency to the
                                // balance spinner's currency as balance × payment BUYRATE ÷ target
                                // BUYRATE. Example: 50 at 1.1 against 1.0 shows 55.00.
                                if (currencyRef == Integer.parseInt(currencyId)) {
                                    paymentCurrencyName = rate.get("SHORTCODE").getAsString();
                                    payedbuyrate = rate.get("BUYRATE").getAsDouble();
                                }
                                if (currencyRef == Integer.parseInt(selectedCurrencyId)) {
                                     rate.get("SHORTCODE").getAsString();
                                     selectedbuyrate = rate.get("BUYRATE").getAsDouble();
                                }
                            }
                            ServiceHelper.messagebox(TourSalePaymentActivity.this, "Converted balance for "+balance+ " "+currencyText + " is "+ String.format("%.2f", balance * payedbuyrate / selectedbuyrate)+" "+selectedCurrencyName);

                            super.callback();
                        }
                    }
                }, 1000, ServiceHelper.checkMobileInternetConn(getApplicationContext()) ? todayuk2 : PreferenceStore.getVariable(getApplicationContext(), "lastonlinedate"));


            }});
        paxSearchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Refilters on each change once the in-house JSON has loaded. Before that, typing has
            // no effect on the list.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inHouseJson != null) {
                    fillInHousePaxList(inHouseJson, s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addPaxLayout = (ExpandableRelativeLayout) findViewById(R.id.lytAddpax);
        notesLayout = (ExpandableRelativeLayout) findViewById(R.id.lytNotes);
        paymentLayout = (ExpandableRelativeLayout) findViewById(R.id.lytProceedToPayment);
        addTransferLayout = (ExpandableRelativeLayout) findViewById(R.id.lytAddTransfer);
        addExtraLayout = (ExpandableRelativeLayout) findViewById(R.id.lytAddExtra);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        // These sections get the screen height as their minimum height.
        addExtraLayout.setMinimumHeight(screenHeight);
        paymentLayout.setMinimumHeight(screenHeight);
        addPaxLayout.setMinimumHeight(screenHeight);

        tourListView = (ListView) findViewById(R.id.lstExtra);
        transferListView = (ListView) findViewById(R.id.lstTransfer);

        inHouseExtraListView = (ListView) findViewById(R.id.lstInHouseExtra);
        inHouseTransferListView = (ListView) findViewById(R.id.lstInHouseTransfer);

        inHouseListView = (ListView) findViewById(R.id.lstInHouse);

        inHouseDetailListView = (ListView) findViewById(R.id.lstInHouseDetail);

        paymentListView = (ListView) findViewById(R.id.lstPayment);

        extraFlatAmountEdit = (EditText) findViewById(R.id.edtFlatAmount);
        transferFlatAmountEdit = (EditText) findViewById(R.id.edtFlatAmount2);

        couponEdit = (EditText) findViewById(R.id.edtCoupon);
        discountEdit = (EditText) findViewById(R.id.edtDiscount);
        totalDiscountEdit = (EditText) findViewById(R.id.edtTotalDiscount);
        totalDiscountEdit.setText("0");


        addPaxLayout.setVisibility(View.VISIBLE);
        addExtraLayout.setVisibility(View.VISIBLE);
        addTransferLayout.setVisibility(View.VISIBLE);
        paymentLayout.setVisibility(View.VISIBLE);
        paymentLayout.collapse();
        notesLayout.setVisibility(View.VISIBLE);
        tourSpinner = (Spinner) findViewById(R.id.cmbTour);
        transferTourSpinner = (Spinner) findViewById(R.id.cmbTour2);
        extraSpinner = (Spinner) findViewById(R.id.cmbExtra);
        paymentBySpinner = (Spinner) findViewById(R.id.cmbPaymentBy);
        paymentCurrencySpinner = (Spinner) findViewById(R.id.cmbPaymentCurrency);
        paymentTypeSpinner = (Spinner) findViewById(R.id.cmbPaymentType);
        paymentAmountEdit = (EditText) findViewById(R.id.edtPaymentAmount);


        // strip minus signs so that no negative payment can be entered
        paymentAmountEdit.addTextChangedListener(new TextWatcher() {
            boolean updating = false;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // updating stops the replace below from running this watcher again, since editing
                // the Editable fires it a second time.
                if(!updating) {
                    updating = true;
                    String s = editable.toString().replace("-", "");
                    editable.replace(0, editable.length(), s);
                    updating = false;
                }
            }
        });
        pickupTimeView = (TextView) findViewById(R.id.dtPickupTime);

        pickupTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                boolean is24HourMode = true;
                TimePickerDialog tpd = TimePickerDialog.newInstance(TourSalePaymentActivity.this, hour, minute, is24HourMode);
                tpd.show(getFragmentManager(), "dtPickupTime");
            }
        });

        ArrayList<HashMap<String, String>> tours = new ArrayList<>();
        extraObjects.clear();
        for (Integer planId : TourSaleSearchActivity.selectedTourMap) {

            TourBooking tb = TourSaleSearchActivity.tourMap.get(planId);
            if (tb == null)
                continue;
            // extraJsonArray may be null or JSON null for a plan without extras.
            if (tb.extraJsonArray != null && !tb.extraJsonArray.isJsonNull()) {
                List<Object> objs = new Gson().fromJson(tb.extraJsonArray, new TypeToken<List<Object>>(){}.getType());
                if (objs != null)
                    extraObjects.addAll(objs);
            }

            HashMap<String, String> tr = new HashMap<>();
            tr.put("Value", String.valueOf(tb.PlanId));
            tr.put("Text", tb.TourName.toString());
            tours.add(tr);
            tourId = String.valueOf(tb.TourId);
            pickUpTime = tb.PickUpTime;
            tourCurrencyId = tb.Currency;

            String todayuk2 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            // finalTb lets each callback write the refund rule and note to its own tour, even
            // though the loop has moved on.
            final TourBooking finalTb = tb;
            ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetTextsForMobile", TourSaleSearchActivity.mybearer, new ServiceCallback() {
                @Override
                public void callback() {

                    if (returnAsJsonElement == null) {
                        ServiceHelper.messagebox(TourSalePaymentActivity.this, "GetTextsForMobile Servis Hatası");
                    }
                    try {
                        finalTb.RefundCondition = returnAsJsonElement.getAsJsonObject().get("Rule").getAsString();
                    }catch(Exception e)
                    {
                    }
                    try {
                        finalTb.Note  = returnAsJsonElement.getAsJsonObject().get("VoucherContent").getAsString();
                    }catch(Exception e)
                    {
                    }
                }
            }, 0, tourId, todayuk2, TourSaleSearchActivity.selectedMarketKey);

        }

        pickupTimeView.setText(pickUpTime);

        loadInHouseList(inHouseListView, inHouseAdapters);

        // A round trip through Gson turns the collected objects into one JsonArray for
        // fillTourList.
        String json = new Gson().toJson(extraObjects);

        JsonElement element = new JsonParser().parse(json);

        fillTourList(element.getAsJsonArray());
        JsonArray jsonArray = ServiceHelper.convertKeyValuesToJsonArray(tours);
        tourItems = tours;
        // Choosing a tour loads that plan's extras into extraSpinner. Choosing an extra there sets
        // selectedExtra by matching $id.
        ServiceHelper.fillSpinner(getApplicationContext(), "Tour", tourSpinner, jsonArray, new ServiceCallback() {
            public void callback() {
                if (keyReturnAsString.isEmpty() == false) {
                    final JsonArray theExtras = TourSaleSearchActivity.extraJsonMap.get(Integer.parseInt(keyReturnAsString));
                    ServiceHelper.fillSpinner(getApplicationContext(), "Extra", extraSpinner, theExtras, "$id", "Desc", new ServiceCallback() {
                        public void callback() {
                            for (JsonElement anextra : theExtras) {
                                if (!keyReturnAsString.isEmpty() && anextra.getAsJsonObject().get("$id").getAsString().equals(keyReturnAsString))
                                    selectedExtra = anextra;
                            }

                            super.callback();
                        }
                    });
                }

                super.callback();
            }
        });
        // Choosing a tour in the transfer spinner loads its transfers, which books the plan's free
        // transfers straight away.
        ServiceHelper.fillSpinner(getApplicationContext(), "Tour", transferTourSpinner, jsonArray, new ServiceCallback() {
            public void callback() {
                if (keyReturnAsString.isEmpty() == false) {
                    final JsonArray theTransfers = TourSaleSearchActivity.transferJsonMap.get(Integer.parseInt(keyReturnAsString));
                    fillTransferList(theTransfers);
                }
                super.callback();
            }
        });
        fetchExchangeRates();

    }

    /**
     * When online, asks for today's rates and records today as lastonlinedate. Later rate lookups
     * use that date while offline.
     */
    private void fetchExchangeRates() {
        if (ServiceHelper.checkMobileInternetConn(getApplicationContext()) == false)
            return;
        String todayuk2 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetExhangeRates", TourSaleSearchActivity.mybearer, new ServiceCallback() {

            public void callback() {
            }
        }, 1000, todayuk2);
        PreferenceStore.setVariable(getApplicationContext(), "lastonlinedate", todayuk2);
    }

    /**
     * Recomputes everything in the payment summary from the current state: tour, extra and
     * transfer totals, discounts, paid total and balance. It also writes each tour's TotalPrice
     * and TourAmount. Tours are priced first because that resets TotalPrice, and extras and
     * transfers then add to it. It also decides whether the print button is enabled.
     */
    public void refreshPrices() {
        subtotal = 0.0;
        paidTotal = 0.0;
        balance = 0.0;
        // This local button hides the field. It is disabled on every refresh and enabled again
        // only when the balance ends within the tolerance and the sale is not done yet.
        Button printButton = (Button) findViewById(R.id.btnPrintVoucherAndSend);
        if (printButton!=null)
            printButton.setEnabled(false);


        totalAmount = 0.0;
        // Set pax summary price
        if (paxList != null) {
            // Tour pricing: PriceType 36 adds FlatPrice once, 37 prices the group as one plan
            // unit, and 35 adds each passenger's price for their tour-specific age group. subtotal
            // is reset per tour, so it ends equal to that tour's price.
            for (Integer planId : TourSaleSearchActivity.selectedTourMap) {
                subtotal = 0.0;
                TourBooking tb = TourSaleSearchActivity.tourMap.get(planId);

                for (int i = 0; i < paxList.size(); i++) {
                    String paxAgeGroup = paxList.get(i).get("PAX_AGEGROUP");
                    String ageGroup = ServiceHelper.calculateBirthday(tb, paxList.get(i).get("PAX_BIRTHDAY"), false, true);

                    if (tb.PriceType == 36){ // flat
                        subtotal += tb.FlatPrice *1.0;
                        break;} // 1 time only
                    if (tb.PriceType==37) {
                        int maxPaxCount = paxList.size();

                        // A tour is priced as a single plan unit, and the age groups come from the
                        // stored PAX_AGEGROUP.
                        int choosenPaxCount = 1;
                        int paxCountInPlan = (int) tb.MinPax;
                        double planPrice = tb.MinPrice;
                        int coveredPax = maxPaxCount - ((maxPaxCount - (paxCountInPlan * choosenPaxCount)));

                        if (coveredPax <= 0) {
                            subtotal = 1 * planPrice;
                            break;
                        }
                        int childCountInPlan = 0;
                        int adultCountInPlan = 0;
                        int toodleCountInPlan = 0;
                        int infantCountInPlan = 0;

                        for (int extraindex = 0; extraindex < paxList.size(); extraindex++) {
                            String ageGroup2 = paxList.get(extraindex).get("PAX_AGEGROUP").toString();
                            if (ageGroup2.equals("ADL"))
                                adultCountInPlan++;
                            if (ageGroup2.equals("CHD"))
                                childCountInPlan++;
                            if (ageGroup2.equals("TDL"))
                                toodleCountInPlan++;
                            if (ageGroup2.equals("INF"))
                                infantCountInPlan++;
                        }
                        int dif = adultCountInPlan - coveredPax;
                        int difch = 0;
                        if (dif < 0) {
                            difch = -dif;
                            dif = 0;
                        }
                        adultCountInPlan = dif;
                        dif = childCountInPlan - difch;
                        difch = 0;
                        if (dif < 0) {
                            difch = -dif;
                            dif = 0;
                        }
                        childCountInPlan = dif;
                        dif = toodleCountInPlan - difch;
                        difch = 0;
                        if (dif < 0) {
                            difch = -dif;
                            dif = 0;
                        }
                        toodleCountInPlan = dif;
                        dif = infantCountInPlan - difch;
                        difch = 0;
                        if (dif < 0) {
                            difch = -dif;
                            dif = 0;
                        }
                        infantCountInPlan = dif;

                        { // assign
                            // Example: MinPax 4 and MinPrice 200 with 3 ADL and 2 CHD cover four
                            // places, three adults and one child. One child is left to charge, so
                            // subtotal is 200 + ChildPrice.
                            subtotal = 1 * planPrice + adultCountInPlan * tb.AdultPrice + childCountInPlan * tb.ChildPrice + toodleCountInPlan * tb.ToodlePrice + infantCountInPlan * tb.InfantPrice;

                        }

                        break;
                    }

                    if (tb.PriceType == 35) {
                        if (ageGroup.equals("ADL"))
                            subtotal += tb.AdultPrice;
                        if (ageGroup.equals("CHD"))
                            subtotal += tb.ChildPrice;
                        if (ageGroup.equals("TDL"))
                            subtotal += tb.ToodlePrice;
                        if (ageGroup.equals("INF"))
                            subtotal += tb.InfantPrice;
                    }



                }
                totalAmount += subtotal;

                tb.TotalPrice = subtotal;
                tb.TourAmount = subtotal;
            }
        }
        subtotal = 0.0;
        if (extraBookings != null) // exba(extra booking) means extra instance ,ie sunbed you entered 2 and this summarizes one of the entered values(rows)
        {
            for (int i = 0; i < extraBookings.size(); i++) {
                // Each extra row adds to the subtotal and to its own plan's TotalPrice. tourMap is
                // looked up by the row's TourPlanId, which must be a selected plan.
                TourBooking tb = TourSaleSearchActivity.tourMap.get(extraBookings.get(i).TourPlanId);

                String ageGroup = extraBookings.get(i).AgeGroup;

                PriceBreakdown exba = extraBookings.get(i);

                // Flat rows multiply FlatPrice by Count. Person rows add one price for the row's
                // age group.
                if (exba.PriceType == 36) { // flat
                    subtotal += exba.FlatPrice * exba.Count;
                    tb.TotalPrice += exba.FlatPrice * exba.Count;


                } else if (exba.PriceType == 35) { // person
                    if (ageGroup.equals("ADL")) {
                        subtotal += exba.AdultPrice;
                        tb.TotalPrice += exba.AdultPrice;
                    }
                    if (ageGroup.equals("CHD")) {
                        subtotal += exba.ChildPrice;
                        tb.TotalPrice += exba.ChildPrice;
                    }
                    if (ageGroup.equals("TDL")) {
                        subtotal += exba.ToodlePrice;
                        tb.TotalPrice += exba.ToodlePrice;
                    }
                    if (ageGroup.equals("INF")){
                        subtotal += exba.InfantPrice;
                        tb.TotalPrice += exba.InfantPrice;
                    }
                }else if (exba.PriceType == 37) {
                    // Max-priced extras use one plan unit here, not the row's Count.
                    int maxPaxCount = paxList.size();

                    int choosenPaxCount = 1;
                    int paxCountInPlan = exba.MinPax;
                    double planPrice = exba.MinPrice;
                    int coveredPax = maxPaxCount - ((maxPaxCount - (paxCountInPlan * choosenPaxCount)));

                    if (coveredPax <= 0) {
                        subtotal += 1 * planPrice;
                        tb.TotalPrice += 1 * planPrice;
                        continue;
                    }
                    int childCountInPlan = 0;
                    int adultCountInPlan = 0;
                    int toodleCountInPlan = 0;
                    int infantCountInPlan = 0;

                    for (int extraindex = 0; extraindex < paxList.size(); extraindex++) {
                        String ageGroup2 = paxList.get(extraindex).get("PAX_AGEGROUP").toString();
                        if (ageGroup2.equals("ADL"))
                            adultCountInPlan++;
                        if (ageGroup2.equals("CHD"))
                            childCountInPlan++;
                        if (ageGroup2.equals("TDL"))
                            toodleCountInPlan++;
                        if (ageGroup2.equals("INF"))
                            infantCountInPlan++;
                    }
                    int dif = adultCountInPlan - coveredPax;
                    int difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    adultCountInPlan = dif;
                    dif = childCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    childCountInPlan = dif;
                    dif = toodleCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    toodleCountInPlan = dif;
                    dif = infantCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    infantCountInPlan = dif;

                    { // assign
                        subtotal += 1 * planPrice + exba.AdultPrice* adultCountInPlan + exba.ChildPrice* childCountInPlan + exba.ToodlePrice* toodleCountInPlan + exba.InfantPrice*infantCountInPlan ;

                                tb.TotalPrice += 1 * planPrice + exba.AdultPrice* adultCountInPlan + exba.ChildPrice* childCountInPlan + exba.ToodlePrice* toodleCountInPlan + exba.InfantPrice*infantCountInPlan ;
                    }

                    continue;
                }


            }
        }
        totalAmount += subtotal;
        // set transfer price for every single instance of selectedTourMap

        subtotal = 0.0;
        // Transfer rows follow the same rules. PriceType 0 rows match no branch and add nothing.
        if (transferBookings != null) {
            for (int i = 0; i < transferBookings.size(); i++) {
                TourBooking tb = TourSaleSearchActivity.tourMap.get(transferBookings.get(i).TourPlanId);

                String ageGroup = transferBookings.get(i).AgeGroup;

                TransferPrice exba = transferBookings.get(i);

                if (exba.PriceType == 36) { // flat
                    subtotal += exba.FlatPrice * exba.Count;
                    tb.TotalPrice += exba.FlatPrice * exba.Count;
                    continue;

                } else if (exba.PriceType == 35) {
                    if (ageGroup.equals("ADL")) {
                        subtotal += exba.AdultPrice;
                        tb.TotalPrice += exba.AdultPrice;
                    }
                    if (ageGroup.equals("CHD")) {
                        subtotal += exba.ChildPrice;
                        tb.TotalPrice += exba.ChildPrice;
                    }
                    if (ageGroup.equals("TDL")) {
                        subtotal += exba.ToodlePrice;
                        tb.TotalPrice += exba.ToodlePrice;
                    }
                    if (ageGroup.equals("INF")){
                        subtotal += exba.InfantPrice;
                        tb.TotalPrice += exba.InfantPrice;
                    }
                }else if (exba.PriceType==37) { // MAX PRICE

                    int maxPaxCount = paxList.size();

                    int choosenPaxCount = 1;
                    int paxCountInPlan = exba.MinPax;
                    double planPrice = exba.MinPrice;
                    int coveredPax = maxPaxCount - ((maxPaxCount - (paxCountInPlan * choosenPaxCount)));

                    if (coveredPax <= 0) {
                        subtotal += 1 * planPrice;
                        tb.TotalPrice += 1 * planPrice;
                        continue;
                    }
                    int childCountInPlan = 0;
                    int adultCountInPlan = 0;
                    int toodleCountInPlan = 0;
                    int infantCountInPlan = 0;

                    for (int extraindex = 0; extraindex < paxList.size(); extraindex++) {
                        String ageGroup2 = paxList.get(extraindex).get("PAX_AGEGROUP").toString();
                        if (ageGroup2.equals("ADL"))
                            adultCountInPlan++;
                        if (ageGroup2.equals("CHD"))
                            childCountInPlan++;
                        if (ageGroup2.equals("TDL"))
                            toodleCountInPlan++;
                        if (ageGroup2.equals("INF"))
                            infantCountInPlan++;
                    }
                    int dif = adultCountInPlan - coveredPax;
                    int difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    adultCountInPlan = dif;
                    dif = childCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    childCountInPlan = dif;
                    dif = toodleCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    toodleCountInPlan = dif;
                    dif = infantCountInPlan - difch;
                    difch = 0;
                    if (dif < 0) {
                        difch = -dif;
                        dif = 0;
                    }
                    infantCountInPlan = dif;

                    { // assign
                        subtotal += 1 * planPrice + exba.AdultPrice* adultCountInPlan + exba.ChildPrice* childCountInPlan + exba.ToodlePrice* toodleCountInPlan + exba.InfantPrice*infantCountInPlan ;

                                tb.TotalPrice += 1 * planPrice + exba.AdultPrice* adultCountInPlan + exba.ChildPrice* childCountInPlan + exba.ToodlePrice* toodleCountInPlan + exba.InfantPrice*infantCountInPlan ;

                    }
                    continue;
                }

            }
        }
        totalAmount += subtotal;

        // manualDiscount is read from the field on each refresh. Empty or non-numeric text counts
        // as 0.
        try {
            manualDiscount = Double.parseDouble(discountEdit.getText().toString());
        }catch(Exception e)
        {
            manualDiscount = 0;
         }
        netTotal = totalAmount -manualDiscount;

        // Example: a total of 250 with a manual discount of 10, a coupon of 24 and a promotion of
        // 16 gives netTotal 200.
        netTotal=ServiceHelper.newDecimalRound(netTotal-couponAmount-promotionDiscount);

        String balanceCurrency = "";

        // paidTotal sums ConvertedPaymentAmount, which is already in the sale currency.
        // balanceCurrency ends as the last row's converted currency.
        if (paymentRows != null)
            for (int i = 0; i < paymentRows.size(); i++) {
                double paidAmount = Double.parseDouble(paymentRows.get(i).get("ConvertedPaymentAmount"));
                balanceCurrency = paymentRows.get(i).get("ConvertedCurrency");
                int apayedcurrencyref = 0;
                try {
                    apayedcurrencyref = Integer.parseInt(paymentRows.get(i).get("CurrencyId"));
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                String apayedcurrencyvalue = paymentRows.get(i).get("Currency");
                String apayedbyid = paymentRows.get(i).get("ById");
                String apayedbydesc = paymentRows.get(i).get("ByDesc");
                String todayuk2 = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());

                if (tourCurrencyId != apayedcurrencyref) {
                    boolean[] ratematch = new boolean[1];
                    ratematch[0] = false;
                }
                paidTotal += paidAmount;

            }


        if (manualDiscount + couponAmount + promotionDiscount > 0) {

        }
        // Example: netTotal 200 and payments of 199.60 leave a balance of 0.40, within the 0.51
        // tolerance below.
        balance=netTotal-paidTotal;

        totalAmountEdit = (EditText) findViewById(R.id.edtTotalAmount);
        totalDiscountEdit = (EditText) findViewById(R.id.edtTotalDiscount);
        paidEdit = (EditText) findViewById(R.id.edtPaid);
        balanceEdit = (EditText) findViewById(R.id.edtBalance);
        totalAmountEdit.setText(String.format("%.2f", netTotal));
        totalDiscountEdit.setText(String.format("%.2f", manualDiscount +couponAmount+promotionDiscount));
        paidEdit.setText(String.format("%.2f", paidTotal));
        balanceEdit.setText(String.format("%.2f", balance) + " " + balanceCurrency);
        // the sale can only be sent when the balance is (almost) zero, and only once
        if (Math.abs(balance) < 0.51 && printButton!=null && !saleDone) {
            printButton.setEnabled(true);
        }


    }

    /**
     * Voucher numbers of the last submit, each followed by a comma, shown in the success message.
     */
    private String voucherNumbers="";
    /**
     * Bookings sent in the last submit, one per selected plan in selectedTourMap order.
     * printVouchers reads them.
     */
    ArrayList<TourBooking> tourBookings=new ArrayList<>();
    private double promotionDiscount=0;

    /**
     * Discount share per booking, index-aligned with tourBookings. applyPromotion fills it, or
     * printVouchers does when there is no promotion.
     */
    List<Double> promotionPrices = new ArrayList<Double>(tourBookings.size());

    /**
     * Set by the first manual add, which clears the displayed passenger list once.
     */
    public boolean btnmanualselected=false;
    /**
     * Passenger and plan pairs with the tour-specific age group. buildPromotionRequest rebuilds it
     * and submitSale trims it for ticket tours.
     */
    ArrayList<PaxPlan> paxPlans= new ArrayList<>();

    /**
     * Opens AddPaxActivity for a manual passenger and passes the age limits of the last selected
     * tour plan. The first use clears paxList, and the result arrives in onActivityResult.
     */
    public void btnManuelClick(View v) {
        if (btnmanualselected==false) {
            if (paxList == null)
                paxList = new ArrayList<>();
            paxList.clear();
        }
        btnmanualselected=true;
        double childAge2=0;
        double toodleAge2=0;
        double infantAge2=0;
        double childAge1=0;
        double toodleAge1=0;
        double infantAge1=0;
        for (Integer planId : TourSaleSearchActivity.selectedTourMap) {
            TourBooking tb = TourSaleSearchActivity.tourMap.get(planId);
            childAge2 = tb.ChildAge2;
            toodleAge2 = tb.ToodleAge2;
            infantAge2 = tb.InfantAge2;

            childAge1 = tb.ChildAge1;
            toodleAge1 = tb.ToodleAge1;
            infantAge1 = tb.InfantAge1;
        }

        final Intent addPaxIntent = new Intent(getApplicationContext(), AddPaxActivity.class);
        addPaxIntent.putExtra("page", "tour");
        addPaxIntent.putExtra("childage2", childAge2);
        addPaxIntent.putExtra("toodleage2", toodleAge2);
        addPaxIntent.putExtra("infantage2", infantAge2);
        addPaxIntent.putExtra("childage1", childAge1);
        addPaxIntent.putExtra("toodleage1", toodleAge1);
        addPaxIntent.putExtra("infantage1", infantAge1);
        startActivityForResult(addPaxIntent,12321);

    }
    /**
     * Any OK result with a non-empty name becomes a manual passenger, whatever the request code.
     * The birthday arrives as DDMMYYYY and is converted, and the ID comes from the static counter.
     * paxList is rebuilt from all of paxes, which brings the two lists back in line.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (data.getExtras().get("name").toString().isEmpty())
                return;
            WebServices.PassengerInfo row=new WebServices.PassengerInfo();
            row.PAX_GENDER=  data.getExtras().get("gender").toString();
            row.PAX_AGEGROUP=  data.getExtras().get("agegroup").toString();
            row.hotelname=  data.getExtras().get("hotel").toString();
            row.PAX_BIRTHDAY=  ServiceHelper.convertfromDDMMYYYY(data.getExtras().get("birthday").toString());
            row.PAX_SOURCEREF=  0;
            row.PAX_NAME=  data.getExtras().get("name").toString()  ;
            row.PAX_OPRNAME=  data.getExtras().get("operator").toString()  ;
            row.PAX_PASSPORT=  data.getExtras().get("passport").toString()  ;
            row.PAX_ROOM=  data.getExtras().get("room").toString()  ;

            row.PAX_TOURISTREF= "0";
            row.PAX_ROWVERSION= 1;
            row.PAX_OPRTYPE=  1;
            row.PAX_STATUS=  1 ;
            row.PAX_PHONE=  data.getExtras().get("phone").toString();
            row.PAX_CHECKOUT_DATE= data.getExtras().get("checkoutdate").toString();
            row.PAX_RESNO="";
            row.ID = paxIdCounter++;
            row.Action=1;
            {
                newPaxes.add(row);
                paxes.add(row);

            }

            if (inHouseAdapters[0]!=null)
                inHouseAdapters[0].resetChecks();
            if (paxList == null)
                paxList = new ArrayList<>();
            paxList = ServiceHelper.fillListData(paxes, new String[]{"PAX_ID", "PAX_GENDER", "PAX_SOURCEREF", "PAX_AGEGROUP","PAX_NAME", "PAX_BIRTHDAY", "PAX_RESNO", "PAX_OPRID", "PAX_OPRNAME", "PAX_PASSPORT", "PAX_ROOM", "PAX_TOURISTREF","PAX_ROWVERSION", "PAX_OPRTYPE", "PAX_STATUS", "PAX_PHONE", "PAX_CHECKOUT_DATE","ID"});
            final CheckableListAdapter[] adapters = new CheckableListAdapter[]{new CheckableListAdapter(this, paxList, false, new String[]{"PAX_NAME", "PAX_AGEGROUP", "PAX_ROOM"})};
            inHouseDetailListView.setAdapter(adapters[0]);
            inHouseDetailListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            bindPaxDetailList(adapters);

            refreshAndToast();

        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Runs only when online and for versions ending in ES, TS or TR. It stores the last ticket
     * number used as TicketNumber + TicketCount − 1, so 500 with 3 tickets stores 502 and the next
     * ticket is 503. A failed or unreadable reply shows a message and closes this screen.
     */
    public void fetchPortAventuraCounter(final Context dialogContext, final Context appContext, final ServiceCallback onFetched) {

        if (ServiceHelper.checkMobileInternetConn(appContext) == false ||
                (ServiceHelper.getApplicationVersion(appContext).endsWith("ES") == false&& ServiceHelper.getApplicationVersion(appContext).endsWith("TS") == false
                        && ServiceHelper.getApplicationVersion(appContext).endsWith("TR") == false
                )
                )
            return;
        PreferenceStore.setVariable(appContext,"portaventurafetched","0");
        ServiceHelper.callWebServiceMethod(appContext, "GetMaxPortAventuraTicketNumber", TourSaleSearchActivity.mybearer, new ServiceCallback() {
            @Override
            public void callback() {
                try {
                    int lastTicketNumber = returnAsJsonElement.getAsJsonObject().get("TicketNumber").getAsInt()+ returnAsJsonElement.getAsJsonObject().get("TicketCount").getAsInt()-1;
                    PreferenceStore.setVariableInt(appContext, "portaventuracounter",lastTicketNumber);
                    PreferenceStore.setVariable(appContext, "portaventurafetched","1");
                    if (onFetched != null) {
                        onFetched.booleanvalue = true;
                        onFetched.callback();
                    }
                }catch(Exception e)
                {
                    ServiceHelper.messagebox(dialogContext, "Cannot Get Aventura Number:"+e.getMessage());
                    TourSalePaymentActivity.this.finish();
                }

                super.callback();
            }
        },0,PreferenceStore.getVariable(appContext, "guideid"));

    }

    /**
     * Passengers from the last in-house add plus any manual ones. btnAddClick starts it over.
     */
    private ArrayList<WebServices.PassengerInfo> newPaxes = new ArrayList<>();

    /**
     * Leaving asks for confirmation, since the passengers, bookings and payments entered here are
     * lost on going back.
     */
    @Override
    public void onBackPressed() {
        ServiceHelper.confirmbox(this, "Do you want to lose your work and go back to previous page ?", new ServiceCallback() {
            public void callback() {
                if (this.booleanvalue)
                    TourSalePaymentActivity.super.onBackPressed();
                super.callback();
            }
        });
    }

}
