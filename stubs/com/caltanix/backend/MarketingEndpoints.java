// Plain stand-in for the publisher's marketing backend (not rebuilt): it builds the short links that players share and
// answers the payload of a link's code, gives the report data of a player's paid orders for the ad channels, and plays
// SurveyMonkey's respondent token and respondent endpoints of a finished survey (the SDK's override routes
// SurveyMonkey's hosts here too).
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketingEndpoints implements BackendStandIn.Endpoints {
    /** The API key SurveyMonkey's token endpoint hands out with each respondent token. */
    public static final String SURVEY_API_KEY = "caltanix-sm-key";

    /** The short links built: code to the parameters the link was built with. */
    private static final Map<String, Map<String, String>> links = new ConcurrentHashMap<>();
    /** The paid orders whose report data the channels still await: provider order id to [user id, amount]. */
    private static final Map<String, String[]> unreported = new ConcurrentHashMap<>();
    /** The respondent tokens handed out: token to the survey's collector hash. */
    private static final Map<String, String> respondentTokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** The payment server has verified a player's order: its report data waits for the channels. */
    public static void paid(String userId, String providerOrderId, int amount) {
        unreported.put(providerOrderId, new String[]{userId, String.valueOf(amount)});
    }

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        switch (path) {
            case "/shortlink":
                if (!BackendStandIn.GAME_KEYS.containsKey(params.get("game_id")) || params.get("sender_id") == null) {
                    BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("error", "unknown game_id or sender_id"));
                    return true;
                }
                String code = newCode();
                links.put(code, params);
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1)
                        .put("data", new JSONObject().put("shortlink", "https://link.caltanix.com/" + code)));
                return true;
            case "/shortlink/params":
                Map<String, String> link = links.get(String.valueOf(params.get("code")));
                if (link == null) {
                    BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("error", "no such link"));
                    return true;
                }
                JSONObject param = new JSONObject();
                for (String key : new String[]{"payload", "campaign", "adgroup", "creative", "sender_id", "scene"}) {
                    param.putOpt(key, link.get(key));
                }
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1)
                        .put("data", new JSONObject().put("type", link.get("type")).put("param", param)));
                return true;
            case "/report/get_report_data":
                BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1).put("data", reportData(params)));
                return true;
            case "/r/embed/sdk_token":
                String collector = params.get("sm");
                if (collector == null || collector.isEmpty()) {
                    BackendStandIn.send(exchange, 404, "text/plain", "no such survey");
                    return true;
                }
                String token = Long.toHexString(random.nextLong());
                respondentTokens.put(token, collector);
                BackendStandIn.sendJson(exchange, new JSONObject().put("respondent_token", token).put("mashery_api_key", SURVEY_API_KEY));
                return true;
            case "/sdk/v1/respondents":
                String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                String surveyed = respondentTokens.remove(auth.replaceFirst("^bearer ", ""));
                if (!SURVEY_API_KEY.equals(params.get("api_key")) || surveyed == null) {
                    BackendStandIn.send(exchange, 401, "application/json", new JSONObject().put("error", "unauthorized").toString());
                    return true;
                }
                BackendStandIn.sendJson(exchange, new JSONObject().put("data", new JSONObject()
                        .put("collector_hash", surveyed).put("response_status", "completed")));
                return true;
            default:
                return false;
        }
    }

    /** The report data of the user's unreported orders: those asked for, or all of them when none are named. */
    private static JSONObject reportData(Map<String, String> params) throws Exception {
        String userId = params.get("user_id");
        Set<String> asked = null;
        if (params.containsKey("provider_order_ids")) {
            JSONArray ids = new JSONArray(params.get("provider_order_ids"));
            asked = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) {
                asked.add(ids.getString(i));
            }
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, String[]> order : unreported.entrySet()) {
            String id = order.getKey();
            if (!order.getValue()[0].equals(userId) || (asked != null && !asked.contains(id))) {
                continue;
            }
            unreported.remove(id);
            JSONObject report = new JSONObject().put("report_id", "report-" + id).put("delay_time", 0).put("is_report", "1")
                    .put("provider_order_id", id)
                    .put("send_data", new JSONObject().put("amount", Integer.parseInt(order.getValue()[1])).put("pay_success", "1"));
            data.put(id, new JSONObject().put("is_delivery_data", "1").put("report_data", new JSONArray().put(report)));
        }
        return data;
    }

    private static String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append((char) ('a' + random.nextInt(26)));
        }
        return code.toString();
    }
}
