/*
 * Drives the first page of an individual shop sale: the guide picks a market and a hotel, then
 * ticks tourists of that hotel to add as paxes. onViewCreated binds the views and starts three web
 * service calls for guide markets, hotels and the guide's hotel. Their replies fill the market and
 * hotel spinners; choosing a market reloads the hotels, and choosing a hotel loads its in-house
 * tourists into extraListView. The chosen market, hotel and area go both to the hosting
 * IndividualShopSalesNewActivity and to PreferenceStore, and the stored market and hotel are
 * cleared on the first load of a new day. Ticked tourists are copied into the activity's
 * paxesKeyValues and shown in lstInhouse2.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fragment is its own click listener, and only the hotel checkbox is bound to it.
 */
public class IndividualShopSalesHotelFragment extends Fragment implements Button.OnClickListener {
    public Button btnContinue1;
    private Spinner marketSpinner;
    private CheckBox hotelCheckBox;
    private Spinner hotelSpinner;
    private EditText hotelSearchEdit;
    private EditText paxSearchEdit;
    private Spinner areaSpinner;
    private ListView extraListView;
    public ListView lstInhouse2;
    private Button manualPaxButton;
    /**
     * Rows behind the tourist list in extraListView, as built by fillListData. Each list or detail
     * load replaces them, and the first manual pax add empties them.
     */
    public ArrayList<HashMap<String, String>> inhouseListKeyValues;
    /**
     * Only ever set to true here, so the clearing of paxes by the manual pax button happens once
     * for each fragment instance.
     */
    private boolean manualPaxAdded;
    private Button refreshButton;
    private Button addPaxButton;
    /**
     * Market group read from the first row of the last GetInHouseList reply; it is left unchanged
     * when that read fails.
     */
    private String marketGroup;
    /**
     * Full hotel reply from loadHotels, shown in place of guideHotels while the hotel checkbox is
     * ticked.
     */
    private JsonArray allHotels;
    /**
     * Deep copy of allHotels that keeps only rows whose GuideHotel is not 0.
     */
    private JsonArray guideHotels;
    /**
     * Deep copy of the last non-null GetHotelsMobile reply, used to rebuild the hotel spinner when
     * the checkbox is toggled; null until such a reply arrives.
     */
    private JsonArray hotelsCopy;
    private IndividualShopSalesNewActivity salesActivity;
    /**
     * One-slot holder for the tourist list's current adapter. loadInhouseList and loadPaxDetails
     * replace it, and the add button reads its ticked rows.
     */
    final CheckableListAdapter[] adapters = {null};

    /**
     * Rebuilds the hotel spinner from hotelsCopy so the checkbox state picks all hotels or guide
     * hotels only. Before any hotel reply, hotelsCopy is null and fillHotelSpinner shows the error
     * message instead.
     */
    public void chkHotelClick(View v) {
        fillHotelSpinner(hotelsCopy);
    }

    /**
     * Records a chosen hotel in the activity and PreferenceStore, then loads its tourists. This
     * needs a market first, since the tourist call sends selectedMarketKey; with no market it only
     * shows a prompt.
     */
    private void selectHotel(String HotelId, String HotelName, String AreaId) {
        if (salesActivity.selectedMarketKey.isEmpty()) {
            ServiceHelper.messagebox(getContext(), "Please Select Market");
        } else {
            salesActivity.hotelId = HotelId;
            IndividualShopSalesNewActivity.hoteldesc = HotelName;
            salesActivity.areaId = AreaId;
            PreferenceStore.setVariable(getContext(), "glbHotelKey", HotelId);
            PreferenceStore.setVariable(getContext(), "glbAreaKey", AreaId);
            PreferenceStore.setVariable(getContext(), "glbHotelDesc", HotelName);
            loadTouristsForHotel(salesActivity.hotelId);
        }

    }

