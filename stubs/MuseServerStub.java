/*
 * Stand-in for the Muse server, for runs on this machine. It is not the real server: a small
 * program with the endpoints the app calls, under any base path (the app's muse.server setting):
 *   GET  <base>/state           the feed file's JSON (read again on every request)
 *   POST <base>/events          202; the event is appended as one line to events.jsonl
 *   POST <base>/photos?address= 201; the bytes are stored in photos/ under the stop's address
 *   GET  <base>/update/<file>   a file of the update folder (version.json and the APK)
 * Run: java stubs/MuseServerStub.java <port> <feed.json> [update folder]
 * events.jsonl and photos/ are written in the working directory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class MuseServerStub {
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/MuseServerStub.java <port> <feed.json> [update folder]");
            System.exit(2);
        }
        final int port = Integer.parseInt(args[0]);
        final Path feed = Paths.get(args[1]);
        final Path updates = args.length > 2 ? Paths.get(args[2]) : null;
        final Path events = Paths.get("events.jsonl");
        final Path photos = Paths.get("photos");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                byte[] body = readAll(exchange.getRequestBody());
                if (method.equals("GET") && path.endsWith("/state")) {
                    reply(exchange, 200, Files.readAllBytes(feed), "application/json");
                } else if (method.equals("POST") && path.endsWith("/events")) {
                    String line = new String(body, StandardCharsets.UTF_8).replace("\n", " ") + "\n";
                    Files.write(events, line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply(exchange, 202, new byte[0], "text/plain");
                } else if (method.equals("POST") && path.endsWith("/photos")) {
                    String address = query(exchange, "address");
                    if (address == null || address.isEmpty()) {
                        reply(exchange, 400, "no address".getBytes(), "text/plain");
                        return;
                    }
                    Files.createDirectories(photos);
                    Files.write(photos.resolve(address.replaceAll("[^A-Za-z0-9]+", "_") + ".jpg"), body);
                    reply(exchange, 201, new byte[0], "text/plain");
                } else if (method.equals("GET") && updates != null && path.contains("/update/")) {
                    Path file = updates.resolve(path.substring(path.lastIndexOf('/') + 1));
                    if (Files.isRegularFile(file)) {
                        reply(exchange, 200, Files.readAllBytes(file), file.toString().endsWith(".json")
                            ? "application/json" : "application/vnd.android.package-archive");
                    } else {
                        reply(exchange, 404, new byte[0], "text/plain");
                    }
                } else {
                    reply(exchange, 404, new byte[0], "text/plain");
                }
                System.out.println(method + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, String.valueOf(e).getBytes(), "text/plain");
            }
        });
        server.start();
        System.out.println("Muse server stand-in on http://127.0.0.1:" + port + "/");
    }

    private static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) { out.write(body); }
    }
}
