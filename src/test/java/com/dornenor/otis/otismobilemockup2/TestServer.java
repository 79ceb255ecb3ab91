/*
 * Helpers that the screen tests share for playing the app's server and driving Robolectric. start
 * binds a MockWebServer to the host and port of the app's base_url. serveDataFiles installs the
 * base dispatcher, and each answer call wraps the current dispatcher, so the newest layer is asked
 * first. request consumes the server's recorded requests in order. waitUntil and settle idle the
 * main looper between short real sleeps, because replies come in from the server's own threads.
 * tapMenu and next move from the menu to the screen a test needs.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dornenor.otis.otismobilemockup2.storage.PreferenceStore;
import com.dornenor.uat.th.odzilla.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the server at the app's base_url, and waits for the replies the app gets on the main
 * looper; and the steps the screen tests share: the guide logged in, a menu label tapped, the
 * screen it starts built, one path answered apart, the request to a path found.
 */
public final class TestServer {

    /**
     * Only static helpers, so no instance is ever made.
     */
    private TestServer() {
    }

    public static MockWebServer start() throws IOException {
        Uri baseUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        MockWebServer server = new MockWebServer();
        // Binding to the exact host and port of base_url is what lets the app's requests reach
        // this server. That port must be free, which is why each test shuts its server down.
        server.start(InetAddress.getByName(baseUrl.getHost()), baseUrl.getPort());
        return server;
    }

    /**
     * Starts the server answering from the data files, with the app logged in as guide 12 (token
     * tok1) and the once-per-install picture seen.
     */
    public static MockWebServer startAsGuide() throws IOException {
        MockWebServer server = start();
        // The data files must be installed before any answer call, since answer wraps whatever
        // dispatcher is current.
        serveDataFiles(server);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.setVariable(context, "covidwarningshown", "1");
        PreferenceStore.setVariable(context, "bearer", "Bearer tok1");
        PreferenceStore.setVariable(context, "guideid", "12");
        return server;
    }

    /**
     * Answers every request from the stand-in server's data files (stubs/server/*.txt, lines
     * "METHOD PATH<TAB>JSON", PATH with or without an exact query string), as the stand-in
     * server does, and 404 for a path they lack.
     */
    public static void serveDataFiles(MockWebServer server) throws IOException {
        final Map<String, String> replies = new HashMap<>();
        // The relative path resolves against the working directory, so the tests have to run from
        // the directory that holds stubs/server.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/server"), "*.txt")) {
            for (Path file : files) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    // Comment lines and lines with no tab, or with a tab at index 0, are skipped.
                    if (!line.startsWith("#") && tab > 0) {
                        // "GET /api/x" becomes "GET api/x", which matches dispatch's path with its
                        // leading slash cut off. When a key appears twice the later line wins, and
                        // the order of the files is whatever the directory listing gives.
                        replies.put(line.substring(0, tab).trim().replace(" /", " "), line.substring(tab + 1).trim());
                    }
                }
            }
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The exact path with its query is tried first and then the path alone. For
                // example, "GET api/api/IndShop/GetSingle?id=9001" falls back to "GET
                // api/api/IndShop/GetSingle".
                String path = request.getPath().substring(1);
                String reply = replies.get(request.getMethod() + " " + path);
                if (reply == null) {
                    reply = replies.get(request.getMethod() + " " + path.replaceFirst("\\?.*", ""));
                }
                return reply == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(reply);
            }
        });
    }

    /**
     * Answers the requests to path, with any query (or, path holding a query, with one that starts
     * so), with reply, and the others as the server answered them before.
     */
    public static void answer(MockWebServer server, final String path, final Function<RecordedRequest, MockResponse> reply) {
        // before is the dispatcher current at the time of the call, so answers made later are
        // asked before this one.
        final Dispatcher before = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String sent = request.getPath();
                // A path that holds a query matches only whole parameters. "?touristId=5002"
                // matches "?touristId=5002&x=1" but not "?touristId=50021".
                return sent.equals(path) || sent.startsWith(path + "?") || sent.startsWith(path + "&")
                        ? reply.apply(request) : before.dispatch(request);
            }
        });
    }

    /** Answers the requests to path with body, as answer with a reply does. */
    public static void answer(MockWebServer server, String path, final String body) {
        answer(server, path, request -> new MockResponse().setBody(body));
    }

    /** The next request to path (query left out), passing over requests to other paths; 10 s at most each. */
    public static RecordedRequest request(MockWebServer server, String path) throws InterruptedException {
        return request(server, path, request -> { });
    }

    /** The next request to path (query left out), passing over the others; check sees each taken. */
    public static RecordedRequest request(MockWebServer server, String path, Consumer<RecordedRequest> check) throws InterruptedException {
        // takeRequest gives null after 10 s without a request, which ends the loop. Requests
        // passed over are consumed and cannot be taken again.
        for (RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS); request != null; request = server.takeRequest(10, TimeUnit.SECONDS)) {
            check.accept(request);
            // The query is cut off before comparing, so path must be given without one.
            if (request.getPath().replaceFirst("\\?.*", "").equals(path)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** Runs the main looper until the app has sent no new request for rounds rounds in a row. */
    public static void settle(final MockWebServer server, final int rounds) throws Exception {
        // seen[0] is the last count and seen[1] the run of unchanged rounds. Starting at -1 makes
        // the first round count as a change, so rounds=15 needs at least 16 checks.
        final int[] seen = {-1, 0};
        waitUntil(() -> {
            int count = server.getRequestCount();
            seen[1] = count == seen[0] ? seen[1] + 1 : 0;
            seen[0] = count;
            // If the app keeps sending requests, waitUntil's ten-second limit fails the test.
            return seen[1] >= rounds;
        });
    }

    /** Builds the menu and taps its label (group, child). */
    public static ExpandableMenuActivity tapMenu(int group, int child) {
        return tapMenu(Robolectric.buildActivity(ExpandableMenuActivity.class).setup().get(), group, child);
    }

    /** Taps the label (group, child) of menu, its group expanded. */
    public static ExpandableMenuActivity tapMenu(ExpandableMenuActivity menu, int group, int child) {
        ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.lvExp);
        // The group has to be expanded before its child has a flat position to click.
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return menu;
    }

    /** Builds the screen that from started last. */
    public static Activity next(Activity from) {
        // getNextStartedActivity consumes the intent, so a second call would see the intent
        // started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The screen is built from the intent itself, so the started screen gets the extras it
            // was sent.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the screen that from started last, which is a type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek leaves the intent in place, so next can still take it after this check.
        assertEquals(type.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
        return type.cast(next(from));
    }

    /** The text of the TextView id of activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Adds to found view and each view within it that is a type; gives found. */
    public static <T> List<T> collect(View view, Class<T> type, List<T> found) {
        // The walk is depth first and adds each view before its children.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Runs the main looper until done answers true, for ten seconds at most. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        // 500 rounds of 20 ms sleep make about ten seconds, plus the time spent idling. done is
        // checked after each idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Presses the positive button of the open dialog; its listener runs from the main looper. */
    public static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's listener may post its work, and idling runs that work before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog, or null when it has none. */
    public static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the view holding the text of a dialog built with a message; a
        // dialog without one gives null.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
