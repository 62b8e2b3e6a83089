// Plain stand-in for the publisher's support backend behind the Helpshift web chat (not rebuilt): for a web chat app
// whose token matches it gives the address of the player's chat page, serves that page, and counts the support
// agent's replies the player has not read yet.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SupportEndpoints implements BackendStandIn.Endpoints {
    /** The web chat apps this server knows: app id to app token (the token the config carries). */
    public static final Map<String, String> APPS = Map.of("caltanix-demo", "caltanix-demo-chat-token");

    /** The agent's replies each player has not read yet, by uid ("" for a player who sends none). */
    private static final Map<String, List<String>> unread = new ConcurrentHashMap<>();

    /** A support agent answers the player: the reply stays unread until the player's chat page is shown. */
    public static void agentReplies(String uid, String text) {
        unread.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(text);
    }

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        String uid = params.getOrDefault("uid", "");
        if (path.equals("/helpshift/webchat") || path.equals("/helpshift/unread")) {
            String token = APPS.get(params.get("app_id"));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (token == null || !("Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
                BackendStandIn.send(exchange, 401, "application/json", new JSONObject().put("error", "unauthorized").toString());
            } else if (path.equals("/helpshift/webchat")) {
                String page = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/helpshift/chat?app_id=" + encode(params.get("app_id"))
                        + "&language=" + encode(params.get("language")) + (uid.isEmpty() ? "" : "&uid=" + encode(uid));
                BackendStandIn.sendJson(exchange, new JSONObject().put("url", page));
            } else {
                BackendStandIn.sendJson(exchange, new JSONObject().put("count", unread.getOrDefault(uid, List.of()).size()));
            }
            return true;
        }
        if (path.equals("/helpshift/chat")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Support</h1>");
            for (String reply : unread.getOrDefault(uid, List.of())) {
                page.append("<p>").append(reply).append("</p>");
            }
            unread.remove(uid);
            BackendStandIn.send(exchange, 200, "text/html", page.append("</body></html>").toString());
            return true;
        }
        return false;
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
