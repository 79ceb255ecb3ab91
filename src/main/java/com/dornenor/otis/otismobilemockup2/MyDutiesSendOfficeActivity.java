/*
 * Creates a service voucher for one step by one of two paths. In builds whose version string ends
 * with "ES", onCreate hides the login widgets and calls sendVoucher at once. Otherwise it fills a
 * spinner from GetCompanyUsers, the user picks a user name and types a password, and
 * btnMyDutiesCompanyLoginClick asks IsCompanyUserValid before calling sendVoucher. sendVoucher
 * posts the ids, stepId and the JSON rows handed over by the detail screen, shows the voucher
 * number, then opens ExpandableMenuActivity. Every service call reads the fields that onCreate
 * sets from the intent, so onCreate must run first.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

public class MyDutiesSendOfficeActivity extends AppCompatActivity {

    /**
     * Set from the "stepid", "jsonstr", "ids", "typeInt" and "suppliertype" extras; typeInt and
     * supplierType are compared with equals, so a missing extra makes those comparisons throw.
     */
    private String stepId;
    private String jsonStr;
    private String ids;
    private String typeInt;
    private String token;
    private String supplierType;

    private Spinner companySpinner;

    /**
     * Picks one of four service names from two tests: typeInt "4", "5" or "6" selects the
     * _ArrDepH2H family and supplierType "2" adds the ShopSupplier suffix. For example typeInt "5"
     * with supplierType "1" gives CreateServiceVoucher_ArrDepH2H, and typeInt "2" with
     * supplierType "2" gives CreateServiceVoucher_ShopSupplier.
     */
    private void sendVoucher() {
        String serviceName = "CreateServiceVoucher";
        if (typeInt.equals("4") || typeInt.equals("5") || typeInt.equals("6")) {
            serviceName = "CreateServiceVoucher_ArrDepH2H";
            if(supplierType.equals("2"))
                serviceName = "CreateServiceVoucher_ArrDepH2H_ShopSupplier";
        }else{
            if(supplierType.equals("2"))
                serviceName = "CreateServiceVoucher_ShopSupplier";
        }

        ServiceHelper.callWebServiceMethod(getApplicationContext(), serviceName, token,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesSendOfficeActivity.this,
                                    "CreateServiceVoucher Servis Hatası");
                        } else {
                            JsonObject resultJo = returnAsJsonElement.getAsJsonObject();
                            try {
                                // A missing or non-primitive Record member throws here, and the
                                // catch below shows the exception message instead of the voucher
                                // number.
                                String result = resultJo.get("Record").getAsString();
                                // The menu screen is started from this dialog's callback, so
                                // navigation happens only when messagebox runs that callback.
                                ServiceHelper.messagebox(MyDutiesSendOfficeActivity.this, "Created voucher number is " + result, new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        Intent intent = new Intent(MyDutiesSendOfficeActivity.this.getApplicationContext(), ExpandableMenuActivity.class);
                                        startActivity(intent);
                                        super.callback();
                                    }
                                });
                            } catch (Exception ex) {
                                ServiceHelper.messagebox(MyDutiesSendOfficeActivity.this, ex.getMessage());
                            }
                            // Runs after both the success dialog and the caught-error dialog.
                            super.callback();
                        }
                    }
                }, 5, ids, stepId, "1", jsonStr);
    }

    public void backPressed(View view) {
        super.onBackPressed();
    }

    public void btnMyDutiesCompanyLoginClick(View v) {
        // The user name field can be typed in or filled by choosing an entry in the spinner (see
        // the fillSpinner callback in onCreate).
        final String userName = ((EditText) findViewById(R.id.edtMyDutiesCompanyLoginUserName)).getText().toString();
        final String password = ((EditText) findViewById(R.id.edtMyDutiesCompanyLoginPassword)).getText().toString();

        String methodName = "IsCompanyUserValid";
        // Same type-code test as sendVoucher, but with no ShopSupplier variant for the credential
        // check.
        if (typeInt.equals("4") || typeInt.equals("5") || typeInt.equals("6")) {
            methodName = "IsCompanyUserValid_ArrDepH2H";
        }
        ServiceHelper.callWebServiceMethod(getApplicationContext(), methodName, token,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesSendOfficeActivity.this,
                                    "IsCompanyUserValid Servis Hatası");
                        } else {
                            // Compares the reply's JSON text, so only a JSON boolean true passes;
                            // a JSON string "true" renders with quotes as "\"true\"" and is
                            // reported as an invalid login.
                            if (returnAsJsonElement.toString().equals("true"))
                                sendVoucher();
                            else
                                ServiceHelper.messagebox(MyDutiesSendOfficeActivity.this, "Username or Password is invalid");
                        }
                    }
                }, 5, ids, stepId, userName, password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout uses it.
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.stepscompanyloginlayout);

        ids = getIntent().getStringExtra("ids");
        stepId = getIntent().getStringExtra("stepid");
        jsonStr = getIntent().getStringExtra("jsonstr");
        typeInt = getIntent().getStringExtra("typeInt");
        supplierType = getIntent().getStringExtra("suppliertype");
        token = PreferenceStore.getVariable(getApplicationContext(), "bearer");
        // Kept in a field because the asynchronous GetCompanyUsers callback fills it later.
        companySpinner = (Spinner) findViewById(R.id.cmbCompany);

        // "ES" builds skip the company login and create the voucher directly
        if (ServiceHelper.getApplicationVersion(getApplicationContext()).endsWith("ES")) {
            ((EditText) findViewById(R.id.edtMyDutiesCompanyLoginUserName)).setVisibility(View.INVISIBLE);
            ((EditText) findViewById(R.id.edtMyDutiesCompanyLoginPassword)).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnMyDutiesCompanyLogin).setVisibility(View.INVISIBLE);
            sendVoucher();
        }

        // The user list is requested in both paths, including after the "ES" branch has already
        // started sendVoucher.
        String methodName = "GetCompanyUsers";
        if (typeInt.equals("4") || typeInt.equals("5") || typeInt.equals("6")) {
            methodName = "GetCompanyUsers_ArrDepH2H";
        }
        ServiceHelper.callWebServiceMethod(getApplicationContext(), methodName, token,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonElement == null) {
                            ServiceHelper.messagebox(MyDutiesSendOfficeActivity.this,
                                    "GetCompanyUsers_ArrDepH2H Servis Hatası");
                        } else {
                            // Copies each reply entry into a new object under the keys UserName
                            // and UserDesc, which are the key and text names handed to
                            // fillSpinner; every entry must carry both Username and UserDesc or
                            // getAsString on the missing member throws.
                            JsonArray companies = new JsonArray();

                            // When the reply is not an array, companies stays empty and
                            // fillSpinner gets only the prompt text and no users.
                            if (returnAsJsonArray != null) {
                                for (int i = 0; i < returnAsJsonArray.size(); i++) {
                                    String userName = returnAsJsonArray.get(i).getAsJsonObject().get(
                                            "Username").getAsString();
                                    String userDesc = returnAsJsonArray.get(i).getAsJsonObject().get(
                                            "UserDesc").getAsString();
                                    JsonObject company = new JsonObject();
                                    company.addProperty("UserName", userName);
                                    company.addProperty("UserDesc", userDesc);
                                    companies.add(company);
                                }
                            }

                            // The selection callback writes keyReturnAsString, the chosen entry's
                            // UserName, into the user name field that the login button reads.
                            ServiceHelper.fillSpinner(getApplicationContext(), "Choose Username", companySpinner, companies,
                                    "UserName", "UserDesc", new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            ((EditText) findViewById(R.id.edtMyDutiesCompanyLoginUserName)).setText(keyReturnAsString);
                                            super.callback();
                                        }
                                    });
                            super.callback();
                        }
                    }
                }, 0, ids, stepId);
    }
}
