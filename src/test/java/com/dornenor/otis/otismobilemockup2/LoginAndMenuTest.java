/*
 * Robolectric tests for the login screen and the expandable menu, run against a local mock HTTP
 * server. Each test queues canned responses, drives an activity through its setup lifecycle or a
 * direct handler call, and then polls with TestServer.waitUntil until the background work shows
 * up. It then checks the recorded requests, the values written to PreferenceStore, the next
 * started activity and the latest message. setUp starts a fresh server before every test and
 * tearDown shuts it down, so queued responses never carry over.
 */
package com.dornenor.otis.otismobilemockup2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.storage.CacheEntry;
import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.dornenor.otis.otismobilemockup2.TestServer.latestMessage;
import static com.dornenor.otis.otismobilemockup2.TestServer.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginAndMenuTest {

    /**
     * Responses are served in the order they were enqueued, so each test must queue them in the
     * same order the code sends its requests.
     */
    private MockWebServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the login activity, fills both fields and calls the click handler directly with a
     * null view. It returns the activity so callers can inspect what it started.
     */
    private LoginActivity2 typeLogin(String user, String password) {
        LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.btnLoginClick(null);
        return login;
    }

    @Test
    public void loginStoresTheUserAndOpensTheMenu() throws Exception {
        // The first response answers the token form and the second answers the user-info call that
        // uses the new token. Swapping them would break the login.
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"tok1\",\"token_type\":\"bearer\"}"));
        server.enqueue(new MockResponse().setBody("{\"GuideId\":42,\"UserDesc\":\"Ayse Guide\",\"UserName\":\"guide1\","
                + "\"PhoneNumber\":\"+90 555\",\"MarketGroupId\":2}"));
        final LoginActivity2 login = typeLogin("guide1", "secret");
        // A one-element array lets the lambda keep the intent, because a lambda may only capture
        // effectively final locals.
        final Intent[] next = new Intent[1];
        // The intent is stored inside the condition itself, because each call to
        // getNextStartedActivity hands out the next intent and does not return the same one again.
        TestServer.waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);

        assertEquals(ExpandableMenuActivity.class.getName(), next[0].getComponent().getClassName());
        // takeRequest returns requests in arrival order, so the token form comes before GetMyInfo.
        String tokenForm = server.takeRequest().getBody().readUtf8();
        assertTrue(tokenForm, tokenForm.contains("username=guide1") && tokenForm.contains("password=secret"));
        RecordedRequest info = server.takeRequest();
        assertEquals("/api/api/User/GetMyInfo", info.getPath());
        assertEquals("Bearer tok1", info.getHeader("Authorization"));
        // The response says "bearer" in lower case, but the stored value is the capitalised header
        // string that is sent on later requests.
        assertEquals("Bearer tok1", PreferenceStore.getVariable(context, "bearer"));
        // The numeric GuideId 42 is stored as the string "42", and MarketGroupId 2 likewise as
        // "2".
        assertEquals("42", PreferenceStore.getVariable(context, "guideid"));
        assertEquals("Ayse Guide", PreferenceStore.getVariable(context, "userdesc"));
        assertEquals("guide1", PreferenceStore.getVariable(context, "username"));
        assertEquals("+90 555", PreferenceStore.getVariable(context, "phonenumber"));
        assertEquals("2", PreferenceStore.getVariable(context, "marketgroupid"));
    }

    @Test
    public void emptyOrRefusedLoginShowsAMessageAndNoMenu() throws Exception {
        LoginActivity2 login = typeLogin("guide1", "");
        // An empty password sends no request at all, so the check runs before any network call.
        assertEquals(0, server.getRequestCount());
        assertTrue(latestMessage().startsWith("Please enter"));

        server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}"));
        login = typeLogin("guide1", "wrong");
        TestServer.waitUntil(() -> latestMessage().startsWith("Login failed"));
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a refused login the bearer reads as an empty string rather than null.
        assertEquals("", PreferenceStore.getVariable(context, "bearer"));
    }

    private ExpandableMenuActivity openMenu() {
        // The once-per-install picture is not fetched in tests.
        PreferenceStore.setVariable(context, "covidwarningshown", "1");
        // txtUserDesc shows this description, and later requests send this bearer as their
        // Authorization header.
        PreferenceStore.setVariable(context, "userdesc", "Ayse Guide");
        PreferenceStore.setVariable(context, "bearer", "Bearer tok1");
        return Robolectric.buildActivity(ExpandableMenuActivity.class).setup().get();
    }

    @Test
    public void menuShowsTheUserAndALabelOpensItsScreen() {
        ExpandableMenuActivity menu = openMenu();
        assertEquals("Ayse Guide", ((TextView) menu.findViewById(R.id.txtUserDesc)).getText().toString());
        tapMenu(menu, 0, 1);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(TourSaleSearchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineTheMenuShowsTheStoredWarningPictureOnce() throws Exception {
        // A 4 by 3 bitmap is stored so that its width of 4 can identify it in the dialog later.
        ServiceHelper.writeBitmapToSD("covidwarning.png", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        // With no active network, the menu takes the offline path and shows the stored picture.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ExpandableMenuActivity.class).setup();
        // The flag turning "1" marks that the picture was shown once.
        TestServer.waitUntil(() -> "1".equals(PreferenceStore.getVariable(context, "covidwarningshown")));

        // Collects the ImageViews under the latest dialog's custom view and takes the first one.
        ImageView shown = TestServer.collect(ShadowDialog.getLatestDialog().findViewById(android.R.id.custom), ImageView.class, new ArrayList<ImageView>()).get(0);
        assertEquals(4, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void offlineSalesAreSentOneByOneAndStopAtTheFirstRefusal() throws Exception {
        ServiceHelper.addOfflineTourSale(context, "{\"sale\":1}");
        ServiceHelper.addOfflineTourSale(context, "{\"sale\":2}");
        ServiceHelper.addOfflineTourSale(context, "{\"sale\":3}");
        // Trace: sale 1 gets INSERT_SUCCESS and sale 2 gets DUPLICATEPAX, so both are treated as
        // handled. Sale 3 gets ERROR, which stops the run and keeps sale 3 queued.
        server.enqueue(new MockResponse().setBody("{\"ResultKey\":\"INSERT_SUCCESS\",\"Message\":\"Saved\"}"));
        server.enqueue(new MockResponse().setBody("{\"ResultKey\":\"DUPLICATEPAX\",\"Message\":\"Duplicate\"}"));
        server.enqueue(new MockResponse().setBody("{\"ResultKey\":\"ERROR\",\"Message\":\"Refused\"}"));
        ExpandableMenuActivity menu = openMenu();
        tapMenu(menu, 0, 4);
        TestServer.waitUntil(() -> "There is an error while sending offline sale. Operation is stopped".equals(latestMessage()));

        // Exactly three requests were made, so nothing more is sent after the refusal.
        assertEquals(3, server.getRequestCount());
        for (int i = 1; i <= 3; i++) {
            RecordedRequest sent = server.takeRequest();
            assertEquals("Bearer tok1", sent.getHeader("Authorization"));
            // Each sale goes out as the form field data holding URL-encoded JSON, e.g. {"sale":1}
            // becomes %7B%22sale%22%3A1%7D.
            assertEquals("data=%7B%22sale%22%3A" + i + "%7D", sent.getBody().readUtf8());
        }
        CacheEntry left = ServiceHelper.getOfflineTourSale(context);
        assertEquals("{\"sale\":3}", left.get_RESPONSE());

        // A second tap resends only sale 3. Its success empties the queue, so the menu reports
        // that nothing is left and getOfflineTourSale returns null.
        server.enqueue(new MockResponse().setBody("{\"ResultKey\":\"INSERT_SUCCESS\",\"Message\":\"Saved\"}"));
        tapMenu(menu, 0, 4);
        TestServer.waitUntil(() -> "There is no more offline sales to be sent".equals(latestMessage()));
        assertNull(ServiceHelper.getOfflineTourSale(context));
    }
}
