/*
 * Manages the login session held in the CGLoginSession object stored in a static field. It reopens
 * a stored session, checks it with the server, turns login and bind replies into session fields,
 * and clears the session when it is deactivated. Each server exchange goes through
 * RequestHelper.request with a parameter map, and the reply arrives in an OnRequestListener whose
 * onSuccess or onError picks the next state. Results reach the rest of the SDK through
 * CGAccountGlobalPresenter callbacks or, in the second authenticate overload, through the caller's
 * tryBind callback. Because currentSession is shared by every method that uses it, the order of
 * clear, setters, setState and save inside each success handler decides what is stored and what
 * listeners see. For social accounts, the third-party login is queried or ended through
 * CGDataControl.callApi.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CGSessionPresenter extends CGSessionContainer {

    /**
     * Simple class name, used as the tag on the report logs written in this class.
     */
    private static final String LOG_TAG =  CGSessionPresenter.class.getSimpleName();

    /**
     * Read once, when the class is initialised, from CGLoginSession.getInstance(). Every method
     * that uses it reads and changes this same object and returns early if it is null.
     */
    private static CGLoginSession currentSession = CGLoginSession.getInstance();

    /**
     * Parses the string into a new JSONObject, removes six credential and contact keys at the top
     * level, and serializes the result for logging. Nested objects keep their keys, and the
     * caller's string is left unchanged. Removing a key that is absent has no effect.
     */
    static String withoutSecrets(String json) {
        try {
            JSONObject copy = new JSONObject(json);
            copy.remove("session_key");
            copy.remove("sns_access_token");
            copy.remove("access_token");
            copy.remove("access_token_secret");
            copy.remove("auth_code");
            copy.remove("mobile");
            return copy.toString();
        } catch (JSONException e) {
            // Input that is not a JSON object gives an empty string instead of an exception. For
            // example, "" or "[1]" both return "", so the log line that uses it is still written,
            // just without payload text.
            return "";
        }
    }

    /**
     * Asks the server whether the stored session key is still valid, then sets the session to
     * Active or Opened and tells the global presenter. The account type is read into a final local
     * before the request, so both callbacks use the type as it was when the check started.
     */
    @Override
    protected void checkSessionToNet() {
        if (currentSession == null) {
            return;
        }
        // The check sends only the method name and the current session key; no account identity is
        // sent with it.
        Map<String, String> params = new HashMap<>();
        params.put("method", "check_session");
        params.put("session_key", currentSession.getSessionKey());
        final CGAccountType accountType = currentSession.getAccountType();

        RequestHelper.request(params, true, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {
                // The account type may be null at this point, so the ternary passes null event
                // params instead of dereferencing it.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .eventParams(accountType != null ? accountType.getSocialType() : null)
                        .logs("session check：" + response.toString())
                        .build());
                try {
                    // A reply with no fpid, or with an fpid different from the stored one, means
                    // the key no longer matches this account. The session is cleared and logout is
                    // called before any state is set. For example, stored "123" and reply "456"
                    // lead to clear then logout, and the handler returns.
                    if (!response.has("fpid") || !response.getString("fpid").equals(currentSession.getFpid())) {
                        currentSession.clear();
                        CGAccountGlobalPresenter.getInstance().logout();
                        return;
                    }
                    // Social accounts are Active only if the third-party side is also logged in.
                    // Other groups, and a null type, go straight to Active.
                    if(accountType != null && CGAccountType.Group.Social.equals(accountType.getGroup())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("social_type", accountType.getSocialType());
                        // The social module is reached by name through CGDataControl.callApi with
                        // a Bundle naming the social type. The result is cast and unboxed to
                        // boolean.
                        boolean islogin = (boolean) CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, bundle);
                        if(islogin) {
                            //检测到SDK登录和第三方登录都OK
                            currentSession.setState(CGSessionBase.State.Active);
                            // onOpenSession(true) reports a session that the server has confirmed.
                            CGAccountGlobalPresenter.getInstance().onOpenSession(true);
                        } else {
                            //第三方token失效，SDK登录OK，请引导用户登录第三方
                            currentSession.setState(CGSessionBase.State.Opened);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("checkSessionToNet")
                                    .eTag("check_session")
                                    .eventParams(accountType != null ? accountType.getSocialType() : null)
                                    .logs("Social session expired")
                                    .build());
                            CGAccountGlobalPresenter.getInstance().logout();
                        }
                    } else {
                        //检测到SDK登录OK
                        currentSession.setState(CGSessionBase.State.Active);
                        CGAccountGlobalPresenter.getInstance().onOpenSession(true);
                    }
                } catch (JSONException e) {
                    // A reply that cannot be read is handled like a failed check: the state drops
                    // to Opened, the session is cleared, and logout is called, in that order.
                    e.printStackTrace();
                    currentSession.setState(CGSessionBase.State.Opened);
                    currentSession.clear();
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("checkSessionToNet")
                        .eTag("check_session")
                        .errorCode(error.getErrCode())
                        .logs("session check error：" + error.toJsonString())
                        .build());
                // On a network or server error this handler sets Opened and calls logout, but it
                // does not call clear() itself.
                currentSession.setState(CGSessionBase.State.Opened);
                CGAccountGlobalPresenter.getInstance().logout();
            }
        });
    }

    /**
     * Ends the local session. It logs the user out of the social provider when the account is
     * social, wipes two stored keys, then clears the session. The per-account key is built from
     * the fpid before clear() runs; for example, fpid 123 gives 123_pgs_id, the same key that
     * authenticate saves.
     */
    @Override
    public void deActive() {
        if (currentSession == null) {
            return;
        }
        CGAccountType accountType = currentSession.getAccountType();
        // getAccountType() is dereferenced directly, so the session is expected to have an account
        // type when this runs.
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
        }

        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", currentSession.getFpid()));
        // conflict_pgs_id is a fixed key that is wiped for every account type.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "conflict_pgs_id");
        currentSession.clear();
    }

    /**
     * Reopens a stored session. An expiry of zero or less means there is no authenticated session:
     * the state is set to Opened and onOpenSession(false) is called without a network call.
     */
    @Override
    protected void open() {
        if (currentSession == null) {
            return;
        }
        if (currentSession.getExpireOn() <= 0) {
            currentSession.setState(CGSessionBase.State.Opened);
            CGAccountGlobalPresenter.getInstance().onOpenSession(false);
            return;
        }

        // With session checking enabled, the result arrives later through checkSessionToNet.
        // Otherwise the stored isActive() flag is reported at once, with no server round trip and
        // no comparison of the expiry against the clock.
        if (CGAccountGlobalPresenter.getInstance().isEnableCheckSession()) {
            checkSessionToNet();
        } else {
            CGAccountGlobalPresenter.getInstance().onOpenSession(currentSession.isActive());
        }
    }

    /**
     * Sends a login or bind request, applies the reply to the shared session, and notifies
     * CGAccountGlobalPresenter. Whether this is a login or a bind is taken from the session state
     * before the request: an Active session means a bind onto the current account. The caller's
     * parameters map is changed (bi_data is added) and later read again for the social, email and
     * mobile fields.
     */
    @Override
    protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters) {
        if (currentSession == null) {
            return;
        }
        try {
            // The BI properties are reached by class name through reflection. Any exception is
            // printed, and the request is then sent without bi_data.
            JsonObject object = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (object != null) {
                parameters.put("bi_data", object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both values are captured before the request because the reply is compared against the
        // account as it was before. They drive the bind-conflict check and the choice between
        // login and bind callbacks.
        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {
                // The JSON copy of the request parameters keeps everything except access_token.
                // Removing the key affects only the copy, not the caller's map, which is read
                // again below.
                JSONObject paramJsonObj = new JSONObject(parameters);
                // keep the platform token out of the reported log
                paramJsonObj.remove("access_token");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(paramJsonObj.toString())
                        .currentState("success")
                        .logs("[caltanix] login:"+withoutSecrets(response.toString()))
                        .build());
                try {
                    // Bind conflict: the session was Active and the server returned a different
                    // fpid, so the linked account belongs to another user. For example, oldFpid
                    // "100" and reply "200" take this path and leave the session untouched. A
                    // reply without fpid falls through to the normal path, where getString("fpid")
                    // throws into the JSONException handler.
                    if (oldStateIsActive && response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {
                        //绑定不一致
                        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("social_type", accountType.getSocialType());
                            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                        }
                        // The extra holds the platform_id that was tried and the fpid it is
                        // already bound to, serialized as a JSON object string into the error.
                        JSONObject extra = new JSONObject();
                        if (parameters.containsKey("platform_id")){
                            extra.put("platform_id", parameters.get("platform_id"));
                        }
                        if (!TextUtils.isEmpty(response.getString("fpid"))) {
                            extra.put("bound_id", response.getString("fpid"));
                        }
                        CGError cgError;
                        // Facebook, Naver and Google have their own codes. Every other type,
                        // including other social types such as Twitter, gets the generic
                        // AccountBoundToOther.
                        switch (accountType) {
                            case Facebook:
                                cgError = CGError.FacebookAccountBoundToOther;
                                break;
                            case Naver:
                                cgError = CGError.NaverAccountBoundToOther;
                                break;
                            case Google:
                                cgError = CGError.GoogleAccountBoundToOther;
                                break;
                            default:
                                cgError = CGError.AccountBoundToOther;
                        }
                        cgError.setExtra(extra.toString());
                        CGAccountGlobalPresenter.getInstance().onBindAccountError(cgError);
                        return;
                    } else {
                        // When there is no conflict, the session is cleared before the reply is
                        // written, so every field set below comes from this request or its reply.
                        currentSession.clear();
                    }

                    // Fields are filled by account group. Social and mobile take them from the
                    // request parameters, email from the email parameter, and platform and express
                    // from the reply. platformId is set only for social (from social_type) and
                    // email (the literal "email"); other groups pass null to the user update
                    // below.
                    currentSession.setAccountType(accountType);
                    String platformId = null;
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        currentSession.setSnsId(parameters.get("platform_id"));
                        currentSession.setSnsPlatform(accountType.name());
                        currentSession.setSnsName(parameters.get("platform_name"));
                        currentSession.setSnsAccessToken(parameters.get("access_token"));
                        currentSession.setEmail(parameters.get("platform_email"));
                        platformId = parameters.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        currentSession.setEmail(parameters.get("email"));
                        platformId = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Platform) || accountType.getGroup().equals(CGAccountType.Group.Express)) {
                        // An email from the reply is taken only if it is present, not JSON null,
                        // and passes LibStringUtil.isEmail. Mobile and csc are taken only when not
                        // empty.
                        if (response.has("email") && !response.isNull("email") && LibStringUtil.isEmail(response.getString("email"))) {
                            currentSession.setEmail(response.getString("email"));
                        }
                        if (response.has("mobile") && !TextUtils.isEmpty(response.getString("mobile"))) {
                            currentSession.setMobile(response.getString("mobile"));
                        }
                        if(response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                            currentSession.setCsc(response.getString("csc"));
                        }
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                        currentSession.setMobile(parameters.get("mobile"));
                        currentSession.setCsc(parameters.get("csc"));
                    }
                    // fpid, session_key and session_expire_in are required. If one is missing, a
                    // JSONException is thrown and reported as FailedToParseAccountResponse in the
                    // handler below.
                    String fpid = response.getString("fpid");
                    currentSession.setFpid(fpid);
                    ContextConstantUtils.getCurrentUser().setUid(fpid);
                    currentSession.setSessionKey(response.getString("session_key"));
                    // The expiry is stored as an absolute time in seconds: the current
                    // milliseconds divided by 1000, plus the lifetime in the reply. For example,
                    // 2,000,500 ms and session_expire_in 3600 give 2000 + 3600 = 5600, which is
                    // the positive value that open() later tests.
                    currentSession.setExpireOn(System.currentTimeMillis() / 1000 + response.getLong("session_expire_in"));
                    // setState comes before save(), so the stored copy already carries the Active
                    // state.
                    currentSession.setState(CGSessionBase.State.Active);
                    // account_email follows the reply. It is saved when present and not null, and
                    // wiped otherwise, so an earlier account's address does not stay in storage.
                    if (response.has("email") && !response.isNull("email")) {
                        //保存 账号的email
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                    }
                    currentSession.save();
                    //sessionid
                    String sessionId = response.optString("bi_session_id");
                    if (!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                        try {
                            // createSessionId is private, so it is called by reflection. Any
                            // failure is printed and the login carries on. The getter then logs
                            // whatever session id is current.
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    // Each platform id containing google-pgs: is stored under <fpid>_pgs_id with
                    // the prefix removed. For example, fpid 123 and id google-pgs:abc save the
                    // value abc under 123_pgs_id. If there are several such ids, the last one
                    // wins.
                    if (response.has("platform_ids")) {
                        JSONArray platformIds = response.getJSONArray("platform_ids");
                        int size = platformIds.length();
                        for (int i = 0; i < size; i++) {
                            String id = platformIds.getString(i);
                            if (id.contains("google-pgs:")) {
                                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),
                                        String.format("%s_pgs_id", currentSession.getFpid()),
                                        id.replace("google-pgs:", ""));
                            }
                        }
                    }
                    // A missing created_ts or a value of "0" skips the user update. The value is
                    // parsed as base 10 and multiplied by 1000 before it is stored with the fpid;
                    // for example, "1700" becomes 1700000.
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        ContextConstantUtils.getCurrentUser().update(platformId, currentSession.getSnsId(), currentSession.getEmail(), response.getString("created_ts"));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fpid", currentSession.getFpid());
                        jsonObject.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("created_ts:" + jsonObject.toString())
                                .build());
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", jsonObject.toString());
                    }
                    // is_new sets the event tag (with IS_CHINA appended) and the isNewUser flag
                    // that the guest-first branch uses below. Only new users are reported to
                    // CGDataControl.logNewUser.
                    boolean isNewUser = false;
                    if (response.has("is_new") && response.getBoolean("is_new")) {
                        isNewUser = true;
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("new_user")
                                .eTag("new_user"+ ContextConstantUtils.IS_CHINA)
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("new_user fpid" + fpid)
                                .build());

                        CGDataControl.logNewUser(fpid);
                    }else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("new_user")
                                .eTag("not_new_user"+ ContextConstantUtils.IS_CHINA)
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("not new_user fpid" + fpid)
                                .build());
                    }
                    // An Active session before the request means a bind. If bindNeedLoginCallback
                    // is set (the guest-first branch below sets it before calling bind), the
                    // caller gets a login success instead and the flag is reset. Otherwise
                    // onBindAccountSuccess is called.
                    if(oldStateIsActive) {
                        if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.d)
                                    .methodName("authenticate")
                                    .eTag("account-login-pgs-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("bindNeedLoginCallback onLoginSuccess:"+ withoutSecrets(currentSession.toJsonString()))
                                    .build());
                            CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
                            CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                            // Returning here skips the cg_code handling at the end of the handler.
                            return;
                        } else {
                            CGAccountGlobalPresenter.getInstance().onBindAccountSuccess(currentSession);
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("login success session:" + withoutSecrets(currentSession.toJsonString()))
                                .build());
                        // needGuestFirst is reset before branching, so a later pass through this
                        // branch finds it false. A new user is bound to Googlepgs with the
                        // login-callback flag set; an existing user logs in with PGS first. In
                        // both cases onLoginSuccess is left to that follow-up flow, and cg_code
                        // handling is skipped.
                        if(CGAccountGlobalPresenter.getInstance().needGuestFirst){
                            CGAccountGlobalPresenter.getInstance().needGuestFirst = false;
                            if (isNewUser) { //新用户, 升级到PGS
                                CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = true;
                                CGAccountGlobalPresenter.getInstance().bind(CGAccountType.Googlepgs);
                            }else { //不是新用户, 直接登录PGS
                                CGAccountGlobalPresenter.getInstance().jumpPGSFirst = true;
                                CGAccountGlobalPresenter.getInstance().loginWithPGSPrior();
                            }
                            return;
                        }
                        // A plain login with no guest-first step is reported here.
                        CGAccountGlobalPresenter.getInstance().onLoginSuccess(currentSession);
                    }
                    // A cg_code in the reply starts auto-login with the first platform id
                    // containing cgid:, prefix removed, or null if there is none. For example,
                    // ["google-pgs:x","cgid:42"] gives cgid "42". The reply must then also carry
                    // platform_ids, otherwise getJSONArray throws into the handler below.
                    if (response.has("cg_code")) {
                        String cgCode = response.getString("cg_code");
                        JSONArray platformIds = response.getJSONArray("platform_ids");
                        int size = platformIds.length();
                        String cgid = null;
                        for (int i = 0; i < size; i++) {
                            String id = platformIds.getString(i);
                            if (id.contains("cgid:")) {
                                cgid = id.replace("cgid:", "");
                                break;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cgCode, fpid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are routed like onError: a fresh login gets onLoginError. A
                    // bind gets onLoginError with the flag reset when bindNeedLoginCallback is
                    // set, and onBindAccountError otherwise.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .logs("onLoginError error ："+e.getMessage())
                            .build());
                    if (!oldStateIsActive) { //正常登录
                        CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                    } else {//绑定回退到登录
                        if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) { //升级PGS账号回退到登录的流程,使用此回调
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                    .methodName("authenticate")
                                    .eTag("account-login-pgs-callback")
                                    .eventParams(accountType.getSocialType())
                                    .logs("bindNeedLoginCallback onLoginError error ："+e.getMessage())
                                    .build());
                            CGAccountGlobalPresenter.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                            CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                        } else {
                            CGAccountGlobalPresenter.getInstance().onBindAccountError(CGError.FailedToParseAccountResponse);
                        }
                    }
                }
            }

            @Override
            public void onError(CGError error) {
                // The error callback is chosen from the pre-request state, as on the success path.
                // Only the bindNeedLoginCallback branch returns early.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .logs("login error:" + error.toJsonString())
                        .build());
                if (!oldStateIsActive) { //正常登录
                    CGAccountGlobalPresenter.getInstance().onLoginError(error);
                } else {//绑定回退到登录
                    if (CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback) { //升级PGS账号回退到登录的流程,使用此回调
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                                .methodName("authenticate")
                                .eTag("account-login-pgs-callback")
                                .eventParams(accountType.getSocialType())
                                .logs("bindNeedLoginCallback onLoginError error ："+error.toJsonString())
                                .build());
                        CGAccountGlobalPresenter.getInstance().onLoginError(error);
                        CGAccountGlobalPresenter.getInstance().bindNeedLoginCallback = false;
                        return;
                    } else {
                        CGAccountGlobalPresenter.getInstance().onBindAccountError(error);
                    }
                }
                // A Google login rejected with InvalidPlatformToken also logs the account out
                // through CGAccount. This runs after the error callback and does not run when the
                // bindNeedLoginCallback branch has already returned.
                if(CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() && CGAccountType.Google.equals(accountType)) {
                    CGAccount.getInstance().logout();
                }
            }
        });
    }

    /**
     * Reports through the caller's tryBind callback instead of the presenter's login and bind
     * callbacks. The caller states login or bind with isLogin instead of relying on the old
     * session state. With isLogin false it runs the same fpid conflict check as a bind; with
     * isLogin true the current user and session are reset before the reply is applied.
     * bindCallback is called on each success and failure path.
     */
    @Override
    protected void authenticate(final CGAccountType accountType, final Map<String, String> parameters, final CGAccount.tryBind bindCallback, final boolean isLogin) {
        if (currentSession == null) {
            return;
        }
        // These values are captured before the request for the conflict check in the success
        // handler.
        final boolean oldStateIsActive = currentSession.isActive();
        final String oldFpid = currentSession.getFpid();
        try {
            JsonObject object = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getBiProperties", null);
            if (object != null) {
                parameters.put("bi_data", object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("[caltanix] login:"+withoutSecrets(response.toString()))
                        .build());
                try {
                    // For a bind, a conflict is an Active session before the request plus a
                    // different fpid in the reply. Any other reply clears the session and goes on
                    // like a login.
                    if(!isLogin) {
                        if (oldStateIsActive && response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {
                            //绑定不一致
                            if (accountType.getGroup().equals(CGAccountType.Group.Social) && bindCallback == null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("social_type", accountType.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);
                            }
                            // Unlike the first overload, the extra here is the bare platform_id
                            // string, or null when it is absent, not a JSON object.
                            String platForm = parameters.containsKey("platform_id") ? parameters.get("platform_id") : null;
                            CGError cgError;
                            // Facebook, Naver, Google and Twitter have their own codes here; all
                            // other types get AccountBoundToOther.
                            switch (accountType) {
                                case Facebook:
                                    cgError = CGError.FacebookAccountBoundToOther;
                                    break;
                                case Naver:
                                    cgError = CGError.NaverAccountBoundToOther;
                                    break;
                                case Google:
                                    cgError = CGError.GoogleAccountBoundToOther;
                                    break;
                                case Twitter:
                                    cgError = CGError.TwitterAccountBoundToOther;
                                    break;
                                default:
                                    cgError = CGError.AccountBoundToOther;
                            }
                            cgError.setExtra(platForm);
                            // The fpid the account is already bound to is written back into the
                            // caller's parameters map, where anyone holding the map can read it
                            // after tryBindError.
                            String fpid = response.getString("fpid");
                            if(fpid != null) {
                                parameters.put("fpid", fpid);
                            } else {
                                parameters.put("fpid", "");
                            }
                            bindCallback.tryBindError(cgError);
                            return;
                        } else {
                            currentSession.clear();
                        }
                    } else {
                        //登录
                        if(ContextConstantUtils.getCurrentUser() != null) {
                            // For an explicit login, the current user is reset and a user logout
                            // is logged before clear(). Both happen before setUid gives the user
                            // the new fpid below.
                            ContextConstantUtils.getCurrentUser().reset();
                        }
                        CGDataControl.logUserLogout();
                        currentSession.clear();
                    }

                    // The group handling follows the first overload with two differences: the
                    // Platform group is not handled here, and mobile from the reply is taken
                    // whenever it is not JSON null, even if it is empty.
                    currentSession.setAccountType(accountType);
                    String platformId = null;
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        currentSession.setSnsId(parameters.get("platform_id"));
                        currentSession.setSnsPlatform(accountType.name());
                        currentSession.setSnsName(parameters.get("platform_name"));
                        currentSession.setSnsAccessToken(parameters.get("access_token"));
                        currentSession.setEmail(parameters.get("platform_email"));
                        platformId = parameters.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        currentSession.setEmail(parameters.get("email"));
                        platformId = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                        //和登录不一样
                        if (response.has("email") && !response.isNull("email") && LibStringUtil.isEmail(response.getString("email"))) {
                            currentSession.setEmail(response.getString("email"));
                        }
                        if (response.has("mobile") && !response.isNull("mobile")) {
                            currentSession.setMobile(response.getString("mobile"));
                        }
                        if(response.has("csc") && !TextUtils.isEmpty(response.getString("csc"))) {
                            currentSession.setCsc(response.getString("csc"));
                        }
                    }  else if (accountType.getGroup().equals(CGAccountType.Group.Mobile)) {
                        currentSession.setMobile(parameters.get("mobile"));
                        currentSession.setCsc(parameters.get("csc"));
                    }
                    // fpid, session_key and session_expire_in are required here too. The expiry is
                    // computed as current seconds plus the reply lifetime, and setState runs
                    // before save().
                    String fpid = response.getString("fpid");
                    currentSession.setFpid(fpid);
                    ContextConstantUtils.getCurrentUser().setUid(fpid);
                    currentSession.setSessionKey(response.getString("session_key"));
                    currentSession.setExpireOn(System.currentTimeMillis() / 1000 + response.getLong("session_expire_in"));
                    currentSession.setState(CGSessionBase.State.Active);
                    // As in the first overload, account_email is saved when the reply has a
                    // non-null email and wiped otherwise.
                    if (response.has("email") && !response.isNull("email")) {
                        //保存 账号的email
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "account_email", response.getString("email"));
                    } else {
                        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "account_email");
                    }
                    currentSession.save();
                    //sessionid
                    String sessionId = response.optString("bi_session_id");
                    // A missing bi_session_id and the text "null" are both skipped.
                    // createSessionId is called by reflection, and its failures are only printed.
                    if(!TextUtils.isEmpty(sessionId) && !sessionId.equals("null")) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:"+ CGSDKBiSession.getSessionId());
                    }
                    // created_ts is handled as in the first overload: skipped when absent or "0",
                    // otherwise stored with the fpid after being multiplied by 1000.
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        ContextConstantUtils.getCurrentUser().update(platformId, currentSession.getSnsId(), currentSession.getEmail(), response.getString("created_ts"));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fpid", currentSession.getFpid());
                        jsonObject.put("created_ts", Long.parseLong(response.getString("created_ts"), 10) * 1000);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("created_ts:" + jsonObject.toString())
                                .build());
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "created_ts", jsonObject.toString());
                    }
                    // is_new only picks the log text and the logNewUser call. This overload has no
                    // guest-first or PGS follow-up.
                    if (response.has("is_new") && response.getBoolean("is_new")) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-bind-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("new_user fpid :" + fpid)
                                .build());
                        CGDataControl.logNewUser(fpid);
                    }else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-bind-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("not new_user fpid :" + fpid)
                                .build());
                    }
                    // Success is reported before cg_code handling. Unlike the first overload, this
                    // path does not scan platform_ids for google-pgs: entries.
                    bindCallback.tryBindSuccess(currentSession);
                    // With cg_code, cgid auto-login uses the first platform id containing cgid:,
                    // as in the first overload, and again requires platform_ids in the reply.
                    if (response.has("cg_code")) {
                        String cgCode = response.getString("cg_code");
                        JSONArray platformIds = response.getJSONArray("platform_ids");
                        int size = platformIds.length();
                        String cgid = null;
                        for (int i = 0; i < size; i++) {
                            String id = platformIds.getString(i);
                            if (id.contains("cgid:")) {
                                cgid = id.replace("cgid:", "");
                                break;
                            }
                        }
                        CGAccountGlobalPresenter.getInstance().onCgidAutoLogin(cgid, cgCode, fpid);
                    } else {
                        //非cgid账号情况，清除SDK 保存的CG-id数据
                        if (!CGAccountType.Cgid.equals(accountType)) {
                            CGIdHelper.getInstance().clearLocalCGidInfo();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures go only to the tryBind callback; no presenter callback is
                    // called on this path.
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("onLoginError error  =" + e.getMessage())
                            .build());
                    bindCallback.tryBindError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(error.getErrCode())
                        .logs("login error:" + error.toJsonString())
                        .build());
                // The error goes to the callback first. A Google InvalidPlatformToken then also
                // triggers the presenter's logout.
                bindCallback.tryBindError(error);
                if(CGError.InvalidPlatformToken.getErrCode() == error.getErrCode() && CGAccountType.Google.equals(accountType)) {
                    CGAccountGlobalPresenter.getInstance().logout();
                }
            }
        });
    }

    @Override
    protected void toJsonString() {

    }

    /**
     * Updates the session's email and display name from a social profile, but only when the
     * account's social platform and the profile uid, joined as platform:uid, equal the stored sns
     * id. For example, platform "p" and uid "9" must match getSnsId() "p:9". The setters run
     * without a save() call here.
     */
    @Override
    protected void socialUserInfoUpdate(JSONObject userInfo) {
        if (currentSession == null) {
            return;
        }
        CGAccountType accountType = currentSession.getAccountType();

        // The account type is dereferenced without a null check, so the session is expected to
        // have one.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .eventParams(accountType.getSocialType())
                .currentState("success")
                .logs("Social Login Success user.toJson = " + withoutSecrets(userInfo.toString()))
                .build());
        try {
            // A profile without uid throws here, so nothing is changed and the error is only
            // logged.
            String snsId1 = String.format("%s:%s", accountType.getSocialPlatform(), userInfo.getString("uid"));
            if (snsId1.equals(currentSession.getSnsId())) {
                if (userInfo.has("email")) {
                    currentSession.setEmail(userInfo.getString("email"));
                }
                if (userInfo.has("name")) {
                    currentSession.setSnsName(userInfo.getString("name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("login")
                    .eTag("account-login-callback")
                    .eventParams(accountType.getSocialType())
                    .errorCode(CGError.ErrorUnspecific.getErrCode())
                    .logs("Social Login error ："+e.getMessage())
                    .build());
        }
    }

    /**
     * Sends a request linking a game player id to the fpid of CGLoginSession.getInstance(). Both
     * outcomes are only logged, and no session state changes. A null or empty name or email is
     * sent as an empty string; player_id is sent as given.
     */
    @Override
    protected void updateGooglePGS(String playerId, String playerName, String playerEmail) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login")
                .eTag("account-login-callback")
                .errorCode(CGError.ErrorUnspecific.getErrCode())
                .logs("Social updateGooglePGS  playerId： "+playerId)
                .build());
        Map<String, String> parameters = new HashMap<>();
        parameters.put("method", "bindGooglePgs");
        parameters.put("game_id", ContextConstantUtils.getGameId());
        parameters.put("player_id", playerId);
        parameters.put("platform_name",(TextUtils.isEmpty(playerName) ? "" : playerName));
        parameters.put("platform_email",(TextUtils.isEmpty(playerEmail) ? "" : playerEmail));
        parameters.put("fpid", CGLoginSession.getInstance().getFpid());

         // A JSON copy of the parameters is taken once and reused as the event params in both
         // callback logs.
         JSONObject oneFriendsJsonObj = new JSONObject(parameters);
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(oneFriendsJsonObj.toString())
                        .logs("Social updateGooglePGS  onSuccess： "+response.toString())
                        .build());
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(oneFriendsJsonObj.toString())
                        .errorCode(CGError.ErrorUnspecific.getErrCode())
                        .logs("Social updateGooglePGS  onError： "+error.toJsonString())
                        .build());
            }
        });
    }

}
