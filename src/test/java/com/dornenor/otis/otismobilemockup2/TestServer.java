package com.dornenor.otis.otismobilemockup2;

import android.net.Uri;
import android.os.Looper;

import com.dornenor.uat.th.odzilla.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the server at the app's base_url, and waits for the replies the app gets on the main
 * looper.
 */
public final class TestServer {

    private TestServer() {
    }

    public static MockWebServer start() throws IOException {
        Uri baseUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName(baseUrl.getHost()), baseUrl.getPort());
        return server;
    }

    /** Runs the main looper until done answers true, for ten seconds at most. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
