// Plain stand-in for the publisher's payment server (a game's server, not rebuilt): the Google Play orders and the
// CD key exchange of the SDK's payment module, POSTed form-encoded and signed "FP <game_id>:<hex HMAC-SHA256 of the
// sorted k=v&... params, keyed with the game key>" (as the passport's). It creates an order of a player and product
// (payment/provider_order/service/), verifies a purchase against its order (callback/googleplayiap/: the order is the
// provider_order_id, else the purchase's obfuscatedProfileId; it must be the player's and of the purchased product; a
// purchase verified before is answered "repeated"), gives back an order's through cargo
// (cg_platform/provider_order/<id>/), and exchanges the CD keys it knows, each once (cdkey/exchange/). Refusals are
// {"status":0,"reason":...,"data":{"error_code":...}}, the CD key's {"status":<code>,"reason":...}, as the SDK reads them.
// Orders and used keys live in memory.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PaymentEndpoints implements BackendStandIn.Endpoints {
    static final int SIGNATURE_INCORRECT = 1101;
    static final int ORDER_NOT_FOUND = 2001;
    static final int ORDER_OF_ANOTHER_PLAYER = 2002;
    static final int PRODUCT_MISMATCH = 2003;
    static final int CDKEY_NOT_FOUND = 2101;
    static final int CDKEY_USED = 2102;
    private static final Pattern ORDER_INFO = Pattern.compile("/cg_platform/provider_order/([^/]+)/");
    /** The CD keys of the demo game. */
    private static final Set<String> CDKEYS = Set.of("CALTANIX-GIFT-0001", "CALTANIX-GIFT-0002", "CALTANIX-GIFT-0003",
            "CALTANIX-GIFT-0004");

    /** A request the server refuses, with the code the SDK reads. */
    static class Refused extends Exception {
        final int code;

        Refused(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    static class Order {
        final String id;
        final String uid;
        final String productId;
        final String throughCargo;

        Order(String id, String uid, String productId, String throughCargo) {
            this.id = id;
            this.uid = uid;
            this.productId = productId;
            this.throughCargo = throughCargo;
        }
    }

    private final AtomicLong nextOrder = new AtomicLong(1);
    final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** The purchase tokens verified so far. */
    final Set<String> verified = ConcurrentHashMap.newKeySet();
    /** The CD keys exchanged so far, with the uid each went to. */
    final Map<String, String> usedCdkeys = new ConcurrentHashMap<>();

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        Matcher orderInfo = ORDER_INFO.matcher(path);
        boolean cdkey = path.equals("/cdkey/exchange/");
        if (!path.equals("/payment/provider_order/service/") && !path.equals("/callback/googleplayiap/")
                && !orderInfo.matches() && !cdkey) {
            return false;
        }
        JSONObject answer;
        try {
            checkSignature(exchange.getRequestHeaders().getFirst("Authorization"), params);
            answer = cdkey ? exchangeCdkey(params)
                    : orderInfo.matches() ? orderInfo(orderInfo.group(1))
                    : path.equals("/callback/googleplayiap/") ? verify(params) : createOrder(params);
        } catch (Refused refused) {
            answer = cdkey ? new JSONObject().put("status", refused.code).put("reason", refused.getMessage())
                    : new JSONObject().put("status", 0).put("reason", refused.getMessage())
                    .put("data", new JSONObject().put("error_code", refused.code));
        }
        BackendStandIn.sendJson(exchange, answer);
        return true;
    }

    private static void checkSignature(String authorization, Map<String, String> params) throws Exception {
        String gameId = authorization == null ? null : authorization.replaceFirst("^FP (\\w+):.*$", "$1");
        String gameKey = gameId == null ? null : BackendStandIn.GAME_KEYS.get(gameId);
        if (gameKey == null || !PassportEndpoints.sign(params, gameId, gameKey).equals(authorization)) {
            throw new Refused(SIGNATURE_INCORRECT, "Signature incorrect");
        }
    }

    private JSONObject createOrder(Map<String, String> params) throws Exception {
        Order order = new Order(String.format("%s%08d", params.get("appid"), nextOrder.getAndIncrement()),
                params.get("uid"), params.get("product_id"), params.get("through_cargo"));
        orders.put(order.id, order);
        return ok(new JSONObject().put("provider_order_id", order.id));
    }

    private JSONObject verify(Map<String, String> params) throws Exception {
        JSONObject purchase = new JSONObject(params.get("signed_data"));
        String orderId = params.getOrDefault("provider_order_id", purchase.optString("obfuscatedProfileId"));
        Order order = orders.get(orderId);
        if (order == null) {
            throw new Refused(ORDER_NOT_FOUND, "order not exist");
        }
        if (!order.uid.equals(params.get("uid"))) {
            throw new Refused(ORDER_OF_ANOTHER_PLAYER, "order of another player");
        }
        if (!order.productId.equals(purchase.optString("productId"))) {
            throw new Refused(PRODUCT_MISMATCH, "purchase of another product");
        }
        boolean repeated = !verified.add(purchase.getString("purchaseToken"));
        return ok(new JSONObject().put("provider_order_id", order.id).put("through_cargo", order.throughCargo)
                .put("product_id", order.productId).put("transaction_id", purchase.optString("orderId"))
                .put("real_amount", params.get("amount")).put("real_currency", params.get("currency_code")))
                .putOpt("reason", repeated ? "repeated" : null);
    }

    private JSONObject orderInfo(String orderId) throws Exception {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new Refused(ORDER_NOT_FOUND, "order not exist");
        }
        return ok(new JSONObject().put("provider_order_id", order.id).put("through_cargo", order.throughCargo)
                .put("product_id", order.productId));
    }

    private JSONObject exchangeCdkey(Map<String, String> params) throws Exception {
        String key = params.get("cdkey");
        if (!CDKEYS.contains(key)) {
            throw new Refused(CDKEY_NOT_FOUND, "cdkey not exist");
        }
        if (usedCdkeys.putIfAbsent(key, params.get("uid")) != null) {
            throw new Refused(CDKEY_USED, "cdkey already used");
        }
        return ok(new JSONObject().put("cdkey", key).put("uid", params.get("uid")).put("through_cargo", params.get("through_cargo")));
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("status", 1).put("data", data);
    }
}
