// Plain stand-in for the publisher's passport (accounts and sessions of a game's players, not rebuilt): answers the
// account requests of the SDK, POSTed form-encoded to /client_api.php (the session check to /server_api.php) and named
// by their "service_name", signed "FP <game_id>:<hex HMAC-SHA256 of the sorted k=v&... params, keyed with the game
// key>". It answers {"status":1,"data":{...}} or {"status":0,"error":code,"msg":...} (codes as the SDK's CGError
// names them). Accounts and sessions live in memory. Each service is one entry in `services`.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassportEndpoints implements BackendStandIn.Endpoints {
    /** How long a session lasts: the SDK takes it as "session_expire_in" (seconds). */
    static final long SESSION_SECONDS = 30L * 24 * 3600;

    /** A request the passport refuses, with the code the SDK reads. */
    static class Refused extends Exception {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Service {
        JSONObject answer(String gameId, Map<String, String> params) throws Exception;
    }

    static class Account {
        final String fpid;
        final String gameId;
        final long createdTs = System.currentTimeMillis() / 1000;
        final List<String> platformIds = new ArrayList<>();
        String email;
        String mobile;

        Account(String fpid, String gameId) {
            this.fpid = fpid;
            this.gameId = gameId;
        }
    }

    static class Session {
        final String key = UUID.randomUUID().toString().replace("-", "");
        final Account account;
        final long expiresAt = System.currentTimeMillis() / 1000 + SESSION_SECONDS;

        Session(Account account) {
            this.account = account;
        }
    }

    private final AtomicLong nextFpid = new AtomicLong(10000001);
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The express account of each device: "game_id:guid" to fpid. */
    final Map<String, String> devices = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Service> services = new HashMap<>(Map.of(
            "express_signin", this::expressSignin,
            "check_session", this::checkSession,
            "get_account_info", this::getAccountInfo));

    /** How long an applied account removal waits before the account is deleted. */
    static final int REMOVAL_DAYS = 30;
    /** The accounts whose removal is applied: fpid to the time of the application (seconds). */
    final Map<String, Long> removals = new ConcurrentHashMap<>();
    /** The age phase the game reported for each account and whether it has the consent it needs: fpid to {phase, consent}. */
    final Map<String, int[]> ages = new ConcurrentHashMap<>();

    {
        services.put("removeUser", this::removeUser);
        services.put("cancelRemove", this::cancelRemove);
        services.put("reporting_age", this::reportingAge);
        services.put("send_accredit_email", this::sendAccreditEmail);
    }

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if (!path.equals("/client_api.php") && !path.equals("/server_api.php")) {
            return false;
        }
        Map<String, String> form = BackendStandIn.parseForm(body);
        String gameId = form.get("game_id");
        String gameKey = BackendStandIn.GAME_KEYS.get(gameId);
        Service service = services.get(form.get("service_name"));
        JSONObject answer;
        try {
            if (gameKey == null) {
                throw new Refused(1103, "Incorrect game ID");
            }
            if (!sign(form, gameId, gameKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refused(1101, "Signature incorrect");
            }
            if (service == null) {
                return false;
            }
            answer = new JSONObject().put("status", 1).put("data", service.answer(gameId, form));
        } catch (Refused refused) {
            answer = new JSONObject().put("status", 0).put("error", refused.code).put("msg", refused.getMessage());
        }
        BackendStandIn.sendJson(exchange, answer);
        return true;
    }

    /** The one account of a device (its guid), made at its first sign-in; a new session each time. */
    private JSONObject expressSignin(String gameId, Map<String, String> params) throws Exception {
        String guid = params.get("guid");
        if (guid == null || guid.isEmpty()) {
            throw new Refused(1106, "Invalid GUID");
        }
        String fpid = devices.get(gameId + ":" + guid);
        boolean isNew = fpid == null;
        if (isNew) {
            Account account = new Account(String.valueOf(nextFpid.getAndIncrement()), gameId);
            accounts.put(account.fpid, account);
            devices.put(gameId + ":" + guid, account.fpid);
            fpid = account.fpid;
        }
        return signedIn(accounts.get(fpid), isNew);
    }

    /** Opens a session of the account and answers it as every sign-in does. */
    JSONObject signedIn(Account account, boolean isNew) throws Exception {
        Session session = new Session(account);
        sessions.put(session.key, session);
        return accountData(account).put("session_key", session.key).put("session_expire_in", SESSION_SECONDS)
                .put("created_ts", account.createdTs).put("is_new", isNew);
    }

    private JSONObject checkSession(String gameId, Map<String, String> params) throws Exception {
        String key = params.get("session_key");
        if (key == null || key.isEmpty()) {
            throw new Refused(1127, "Session is empty");
        }
        Session session = sessions.get(key);
        if (session == null) {
            throw new Refused(1128, "Session not found");
        }
        if (!session.account.gameId.equals(gameId)) {
            throw new Refused(1130, "Session and current game ID mismatch");
        }
        if (System.currentTimeMillis() / 1000 >= session.expiresAt) {
            sessions.remove(key);
            throw new Refused(1129, "Session expired");
        }
        return new JSONObject().put("fpid", session.account.fpid).put("session_expire_in", session.expiresAt - System.currentTimeMillis() / 1000);
    }

    private JSONObject getAccountInfo(String gameId, Map<String, String> params) throws Exception {
        String fpid = params.get("fpid");
        if (fpid == null || fpid.isEmpty()) {
            throw new Refused(1122, "Empty FPID");
        }
        Account account = accounts.get(fpid);
        if (account == null || !account.gameId.equals(gameId)) {
            throw new Refused(1118, "Account not found");
        }
        JSONObject data = accountData(account).put("remove_user_global", removal(account.fpid));
        int[] age = ages.get(account.fpid);
        return age == null ? data : data.put("compliance", new JSONObject().put("age_phase", age[0]).put("consent_status", age[1]));
    }

    /** Applies the removal of the account: it is deleted after REMOVAL_DAYS unless the player cancels. */
    private JSONObject removeUser(String gameId, Map<String, String> params) throws Exception {
        Account account = account(gameId, params.get("fpid"));
        if (params.get("email") == null || !params.get("email").contains("@")) {
            throw new Refused(1104, "Invalid email or mobile");
        }
        removals.putIfAbsent(account.fpid, System.currentTimeMillis() / 1000);
        return new JSONObject().put("fpid", account.fpid).put("remove_user_global", removal(account.fpid));
    }

    private JSONObject cancelRemove(String gameId, Map<String, String> params) throws Exception {
        Account account = account(gameId, params.get("fpid"));
        if (removals.remove(account.fpid) == null) {
            throw new Refused(3803, "The current account status is not being deleted");
        }
        return new JSONObject().put("fpid", account.fpid).put("remove_status_code", 0).put("remove_status_code_general", 0);
    }

    /** The removal state get_account_info and removeUser answer: code and code_general 0 normal, 1 removal applied. */
    private JSONObject removal(String fpid) throws Exception {
        Long applied = removals.get(fpid);
        if (applied == null) {
            return new JSONObject().put("code", 0).put("code_general", 0);
        }
        long deleteAt = applied + REMOVAL_DAYS * 24 * 3600L;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("code", 1).put("code_general", 1)
                .put("application_time", utc.format(new Date(applied * 1000))).put("delete_time", utc.format(new Date(deleteAt * 1000)))
                .put("surplus_time", (deleteAt - System.currentTimeMillis() / 1000 + 24 * 3600 - 1) / (24 * 3600)).put("delay_time", REMOVAL_DAYS);
    }

    /** The age phase the game reports (1 a child, who needs a guardian's consent); reported once. */
    private JSONObject reportingAge(String gameId, Map<String, String> params) throws Exception {
        Account account = account(gameId, params.get("fpid"));
        int phase = Integer.parseInt(params.get("age"));
        ages.putIfAbsent(account.fpid, new int[]{phase, phase == 1 ? 0 : 1});
        int[] age = ages.get(account.fpid);
        return new JSONObject().put("age_phase", age[0]).put("consent_status", age[1]);
    }

    /** Mails the guardian of a child without consent the link to give it. */
    private JSONObject sendAccreditEmail(String gameId, Map<String, String> params) throws Exception {
        Account account = account(gameId, params.get("fpid"));
        int[] age = ages.get(account.fpid);
        if (age == null || age[0] != 1 || age[1] != 0) {
            throw new Refused(1323, "Error Send Parents Auth Email Not Allowed");
        }
        return new JSONObject().put("fpid", account.fpid).put("guardian_email", params.get("guardian_email"));
    }

    private Account account(String gameId, String fpid) throws Refused {
        if (fpid == null || fpid.isEmpty()) {
            throw new Refused(1122, "Empty FPID");
        }
        Account account = accounts.get(fpid);
        if (account == null || !account.gameId.equals(gameId)) {
            throw new Refused(1118, "Account not found");
        }
        return account;
    }

    private static JSONObject accountData(Account account) throws Exception {
        JSONObject data = new JSONObject().put("fpid", account.fpid).put("platform_ids", new JSONArray(account.platformIds));
        if (account.email != null) {
            data.put("email", account.email);
        }
        if (account.mobile != null) {
            data.put("mobile", account.mobile);
        }
        return data;
    }

    /** The Authorization header the SDK's EncryptionUtils.makeSignatureV3 makes for these params. */
    static String sign(Map<String, String> params, String gameId, String gameKey) throws Exception {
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
