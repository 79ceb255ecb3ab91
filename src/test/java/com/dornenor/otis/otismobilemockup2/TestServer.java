package com.dornenor.otis.otismobilemockup2;

import android.net.Uri;
import android.os.Looper;

import com.dornenor.uat.th.odzilla.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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

    /**
     * Answers every request from the stand-in server's data files (stubs/server/*.txt, lines
     * "METHOD PATH<TAB>JSON", PATH with or without an exact query string), as the stand-in
     * server does, and 404 for a path they lack.
     */
    public static void serveDataFiles(MockWebServer server) throws IOException {
        final Map<String, String> replies = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/server"), "*.txt")) {
            for (Path file : files) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int tab = line.indexOf('\t');
                    if (!line.startsWith("#") && tab > 0) {
                        replies.put(line.substring(0, tab).trim().replace(" /", " "), line.substring(tab + 1).trim());
                    }
                }
            }
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().substring(1);
                String reply = replies.get(request.getMethod() + " " + path);
                if (reply == null) {
                    reply = replies.get(request.getMethod() + " " + path.replaceFirst("\\?.*", ""));
                }
                return reply == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(reply);
            }
        });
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
