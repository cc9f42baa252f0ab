/*
 * Stand-in for the analytics server, which can't be had here. It serves the two paths that
 * com.yandex.metrica calls, on loopback:
 *   GET  /startup  gives a new uuid, a device id (the same again for the same android_id) and
 *                  its own addresses as the two ad URLs, as JSON;
 *   POST /report   refuses (400) a uuid it never gave, else unzips the body and prints each
 *                  report on a line of its own.
 * Run: java stubs/analytics/AnalyticsServer.java [port]   (default: the manifest's port)
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Binds an HTTP server to loopback as soon as it is constructed, and it runs until stop() is
 * called. Startup records each uuid it issues in a concurrent set, and report then checks incoming
 * uuids against that set. Startup also keeps one device id per android_id, or per fresh uuid when
 * no android_id is sent. Both parse query strings and report lines with the same form decoder,
 * which drops pairs that lack a key.
 */
public class AnalyticsServer {
    /** The port of the meta-data "com.yandex.metrica.server" in AndroidManifest.xml. */
    public static final int DEFAULT_PORT = 38117;

    private final HttpServer server;
    private final PrintStream out;
    private final Set<String> uuids = ConcurrentHashMap.newKeySet();
    private final Map<String, String> deviceIds = new ConcurrentHashMap<>();

    public AnalyticsServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/startup", this::startup);
        server.createContext("/report", this::report);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void startup(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String uuid = UUID.randomUUID().toString().replace("-", "");
        uuids.add(uuid);
        String androidId = query.getOrDefault("android_id", uuid);
        String deviceId = deviceIds.computeIfAbsent(androidId, id -> UUID.randomUUID().toString().replace("-", ""));
        String self = "http://" + exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
        out.println("startup uuid=" + uuid + " deviceid=" + deviceId + " " + query);
        answer(exchange, 200, "{\"UuId\":\"" + uuid + "\",\"DeviceId\":\"" + deviceId
                + "\",\"AdUrlGet\":\"" + self + "/ad/get\",\"AdUrlReport\":\"" + self + "/ad/report\"}");
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (!uuids.contains(query.get("uuid"))) {
            answer(exchange, 400, "unknown uuid");
            return;
        }
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                Map<String, String> report = parse(line);
                out.println("report " + report.get("kind") + " " + report.get("name") + " " + report.get("time")
                        + " from " + query.get("deviceid"));
            }
        }
        answer(exchange, 200, "");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new AnalyticsServer(port, System.out);
        System.out.println("analytics stand-in on http://127.0.0.1:" + port);
    }
}
