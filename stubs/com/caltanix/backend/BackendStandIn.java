// Plain stand-in for the publisher's backend (a game's server, not rebuilt): a small HTTP server on 127.0.0.1 that
// answers the requests the SDK sends with answers of the shape the SDK parses, built from the request, and keeps
// what it got so that a test can read it back. The SDK reaches it through the app's meta-data
// "dd_sdk_endpoint_override" (RuntimeConstantsUtils).
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStandIn {
    /** The games this server knows: game id to game key (the key the game's options carry). */
    public static final Map<String, String> GAME_KEYS = Map.of("1001", "caltanix-demo-game-key");
    private static final Pattern RESOURCE = Pattern.compile("/resource/(\\w+)/(config\\.json|(\\w+)/res/values-([\\w-]+)/fp__strings\\.xml)");

    private static BackendStandIn instance;

    /** A group of endpoints (one module's): answers the request when it is one of its own and says whether it was. */
    public interface Endpoints {
        boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception;
    }

    /** One request as the server got it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String host;
        public final Map<String, String> params;
        public final String body;

        Received(String method, String path, String host, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.host = host;
            this.params = params;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> failingPaths = ConcurrentHashMap.newKeySet();
    /** Each module's endpoints, asked in turn before the core's. */
    private final List<Endpoints> endpoints = List.of(new PassportEndpoints(), new SupportEndpoints(), new ConsentEndpoints(),
            new BiEndpoints(), new AccountWebEndpoints(), new PaymentEndpoints(), new DeviceEndpoints(),
            new MarketingEndpoints(), new SocialEndpoints());

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per process. */
    public static synchronized BackendStandIn start() throws IOException {
        if (instance == null) {
            instance = new BackendStandIn();
        }
        return instance;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> getReceived() {
        return received;
    }

    /** Makes the server answer 503 for a path, as a server that is down, until {@link #recover}. */
    public void fail(String path) {
        failingPaths.add(path);
    }

    public void recover(String path) {
        failingPaths.remove(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(body));
        }
        received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Host"), params, body));
        try {
            if (failingPaths.contains(path)) {
                send(exchange, 503, "text/plain", "down");
            } else {
                answer(exchange, path, params, body);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        for (Endpoints group : endpoints) {
            if (group.answer(exchange, path, params, body)) {
                return;
            }
        }
        Matcher resource = RESOURCE.matcher(path);
        if (path.matches("/fpcs/(sandbox|production)\\.json")) {
            String env = path.contains("production") ? "-prod" : "-sandbox";
            JSONObject fpcs = new JSONObject().put("source", "standin")
                    .put("host", new JSONArray().put("https://fpcs" + env + ".caltanix.com/config"));
            sendJson(exchange, new JSONObject().put("fpcs", fpcs).put("acc", new JSONObject().put("default", "APA")));
        } else if (path.equals("/config")) {
            String gameKey = GAME_KEYS.get(params.get("game_id"));
            if (gameKey == null) {
                sendJson(exchange, new JSONObject().put("status", 0).put("error", "unknown game_id"));
                return;
            }
            String config = new String(readAll(BackendStandIn.class.getResourceAsStream("/backend/remote_config.json")), StandardCharsets.UTF_8);
            sendJson(exchange, new JSONObject().put("status", 1).put("ts", System.currentTimeMillis())
                    .put("country_code", "US").put("idx", params.get("environment"))
                    .put("config_set", encryptAES(config, gameKey)));
        } else if (path.equals("/ts")) {
            sendJson(exchange, new JSONObject().put("ts", System.currentTimeMillis()));
        } else if (resource.matches() && resource.group(3) == null) {
            sendJson(exchange, new JSONObject().put("resource", new JSONObject().put("md5", md5(resource.group(1)))));
        } else if (resource.matches()) {
            send(exchange, 200, "text/xml", "<resources><string name=\"fp__language\">" + resource.group(4)
                    + "</string><string name=\"fp__environment\">" + resource.group(1)
                    + "</string><string name=\"fp__account_login_welcome\">Welcome, {}</string></resources>");
        } else {
            send(exchange, 404, "application/json", new JSONObject().put("status", 0).put("error", "no such endpoint").toString());
        }
    }

    /** AES as the SDK's DeviceUtils.decryptAES reads it: Base64 of AES/ECB/PKCS5Padding, key padded to 16 bytes. */
    public static String encryptAES(String text, String key) throws Exception {
        byte[] keyBytes = new byte[16];
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, 16));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString());
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
