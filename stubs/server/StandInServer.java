// Stand-in for the tour operator's web service (the app's WebServices API), for local runs and tests.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Run from the project root: {@code java stubs/server/StandInServer.java [port]} (default 8080,
 * 127.0.0.1). Replies come from the stubs/server/*.txt data files, read again on every request:
 * {@code METHOD PATH<TAB>JSON} answers that path (any query string, unless a line names the path
 * with that exact query: {@code PATH?QUERY}; leading "/" optional),
 * {@code USER name<TAB>password} is a login the token paths accept; "#" lines are comments.
 */
public class StandInServer {

    static final String DATA_FILES = "stubs/server";
    static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<String>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ with the data files in " + DATA_FILES);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " " + body);

            Map<String, String> replies = new HashMap<>();
            Map<String, String> users = new HashMap<>();
            List<String> lines = new ArrayList<>();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(DATA_FILES), "*.txt")) {
                for (Path file : files)
                    lines.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
            }
            for (String line : lines) {
                int tab = line.indexOf('\t');
                if (line.startsWith("#") || tab < 0)
                    continue;
                String key = line.substring(0, tab).trim();
                if (key.startsWith("USER "))
                    users.put(key.substring(5).trim(), line.substring(tab + 1));
                else
                    replies.put(normalize(key), line.substring(tab + 1).trim());
            }

            if (path.equals("/api/getTokenMobile") || path.equals("/api/token")) {
                Map<String, String> form = parseForm(body);
                String password = users.get(form.get("username"));
                if (method.equals("POST") && "password".equals(form.get("grant_type"))
                        && password != null && password.equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    // Issued tokens are kept only in memory and never removed, so each stays
                    // accepted until the process stops, even though the reply below states an
                    // expires_in of 86399 seconds.
                    TOKENS.add(token);
                    send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":86399}");
                } else {
                    send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                }
                return;
            }

            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || !TOKENS.contains(auth.substring(7))) {
                send(exchange, 401, "{\"Message\":\"Authorization has been denied for this request.\"}");
                return;
            }
            String reply = replies.get(normalize(method + " " + path + (query == null ? "" : "?" + query)));
            if (reply == null)
                reply = replies.get(normalize(method + " " + path));
            if (reply == null)
                send(exchange, 404, "{\"Message\":\"No stand-in reply for " + method + " " + path + "\"}");
            else
                send(exchange, 200, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"Message\":\"Stand-in server error\"}");
        }
    }

    /** "GET api/x" and "GET /api/x" name the same path. */
    static String normalize(String methodAndPath) {
        int space = methodAndPath.indexOf(' ');
        String path = methodAndPath.substring(space + 1).trim();
        return methodAndPath.substring(0, space).toUpperCase() + " " + (path.startsWith("/") ? path : "/" + path);
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
