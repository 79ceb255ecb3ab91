/*
 * Main menu screen: it builds three fixed groups of menu items and shows them in an
 * ExpandableListView that keeps one group open. Tapping a child opens the matching activity, found
 * by lowercase substring or exact text. On creation, while the "covidwarningshown" preference is
 * empty, a background task downloads or reloads a stored warning image and shows it in a dialog.
 * "Send Offline Sales" runs sendOfflineSales, which posts cached sales one at a time with the
 * stored bearer token and recurses from each response until the cache is empty or a sale is
 * rejected. fetchToken and callTokenedWebServiceMethod chain a token request into a service call
 * chosen by name, and deliver its array result on the UI thread.
 */
package com.dornenor.otis.otismobilemockup2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornenor.otis.otismobilemockup2.storage.CacheEntry;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ApiClient;
import com.dornenor.otis.otismobilemockup2.infrastructure.ResponseHandler;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.infrastructure.WebServices;
import com.dornenor.uat.th.odzilla.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public class ExpandableMenuActivity extends AppCompatActivity {

    public static boolean covidWarningShown=false;
    ExpandableMenuAdapter adapter;
    ExpandableListView menuList;
    List<String> groupNames;
    HashMap<String, List<String>> childItems;

    private String userDesc;
    private View progressView;

    /**
     * Group names are the HashMap keys, so children are looked up by group text. Item labels must
     * still contain the substrings tested in onChildClick: "Ind. Shop Appointment New" lowercases
     * to contain "appointment new".
     */
    private void initMenuData() {
        groupNames = new ArrayList<String>();
        childItems = new HashMap<String, List<String>>();
        groupNames.add("Operations");
        groupNames.add("Views");
        groupNames.add("Reports");

        List<String> operations = new ArrayList<String>();
        operations.add("Tasks");
        operations.add("Excursion Sale");
        operations.add("Ind. Shop Appointment New");
        operations.add("Cancel Voucher");
        operations.add("Send Offline Sales");

        List<String> views = new ArrayList<String>();
        views.add("My Tour Sale");
        views.add("My Shop Appointment");
        views.add("Birthday List");
        views.add("Speaking Hours");

        List<String> reports = new ArrayList<String>();
        reports.add("Z Report");
        reports.add("Daily Sale/Refund Report");
        reports.add("Z Report Preview");


        childItems.put(groupNames.get(0), operations);
        childItems.put(groupNames.get(1), views);
        childItems.put(groupNames.get(2), reports);


    }


    // Sends stored offline sales one by one until none are left or an error occurs
    private void sendOfflineSales(final ServiceCallback callback) {
        try {
            // Takes the next cached sale. Null means the cache is drained, which ends the chain
            // with booleanvalue true.
            final CacheEntry informationEntry= ServiceHelper.getOfflineTourSale(getApplicationContext());
            if(informationEntry==null)
            {
                ServiceHelper.messagebox(this,"There is no more offline sales to be sent");
                callback.booleanvalue=true;
                callback.callback();
            }
            else{
                // Shown before the request and hidden in the response callback, whatever the
                // result.
                setProgressVisible(true);
                String bearer = PreferenceStore.getVariable(getApplicationContext(), "bearer");
                // The cache entry's response text holds the sale JSON that is posted.
                String saleJson=informationEntry.get_RESPONSE();
                ApiClient client = ApiClient.getInstance(getApplicationContext());
                WebServices api = client.getWebServices();
                Call call = api.SaveMobileSale(bearer, saleJson);
                ResponseHandler responseHandler = new ResponseHandler("", new ServiceCallback() {
                    public void callback() {
                        setProgressVisible(false);
                        if (returnAsJsonElement == null) {
                            ServiceHelper.messagebox(ExpandableMenuActivity.this, "Post Sale is empty . There seems to be no connection at the moment");
                        } else {
                            try {
                                ServiceHelper.messagebox(ExpandableMenuActivity.this, returnAsJsonElement.getAsJsonObject().get("Message").getAsString());
                                String resultKey = returnAsJsonElement.getAsJsonObject().get("ResultKey").getAsString();
                                // INSERT_SUCCESS and DUPLICATEPAX both count as delivered, so the
                                // entry is deleted before recursing. Without the delete, the next
                                // call would fetch the same entry again. Passing the same outer
                                // callback means only the final outcome reaches it.
                                if (resultKey.equals("INSERT_SUCCESS") || resultKey.equals("DUPLICATEPAX")) {
                                    ServiceHelper.deleteOfflineTourSale(ExpandableMenuActivity.this.getApplicationContext(),informationEntry);
                                    sendOfflineSales(callback);

                                } else {
                                    // Any other result key stops the chain with booleanvalue
                                    // false, and this entry and later ones stay cached.
                                    ServiceHelper.messagebox(ExpandableMenuActivity.this,"There is an error while sending offline sale. Operation is stopped");
                                    callback.booleanvalue=false;
                                    callback.callback();
                                }
                            }
                            catch (Exception ex)
                            {
                                // A response that is not an object, or lacks Message or ResultKey,
                                // ends here and is treated as a stopping error.
                                ServiceHelper.messagebox(ExpandableMenuActivity.this,"There is an error while sending offline sale. Operation is stopped:"+ex.getMessage());
                                callback.booleanvalue=false;
                                callback.callback();
                            }
                        }
                    }
                });
                call.enqueue(responseHandler);
            }
        } catch (Exception ex) {

        }

    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(boolean visible) {
        // On HONEYCOMB_MR2 and later, the view is looked up again on each call. GONE rather than
        // INVISIBLE means the hidden indicator takes no layout space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            progressView = findViewById(R.id.login_progress);
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Requests a password-grant token using credentials from string resources. The handler's own
     * callback receives bearer, which is copied onto the caller's callback before that callback is
     * invoked. A null callback is skipped.
     */
    private void fetchToken(final ServiceCallback callback) {
        try {
            ApiClient client = ApiClient.getInstance(getApplicationContext());
            WebServices api = client.getWebServices();
            Call call = api.getTokenMobile("1","application/x-www-form-urlencoded","password",getString(R.string.token_username),getString(R.string.token_password),"");
            ResponseHandler responseHandler = new ResponseHandler("", new ServiceCallback() {
                public void callback() {
                    try {
                        if (callback != null) {
                            callback.bearer = bearer;
                            callback.callback();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    super.callback();
                }
            });
            call.enqueue(responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void backPressed(View view) {
        onBackPressed();
    }

    /**
     * Gets a fresh token first, then finds a WebServices method named methodName that takes two
     * Strings and invokes it as (bearer, mode). The resulting Call is enqueued. If no such method
     * exists, NoSuchMethodException is caught and printed, and callback never runs.
     */
    public void callTokenedWebServiceMethod(final String methodName, final String mode, final ServiceCallback callback) {
        fetchToken(new ServiceCallback(){
            public void callback() {
                try {
                    // Looks up the web service method by name and calls it with the bearer token
                    Method stringMethod = WebServices.class.getDeclaredMethod(methodName,String.class,String.class);
                    ApiClient client = ApiClient.getInstance(getApplicationContext());
                    WebServices api = client.getWebServices();
                    Call call = (Call)stringMethod.invoke(api, bearer,mode);
                    ResponseHandler responseHandler = new ResponseHandler("Text", new ServiceCallback() {
                        public void callback() {
                         runOnUiThread(new Runnable() {


                                public void run() {
                                            // The caller's callback is a separate object from the
                                            // handler's, so the array must be copied across before
                                            // it is invoked on the UI thread.
                                            callback.returnAsJsonArray = returnAsJsonArray;
                                            callback.callback();
                                }
                            });
                            super.callback();
                        }
                    }
                    );
                    call.enqueue(responseHandler);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                super.callback();
            }


    });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when SettingsActivity is started below. On return, the
        // prefDayMode preference decides whether a toast is shown.
        switch (requestCode) {
            case (1): {
                if (ServiceHelper.getPreferenceBoolean(getApplicationContext(),"prefDayMode")==true) {
                    Toast.makeText(getApplicationContext(),"Dark Theme is selected",Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
    @Override
    public void onBackPressed() {
            Intent intent = new Intent(getApplicationContext(), LoginActivity2.class);
            startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the layout inflates with it.
        ServiceHelper.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_expandable_menu);

        // An empty preference means the warning has not been shown yet. It is set to "1" only when
        // the image is displayed, so a launch that gets no image leaves it empty and tries again
        // next time.
        if(PreferenceStore.getVariable(getApplicationContext(),"covidwarningshown").isEmpty())
        {

            AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                protected Object doInBackground(Object[] params) {
                    Bitmap warning=null;
                    // With a connection, the image is downloaded and a copy is saved. Without one,
                    // the saved copy is loaded, so an offline launch can still show an image
                    // fetched earlier.
                    if(ServiceHelper.checkMobileInternetConn(getApplicationContext())) {
                        warning=ServiceHelper.getBitmapFromURL("https://images.example/api/MobilePictures/covidwarning.png");
                        ServiceHelper.writeBitmapToSD("covidwarning.png",warning);
                    }
                    else{
                        warning=ServiceHelper.loadImageFromSD("covidwarning.png");
                    }
                    if(warning !=null)
                    {
                        final Bitmap warningBitmap=warning;
                        // doInBackground runs off the UI thread, so the dialog is posted to it.
                        // The preference is written in the same step, so it is marked only once
                        // the dialog is actually shown.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                PreferenceStore.setVariable(getApplicationContext(),"covidwarningshown","1");
                                ServiceHelper.confirmboximg(ExpandableMenuActivity.this,warningBitmap,new ServiceCallback() {
                                    public void callback() {
                                        super.callback();
                                    }
                                });
                            }
                        });

                    }
                    return null;
                }
            };
            task.execute();
            }
        menuList = (ExpandableListView) findViewById(R.id.lvExp);
        menuList.setGroupIndicator(null);
        menuList.setChildIndicator(null);
        menuList.setChildDivider(getResources().getDrawable(R.color.mdtp_white));

        menuList.setDivider(null);
        menuList.setDividerHeight(1);

        userDesc=PreferenceStore.getVariable(getApplicationContext(),"userdesc");
        TextView txtUserDesc=(TextView) findViewById(R.id.txtUserDesc);
        txtUserDesc.setText(userDesc);


        menuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Starts at -1, meaning no group is open. Example: expanding group 0 and then group 2
            // calls collapseGroup(0) and sets expandedGroup to 2.
            int expandedGroup = -1;

            // Keeps only one group expanded at a time
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != expandedGroup) {
                    menuList.collapseGroup(expandedGroup);
                }
                expandedGroup = groupPosition;
            }
        });
        initMenuData();
        // Built after initMenuData because it needs groupNames and childItems to be filled.
        adapter = new ExpandableMenuAdapter(this, groupNames, childItems);
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // Every test below runs independently on the same label. "z report" uses equals,
                // so "Z Report Preview" opens only ZReportPreviewActivity and not
                // ZReportSearchActivity as well.
                String itemName = (String) adapter.getChild(groupPosition, childPosition);
                if (itemName.toLowerCase().contains("spinner sample")) {

                    Intent intent = new Intent(getApplicationContext(), DummyComboActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().contains("listview sample")) {
                    Intent intent = new Intent(getApplicationContext(), DummyListActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().contains("appointment new")) {
                    Intent intent = new Intent(getApplicationContext(), IndividualShopSalesNewActivity.class);
                    startActivity(intent);
                }
                // "Send Offline Sales" lowercases to contain "offline sale". The callback given
                // here only calls super, so the user learns the outcome solely from the message
                // boxes inside sendOfflineSales.
                if (itemName.toLowerCase().contains("offline sale")) {

                    sendOfflineSales(new ServiceCallback(){
                        public void callback() {
                            super.callback();
                        }

                    });
                }
                if (itemName.toLowerCase().contains("excursion sale")) {

                    Intent intent = new Intent(getApplicationContext(), TourSaleSearchActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().equals("z report")) {
                    Intent intent = new Intent(getApplicationContext(), ZReportSearchActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().contains("refund report")) {
                    Intent intent = new Intent(getApplicationContext(), DailySaleActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().equals("z report preview")) {
                    Intent intent = new Intent(getApplicationContext(), ZReportPreviewActivity.class);
                    startActivity(intent);
                }

                if (itemName.toLowerCase().contains("tasks")) {
                    Intent intent = new Intent(getApplicationContext(), MyDutiesActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().contains("my tour sale")) {
                    Intent intent = new Intent(getApplicationContext(), MyTourSaleActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().contains("my shop appo")) {
                    Intent intent = new Intent(getApplicationContext(), MyIndShopSaleActivity.class);
                    startActivity(intent);
                }

                if (itemName.toLowerCase().contains("irthday list")) {
                    Intent intent = new Intent(getApplicationContext(), BirthdaysActivity.class);
                    startActivity(intent);
                }
                if (itemName.toLowerCase().contains("speaking hours")) {
                    Intent intent = new Intent(getApplicationContext(), SHActivity.class);
                    startActivity(intent);
                }

                if (itemName.toLowerCase().contains("cancel voucher")) {
                    Intent intent = new Intent(getApplicationContext(), CancelVoucherSearchActivity.class);
                    startActivity(intent);
                }


                if (itemName.toLowerCase().contains("settings")) {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 1 lets onActivityResult recognise the return from settings.
                    startActivityForResult(intent, 1);

                }
                // false leaves the click unconsumed, so the list's default child click handling
                // still runs.
                return false;
            }
        });

        menuList.setAdapter(adapter);
    }
}
