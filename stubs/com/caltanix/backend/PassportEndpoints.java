// Plain stand-in for the publisher's passport (accounts and sessions of a game's players, not rebuilt): answers the
// account requests of the SDK, POSTed form-encoded to /client_api.php (the session check to /server_api.php) and named
// by their "service_name", signed "FP <game_id>:<hex HMAC-SHA256 of the sorted k=v&... params, keyed with the game
// key>". It answers {"status":1,"data":{...}} or {"status":0,"error":code,"msg":...} (codes as the SDK's CGError
// names them). Accounts and sessions live in memory. Each service is one entry in `services`.
// The CGID server (cgid_sever_url of the account config: /api/check/code, /api/account/unread_message) is answered
// here too, as it shares the CGID codes with the passport's login_with_sns.
package com.caltanix.backend;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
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
        String csc;
        String password;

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
        emailAndMobileServices();
    }

    @Override
    public boolean answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        if (path.startsWith("/api/")) {
            return answerCgid(exchange, path, body);
        }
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

    // ------------------------------ email, mobile and CGID sign-up, sign-in, bind and reset ------------------------------

    /**
     * How long an SMS verification code lasts, and how long a number waits for the next one: the one minute of the
     * SDK's CGError.MultipleTimes ("Send multiple times with the same mobile phone number within 1 minute"), the only
     * time the SDK states for its codes (it names VerificationCodeExpired, 1156, without a time).
     */
    static final long CODE_SECONDS = 60;
    /** The passport's clock for the verification codes. */
    private static volatile Clock clock = Clock.systemUTC();

    /** Lets time pass for the verification codes, as a player who waits (a code expires, a number may have a new one). */
    public static void passTime(long seconds) {
        clock = Clock.offset(clock, Duration.ofSeconds(seconds));
    }

    /** An SMS code sent to a number ("csc mobile"), with the time it went out. */
    static class SentCode {
        final String code;
        final long sentAt = clock.millis() / 1000;

        SentCode(String code) {
            this.code = code;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    /** The last SMS code sent to each number, "csc mobile": what the player reads on his phone. */
    private static final Map<String, SentCode> smsCodes = new ConcurrentHashMap<>();
    /** The tokens captchaValidation gave for a checked code, to the number they are for. */
    private static final Map<String, String> mobileTokens = new ConcurrentHashMap<>();
    /** The last password reset mail sent to each email: its reset token. */
    private static final Map<String, String> resetMails = new ConcurrentHashMap<>();
    /** The CGID codes the CGID server gave, to the CGID they are for. */
    private static final Map<String, String> cgCodes = new ConcurrentHashMap<>();

    /** The last SMS verification code sent to this number (what the player reads on his phone); null when none. */
    public static String lastSmsCode(String csc, String mobile) {
        SentCode sent = smsCodes.get(csc + " " + mobile);
        return sent == null ? null : sent.code;
    }

    /** The reset token of the last password reset mail sent to this email; null when none. */
    public static String lastResetMail(String email) {
        return resetMails.get(email);
    }

    /** A new CGID code for this CGID player, as the CGID page gets it when the player signs in there. */
    public static String cgCode(String cgid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        cgCodes.put(code, cgid);
        return code;
    }

    private void emailAndMobileServices() {
        services.put("signup", this::signup);
        services.put("signin", this::signin);
        services.put("reset_password", this::resetPassword);
        services.put("sendSmsCode", this::sendSmsCode);
        services.put("captchaValidation", this::captchaValidation);
        services.put("resetPasswordMobile", this::resetPasswordMobile);
        services.put("countryCallingCode", this::countryCallingCode);
        services.put("login_with_sns", this::loginWithSns);
    }

    /** A new account with an email or a mobile (its code checked by captchaValidation), or, with an fpid, bound to it. */
    private JSONObject signup(String gameId, Map<String, String> params) throws Exception {
        String email = params.get("email");
        String mobile = params.get("mobile");
        String csc = params.get("csc");
        if (mobile != null) {
            if (!(csc + " " + mobile).equals(mobileTokens.remove(String.valueOf(params.get("token"))))) {
                throw new Refused(1159, "Token is invalid");
            }
            if (byMobile(gameId, csc, mobile) != null) {
                throw new Refused(1154, "The mobile number does not exist");
            }
        } else {
            if (email == null || email.isEmpty()) {
                throw new Refused(1104, "Invalid email or mobile");
            }
            if (byEmail(gameId, email) != null) {
                throw new Refused(1107, "Email has already been used");
            }
        }
        String fpid = params.get("fpid");
        Account account;
        if (fpid != null && !fpid.isEmpty()) {
            account = accounts.get(fpid);
            if (account == null || !account.gameId.equals(gameId)) {
                throw new Refused(1118, "Account not found");
            }
            if (mobile != null ? account.mobile != null : account.email != null) {
                throw new Refused(1109, "This account has already been bound");
            }
        } else {
            account = new Account(String.valueOf(nextFpid.getAndIncrement()), gameId);
            accounts.put(account.fpid, account);
        }
        if (mobile != null) {
            account.mobile = mobile;
            account.csc = csc;
        } else {
            account.email = email;
        }
        account.password = params.get("password");
        return signedIn(account, !account.fpid.equals(fpid));
    }

    /** Sign-in with email and password, or with mobile, calling code and password. */
    private JSONObject signin(String gameId, Map<String, String> params) throws Exception {
        String email = params.get("email");
        String mobile = params.get("mobile");
        Account account;
        if (mobile != null && !mobile.isEmpty()) {
            account = byMobile(gameId, params.get("csc"), mobile);
            if (account == null) {
                throw new Refused(1157, "Mobile number does not exist");
            }
        } else if (email != null && !email.isEmpty()) {
            account = byEmail(gameId, email);
            if (account == null) {
                throw new Refused(1110, "Unable to find email");
            }
        } else {
            throw new Refused(1104, "Invalid email or mobile");
        }
        if (account.password == null || !account.password.equals(params.get("password"))) {
            throw new Refused(1105, "Incorrect password");
        }
        return signedIn(account, false);
    }

    /** Mails the account of this email a password reset link (its token kept as the mail sent). */
    private JSONObject resetPassword(String gameId, Map<String, String> params) throws Exception {
        Account account = byEmail(gameId, params.get("email"));
        if (account == null) {
            throw new Refused(1110, "Unable to find email");
        }
        resetMails.put(account.email, UUID.randomUUID().toString().replace("-", ""));
        return new JSONObject().put("fpid", account.fpid);
    }

    /**
     * Sends a 6-digit code to the number, at most once a minute: type "0" (sign-up, bind) to a number of no account,
     * "1" (password reset) to the number of an account, as the SDK's SEND_SMS_CODE_TYPE_(UN)REGISTERED say.
     */
    private JSONObject sendSmsCode(String gameId, Map<String, String> params) throws Exception {
        String mobile = params.get("mobile");
        String csc = params.get("csc");
        if (mobile == null || mobile.isEmpty()) {
            throw new Refused(1161, "Mobile number is empty");
        }
        boolean registered = byMobile(gameId, csc, mobile) != null;
        if ("0".equals(params.get("type")) && registered) {
            throw new Refused(1154, "The mobile number does not exist");
        }
        if ("1".equals(params.get("type")) && !registered) {
            throw new Refused(1157, "Mobile number does not exist");
        }
        SentCode last = smsCodes.get(csc + " " + mobile);
        if (last != null && clock.millis() / 1000 - last.sentAt < CODE_SECONDS) {
            throw new Refused(1151, "Send multiple times with the same mobile phone number within 1 minute");
        }
        smsCodes.put(csc + " " + mobile, new SentCode(String.format("%06d", random.nextInt(1000000))));
        return new JSONObject().put("result", UUID.randomUUID().toString());
    }

    /** Checks the code sent to the number and gives the token that the sign-up, bind or reset then hands in. */
    private JSONObject captchaValidation(String gameId, Map<String, String> params) throws Exception {
        String number = params.get("csc") + " " + params.get("mobile");
        SentCode sent = smsCodes.get(number);
        if (sent == null || !sent.code.equals(params.get("code"))) {
            throw new Refused(1155, "Verification code failed");
        }
        if (clock.millis() / 1000 - sent.sentAt >= CODE_SECONDS) {
            throw new Refused(1156, "Verification code expired");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mobileTokens.put(token, number);
        return new JSONObject().put("token", token);
    }

    private JSONObject resetPasswordMobile(String gameId, Map<String, String> params) throws Exception {
        String mobile = params.get("mobile");
        String csc = params.get("csc");
        if (!(csc + " " + mobile).equals(mobileTokens.remove(String.valueOf(params.get("token"))))) {
            throw new Refused(1159, "Token is invalid");
        }
        Account account = byMobile(gameId, csc, mobile);
        if (account == null) {
            throw new Refused(1157, "Mobile number does not exist");
        }
        account.password = params.get("password");
        return new JSONObject().put("fpid", account.fpid);
    }

    private JSONObject countryCallingCode(String gameId, Map<String, String> params) throws Exception {
        JSONArray list = new JSONArray();
        String[][] countries = {{"United States", "1"}, {"United Kingdom", "44"}, {"France", "33"}, {"Germany", "49"},
                {"Japan", "81"}, {"Korea", "82"}};
        for (String[] country : countries) {
            list.put(new JSONObject().put("country_name", country[0]).put("csc", country[1]));
        }
        return new JSONObject().put("data", list);
    }

    /**
     * Sign-in with a CGID ("cgid:&lt;cgid&gt;", its CGID code as access token): the account the CGID is bound to, else,
     * with an fpid, that account bound to it, else a new one. The answer carries a new CGID code for the SDK's
     * /api/check/code.
     */
    private JSONObject loginWithSns(String gameId, Map<String, String> params) throws Exception {
        String platformId = params.get("platform_id");
        if (platformId == null || !platformId.contains(":")) {
            throw new Refused(1123, "Incorrect platform ID");
        }
        if (!platformId.startsWith("cgid:")) {
            throw new Refused(1132, "Platform type error");
        }
        String cgid = platformId.substring("cgid:".length());
        if (!cgid.equals(cgCodes.get(String.valueOf(params.get("access_token"))))) {
            throw new Refused(1133, "Platform token invalid");
        }
        Account account = accounts.values().stream()
                .filter(a -> a.gameId.equals(gameId) && a.platformIds.contains(platformId)).findFirst().orElse(null);
        boolean isNew = false;
        String fpid = params.get("fpid");
        if (account == null && fpid != null && !fpid.isEmpty()) {
            account = accounts.get(fpid);
            if (account == null || !account.gameId.equals(gameId)) {
                throw new Refused(1118, "Account not found");
            }
            account.platformIds.add(platformId);
        } else if (account == null) {
            account = new Account(String.valueOf(nextFpid.getAndIncrement()), gameId);
            account.platformIds.add(platformId);
            accounts.put(account.fpid, account);
            isNew = true;
        }
        return signedIn(account, isNew).put("cg_code", cgCode(cgid));
    }

    private Account byEmail(String gameId, String email) {
        return accounts.values().stream().filter(a -> a.gameId.equals(gameId) && a.email != null && a.email.equals(email))
                .findFirst().orElse(null);
    }

    private Account byMobile(String gameId, String csc, String mobile) {
        return accounts.values().stream()
                .filter(a -> a.gameId.equals(gameId) && a.mobile != null && a.mobile.equals(mobile) && a.csc.equals(csc))
                .findFirst().orElse(null);
    }

    /**
     * The CGID server: /api/check/code {cg_code, cg_social_id} answers the CGID's profile when the code is one it gave
     * for that CGID, /api/account/unread_message {cgid} its unread messages (none here). Signed as the passport.
     */
    private boolean answerCgid(HttpExchange exchange, String path, String body) throws Exception {
        if (!path.equals("/api/check/code") && !path.equals("/api/account/unread_message")) {
            return false;
        }
        Map<String, String> form = BackendStandIn.parseForm(body);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String gameId = auth.replaceAll("^FP (\\w+):.*$", "$1");
        String gameKey = BackendStandIn.GAME_KEYS.get(gameId);
        JSONObject answer;
        if (gameKey == null || !sign(form, gameId, gameKey).equals(auth)) {
            answer = cgidRefused(1101, "Signature incorrect");
        } else if (path.equals("/api/check/code")) {
            String cgid = form.get("cg_social_id");
            answer = cgid != null && cgid.equals(cgCodes.get(String.valueOf(form.get("cg_code"))))
                    ? new JSONObject().put("status", "1").put("data", new JSONObject().put("cgid_info", new JSONObject()
                    .put("cgid", cgid).put("cg_name", "CG " + cgid).put("avatar_id", "1").put("background_id", "1").put("is_vip", false)))
                    : cgidRefused(1352, "The code is invalid");
        } else {
            answer = cgCodes.containsValue(String.valueOf(form.get("cgid")))
                    ? new JSONObject().put("status", "1").put("data", new JSONObject().put("cgid", form.get("cgid")).put("unread_count", 0))
                    : cgidRefused(1118, "Account not found");
        }
        BackendStandIn.sendJson(exchange, answer);
        return true;
    }

    /** A refusal of the CGID server, in the shape of the SDK's CGIDRequest.getErrorJson. */
    private static JSONObject cgidRefused(int code, String msg) throws Exception {
        return new JSONObject().put("status", "0").put("data", new JSONObject().put("code", code).put("msg", msg));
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
