/*
 * Screen state moves forward in steps: a voucher search fills saleId and paymentType, the rule
 * list is loaded for that sale, and each rule choice fetches a fee into feeAmount and
 * feeCurrencyId. The cancel button reads all of these fields. Every web call goes through
 * ServiceHelper.callWebServiceMethod with cache time 0, so each reply comes from the network and
 * reaches its callback on the main thread. The fee fields are emptied whenever the sale or the
 * rule changes, so a cancel can only send a fee that was calculated for the current rule.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

/**
 * Finds a tour sale by voucher (GetVoucherDetail), lists its cancel rules (GetMobileCancelRules),
 * shows the fee of the chosen rule (CalculateCancelFee) and cancels the sale with that rule and
 * fee (CancelMobile).
 */
public class CancelVoucherSearchActivity extends AppCompatActivity {

    /**
     * Read once in onCreate from the token LoginActivity2 stored, then sent as the Authorization
     * value of every call on this screen.
     */
    private String bearer;
    /**
     * Stays "" until a GetVoucherDetail reply arrives; GetMobileCancelRules, CalculateCancelFee
     * and CancelMobile all take it as an argument.
     */
    private String saleId = "";
    private String paymentType = "";
    /**
     * Set from the key of the chosen spinner row; the hint row gives "".
     */
    private String ruleId = "";
    /**
     * An empty amount means no fee is ready, and btnCancelVoucherClick refuses to cancel in that
     * state.
     */
    private String feeAmount = "";
    private String feeCurrencyId = "";

    public void backPressed(View view) {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_cancel_voucher_search);

        // Must be read before any button is pressed, because every later call passes this field.
        bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        // The voucher last copied on My Tour Sale.
        ((EditText) findViewById(R.id.edtVoucherNo)).setText(PreferenceStore.getVariable(getApplicationContext(), "copyvoucher"));
    }

    public void btnVoucherSearchClick(View view) {
        // Trimmed so that leading or trailing spaces from a paste are not sent as part of the
        // voucher.
        String voucher = ((EditText) findViewById(R.id.edtVoucherNo)).getText().toString().trim();
        // Cleared before the reply arrives, so the fee of an earlier sale can never be sent with
        // the new one.
        clearFee();
        // The voucher text is the only argument; a failed call or a non-object reply shows the
        // service error message instead.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetVoucherDetail", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonElement == null || !returnAsJsonElement.isJsonObject()) {
                    ServiceHelper.messagebox(CancelVoucherSearchActivity.this, "GetVoucherDetail Servis Hatas\u0131");
                    return;
                }
                JsonObject sale = returnAsJsonElement.getAsJsonObject();
                // text() turns missing or null fields into "", so a partial reply still fills the
                // detail lines without throwing.
                saleId = text(sale, "Id");
                paymentType = text(sale, "PaymentType");
                ((TextView) findViewById(R.id.txtVoucherDetail)).setText(
                        "Voucher: " + text(sale, "TourVoucher") + "\nTour: " + text(sale, "TourName")
                        + "\nDate: " + text(sale, "TourDateStr") + "\nHotel: " + text(sale, "HotelName")
                        + "\nPax: " + text(sale, "TotalPax") + "\nAmount: " + text(sale, "SaleAmount")
                        + " " + text(sale, "CurrencyDesc") + "\nStatus: " + text(sale, "StateStr"));
                // The rules are fetched only now, because GetMobileCancelRules needs the saleId
                // set just above.
                loadRules();
            }
        }, 0, voucher);
    }

    /**
     * Fills the rule spinner; choosing a rule fetches its fee.
     */
    private void loadRules() {
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "GetMobileCancelRules", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonArray == null) {
                    ServiceHelper.messagebox(CancelVoucherSearchActivity.this, "GetMobileCancelRules Servis Hatas\u0131");
                    return;
                }
                // fillSpinner puts the "Cancel Rule" hint at row 0 and runs the inner callback on
                // every selection, including the first one made automatically.
                ServiceHelper.fillSpinner(CancelVoucherSearchActivity.this, "Cancel Rule", (Spinner) findViewById(R.id.cmbCancelRule), returnAsJsonArray, new ServiceCallback() {
                    @Override
                    public void callback() {
                        // The hint row gives "", which clears the fee and sends no fee request.
                        ruleId = keyReturnAsString;
                        clearFee();
                        if (!ruleId.isEmpty())
                            calculateFee();
                    }
                });
            }
        }, 0, saleId);
    }

    private void calculateFee() {
        // The rule is captured at request time, so the reply can be compared with ruleId once it
        // arrives.
        final String rule = ruleId;
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "CalculateCancelFee", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                // A later choice of rule makes this reply stale.
                if (!rule.equals(ruleId))
                    return;
                // The stale check runs before this one, so an outdated failure shows no message
                // either.
                if (returnAsJsonElement == null || !returnAsJsonElement.isJsonObject()) {
                    ServiceHelper.messagebox(CancelVoucherSearchActivity.this, "CalculateCancelFee Servis Hatas\u0131");
                    return;
                }
                JsonObject fee = returnAsJsonElement.getAsJsonObject();
                // This value is kept for CancelMobile, and the shown text uses the same value, so
                // the fee a user sees is the fee that is sent.
                feeAmount = text(fee, "Amount");
                feeCurrencyId = text(fee, "CurrencyId");
                ((TextView) findViewById(R.id.txtCancelFee)).setText("Cancel fee: " + feeAmount + " " + text(fee, "CurrencyDesc"));
            }
        }, 0, rule, saleId);
    }

    /**
     * Called on every new search and every new rule choice; it leaves saleId and ruleId as they
     * are.
     */
    private void clearFee() {
        feeAmount = "";
        feeCurrencyId = "";
        ((TextView) findViewById(R.id.txtCancelFee)).setText("");
    }

    /**
     * Cancels with the shown fee: ChangeVoucher "false", a plain cancel.
     */
    public void btnCancelVoucherClick(View view) {
        // Covers three cases: no search yet, a rule not chosen, or a fee reply that has not
        // arrived or failed.
        if (feeAmount.isEmpty()) {
            ServiceHelper.messagebox(this, "Please choose a cancel rule");
            return;
        }
        // The guide ID stored at login by LoginActivity2 from GetMyInfo.
        String guideId = PreferenceStore.getVariable(getApplicationContext(), "guideid");
        String note = ((EditText) findViewById(R.id.edtCancelNote)).getText().toString();
        // The arguments are positional: guide, rule, note, "false", sale, fee amount, fee
        // currency, payment type. They must stay in the order of the CancelMobile parameters in
        // WebServices.
        ServiceHelper.callWebServiceMethod(getApplicationContext(), "CancelMobile", bearer, new ServiceCallback() {
            @Override
            public void callback() {
                if (returnAsJsonElement == null || !returnAsJsonElement.isJsonObject()) {
                    ServiceHelper.messagebox(CancelVoucherSearchActivity.this, "CancelMobile Servis Hatas\u0131");
                    return;
                }
                JsonObject reply = returnAsJsonElement.getAsJsonObject();
                String message = text(reply, "Message");
                // The flag is compared as text; a JSON boolean true or the string "true" both give
                // "true" through getAsString.
                ServiceHelper.messagebox(CancelVoucherSearchActivity.this, text(reply, "IsSuccesful").equals("true") ? "Successful:" + message : message);
            }
        }, 0, guideId, ruleId, note, "false", saleId, feeAmount, feeCurrencyId, paymentType);
    }

    /** A field's text, "" when missing or null. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // getAsString on an object or array field would throw, so only primitive fields are meant
        // to be read here.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