    /**
     * Fills the hotel spinner with every hotel while the checkbox is ticked, otherwise only with
     * rows whose GuideHotel is not 0; a null array only shows the service error message.
     */
    private void fillHotelSpinner(JsonArray hotels) {
        if (hotels == null) {
            ServiceHelper.messagebox(getContext(), "GetHotelsMobile Servis Hatası");
        } else {
            // Filtering a deep copy leaves hotels untouched, so ticking the checkbox can still show
            // the full list.
            JsonArray assignedHotels = hotels.deepCopy();
            // keep only the hotels assigned to the guide
            for (int i = 0; i < assignedHotels.size(); ) {
                // The index advances only when a row is kept, because remove shifts later rows
                // down. GuideHotel values 0,1,0 give remove at 0, keep at 0, then remove at 1,
                // leaving the single 1.
                if (assignedHotels.get(i).getAsJsonObject().get("GuideHotel").getAsInt() == 0) {
                    assignedHotels.remove(i);
                } else i++;
            }
            // The callback reads the picked hotel's key, text and area from its own fields, stores
            // them in the activity and PreferenceStore, and reloads the tourists for that hotel.
            ServiceHelper.fillSpinner(getContext(), "Hotel", hotelSpinner, hotelCheckBox.isChecked() ? hotels : assignedHotels, new ServiceCallback() {
                @Override
                public void callback() {
                    salesActivity.hotelId = keyReturnAsString;
                    salesActivity.hoteldesc = valueReturnAsString;
                    salesActivity.areaId = areaReturnAsString;
                    PreferenceStore.setVariable(getContext(), "glbHotelKey", keyReturnAsString);
                    PreferenceStore.setVariable(getContext(), "glbAreaKey", areaReturnAsString);
                    PreferenceStore.setVariable(getContext(), "glbHotelDesc", valueReturnAsString);
                    loadTouristsForHotel(salesActivity.hotelId);
                    super.callback();
                }
            });
        }
    }

    /**
     * Fetches the special select list with the fixed arguments 5 and "25" and fills areaSpinner
     * with it. On each selection it copies the picked key and text into the caller's callback and
     * then runs it.
     */
    private void loadAreas(final Spinner areaSpinner, final ServiceCallback callback) {
        ServiceHelper.callTokenedWebServiceMethod(getContext(), bearerToken, "GetSpecialSelectList", new ServiceCallback() {
            @Override
            public void callback() {
                // As for the markets, the reply can come after the fragment is detached.
                if (getContext() == null) return;
                ServiceHelper.fillSpinner(getContext(), "", areaSpinner, returnAsJsonArray, new ServiceCallback() {
                    @Override
                    public void callback() {
                        // Only key and text are handed on; the caller's area field is not set
                        // here.
                        callback.valueReturnAsString = this.valueReturnAsString;
                        callback.keyReturnAsString = this.keyReturnAsString;
                        callback.callback();
                        super.callback();
                    }
                });
                super.callback();
            }
        }, 5, "25");
    }

    /**
     * Returns true on the first call of a new day, when the yyyyMMdd string stored under
     * glbTodayForMarket differs from today's. Today is stored at once, so later calls on the same
     * day return false.
     */
    private boolean isNewMarketDay() {
        String storedDate = PreferenceStore.getVariable(getContext(), "glbTodayForMarket");
        String currentDate = todayString();
        if (!storedDate.equals(currentDate)) {
            PreferenceStore.setVariable(getContext(), "glbTodayForMarket", currentDate);
            return true;
        } else return false;
    }

