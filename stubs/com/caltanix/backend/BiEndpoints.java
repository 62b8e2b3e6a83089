// Plain stand-in for the publisher's log agent (a game's server, not rebuilt), which takes the BI events
// (CGBiManager, BiEventQueue) and the RUM events (RumStorageSmart): POST /log?tag=&timestamp=&num=&signature= with
// the events as JSON lines. It signs as the SDK does, md5(tag:timestamp:key) with the key it gave out for the tag,
// answers 403 to a tag it doesn't know or a wrong signature, and keeps the events it took.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BiEndpoints implements BackendStandIn.Endpoints {
    /** One event the log agent took: its tag and the event. */
    public static class Event {
        public final String tag;
        public final JSONObject json;

        Event(String tag, JSONObject json) {
            this.tag = tag;
            this.json = json;
        }
    }

    /** The publisher's own channels, the same for every game, and the demo game's RUM app (in its options). */
    private static final Map<String, String> KEYS = Map.of(
            "caltanix-demo.rum", "caltanix-demo-rum-key",
            "sdk.data.adrevdata", "d3ee4ed37e5e469b0436c3416175e7a0",
            "sdk.data.eventcollection", "80d10d6b678e0dc225046d767abc81a4",
            "attribution.event", "1c4fd9efc766540fccca616e4e1bbd51",
            "sdk.push.eventhook", "3230c289efe42df209337c1ea2927af0",
            "sdk.short.share", "9e6175bf002c487a5e33bda11c7bac38",
            "com.cmpdata.useraction", "e7da96e182b179d66dff404ab2aed5c5",
            "sdk.statistics.alarms", "5b1f0c9e7a3d4e28b6c2f1a09d8e7c63");
    private static final List<Event> events = new CopyOnWriteArrayList<>();

    /** The events taken so far, of every tag. */
    public static List<Event> getEvents() {
        return events;
    }

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if (!path.equals("/log")) {
            return false;
        }
        String tag = String.valueOf(params.get("tag"));
        // the game's BI app, as the served config gives it to the SDK: <bi_app_tag>.core, .custom, .backend
        JSONObject bi = new JSONObject(new String(BiEndpoints.class.getResourceAsStream("/backend/remote_config.json")
                .readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("bi");
        String key = tag.matches(Pattern.quote(bi.getString("bi_app_tag")) + "\\.(core|custom|backend)")
                ? bi.getString("bi_app_key") : KEYS.get(tag);
        if (key == null || !BackendStandIn.md5(tag + ":" + params.get("timestamp") + ":" + key).equals(params.get("signature"))) {
            BackendStandIn.send(exchange, 403, "application/json", new JSONObject().put("status", 0).put("error", "bad signature").toString());
            return true;
        }
        List<Event> taken = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.isBlank()) {
                taken.add(new Event(tag, new JSONObject(line)));
            }
        }
        events.addAll(taken);
        BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1).put("num", taken.size()));
        return true;
    }
}
