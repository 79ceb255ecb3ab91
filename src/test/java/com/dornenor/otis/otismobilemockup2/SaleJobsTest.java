package com.dornenor.otis.otismobilemockup2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Excursion Sale, run from its menu label: search, payment, send online or queue offline. */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.serveDataFiles(server);
        context = RuntimeEnvironment.getApplication();
        PreferenceStore.setVariable(context, "covidwarningshown", "1");
        PreferenceStore.setVariable(context, "bearer", "Bearer tok1");
        PreferenceStore.setVariable(context, "guideid", "12");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Menu › Operations › "Excursion Sale", with the hotel chosen once the lists are in. */
    private TourSaleSearchActivity openSearch() throws Exception {
        ExpandableMenuActivity menu = Robolectric.buildActivity(ExpandableMenuActivity.class).setup().get();
        ExpandableListView items = (ExpandableListView) menu.findViewById(R.id.lvExp);
        items.expandGroup(0);
        items.performItemClick(null, items.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        final TourSaleSearchActivity search = Robolectric.buildActivity(TourSaleSearchActivity.class, next).setup().get();
        final Spinner hotels = (Spinner) search.findViewById(R.id.cmbHotel);
        TestServer.waitUntil(() -> hotels.getCount() > 1);
        hotels.setSelection(1);
        TestServer.waitUntil(() -> "7".equals(TourSaleSearchActivity.selectedAreaKey));
        return search;
    }

    private static CheckableListAdapter rowsOf(ListView list) {
        Adapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (CheckableListAdapter) adapter;
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static RecordedRequest requestTo(MockWebServer server, String path) throws Exception {
        for (RecordedRequest request = server.takeRequest(); request != null; request = server.takeRequest()) {
            if (request.getPath().startsWith(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void searchListsTheToursForTheChosenHotelAndMarket() throws Exception {
        TourSaleSearchActivity search = openSearch();
        search.btnSearchClick(null);
        final ListView tours = (ListView) search.findViewById(R.id.lstTours);
        TestServer.waitUntil(() -> tours.getAdapter() != null && rowsOf(tours).getCount() == 2);

        assertEquals("Phi Phi Islands", rowsOf(tours).list.get(0).get("TourName"));
        assertEquals("James Bond Island", rowsOf(tours).list.get(1).get("TourName"));
        String form = requestTo(server, "/api/api/TourSale/SearchTour").getBody().readUtf8();
        assertTrue(form, form.contains("Guide=12&Market=3&Hotel=101&Area=7&"));
    }
}