    /**
     * Same daily check as isNewMarketDay, but under its own key glbToday, so the hotel reset and
     * the market reset are tracked apart.
     */
    private boolean isNewHotelDay() {
        String storedDate = PreferenceStore.getVariable(getContext(), "glbToday");
        String currentDate = todayString();
        if (!storedDate.equals(currentDate)) {
            PreferenceStore.setVariable(getContext(), "glbToday", currentDate);
            return true;
        } else return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_individual_shop_f1, container, false);
    }

    /**
     * Binds views and listeners, reads the guide id and token, then starts the market, hotel and
     * guide hotel calls. Several of these replies refill hotelSpinner, so the one handled last
     * decides what it shows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the host to be IndividualShopSalesNewActivity; this fragment reads and
        // writes that activity's selection fields throughout.
        salesActivity = (IndividualShopSalesNewActivity) getActivity();
        btnContinue1 = (Button) view.findViewById(R.id.btnContinue1);
        marketSpinner = (Spinner) view.findViewById(R.id.cmbMarket);

        hotelCheckBox = (CheckBox) view.findViewById(R.id.chkHotel);
        hotelCheckBox.setOnClickListener(this);
        hotelSpinner = (Spinner) view.findViewById(R.id.cmbHotel);
        hotelSearchEdit = (EditText) view.findViewById(R.id.edtHotel);
        areaSpinner = (Spinner) view.findViewById(R.id.cmbArea);
        // The area spinner stays hidden, even though loadAreas still fills it when the guide has
        // no hotel of their own.
        areaSpinner.setVisibility(View.INVISIBLE);
        extraListView = (ListView) view.findViewById(R.id.lstExtra);
        lstInhouse2 = (ListView) view.findViewById(R.id.lstExtra2);
        // The added paxes live in the activity, so a recreated view shows the list that was built
        // before.
        if(salesActivity.paxesAdapter != null){
            lstInhouse2.setAdapter(salesActivity.paxesAdapter);
        }
        manualPaxButton = (Button) view.findViewById(R.id.btnManual);

        // Continue moves the activity's pager to its second page.
        btnContinue1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IndividualShopSalesNewActivity)getActivity()).viewPager.setCurrentItem(1);
            }
        });
        manualPaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first manual add clears the activity's paxes and the in-house rows;
                // later presses keep them.
                if (!manualPaxAdded) {
                    ((IndividualShopSalesNewActivity) getActivity()).paxes.clear();
                    inhouseListKeyValues = new ArrayList<HashMap<String, String>>();
                }
                manualPaxAdded = true;
                // The add-pax screen is told it was opened from the individual page and is started
                // for a result under the activity's ADDPAXREQUEST code.
                Intent goAddPax = new Intent(getActivity(), AddPaxActivity.class);
                goAddPax.putExtra("page", "ind");
                startActivityForResult(goAddPax, IndividualShopSalesNewActivity.ADDPAXREQUEST);
            }
        });
        refreshButton = (Button) view.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reloads the current hotel's tourists with no name filter and shows a
                // message when none come back.
                loadInhouseList(extraListView, salesActivity.hotelId, "", true);
            }
        });
        addPaxButton = (Button) view.findViewById(R.id.btnAdd);
        addPaxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies each ticked row of the current tourist adapter into the activity's
                // paxesKeyValues; before any tourist list has loaded, nothing happens. Summary
                // rows carry Value/Text and detail rows carry ID/Name, so each field falls back to
                // the other name and both kinds end up as Value/Text.
                if (adapters[0] != null) {
                    for (int i = 0; i < adapters[0].getCount(); i++) {
                        if (adapters[0].checkstatus.get(i)) {
                            HashMap<String, String> item = new HashMap<String, String>();
                            if (adapters[0].list.get(i).containsKey("Value"))
                                item.put("Value", adapters[0].list.get(i).get("Value"));
                            else item.put("Value", adapters[0].list.get(i).get("ID"));
                            if (adapters[0].list.get(i).containsKey("Text"))
                                item.put("Text", adapters[0].list.get(i).get("Text"));
                            else item.put("Text", adapters[0].list.get(i).get("Name"));
                            if (salesActivity.paxesKeyValues == null) salesActivity.paxesKeyValues = new ArrayList<HashMap<String, String>>();
                            // HashMap equality compares entries, so a row with the same Value and
                            // Text as one already added is skipped, and pressing add twice does
                            // not duplicate paxes.
                            if (!salesActivity.paxesKeyValues.contains(item))
                                salesActivity.paxesKeyValues.add(item);

                        }
                    }
                    // After each add, the pax adapter is rebuilt from paxesKeyValues and kept in
                    // the activity, where onViewCreated can restore it.
                    salesActivity.paxesAdapter = new CheckableListAdapter(getActivity(), salesActivity.paxesKeyValues, false, new String[]{"Text"});
                    lstInhouse2.setAdapter(salesActivity.paxesAdapter);
                    lstInhouse2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    lstInhouse2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                            // Deleting asks for confirmation first. On yes, the activity removes
                            // the long-pressed row and the adapter is rebuilt so that positions
                            // match the list again.
                            ServiceHelper.confirmbox(getContext(), "Are you sure to delete?", new ServiceCallback() {
                                @Override
                                public void callback() {
                                    if (booleanvalue) {
                                        salesActivity.removePaxRow(salesActivity.paxesKeyValues, position);
                                        salesActivity.paxesAdapter = new CheckableListAdapter(getActivity(), salesActivity.paxesKeyValues, false, new String[]{"Text"});
                                        lstInhouse2.setAdapter(salesActivity.paxesAdapter);
                                    }
                                }
                            });
                            // Returning false leaves the long click unconsumed.
                            return false;
                        }
                    });
                }
            }
        });
        hotelSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refills the hotel spinner from allHotels or guideHotels, as the
                // checkbox says, passing the typed text as the last argument. Both arrays are set
                // only after loadHotels has had a reply. A pick here stores the hotel and reloads
                // its tourists, like the other hotel spinners.
                ServiceHelper.fillSpinner(getContext(), "Hotel", "", hotelSpinner,
                        hotelCheckBox.isChecked() ? allHotels : guideHotels, "Value", "Text",
                        new ServiceCallback() {
                            @Override
                            public void callback() {
                                salesActivity.hotelId = keyReturnAsString;
                                salesActivity.areaId = areaReturnAsString;
                                ((IndividualShopSalesNewActivity) getActivity()).hoteldesc = valueReturnAsString;
                                PreferenceStore.setVariable(getContext(), "glbHotelKey", keyReturnAsString);
                                PreferenceStore.setVariable(getContext(), "glbAreaKey", areaReturnAsString);
                                PreferenceStore.setVariable(getContext(), "glbHotelDesc", valueReturnAsString);
                                loadTouristsForHotel(salesActivity.hotelId);
                                super.callback();
                            }
                        }, hotelSearchEdit.getText().toString());
                // Taking focus away from the spinner and back to the edit keeps typing in the
                // search field after the spinner is refilled.
                hotelSpinner.setFocusable(false);

                hotelSearchEdit.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both values must be read before the service calls below, which send them; the button
        // listeners above use bearerToken only when clicked.
        guideId = PreferenceStore.getVariable(getContext(), "guideid");
        bearerToken = PreferenceStore.getVariable(getContext(), "bearer");
        paxSearchEdit = (EditText) view.findViewById(R.id.edtPax);
        paxSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke reloads the tourist list from the service, filtered by the typed
                // text, without the empty-list message.
                loadInhouseList(extraListView, salesActivity.hotelId, s.toString(), false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Loads the guide's markets for guideId. A lone market is selected at once; otherwise the
        // activity's market, or failing that the stored glbMarketKey, preselects the spinner.
        ServiceHelper.callWebServiceMethod(getContext(), "GetGuideMarkets", bearerToken, new ServiceCallback() {
                    @Override
                    public void callback() {
                        if (returnAsJsonArray == null) {
                            ServiceHelper.messagebox(getContext(), "GetGuideMarkets Servis Hatası");
                        } else {
                            // With exactly one market, its Value becomes the selection, so the
                            // stored key below is not consulted.
                            if (returnAsJsonArray.size() == 1) {
                                salesActivity.selectedMarketKey = returnAsJsonArray.get(0).getAsJsonObject().get("Value").getAsString();
                            }
                            // On the first reply of a new day the stored market key is cleared, so
                            // an earlier day's choice is not preselected; glbMarketValue is left
                            // as it is.
                            if (getContext() != null && isNewMarketDay()) {
                                PreferenceStore.setVariable(getContext(), "glbMarketKey", "");
                            }
                            // The response can arrive after the fragment is detached, when
                            // getContext() is null; the daily reset above is skipped then too.
                            if (getContext() != null) {
                                // The activity's selection wins over the stored one. An empty
                                // selectedMarketKey and a stored key "12" give marketKey "12".
                                String marketKey = salesActivity.selectedMarketKey.isEmpty() ? PreferenceStore.getVariable(getContext(), "glbMarketKey") : salesActivity.selectedMarketKey;
                                String marketValue = salesActivity.selectedMarketValue.isEmpty() ? PreferenceStore.getVariable(getContext(), "glbMarketValue") : salesActivity.selectedMarketValue;
                                ServiceHelper.fillSpinner(getContext(), "Market", marketKey, marketSpinner, returnAsJsonArray, "Value", "Text", new ServiceCallback() {
                                    @Override
                                    public void callback() {
                                        salesActivity.selectedMarketValue = valueReturnAsString;
                                        salesActivity.selectedMarketKey = keyReturnAsString;
                                        PreferenceStore.setVariable(getContext(), "glbMarketKey", keyReturnAsString);
                                        PreferenceStore.setVariable(getContext(), "glbMarketValue", valueReturnAsString);
                                        // Choosing a market stores it in the activity and
                                        // PreferenceStore and reloads the hotels for it.
                                        loadHotels(hotelSpinner, new ServiceCallback() {});
                                        super.callback();
                                    }
                                });
                                // With a preselected market the hotels load right away instead of
                                // waiting for a spinner pick.
                                if (!marketKey.isEmpty()) {
                                    salesActivity.selectedMarketKey = marketKey;
                                    loadHotels(hotelSpinner, new ServiceCallback() {});
                                }
                            }
                            super.callback();
                        }
                    }
                },
                0, guideId);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; the service gets
        // today's date as MM-dd-yyyy.
        String sdate = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        ServiceHelper.callWebServiceMethod(getContext(), "GetHotelsMobile", bearerToken,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        // As for the markets, the reply can come after the fragment is detached.
                        if (getContext() == null) return;

                        // The copy lets the checkbox rebuild the spinner later without another
                        // call.
                        if (returnAsJsonArray != null)
                            hotelsCopy = returnAsJsonArray.deepCopy();
                        // remember the guide's hotel ids as a comma separated list
                        if (PreferenceStore.getVariable(getContext(), "guidehotels").isEmpty())
                        {
                            // The guidehotels preference is built only while it is empty, from
                            // rows whose GuideHotel is exactly "1". Values 12 and 40 give
                            // "12,40,", which becomes "12,40" once the trailing comma is cut; with
                            // no such row it stays an empty string.
                            String guideHotelIds = "";
                            if (hotelsCopy!=null)
                            {
                                for (int i=0;i<hotelsCopy.size();i++)
                                {
                                    if (hotelsCopy.get(i).getAsJsonObject().get("GuideHotel").getAsString().equals("1"))
                                    {
                                        guideHotelIds += hotelsCopy.get(i).getAsJsonObject().get("Value").getAsString()+",";
                                    }
                                }
                            }
                            if (guideHotelIds.endsWith(","))
                                guideHotelIds = guideHotelIds.substring(0,guideHotelIds.length()-1);
                            PreferenceStore.setVariable(getContext(), "guidehotels", guideHotelIds);
                        }
                        // A null reply reaches fillHotelSpinner, which reports the service error.
                        fillHotelSpinner(returnAsJsonArray);
                        super.callback();
                    }
                }, 5, PreferenceStore.getVariable(getContext(), "guideid"), sdate);
        // Asks for the guide's own hotel. With none, the guide's area and then hotel come from
        // loadAreas and loadHotels; with one or more rows, those rows fill the hotel spinner
        // directly.
        ServiceHelper.callWebServiceMethod(getContext(), "GetGuideHotel", bearerToken,
                new ServiceCallback() {
                    @Override
                    public void callback() {
                        // As for the markets, the reply can come after the fragment is detached.
                        if (getContext() == null) return;
                        if (returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                            loadAreas(areaSpinner, new ServiceCallback() {
                                @Override
                                public void callback() {
                                    // The picked area is stored in the activity before the hotel
                                    // list is reloaded.
                                    salesActivity.areaId = keyReturnAsString;
                                    loadHotels(hotelSpinner, new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            salesActivity.hotelId = keyReturnAsString;
                                            salesActivity.hoteldesc = valueReturnAsString;
                                            salesActivity.areaId = areaReturnAsString;
                                            PreferenceStore.setVariable(getContext(), "glbHotelKey", keyReturnAsString);
                                            PreferenceStore.setVariable(getContext(), "glbAreaKey", areaReturnAsString);
                                            PreferenceStore.setVariable(getContext(), "glbHotelDesc", valueReturnAsString);
                                            loadTouristsForHotel(salesActivity.hotelId);
                                            super.callback();
                                        }
                                    });

                                    super.callback();
                                }
                            });
                        } else {
                            // hotelId is "0" until a hotel from this reply is picked in the
                            // spinner.
                            salesActivity.hotelId = "0";
                            ServiceHelper.fillSpinner(getContext(), "", hotelSpinner, returnAsJsonArray, new ServiceCallback() {
                                @Override
                                public void callback() {
                                    // A hotel stored earlier today takes precedence over the
                                    // spinner pick; only when none is stored is the pick recorded.
                                    if (PreferenceStore.getVariable(getContext(), "glbHotelKey").isEmpty()) {
                                        salesActivity.hotelId = keyReturnAsString;
                                        salesActivity.hoteldesc = valueReturnAsString;
                                        salesActivity.areaId = areaReturnAsString;
                                        PreferenceStore.setVariable(getContext(), "glbHotelKey", keyReturnAsString);
                                        PreferenceStore.setVariable(getContext(), "glbAreaKey", areaReturnAsString);
                                        PreferenceStore.setVariable(getContext(), "glbHotelDesc", valueReturnAsString);
                                    } else {
                                        salesActivity.hotelId = PreferenceStore.getVariable(getContext(), "glbHotelKey");
                                        salesActivity.hoteldesc = PreferenceStore.getVariable(getContext(), "glbHotelDesc");
                                        salesActivity.areaId = PreferenceStore.getVariable(getContext(), "glbAreaKey");
                                    }

                                    // Tourists load for whichever hotel the branch above settled
                                    // on.
                                    loadTouristsForHotel(salesActivity.hotelId);

                                    super.callback();
                                }
                            });
                        }
                    }
                },
                1, guideId);
    }

    /**
     * Fetches the in-house tourists of a hotel for the selected market and shows them as a
     * tickable list; a null hotel id does nothing. Every caller here passes extraListView, so the
     * list parameter, which hides the field of the same name, is that view.
     */
    private void loadInhouseList(final ListView lstInhouse2, final String hotelid, final String paxSearch, final boolean showMessage) {
        if (hotelid != null) {
            String currdate = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            ServiceHelper.callTokenedWebServiceMethod(getContext(), bearerToken, "GetInHouseList", new ServiceCallback() {
                // This replaces inhouseListKeyValues and adapters[0] with the detail rows. Later
                // taps and the add button then work on these rows, not on the list that was
                // tapped. The tapped row is read from the adapter shown, as the manual pax button
                // empties inhouseListKeyValues; detail rows carry the pax key under "ID".
                private void loadPaxDetails(final int position) {
                    HashMap<String, String> row = adapters[0].list.get(position);
                    String id = row.containsKey("Value") ? row.get("Value") : row.get("ID");
                    ServiceHelper.callTokenedWebServiceMethod(getContext(), bearerToken, "GetInhouseListByPaxIdForMobile", new ServiceCallback() {
                        @Override
                        public void callback() {
                            // With no detail rows the list is cleared, while adapters[0] keeps the
                            // rows it held before.
                            if (returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                                ServiceHelper.messagebox(getContext(), "No data returned from service GetInhouseListByPaxIdForMobile");
                                lstInhouse2.setAdapter(null);
                            } else {
                                // Detail rows keep the pax key under ID and the display name under
                                // Name; the add button maps these to Value and Text.
                                inhouseListKeyValues = ServiceHelper.fillListData(returnAsJsonArray, new String[]{"ID", "Name", "ResNo", "Gender", "AgeGroup", "PassPort", "Room", "OprId", "Operator", "Age", "Birthdate", "Phone"});
                                adapters[0] = new CheckableListAdapter(getActivity(), inhouseListKeyValues, true, new String[]{"Name"});
                                // Every detail row starts ticked, so pressing add right after a
                                // tap adds them all unless some are unticked.
                                for (int i = 0; i < adapters[0].list.size(); i++) {
                                    adapters[0].setCheckStatus(i, true);
                                }
                                lstInhouse2.setAdapter(adapters[0]);
                                lstInhouse2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                super.callback();
                            }
                        }
                    }, 5, id, "");
                }

                @Override
                public void callback() {
                    // A null or empty reply clears the list. The message shows only when asked
                    // for, so the search-as-you-type path stays quiet.
                    if (returnAsJsonArray == null || returnAsJsonArray.size() == 0) {
                        if (showMessage) ServiceHelper.messagebox(getContext(), "There is no tourist(s)");
                        lstInhouse2.setAdapter(null);
                    } else {
                        // keep only the tourists whose name contains the search text
                        if (!paxSearch.isEmpty()) {
                            // The filter works on the reply itself and ignores case: search "ann"
                            // keeps "Joanna" and drops "Mark". Rows are removed in place, so the
                            // index only moves on a kept row.
                            for (int i = 0; i < returnAsJsonArray.size(); ) {
                                String value = returnAsJsonArray.get(i).getAsJsonObject().get("Text").getAsString();
                                if (value.toLowerCase().contains(paxSearch.toLowerCase())) {
                                    i++;
                                } else {
                                    returnAsJsonArray.remove(i);
                                }
                            }
                        }
                        // If the filter removed every row, get(0) throws and the catch keeps the
                        // previous marketGroup; a missing mrkGrp is caught the same way.
                        try {
                            marketGroup = returnAsJsonArray.get(0).getAsJsonObject().get("mrkGrp").getAsString();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // An empty filtered reply still gives an empty adapter here, without the
                        // no-tourist message.
                        inhouseListKeyValues = ServiceHelper.fillListData(returnAsJsonArray, new String[]{"Value", "Text", "AgeGroup"});
                        adapters[0] = new CheckableListAdapter(getActivity(), inhouseListKeyValues, true, new String[]{"Text"});
                        // extraListView is the field and lstInhouse2 the parameter; with the
                        // callers here, both are the same view.
                        extraListView.setAdapter(adapters[0]);
                        extraListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        // These listeners consume nothing, so touches and long presses keep the
                        // list's default handling.
                        lstInhouse2.setOnTouchListener(new ListView.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return false;
                            }
                        });
                        lstInhouse2.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                        lstInhouse2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                return false;
                            }
                        });
                        // Tapping a tourist replaces the list with that pax's detail rows.
                        lstInhouse2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                                loadPaxDetails(position);
                            }
                        });
                        super.callback();
                    }
                }
            }, 5, hotelid, salesActivity.selectedMarketKey);

        }
    }

    /**
     * Loads a hotel's tourists into extraListView with no filter and with the empty-list message.
     */
    private void loadTouristsForHotel(String hotelid) {

        loadInhouseList(extraListView, hotelid, "", true);
    }

    /**
     * Both are read from PreferenceStore in onViewCreated before any service call is made.
     */
    private String guideId;
    private String bearerToken;

    /**
     * Only the hotel checkbox is bound here, so any click that arrives is a checkbox toggle.
     */
    @Override
    public void onClick(View v) {
        chkHotelClick(v);
    }

    /**
     * Reloads the hotels for the guide and today's date and rebuilds allHotels and guideHotels. It
     * then applies the daily reset of the stored hotel and fills the spinner, preselecting the
     * stored hotel. It runs once a market is known and when an area is picked.
     */
    private void loadHotels(final Spinner hotelSpinner, final ServiceCallback callback) {
        String sdate = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        ServiceHelper.callWebServiceMethod(getContext(), "GetHotelsMobile",
                bearerToken, new ServiceCallback() {
                    @Override
                    public void callback() {
                        // As for the markets, the reply can come after the fragment is detached.
                        if (getContext() == null) return;
                        if (returnAsJsonArray != null)
                            hotelsCopy = returnAsJsonArray.deepCopy();
                        // remember the guide's hotel ids as a comma separated list
                        if (PreferenceStore.getVariable(getContext(), "guidehotels").isEmpty())
                        {
                            String guideHotelIds = "";
                            if (hotelsCopy!=null)
                            {
                                for (int i=0;i<hotelsCopy.size();i++)
                                {
                                    if (hotelsCopy.get(i).getAsJsonObject().get("GuideHotel").getAsString().equals("1"))
                                    {
                                        guideHotelIds += hotelsCopy.get(i).getAsJsonObject().get("Value").getAsString()+",";
                                    }
                                }
                            }
                            if (guideHotelIds.endsWith(","))
                                guideHotelIds = guideHotelIds.substring(0,guideHotelIds.length()-1);
                            PreferenceStore.setVariable(getContext(), "guidehotels", guideHotelIds);
                        }
                        // A null reply leaves allHotels, guideHotels and the spinner as they were.
                        if (returnAsJsonArray != null) {
                            // allHotels is the reply itself, while guideHotels is a filtered deep
                            // copy, so the filtering leaves allHotels whole.
                            allHotels = returnAsJsonArray;
                            guideHotels = returnAsJsonArray.deepCopy();
                            for (int i = 0; i < guideHotels.size(); ) {
                                if (guideHotels.get(i).getAsJsonObject().get("GuideHotel").getAsInt() == 0) {
                                    guideHotels.remove(i);
                                } else i++;
                            }
                            if (allHotels == null) {
                                ServiceHelper.messagebox(getContext(), "GetHotelsMobile Servis Hatası");
                            }
                            // the stored hotel selection is only kept for the current day
                            if (isNewHotelDay()) {
                                PreferenceStore.setVariable(getContext(), "glbHotelKey", "");
                                PreferenceStore.setVariable(getContext(), "glbAreaKey", "");
                                PreferenceStore.setVariable(getContext(), "glbHotelDesc", "");
                            }
                            // The stored key, blank after a daily reset, preselects the spinner. A
                            // later pick goes through selectHotel, which needs a market.
                            ServiceHelper.fillSpinner(getContext(), "Hotel", PreferenceStore.getVariable(getContext(), "glbHotelKey"), hotelSpinner,
                                    hotelCheckBox.isChecked() ? allHotels : guideHotels, "Value", "Text",
                                    new ServiceCallback() {
                                        @Override
                                        public void callback() {
                                            selectHotel(keyReturnAsString, valueReturnAsString, areaReturnAsString);
                                            super.callback();
                                        }
                                    });
                            // A hotel remembered from earlier today is applied at once, loading
                            // its tourists without waiting for a spinner pick.
                            if (!PreferenceStore.getVariable(getContext(), "glbHotelKey").isEmpty()) {
                                selectHotel(PreferenceStore.getVariable(getContext(), "glbHotelKey"), PreferenceStore.getVariable(getContext(), "glbHotelDesc"), PreferenceStore.getVariable(getContext(), "glbAreaKey"));
                            }
                        }
                    }
                }, 5, PreferenceStore.getVariable(getContext(), "guideid"), sdate);
    }

    /**
     * Today's date as yyyyMMdd in the default locale; the daily checks only compare these strings
     * for equality.
     */
    private String todayString() {
        final String dateformat = "yyyyMMdd";
        SimpleDateFormat simpleDate = new SimpleDateFormat(dateformat);
        return simpleDate.format(new Date());
    }
}
