/*
 * Tests ServiceHelper.callWebServiceMethod against a MockWebServer under Robolectric. Each test
 * queues canned replies, then calls a service method by name through the call helper. It then
 * checks the request path, the Authorization header, and what the callback's returnAsJsonArray and
 * returnAsJsonElement hold. setUp starts a fresh server before every test and tearDown shuts it
 * down, so queued replies and request counts never carry from one test to the next. The caching
 * test also works on CacheStore directly, ageing and replacing the reply stored under the method
 * name, "CALL" and the argument.
 */
package com.dornenor.otis.otismobilemockup2.infrastructure;

import android.content.Context;

import com.dornenor.otis.otismobilemockup2.TestServer;

import com.dornenor.otis.otismobilemockup2.storage.CacheEntry;
import com.dornenor.otis.otismobilemockup2.storage.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {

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

    /** Calls the method and waits for its callback. */
    private ServiceCallback call(String method, int cacheMinutes, String... args) throws Exception {
        // A one-element array lets the anonymous callback hand its own instance out, since a
        // captured local cannot be reassigned from the inner class; the callback's result fields
        // are read from that instance.
        final ServiceCallback[] answered = new ServiceCallback[1];
        ServiceHelper.callWebServiceMethod(context, method, "Bearer t", new ServiceCallback() {
            public void callback() {
                answered[0] = this;
            }
        }, cacheMinutes, args);
        // The reply arrives later than the call returns, so the helper polls until the callback
        // has run; without this the asserts would read an empty slot.
        TestServer.waitUntil(() -> answered[0] != null);
        return answered[0];
    }

    @Test
    public void methodIsFoundByNameAndArgumentCount() throws Exception {
        // MockWebServer serves queued replies in order, so the three-argument call gets the array
        // and the one-argument call gets the object.
        server.enqueue(new MockResponse().setBody("[{\"Id\":1}]"));
        server.enqueue(new MockResponse().setBody("{\"Id\":2}"));

        ServiceCallback list = call("GetIndShopDetailForMobile", 0, "12", "2024-06-01", "2024-06-10");
        RecordedRequest three = server.takeRequest();
        // Three arguments select the three-parameter form of the method, and the values fill
        // guideId, begindate and endDate in the order given.
        assertEquals("/api/api/IndShop/GetIndShopDetailForMobile?guideId=12&begindate=2024-06-01&endDate=2024-06-10", three.getPath());
        assertEquals("Bearer t", three.getHeader("Authorization"));
        assertEquals(1, list.returnAsJsonArray.get(0).getAsJsonObject().get("Id").getAsInt());

        ServiceCallback one = call("GetIndShopDetailForMobile", 0, "5");
        assertEquals("/api/api/IndShop/GetIndShopDetailForMobile?id=5", server.takeRequest().getPath());
        // The one-argument reply is a JSON object, not an array, so only returnAsJsonElement is
        // filled and returnAsJsonArray stays null.
        assertNull(one.returnAsJsonArray);
        assertEquals(2, one.returnAsJsonElement.getAsJsonObject().get("Id").getAsInt());
    }

    @Test
    public void aLoneEmptyArgumentIsNoneOnlyWhereTheNameHasAFormWithoutArguments() throws Exception {
        server.enqueue(new MockResponse().setBody("[]"));
        server.enqueue(new MockResponse().setBody("[]"));
        // A lone empty argument drops the query entirely for GetSelectList, but for
        // GetHotelSelectListByAreaRef it is still sent as an empty areaId.
        call("GetSelectList", 0, "");
        assertEquals("/api/api/Currency/GetSelectList", server.takeRequest().getPath());
        call("GetHotelSelectListByAreaRef", 0, "");
        assertEquals("/api/api/Hotel/GetHotelSelectListByAreaRef?areaId=", server.takeRequest().getPath());
    }

    @Test
    public void failureCallsBackWithNulls() throws Exception {
        // An HTTP 500 with a body still counts as a failure: the callback runs with both result
        // fields null.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"Message\":\"error\"}"));
        ServiceCallback failed = call("GetGuideHotel", 0, "12");
        assertNull(failed.returnAsJsonElement);
        assertNull(failed.returnAsJsonArray);

        ServiceCallback unknown = call("NoSuchMethod", 0, "12");
        assertNull(unknown.returnAsJsonElement);
        // An unknown name also calls back with nulls but never reaches the server, so the count
        // stays at the single request from the failed call above.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cachedReplyAnswersWhileFreshAndWhenTheServerFails() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"Value\":\"7\"}]"));
        call("GetGuideHotel", 5, "12");
        // Within five minutes of the first call the reply comes from the cache, so the server sees
        // only one request.
        ServiceCallback fresh = call("GetGuideHotel", 5, "12");
        assertEquals(1, server.getRequestCount());
        assertEquals("7", fresh.returnAsJsonArray.get(0).getAsJsonObject().get("Value").getAsString());

        // Once older than its minutes, the reply is asked for again; a failed call still gets it.
        CacheEntry cached = CacheStore.selectPost(context, "GetGuideHotel", "CALL", "12");
        // Moving the entry's update date back ten minutes, twice the five allowed, makes the next
        // call go to the server, which is then given a 503.
        cached.set_LUPDATEDATE(new Date(System.currentTimeMillis() - 10 * 60000L));
        CacheStore.updatePost(context, cached);
        server.enqueue(new MockResponse().setResponseCode(503));
        ServiceCallback stale = call("GetGuideHotel", 5, "12");
        assertEquals(2, server.getRequestCount());
        // The stale call did reach the server (count 2), yet after the 503 the callback still
        // receives the cached "7".
        assertEquals("7", stale.returnAsJsonArray.get(0).getAsJsonObject().get("Value").getAsString());

        // A forced insert replaces a reply that is not older than its minutes.
        CacheStore.insertPost(context, new CacheEntry("GetGuideHotel", "CALL", "12", "[{\"Value\":\"8\"}]"), 15, true);
        // Reading back with the same three keys shows the forced insert of "8" overwrote the entry
        // even though it was just refreshed.
        assertEquals("[{\"Value\":\"8\"}]", CacheStore.selectPost(context, "GetGuideHotel", "CALL", "12").get_RESPONSE());
    }
}
