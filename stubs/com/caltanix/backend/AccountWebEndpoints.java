// Plain stand-in for the publisher's web services around the account (not rebuilt): the VIP mall and the web shop,
// which hand a game a session (through a deep link or a QR code on the shop's page) that the game then authorizes
// for its player, and the SDK's web apps, whose newest version the config server names and the CDN serves as a zip.
// VIP mall answers {"status":1,"data":{...}} or {"status":0,"error":code,"msg":...}; web shop answers {"code":1,...}
// or {"code":code,"msg":...}, as the SDK's RequestHelper reads them.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class AccountWebEndpoints implements BackendStandIn.Endpoints {
    /** The sessions the VIP mall handed out, to the game user id authorized for each ("" while not yet). */
    private static final Map<String, String> vipMallSessions = new ConcurrentHashMap<>();
    /** The sessions the web shop showed as QR codes, each with its status (0 generated ... 3 canceled, 4 authorized) and fpid. */
    private static final Map<String, JSONObject> webShopSessions = new ConcurrentHashMap<>();
    /** The newest version of each web app. */
    private static final Map<String, String> webApps = new ConcurrentHashMap<>(Map.of("cgid", "1.0.0"));

    /** A new VIP mall session, as its deep link carries it. */
    public static String vipMallSession() {
        String session = "vip-" + UUID.randomUUID();
        vipMallSessions.put(session, "");
        return session;
    }

    public static String vipMallUser(String session) {
        return vipMallSessions.get(session);
    }

    /** A new web shop session, as the shop's login QR code shows it. */
    public static String webShopSession() throws Exception {
        String session = "shop-" + UUID.randomUUID();
        webShopSessions.put(session, new JSONObject().put("status", 0));
        return session;
    }

    public static JSONObject webShopSession(String session) {
        return webShopSessions.get(session);
    }

    /** Publishes a version of a web app: the config server names it as the newest. */
    public static void publishWebApp(String app, String version) {
        webApps.put(app, version);
    }

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if ((path.equals("/api/vipmall/set_session_info") || path.equals("/web/version_info")) && !signed(exchange, params)) {
            BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("error", 1101).put("msg", "Signature incorrect"));
            return true;
        }
        if (path.equals("/api/vipmall/set_session_info")) {
            if (!"".equals(vipMallSessions.get(params.get("session")))) {
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("error", 1128).put("msg", "Session not found"));
            } else {
                vipMallSessions.put(params.get("session"), params.get("user_id"));
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1).put("data", new JSONObject().put("user_id", params.get("user_id"))));
            }
            return true;
        }
        if (path.equals("/api/webshop/set_session_status") || path.equals("/api/webshop/set_session_fpid")) {
            JSONObject session = webShopSessions.get(params.get("session_id"));
            if (session == null) {
                BackendStandIn.sendJson(exchange, new JSONObject().put("code", 404).put("msg", "Session not found"));
            } else if (session.getInt("status") >= 3) {
                BackendStandIn.sendJson(exchange, new JSONObject().put("code", 409).put("msg", "Session closed"));
            } else if (path.endsWith("status")) {
                session.put("status", Integer.parseInt(params.get("status")));
                BackendStandIn.sendJson(exchange, new JSONObject().put("code", 1).put("data", new JSONObject()));
            } else {
                session.put("status", 4).put("fpid", params.get("fpid")).put("country_code", params.get("country_code"));
                BackendStandIn.sendJson(exchange, new JSONObject().put("code", 1).put("data", new JSONObject()));
            }
            return true;
        }
        if (path.equals("/web/version_info")) {
            String version = webApps.get(params.get("web_app_name"));
            if (version == null) {
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("msg", "Unknown web app"));
            } else {
                String zipUrl = "https://cdn.caltanix.com/web/" + params.get("web_app_name") + "/" + version + ".zip";
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1).put("data", new JSONObject()
                        .put("web_app_name", params.get("web_app_name")).put("sdk_web_version", version).put("web_cdn_url", zipUrl)));
            }
            return true;
        }
        if (path.matches("/web/\\w+/[\\d.]+\\.zip")) {
            String[] parts = path.substring("/web/".length(), path.length() - ".zip".length()).split("/");
            if (!parts[1].equals(webApps.get(parts[0]))) {
                BackendStandIn.send(exchange, 404, "text/plain", "no such version");
                return true;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("dist/config.json"));
                out.write(new JSONObject().put("sdk_version", parts[1]).toString().getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("dist/index.html"));
                out.write(("<!DOCTYPE html><html><body><p>" + parts[0] + " " + parts[1] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream os = exchange.getResponseBody()) {
                zip.writeTo(os);
            }
            return true;
        }
        return false;
    }

    /** Whether the request carries the signature the SDK's EncryptionUtils.makeSignatureV3 makes with the game key. */
    private static boolean signed(HttpExchange exchange, Map<String, String> params) throws Exception {
        String gameKey = BackendStandIn.GAME_KEYS.get(params.get("game_id"));
        return gameKey != null && PassportEndpoints.sign(params, params.get("game_id"), gameKey).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }
}
