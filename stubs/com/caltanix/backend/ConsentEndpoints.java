// The publisher's consent endpoints (part of the backend stand-in): the custom CMP's rule file on the CDN
// (the remote config's cmp.cmp_config_path), one a game, keyed by rule version, as CGCustomCMPManager reads it.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConsentEndpoints implements BackendStandIn.Endpoints {
    private static final Pattern CMP_CONFIG = Pattern.compile("/cmp/(\\w+)/cmp_config\\.json");

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        Matcher cmpConfig = CMP_CONFIG.matcher(path);
        if (!cmpConfig.matches()) {
            return false;
        }
        if (!BackendStandIn.GAME_KEYS.containsKey(cmpConfig.group(1))) {
            BackendStandIn.send(exchange, 404, "text/plain", "no cmp config for game " + cmpConfig.group(1));
            return true;
        }
        try (InputStream in = ConsentEndpoints.class.getResourceAsStream("/backend/cmp_config.json")) {
            BackendStandIn.sendJson(exchange, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        return true;
    }
}
