// Plain stand-in for the publisher's device level service (a game's server, not rebuilt), which rates a device for a
// game (DeviceUtils.queryDeviceLevel, at the remote config's config.device_level_url): POST game_id, game_name,
// device_info (the game's JSON) and service_name, signed as EncryptionUtils.makeSignatureV3 signs. It rates by the
// device's memory in MB ("memory"): 6144 and more is high (3), 3072 and more medium (2), else low (1).
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class DeviceEndpoints implements BackendStandIn.Endpoints {
    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if (!path.equals("/device_level")) {
            return false;
        }
        String gameKey = BackendStandIn.GAME_KEYS.get(params.get("game_id"));
        if (gameKey == null || !sign(params, params.get("game_id"), gameKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            BackendStandIn.sendJson(exchange, new JSONObject().put("status", 0).put("error", "bad game_id or signature"));
            return true;
        }
        int memory = new JSONObject(params.get("device_info")).optInt("memory");
        int level = memory >= 6144 ? 3 : memory >= 3072 ? 2 : 1;
        BackendStandIn.sendJson(exchange, new JSONObject().put("status", 1)
                .put("data", new JSONObject().put("game_name", params.get("game_name")).put("device_level", level)));
        return true;
    }

    /** The Authorization header that the SDK's EncryptionUtils.makeSignatureV3 makes for these params. */
    private static String sign(Map<String, String> params, String gameId, String gameKey) throws Exception {
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (plain.length() > 0) {
                plain.append('&');
            }
            plain.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(gameKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder("FP " + gameId + ":");
        for (byte b : mac.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
