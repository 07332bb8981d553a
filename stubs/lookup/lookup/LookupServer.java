// Stand-in for the two lookup servers that the app reaches and that can't be had here: the lookup
// web page (read with Jsoup) and the lookup API (form POST). A JDK HttpServer on 127.0.0.1 with a
// free port, answering from page.txt and api.txt beside this folder; start() points the app's
// settings (system properties lookup.page and lookup.api) at it.
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * start() loads both tables, binds a free port, and sets the lookup.page and lookup.api properties
 * only once the server is running, so they should be read after it returns. Each table line not
 * starting with # is split on '|' into a key plus name, address and carrier; /search keys on the
 * query's digits, /api on the form field Number, and every reply has status 200.
 */
public class LookupServer {

    public static HttpServer start(Path dir) throws IOException {
        Map<String, String[]> page = read(dir.resolve("page.txt"));
        Map<String, String[]> api = read(dir.resolve("api.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/search", exchange -> {
            String[] entry = page.get(exchange.getRequestURI().getRawQuery().replaceAll("\\D", ""));
            String html = "<span class=\"yz-msg clearfix\">"
                    + (entry == null ? "No name associated with this number</span>" : entry[0] + "</span>"
                    + (entry[1].isEmpty() ? "" : "<p class=\"valign ph-pr-address\">ADDRESS " + entry[1] + "</p>"
                    + "<p class=\"valign ph-pr-address\">LINE TYPE Mobile</p>")
                    + (entry[2].isEmpty() ? "" : "<p class=\"valign ph-pr-address\">CARRIER " + entry[2] + "</p>")
                    + "<div class=\"left\"><img src=\"/picture.png\"></div>");
            send(exchange, "<html><body>" + html + "</body></html>");
        });
        server.createContext("/api", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            String number = form.getOrDefault("Number", "");
            String[] entry = api.get(number);
            if (!number.matches("\\d+")) {
                send(exchange, "Invalid number");
            } else if (entry == null) {
                send(exchange, "{\"status_code\":0,\"msg\":\"No record for " + number + "\",\"infoList\":{}}");
            } else {
                send(exchange, String.format("{\"status_code\":1,\"msg\":\"Found\",\"infoList\":{\"name\":\"%s\","
                        + "\"address\":\"%s\",\"carrier\":\"%s\",\"image\":\"%s/picture.png\"}}", entry[0], entry[1], entry[2], base));
            }
        });
        server.createContext("/picture.png", exchange -> send(exchange, "image/png", Files.readAllBytes(dir.resolve("picture.png"))));
        server.start();
        System.setProperty("lookup.page", base + "/search");
        System.setProperty("lookup.api", base + "/api");
        return server;
    }

    private static Map<String, String[]> read(Path file) throws IOException {
        Map<String, String[]> entries = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                entries.put(fields[0], new String[]{fields[1], fields[2], fields[3]});
            }
        }
        return entries;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        send(exchange, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
