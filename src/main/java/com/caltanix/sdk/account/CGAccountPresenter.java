/*
 * Runs the account operations of the global SDK: login, binding, try-bind-else-login, account-info
 * lookup, and the password, SMS and captcha requests. Each operation builds a string parameter map
 * and then either sends it through RequestHelper or passes it to cgSessionContainer.authenticate.
 * Outcomes go back to the CGAccountGlobalPresenter given to the constructor. Social flows first
 * get a user profile from CGDataControl.loginSocial and turn it into request parameters with
 * getSocialMap. Success paths usually end in checkSocialInfo and bindSocialInfo, which fetch
 * get_account_info and rebuild CGDataControl's bound-platform list in bindSocialSuccess. Session
 * data is read from the CGLoginSession singleton at the moment each callback runs.
 */
package com.caltanix.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.ageinfo.CGAccountAgeManager;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only three pieces of mutable state of its own: the listener in mCallback, the profile in
 * mSocialUserProfile and the session container. Everything about the logged-in user is read
 * through getSession(). Every result is pushed to cgAccount rather than returned.
 */
public class CGAccountPresenter implements GlobalIPresenter {

    /**
     * Set through setAccountInfoCallback. It is read only in bindSocialInfo, and only after a
     * successful get_account_info when isCallback is false. getAccountInfo reports to its own
     * argument instead.
     */
    public CGAccount.AccountInfoCallback mCallback;
    /**
     * Created once in the constructor as a CGSessionPresenter. Every authenticate, open, deActive
     * and profile-update call in this class goes through this one instance.
     */
    public CGSessionContainer cgSessionContainer;
    /**
     * Receives all login, bind, bind-or-login, reset-password and account-info outcomes. Many
     * flows choose which of its methods to call based on the current session's account-type group.
     */
    private CGAccountGlobalPresenter cgAccount;
    /**
     * Holds the social profile JSON whose bind attempt just failed. It is written in the
     * tryBindError handlers of tryBindElseLoginCgid, tryBindElseLoginSocial and
     * bindOrLoginWithConfirm, just before those handlers fall back to a login or ask for
     * confirmation.
     */
    private JSONObject mSocialUserProfile;
    private static final String LOG_TAG = "CGAccountPresenter";

    /**
     * Keeps the global presenter that receives every outcome and creates the session container
     * used by all authenticate calls. No request is sent here.
     */
    public CGAccountPresenter(CGAccountGlobalPresenter account) {
        cgAccount = account;
        cgSessionContainer = new CGSessionPresenter();
    }

    /**
     * Reads the active flag of the singleton session. bindSocialInfo, getAccountInfo and login's
     * module check go through CGAccount.getInstance() instead.
     */
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    /**
     * Returns the singleton on every call. A callback that calls getSession() therefore sees the
     * session as it is when the callback runs, which may differ from when the request was sent.
     */
    public CGLoginSession getSession() {
        return CGLoginSession.getInstance();
    }

    @Override
    public void deActive() {
        cgSessionContainer.deActive();
    }

    @Override
    public void socialUserInfoUpdate(JSONObject jsonObject) {
        // Forwards a refreshed social profile to the container. checkSocialInfo calls the
        // container the same way after socialUserUpdate succeeds.
        cgSessionContainer.socialUserInfoUpdate(jsonObject);
    }

    @Override
    public void resetPassword(String email) {
        // The request carries only the method name and the email, with no game id or fpid, so it
        // can run while nobody is logged in.
        Map<String, String> params = new HashMap<>();
        params.put("method", "reset_password");
        params.put("email", email);

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // getString throws when the response has no fpid. The failure is then reported
                    // as FailedToParseAccountResponse instead of as a pending reset.
                    String fpid = response.getString("fpid");
                    cgAccount.onResetPasswordPending(fpid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    cgAccount.onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError err) {
                cgAccount.onResetPasswordError(err);
            }
        });
    }

    @Override
    public void changePassword(String oldPassword, String newPassword) {
        // Both listener branches below only write a log entry through LogUtil.terminal; neither
        // branch calls cgAccount.
        Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("game_key", ContextConstantUtils.getGameKey());
        params.put("method", "change_password");
        // The fpid is read from the session when the request is built. Calling this with no
        // logged-in session sends whatever fpid the singleton holds at that moment.
        params.put("fpid", CGLoginSession.getInstance().getFpid());
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        // passwords are kept out of the logs
        Map<String, String> logParams = new HashMap<>(params);
        // The removals act on the copy, not on params, so both passwords still go to the server.
        // The listeners' log entries keep only the method, the game values and the fpid.
        logParams.remove("old_password");
        logParams.remove("new_password");
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("changePassword")
                        .eTag("change_password")
                        .eventParams("params:" + logParams)
                        .currentState("success")
                        .logs(String.format(Locale.getDefault(), "changePassword success = %s", response.toString()))
                        .build());
            }

            @Override
            public void onError(CGError err) {
                LogUtil.terminal(new CGNormalReportLog.Builder()
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("changePassword")
                        .eTag("change_password")
                        .eventParams(String.format(Locale.getDefault(), "params: %s", logParams))
                        .logs(String.format(Locale.getDefault(), "changePassword error : %s", err.toString()))
                        .build());
            }
        });
    }

    @Override
    public void sendSmsCodeOnListener(String mobile, String CSC, String type, CGAccount.SendSmsCodeListener listener) {
        // Sends a code request for the given mobile number and country calling code. The result
        // string from the response reaches the optional listener.
        Map<String, String> params = new HashMap<>();
        params.put("method","sendSmsCode");
        params.put("mobile", mobile);
        params.put("csc", CSC);
        params.put("type", type);
        // The device id comes from CGSPrivacyDataManager rather than being read directly, so it
        // follows whatever that manager returns.
        params.put("device_id", CGSPrivacyDataManager.getInstance().getAndroidID());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {

                LogUtil.terminal(new CGNormalReportLog.Builder()
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendSmsCode")
                        .eTag("sendSmsCode")
                        .eventParams("phoneNumber:" + mobile)
                        .currentState("success")
                        .logs("sendSmsCode success = " + response.toString())
                        .build());

                // A null listener is allowed. The request is then sent and logged, and the result
                // is dropped.
                if (listener != null) {
                    try {
                        // A response without a "result" key becomes FailedToParseAccountResponse
                        // on the listener instead of a success.
                        String result = response.getString("result");
                        listener.onSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError err) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("sendSmsCode")
                        .eTag("sendSmsCode")
                        .eventParams("phoneNumber:" + mobile)
                        .logs("sendSmsCode error = " + err.toString())
                        .build());

                if (listener != null) {
                    listener.onError(err);
                }
            }
        });
    }

    @Override
    public void bindSocialInfo(final boolean isCallback) {
        // Requests get_account_info for the logged-in fpid and hands the response to
        // bindSocialSuccess. If no user is logged in, nothing is sent and no callback fires.
        // isCallback is passed through to cgAccount.onBindSocialInfo. When isCallback is false, it
        // also allows the account-removal status update and the mCallback notification.
        if (CGAccount.getInstance().isUserLoggedIn()){
            CGLoginSession session = getSession();

            final CGAccountType accountType = session.getAccountType();
            // A session without an account type returns silently. Neither cgAccount nor mCallback
            // hears anything in this case.
            if (accountType == null) {
                return;
            }
            final String fpid = session.getFpid();
            final Map<String, String> params = new HashMap<>();
            params.put("game_id", ContextConstantUtils.getGameId());
            params.put("fpid", fpid);
            params.put("method", "get_account_info");
            // Only sessions in the Social group add social_type and platform_name. Platform and
            // other groups send just game_id, fpid and method.
            if (CGAccountType.Group.Social.equals(getAccountTypeGroup(session))) {
                String socialType = accountType.getSocialPlatform();
                // The platform string is sent unchanged except for one mapping. For example, "fb"
                // becomes "fb-business", while "google" goes out as "google".
                params.put("social_type", socialType.equals("fb") ? "fb-business" : socialType);
                String snsName = getSession().getSnsName();
                if (!TextUtils.isEmpty(snsName)) {
                    params.put("platform_name", snsName);
                }
            }

            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // bindSocialSuccess runs first, so the bind list and compliance data are
                    // already updated when the removal manager and mCallback read the response.
                    bindSocialSuccess(response, params, isCallback);
                    // The removal status is taken from the same get_account_info response. It is
                    // set only for non-callback refreshes and only when a removal delegate is
                    // registered.
                    if (!isCallback && CGRemoveAccountManager.getInstance().getDelegate() != null){
                        CGRemoveAccountManager.getInstance().setAccountRemovalStatus(response);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .eventParams(params.toString())
                                .logs("[RemoveAccount-QA] login success getAccountDeleteStatus:"+response)
                                .build());
                    }
                    if (!isCallback && mCallback != null) {
                        // The parsed CGAccountInfo goes to mCallback with a null error. The same
                        // response has already updated CGDataControl's bind list.
                        CGAccountInfo info = CGAccountInfo.parseAccountInfo(response);
                        mCallback.onAccountInfoCallback(info, null);
                    }
                }

                @Override
                public void onError(CGError err) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("bindSocialInfo")
                            .eTag("account-bind-callback")
                            .eventParams(params.toString())
                            .logs("get_account_info, bindSocialInfo onerror:"+err.toJsonString())
                            .build());
                    // Failure is reported with success=false and null details. mCallback is not
                    // invoked on this path.
                    cgAccount.onBindSocialInfo(isCallback, false, null);
                }
            });
        }
    }

    @Override
    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback) {
        mCallback = callback;
    }

    @Override
    public void getAccountInfo(final CGAccount.AccountInfoCallback callback) {
        // Builds the same get_account_info request as bindSocialInfo, but the parsed result goes
        // to the callback passed in. A logged-out user gets an immediate UserNotLoggedIn without
        // any request being sent.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            if (callback != null)
                callback.onAccountInfoCallback(null, CGError.UserNotLoggedIn);
            return;
        }
        CGLoginSession session = getSession();

        final CGAccountType accountType = session.getAccountType();
        // A null account type returns without calling the callback, unlike the logged-out case
        // above.
        if (accountType == null) {
            return;
        }
        final String fpid = session.getFpid();
        final Map<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("method", "get_account_info");
        if (CGAccountType.Group.Social.equals(getAccountTypeGroup(session))) {
            String socialType = accountType.getSocialPlatform();
            params.put("social_type", socialType.equals("fb") ? "fb-business" : socialType);
            String snsName = getSession().getSnsName();
            if (!TextUtils.isEmpty(snsName)) {
                params.put("platform_name", snsName);
            }
        }
        RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // isCallback is false here, so the shared bind-list refresh still calls
                // cgAccount.onBindSocialInfo(false, ...) before the caller's callback runs.
                bindSocialSuccess(response, params, false);
                CGAccountInfo info = CGAccountInfo.parseAccountInfo(response);
                if (callback != null) {
                    callback.onAccountInfoCallback(info, null);
                }
            }

            @Override
            public void onError(CGError err) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("getAccountInfo")
                        .eTag("account-getAccountInfo")
                        .eventParams(params.toString())
                        .logs("get_account_info, getAccountInfo on error:"+err.toJsonString())
                        .build());
                if (callback != null) {
                    callback.onAccountInfoCallback(null, err);
                }
            }
        });
    }

    /**
     * Copies the compliance block of a get_account_info response into CGAccountAgeManager. If the
     * block is absent, the manager is not touched.
     */
    private void saveMinorPrivacyInfo(JSONObject response) {
        JSONObject compliance = response.optJSONObject("compliance");
        if (compliance != null) {
            CGAccountInfo.Compliance complianceObj = new CGAccountInfo.Compliance();
            // Missing fields fall back to fixed defaults. For example, {"compliance":{}} stores
            // age phase 0 and consent status 1.
            complianceObj.setAgePhase(compliance.optInt("age_phase", 0));
            complianceObj.setConsentStatus(compliance.optInt("consent_status", 1));
            CGAccountAgeManager.getInstance().setMinorPrivacyInfo(complianceObj);
        }
    }

    /**
     * Turns a get_account_info response into a list of bound platform names plus a details array.
     * It then replaces CGDataControl's bind list, saves compliance data and notifies cgAccount
     * with success=true. Any JSONException along the way ends in onBindSocialInfo(isCallback,
     * false, null) instead.
     */
    private void bindSocialSuccess(JSONObject response, Map<String,String> params, boolean isCallback){

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("bindSocialInfo")
                .eTag("account-bind-callback")
                .eventParams(params.toString())
                .logs("get_account_info, bindSocialInfo:"+response.toString())
                .build());


        String googleid="";
        JSONArray socialDetails;
        List<String> socialList = new ArrayList<>();
        // The final value depends on which of "google" and "google-pgs" comes last in
        // social_detail. For example, [google, google-pgs] ends false, while [google-pgs, google]
        // ends true and triggers updatePgsid.
        boolean pgsOutSwitch=false;

        try {
            if (response.has("social_detail")) {
                socialDetails = response.getJSONArray("social_detail");
                for (int i = 0; i < socialDetails.length(); i++) {
                    JSONObject jsonObject = socialDetails.getJSONObject(i);
                    // Only the first key of each entry is read. Each element is treated as a
                    // one-key object whose key is the platform name and whose value holds
                    // social_id.
                    String key =jsonObject.keys().next();
                    if(key.equals("google")){
                        googleid = jsonObject.getJSONObject("google").getString("social_id");
                        pgsOutSwitch=true;
                    }

                    if(key.equals("google-pgs")){
                        String pgsid =jsonObject.getJSONObject("google-pgs").getString("social_id");
                        if(!TextUtils.isEmpty(pgsid)) {
                            // The PGS id is cached under "<fpid>_pgs_id" using the session's
                            // current fpid. For example, fpid "100" gives the key "100_pgs_id". An
                            // empty id is not stored.
                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), String.format("%s_pgs_id", getSession().getFpid()), pgsid);
                        }
                        pgsOutSwitch=false;
                    }
                    socialList.add(key);

                }
                // Google profile refresh runs only when a non-empty google social_id was found and
                // no google-pgs entry came after it.
                if(pgsOutSwitch&&!TextUtils.isEmpty(googleid)){
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("get_account_info, updatePgsid: "+"true")
                            .build());

                    updatePgsid(googleid);
                }else{
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("get_account_info, updatePgsid: "+"false")
                            .build());
                }
            } else {
                // This branch handles responses without social_detail. getJSONArray throws when
                // platform_ids is also absent, which sends the whole call to the failure branch.
                JSONArray platform_ids = response.getJSONArray("platform_ids");
                JSONArray social_detail = new JSONArray();
                for (int i = 0; i < platform_ids.length(); i++) {
                    String platformID = platform_ids.optString(i);
                    if(!TextUtils.isEmpty(platformID)) {
                        // Each id has the form "platform:id". For example, "fb:987" adds "fb" to
                        // the list and {"fb":{"social_id":"987","nick_name":""}} to the details.
                        String[] s = platformID.split(":");
                        socialList.add(s[0]);
                        JSONObject content = new JSONObject();
                        content.put("social_id",s[1]);
                        // The nick name is left empty so that the rebuilt entries match the shape
                        // that social_detail entries have.
                        content.put("nick_name","");
                        JSONObject officialSocialType=new JSONObject();
                        officialSocialType.put(s[0],content);
                        social_detail.put(officialSocialType);
                    }
                }
                // From here on, socialDetails is the array that is handed to cgAccount, whichever
                // branch built it.
                socialDetails = social_detail;
            }

            if (response.has("email")) {
                String email = response.getString("email");
                // An email counts as a binding only when it is non-empty and LibStringUtil.isEmail
                // accepts it.
                if (!TextUtils.isEmpty(email) && LibStringUtil.isEmail(email)) {
                    socialList.add("email");
                }
            }

            if (response.has("mobile")) {
                String mobile = response.getString("mobile");
                // A mobile number counts as a binding whenever the field is non-empty; no format
                // check is made.
                if (!TextUtils.isEmpty(mobile)) {
                    socialList.add("mobile");
                }
            }
            //如果绑定信息里不包含cgid的话，把cgid相关本地缓存信息清除
            if(!socialList.contains("cgid")){
                // This check runs after email and mobile are appended, so it looks at the full
                // list, including entries from either branch above.
                CGIdHelper.getInstance().clearLocalCGidInfo();
            }

            // The list is cleared first and set only when non-empty. A response with no bindings
            // therefore leaves CGDataControl with an empty list rather than the previous one.
            CGDataControl.getSocialBindList().clear();
            if (socialList.size() > 0) {
                CGDataControl.setSocialBindList(socialList);
            }
            // Compliance data is saved before cgAccount is notified, so the bind-info callback
            // runs after the age manager has been updated.
            saveMinorPrivacyInfo(response);
            cgAccount.onBindSocialInfo(isCallback, true, socialDetails);

        } catch (JSONException e) {
            e.printStackTrace();
            cgAccount.onBindSocialInfo(isCallback, false, null);
        }
    }

    /**
     * Asks CGDataControl for the current Google social profile. When its uid equals the Google id
     * from get_account_info and it carries player_id, the session's Google PGS fields are updated.
     * Otherwise nothing changes; errors are only logged.
     */
    private void updatePgsid(final String googleid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                .logLevel(CGLog.LogLevel.d)
                .logs("updatePgsid googleid" + googleid)
                .build());

        // The social type passed is the lowercased social type of CGAccountType.Google.
        CGDataControl.socialUserUpdate(CGAccountType.Google.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A profile without "uid" throws, and the exception is only logged. A uid that
                    // differs from googleid leaves the session untouched.
                    if(googleid.equals(response.getString("uid"))){
                        if(response.has("player_id")){
                            // Name and email fall back to empty strings when the profile does not
                            // carry them, so updateGooglePGS always receives non-null values.
                            cgSessionContainer.updateGooglePGS(
                                    response.getString("player_id"),
                                    (response.has("name"))? response.getString("name"):"",
                                    (response.has("email"))? response.getString("email"):"");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.e)
                            .logs("updatePgsid exception:"+e.getLocalizedMessage())
                            .build());
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.e)
                        .logs("updatePgsid onError:"+error.toJsonString())
                        .build());
            }
        });
    }

    @Override
    public void login(final CGAccountType accountType, Map<String, String> params) {
        // The checks run in a fixed order: module initialized, already logged in, non-null type,
        // network available. Only the first check reports through onDelegateLoginError; later
        // failures use onLoginError.
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .errorCode(CGError.SdkNotInstall.getErrCode())
                    .subModule(CGNormalReportLog.GLOBAL_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("login")
                    .eTag("social-login")
                    .logs("[caltanix] sdk not install completely")
                    .build());

            cgAccount.onDelegateLoginError(CGError.SdkNotInstall);
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.w)
                .methodName("login")
                .eTag("login-start-global")
                .logs("login-start："+accountType)
                .build());
        // An active session is simply reopened through the container, and the requested
        // accountType is not used.
        if (isUserLoggedIn()) {
            cgSessionContainer.open();
            return;
        }

        if (accountType == null) {
            cgAccount.onLoginError(CGError.UnknownAccountType);
            return;
        }

        // An offline device is reported as FailedToConnectToAccountServer before any social SDK or
        // server call is made.
        if (!SystemUtil.isNetworkConnected()) {
            cgAccount.onLoginError(CGError.FailedToConnectToAccountServer);
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            // For Cgid, the caller's params act as the social profile. They are copied into JSON
            // so that getSocialMap can read uid and access_token the same way it does for a
            // platform profile.
            if(accountType.equals(CGAccountType.Cgid)){
                //第三方需要以hashmap的方式传过来参数
                try {
                    JSONObject user = new JSONObject();
                    // A null params map throws here. The catch below reports ErrorUnspecific for
                    // it, just as it does for a missing uid or access_token.
                    for (String key : params.keySet()) {
                        user.put(key, params.get(key));
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("login")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("success")
                            .logs(LogUtil.getJsonFormate(CGSessionPresenter.withoutSecrets(user.toString()), "Social Login Success user.toJson = "))
                            .build());


                    // The caller's map is replaced entirely by getSocialMap's output. Only uid,
                    // access_token and the optional profile fields read by getSocialMap reach
                    // authenticate.
                    params = getSocialMap(accountType, user);
                    cgSessionContainer.authenticate(accountType, params);

                    user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .subModule(CGNormalReportLog.GLOBAL_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("login")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.ErrorUnspecific.getErrCode())
                            .logs("Social Login error ： " + e.getMessage())
                            .build());


                    cgAccount.onLoginError(CGError.ErrorUnspecific);
                }
            }else{
                // Every other social type fetches its profile from the platform's SDK through
                // CGDataControl.loginSocial before authenticating.
                loginSocial(accountType);
            }
        }
        else {
            // A non-null map supplied by the caller is changed in place. method and
            // require_bound_info are written into it before it is handed to the container.
            if (params == null) {
                params = new HashMap<>();
            }
            // The server method comes from the account type itself. For example, a non-social
            // type's getApi() value becomes "method".
            params.put("method", accountType.getApi());
            params.put("require_bound_info", "true");
            cgSessionContainer.authenticate(accountType, params);
        }
    }

    /**
     * Gets a fresh profile from the platform SDK and authenticates with it. A conversion failure
     * in getSocialMap becomes ErrorUnspecific. An SDK error is passed to onLoginError unchanged.
     */
    private void loginSocial(final CGAccountType accountType) {
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs(LogUtil.getJsonFormate(CGSessionPresenter.withoutSecrets(user.toString()), "Social Login Success user.toJson = "))
                        .build());

                try {
                    // getSocialMap adds the session fpid when one exists. A login started here
                    // therefore sends social_type instead, as long as the session holds no fpid.
                    Map<String, String> params = getSocialMap(accountType, user);
                    cgSessionContainer.authenticate(accountType, params);
                    user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.m)
                            .methodName("login")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.ErrorUnspecific.getErrCode())
                            .logs("Social Login error ： " + e.getMessage())
                            .build());

                    cgAccount.onLoginError(CGError.ErrorUnspecific);
                }
            }

            @Override
            public void onError(CGError err) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("login")
                        .eTag("account-login-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(err.getErrCode())
                        .logs(LogUtil.getJsonFormate(err.toJsonString(), "Social Login error ： "))
                        .build());

                cgAccount.onLoginError(err);
            }
        });
    }

    /**
     * Shares loginSocial's success path, but the failure channel depends on callbackLogin. true
     * (bindPGS) reports FailedToParseAccountResponse through onLoginError. false (bind) reports
     * FailedToBindWithSocialID through onBindAccountError.
     */
    private void bindSocial(final CGAccountType accountType, final boolean callbackLogin){
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("bind")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs(LogUtil.getJsonFormate(CGSessionPresenter.withoutSecrets(user.toString()), "Social Login Success user.toJson = "))
                        .build());

                try {
                    // The user is logged in when this runs, so getSocialMap puts the current fpid
                    // into the params. The authenticate request therefore carries both the social
                    // identity and the existing account.
                    Map<String, String> params = getSocialMap(accountType, user);
                    cgSessionContainer.authenticate(accountType, params);
                    user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .subModule(CGNormalReportLog.GLOBAL_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("bind")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                            .logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of json exception "))
                            .build());
                    // Whatever the caught exception was, the error is fixed by the channel and
                    // does not reflect the exception itself.
                    if (callbackLogin) {
                        cgAccount.onLoginError(CGError.FailedToParseAccountResponse);
                    } else {
                        cgAccount.onBindAccountError(CGError.FailedToBindWithSocialID);
                    }
                }
            }

            @Override
            public void onError(CGError err) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .subModule(CGNormalReportLog.GLOBAL_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("bind")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(err.getErrCode())
                        .logs(LogUtil.getJsonFormate(CGError.FailedToBindWithSocialID.toJsonString(), "fail to bind because of error "))
                        .build());

                // The SDK's own error is not forwarded; it is replaced by the fixed error of the
                // chosen channel.
                if (callbackLogin) {
                    cgAccount.onLoginError(CGError.FailedToParseAccountResponse);
                } else {
                    cgAccount.onBindAccountError(CGError.FailedToBindWithSocialID);
                }
            }
        });
    }

    /**
     * Builds the authenticate parameters from a social profile. platform_id joins the platform and
     * uid, so platform "google" with uid "42" gives "google:42". A missing uid or access_token
     * throws JSONException, which each caller catches. Every returned map has require_bound_info
     * set to "true".
     */
    private Map<String, String> getSocialMap(CGAccountType accountType, JSONObject user) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("method", accountType.getApi());
        params.put("platform_id", String.format(Locale.getDefault(), "%s:%s", accountType.getSocialPlatform(), user.getString("uid")));
        params.put("os", "android");
        params.put("access_token", user.getString("access_token"));

        // Optional profile fields are copied only when present. "email" and "name" are renamed to
        // platform_email and platform_name for the server.
        if (user.has("player_id")) {
            params.put("player_id", user.getString("player_id"));
        }

        if (user.has("auth_code")) {
            params.put("auth_code", user.getString("auth_code"));
        }

        // fpid and social_type are mutually exclusive. A non-empty session fpid is sent on its
        // own; otherwise social_type carries the platform name.
        if (getSession() != null) {
            String fpid = getSession().getFpid();
            if (!TextUtils.isEmpty(fpid)) {
                params.put("fpid", fpid);
            }
            else {
                params.put("social_type", accountType.getSocialPlatform());
            }
        }
        if (user.has("access_token_secret")) {
            params.put("access_token_secret", user.getString("access_token_secret"));
        }
        //email
        if (user.has("email")) {
            params.put("platform_email", user.getString("email"));
        }
        if (user.has("name")) {
            params.put("platform_name", user.getString("name"));
        }
        params.put("require_bound_info", "true");
        return params;

    }

    @Override
    public void getTokenMobile(final MobileLoginBean mobile, String type, final TokenCallBack callBack) {
        // The mobile bean's mobile, csc and code fields are read before the request, so a null
        // bean throws here rather than reaching the callback.
        Map<String, String>map=new HashMap<>();
        map.put("method","captchaValidation");
        map.put("mobile",mobile.mobile);
        map.put("csc",mobile.csc);
        map.put("code",mobile.code);
        map.put("type",type);
        RequestHelper.request(map, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("captchaValidation")
                        .eTag("captchaValidation")
                        .eventParams("phoneNumber:" + mobile.mobile)
                        .currentState("success")
                        .logs("captchaValidation success = "
                                +""+response.toString())
                        .build());

                if (callBack != null) {
                    try {
                        // The token comes from the "token" key. A response without it becomes
                        // FailedToParseAccountResponse on the callback.
                        String result = response.getString("token");
                        callBack.onTokenCallBackSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callBack.onTokenCallBackError(CGError.FailedToParseAccountResponse);
                    }
                }
            }

            @Override
            public void onError(CGError err) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("captchaValidation")
                        .eTag("captchaValidation")
                        .eventParams("phoneNumber:" + mobile.mobile)
                        .logs("sendSmsCode error = "+""+err.toString())
                        .build());

                if (callBack != null) {
                    callBack.onTokenCallBackError(err);
                }
            }
        });
    }

    @Override
    public void bind(CGAccountType accountType, Map<String, String> params) {

        // A logged-out call is only logged; cgAccount receives no error.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.").build());
            return;
        }
        if (accountType == null) {
            cgAccount.onBindAccountError(CGError.UnknownAccountType);
            return;
        }

        // Express accounts cannot be bound here and are rejected with ErrorUnspecific before any
        // network call.
        if (accountType.equals(CGAccountType.Express)) {
            cgAccount.onBindAccountError(CGError.ErrorUnspecific);
            return;
        }
        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            // Social binds go through bindSocial with callbackLogin false, so failures are
            // reported through onBindAccountError.
            bindSocial(accountType,false);
        }else {
            if (params == null) {
                params = new HashMap<>();
            }
            // Non-social binds send method "signup" together with the current fpid, whereas login
            // uses accountType.getApi(). A caller's non-null map is changed in place.
            params.put("method", "signup");
            params.put("fpid", getSession().getFpid());
            cgSessionContainer.authenticate(accountType, params);
        }
    }

    @Override
    public void bindPGS() {
        // Reports through the login channel, not the bind channel. A logged-out user gets
        // UserNotLoggedIn, and bindSocial failures become FailedToParseAccountResponse.
        boolean userIsLoggedIn = isUserLoggedIn();
        if(!userIsLoggedIn){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.").build());

            cgAccount.onLoginError(CGError.UserNotLoggedIn);
            return;
        }
        bindSocial(CGAccountType.Googlepgs,true);
    }


    @Override
    public void tryBindElseLogin(final CGAccountType accountType) {
        // A logged-out user, a null type and Express all produce the same FailedToBindWithSocialID
        // through the bind-or-login delegate.
        if (!isUserLoggedIn()||accountType==null||accountType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .logs("User is not logged in or wrong account type")
                    .build());
            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            // The platform session is logged out first through CGDataControl.callApi.
            // tryBindElseLoginSocial then starts a new platform login for this type. Non-social
            // types fall through with no action and no callback.
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);

            tryBindElseLoginSocial(accountType);

        }
    }
    @Override
    public void tryBindElseLoginCgid(final CGAccountType accountType,String uid,String accessToken) {
        // Treats the given uid and token as a Cgid profile. It first attempts authenticate with
        // the current fpid. If that fails, it drops the fpid and calls tryLogin. Success and
        // failure also report the switch result to CGIdHelper.
        try {
            JSONObject temp=new JSONObject();
            temp.put("uid",uid);
            temp.put("access_token",accessToken);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .eventParams(accountType.getSocialType())
                    .currentState("success")
                    .logs(LogUtil.getJsonFormate(CGSessionPresenter.withoutSecrets(temp.toString()), "Social Login Success user info = "))
                    .build());

                Map<String, String> loginParams = getSocialMap(accountType, temp);
                loginParams.put("require_bound_info", "true");
                temp.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                // The trailing false is passed through to the container unchanged.
                // requestBackendTryLogin passes true in its own call.
                cgSessionContainer.authenticate(accountType, loginParams, new CGAccount.tryBind() {
                    @Override
                    public void tryBindSuccess(CGLoginSession temp) {

                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + temp.toJsonString(), 1);
                        cgAccount.onBindOrLoginSuccessByDelegate(true, temp);
                        // After the delegate is told, checkSocialInfo refreshes the profile and
                        // the bind list for the session returned by the bind.
                        checkSocialInfo(temp);
                        cgidSwitchType(accountType);
                    }

                    @Override
                    public void tryBindError(CGError error) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("tryBindError")
                                .build());
                        // getSocialMap added social_type only when fpid was empty. Once fpid is
                        // removed, the map sent to tryLogin carries neither field.
                        loginParams.remove("fpid");
                        mSocialUserProfile = temp;

                        // For any type other than Googlepgs, tryLogin goes straight to
                        // requestBackendTryLogin with this map.
                        tryLogin(accountType, loginParams);
                    }
                }, false);


        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("JSONException:"+e.getMessage())
                    .build());

            // The fallback looks at the group of the current session's type, not at accountType. A
            // session in CGAccountType.Platform's group is reported as a login success with the
            // existing session; any other session gets FailedToBindWithSocialID.
            if(CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))){
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("tryBindElseLogin")
                        .eTag("account-bindOrLogin-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs("Social Login Success account type group = "+getSession().getAccountType().getGroup())
                        .build());
                VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                cgAccount.onLoginSuccessByDelegate(getSession());
            }else {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("tryBindElseLogin")
                        .eTag("account-bindOrLogin-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                        .logs("Social Login faile because of json exception info")
                        .build());
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);

                cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                // Only Cgid sends a switch result, so other types skip CGIdHelper here.
                cgidSwitchTypeWithError(accountType,CGError.FailedToBindWithSocialID);
            }
        }
    }

    /**
     * Sends "1" with no error to CGIdHelper when the type is Cgid; any other type does nothing.
     */
    private void cgidSwitchType(CGAccountType accountType){
        if(CGAccountType.Cgid.equals(accountType)){
            CGIdHelper.getInstance().sendMessageSwitchResult("1",null);
        }
    }

    /**
     * Sends "0" with the error to CGIdHelper when the type is Cgid; any other type does nothing.
     */
    private void cgidSwitchTypeWithError(CGAccountType accountType,CGError error){
        if(CGAccountType.Cgid.equals(accountType)){
            CGIdHelper.getInstance().sendMessageSwitchResult("0",error);
        }
    }

    /**
     * Social counterpart of tryBindElseLoginCgid, without the CGIdHelper switch calls. The profile
     * comes from the platform SDK, bind is tried with the current fpid, and tryLogin runs without
     * the fpid if the bind fails.
     */
    private void tryBindElseLoginSocial(final CGAccountType accountType) {
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject temp) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("tryBindElseLogin")
                        .eTag("account-bindOrLogin-callback")
                        .eventParams(accountType.getSocialType())
                        .currentState("success")
                        .logs(LogUtil.getJsonFormate(CGSessionPresenter.withoutSecrets(temp.toString()), "Social Login Success user info = "))
                        .build());


                try {
                    Map<String, String> loginParams = getSocialMap(accountType, temp);
                    // getSocialMap already writes this value, so the map is the same whether or
                    // not this line runs.
                    loginParams.put("require_bound_info", "true");
                    temp.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                    cgSessionContainer.authenticate(accountType, loginParams, new CGAccount.tryBind() {
                        @Override
                        public void tryBindSuccess(CGLoginSession temp) {

                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + temp.toJsonString(), 1);
                            cgAccount.onBindOrLoginSuccessByDelegate(true, temp);
                            checkSocialInfo(temp);
                        }

                        @Override
                        public void tryBindError(CGError error) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("tryBindError")
                                    .build());
                            // Dropping fpid turns the bind request into a stand-alone social
                            // login. getSocialMap had put fpid in place of social_type, so the map
                            // then carries neither field.
                            loginParams.remove("fpid");
                            mSocialUserProfile = temp;

                            tryLogin(accountType, loginParams);
                        }
                    }, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("JSONException:"+e.getMessage())
                            .build());

                    if(CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))){
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .methodName("tryBindElseLogin")
                                .eTag("account-bindOrLogin-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("Social Login Success account type group = "+getSession().getAccountType().getGroup())
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                    }else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .subModule(CGNormalReportLog.GLOBAL_MODULE)
                                .methodName("tryBindElseLogin")
                                .eTag("account-bindOrLogin-callback")
                                .eventParams(accountType.getSocialType())
                                .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                                .logs("Social Login faile because of json exception info")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                    }
                }
            }

            @Override
            public void onError(CGError error) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("onError:"+error.toJsonString())
                        .build());

                // When the platform SDK fails, a session in the Platform group is reported as a
                // login success. Every other group gets the SDK error through
                // onBindOrLoginErrorsByDelegate.
                if(CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))){
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs(""+getSession().getAccountType()+" in")
                            .build());
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    cgAccount.onLoginSuccessByDelegate(getSession());
                }else{
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(error);
                }
            }
        });
    }

    @Override
    public void tryLogin(final CGAccountType accountType, Map<String, String> params) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                .logLevel(CGLog.LogLevel.d)
                .logs("tryLogin")
                .build());

        // Googlepgs gets a fresh profile from the SDK and ignores the params passed in. Every
        // other type sends the given params as they are.
        if(accountType.equals(CGAccountType.Googlepgs)){
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    try {
                        Map<String, String> loginParams = getSocialMap(accountType, userProfile);
                        // fpid is removed so that this request is a stand-alone login with the new
                        // profile.
                        loginParams.remove("fpid");
                        loginParams.put("require_bound_info", "true");
                        requestBackendTryLogin(accountType,loginParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("JSONException:"+e.getMessage())
                                .build());

                        // Same group-based fallback as the bind paths: a Platform-group session is
                        // reported as logged in, and anything else gets FailedToBindWithSocialID.
                        if(CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))){
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("tryBindElseLogin")
                                    .eTag("account-bindOrLogin-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("Social Login Success account type group = "+getSession().getAccountType().getGroup())
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            cgAccount.onLoginSuccessByDelegate(getSession());
                        }else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .subModule(CGNormalReportLog.GLOBAL_MODULE)
                                    .methodName("tryBindElseLogin")
                                    .eTag("account-bindOrLogin-callback")
                                    .eventParams(accountType.getSocialType())
                                    .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                                    .logs("Social Login faile because of json exception info")
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                        }
                    }
                }
                @Override
                public void onError(CGError error) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("onError:"+error.toJsonString())
                            .build());

                    if(CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))){
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs(""+getSession().getAccountType()+" in")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                    }else{
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(error);
                    }
                }
            });
        }else{
            requestBackendTryLogin(accountType,params);
        }
    }

    private void requestBackendTryLogin(final CGAccountType accountType,Map<String, String> params){
        // Passes true as the container's last argument, where the bind attempts in this class pass
        // false.
        cgSessionContainer.authenticate(accountType, params, new CGAccount.tryBind() {
            @Override
            public void tryBindSuccess(CGLoginSession temp) {
                // On success the new fpid is logged to CGDataControl first. A bind-info refresh
                // starts, and then the delegate hears a bind-or-login success with the bound flag
                // false.
                CGDataControl.logUserLogin(temp.getFpid());
                bindSocialInfo(false);
                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + temp.toJsonString(), 1);
                cgAccount.onBindOrLoginSuccessByDelegate(false,temp);
                cgidSwitchType(accountType);

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("tryLogin tryBindSuccess:"+temp.toJsonString())
                        .build());
                // checkSocialInfo ends in its own bindSocialInfo(false), so get_account_info is
                // requested again after the social profile refresh.
                checkSocialInfo(temp);
            }

            @Override
            public void tryBindError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("tryLogin tryBindError")
                        .build());
                // A session still in the Platform group is reported as a login success with the
                // existing session. Otherwise the error goes to the delegate and, for Cgid, to
                // CGIdHelper.
                if(CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))){
                    VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                    cgAccount.onLoginSuccessByDelegate(getSession());
                }else{
                    VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + getSession().toJsonString(), 0);
                    cgAccount.onBindOrLoginErrorsByDelegate(error);
                    cgidSwitchTypeWithError(accountType,error);
                }
            }
        }, true);
    }

    /**
     * Returns null when either the session or its account type is missing. Callers that compare
     * with a constant's group through equals then take their else branch.
     */
    private CGAccountType.Group getAccountTypeGroup(CGLoginSession session) {
        if (session != null) {
            CGAccountType type = session.getAccountType();
            if (type != null) {
                return type.getGroup();
            }
        }
        return null;
    }

    private void checkSocialInfo(CGLoginSession temp){
        // A session whose group is not Social, including a null group, skips the profile refresh
        // and goes straight to the bind-list refresh.
        if (!CGAccountType.Group.Social.equals(getAccountTypeGroup(temp))) {
            //If account is not social account, call bind social info.
            bindSocialInfo(false);
            return;
        }

        // The type is read from the current session, not from temp. temp only decides whether this
        // branch is taken.
        final CGAccountType accountType = getSession().getAccountType();
        // If the session has no type or no social type, neither the profile update nor
        // bindSocialInfo runs.
        if (accountType != null && accountType.getSocialType() != null) {
            final String finalSocialType = accountType.getSocialType().toLowerCase(Locale.getDefault());
            CGDataControl.socialUserUpdate(finalSocialType, new CGCallback() {
                @Override
                public void onSuccess(JSONObject userProfile) {
                    try {
                        userProfile.put("social_type", finalSocialType);
                    } catch (JSONException e) {
                        //Fail to put social_type property, do nothing.
                    }
                    // The refreshed profile, tagged with its lowercased social type, reaches the
                    // container before bindSocialInfo starts.
                    cgSessionContainer.socialUserInfoUpdate(userProfile);
                    bindSocialInfo(false);
                }

                @Override
                public void onError(CGError error) {
                    // A failed profile refresh still refreshes the bind list, so
                    // cgAccount.onBindSocialInfo follows on both paths.
                    bindSocialInfo(false);
                }
            });
        }
    }

    @Override
    public void bindOrLoginWithConfirm(CGAccountType accountType) {
        if(accountType==null){
            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("occur an error!account type is null!")
                    .build());
            return;
        }
        // accountType is known to be non-null here, so a logged-out user and Express both get
        // FailedToBindWithSocialID.
        if (!isUserLoggedIn() || accountType.equals(CGAccountType.Express)) {
            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .methodName("tryBindElseLogin")
                    .eTag("account-bindOrLogin-callback")
                    .eventParams(accountType.getSocialType())
                    .logs("User is not logged in or wrong account type")
                    .build());
            return;
        }

        if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, bundle);

            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject temp) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("tryBindElseLogin")
                            .eTag("account-bindOrLogin-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("success")
                            .logs("Social Login Success user info = " + CGSessionPresenter.withoutSecrets(temp.toString()))
                            .build());
                    try {
                        Map<String, String> loginParams = getSocialMap(accountType, temp);
                        temp.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));

                        cgSessionContainer.authenticate(accountType, loginParams, new CGAccount.tryBind() {
                            @Override
                            public void tryBindSuccess(CGLoginSession temp) {
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginSuccess:" + temp.toJsonString(), 1);
                                cgAccount.onBindOrLoginSuccessByDelegate(true, temp);
                                checkSocialInfo(temp);
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("tryBindError, error:" + error.toJsonString())
                                        .build());
                                // On error code 1109 the fpid is blanked, so both the stored map
                                // and the confirmation carry "". Any other code keeps the current
                                // session fpid that getSocialMap inserted.
                                if (1109 == error.getErrCode()) {
                                    loginParams.put("fpid", "");
                                }
                                // The map holds Object values so that the CGAccountType can sit
                                // beside the string parameters under "login_type". It is written
                                // under "login_params" using the current activity.
                                Map<String,Object> map = new HashMap<>();
                                map.put("login_type", accountType);
                                map.putAll(loginParams);
                                LocalStorageUtils.writeObject(ContextConstantUtils.getCurrentActivity(), "login_params", map);
                                VerificationUtils.FunctionSendToPc("result", "onBindOrLoginWithConfirm:" + loginParams.get("fpid"), 1);
                                mSocialUserProfile = temp;
                                // The delegate receives the same fpid that was stored, so the
                                // value it shows matches what is written under "login_params".
                                cgAccount.onBindOrLoginWithConfirmBYDelegate(loginParams.get("fpid"));
                            }
                        },false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("JSONException:" + e.getMessage())
                                .build());

                        if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("tryBindElseLogin")
                                    .eTag("account-bindOrLogin-callback")
                                    .eventParams(accountType.getSocialType())
                                    .currentState("success")
                                    .logs("Social Login Success account type group = " + getSession().getAccountType().getGroup())
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                            cgAccount.onLoginSuccessByDelegate(getSession());
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                    .logType(CGLog.LogType.rum)
                                    .logLevel(CGLog.LogLevel.e)
                                    .methodName("tryBindElseLogin")
                                    .eTag("account-bindOrLogin-callback")
                                    .eventParams(accountType.getSocialType())
                                    .errorCode(CGError.FailedToBindWithSocialID.getErrCode())
                                    .logs("Social Login faile because of json exception info")
                                    .build());
                            VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + CGError.FailedToBindWithSocialID.toJsonString(), 0);
                            cgAccount.onBindOrLoginErrorsByDelegate(CGError.FailedToBindWithSocialID);
                        }
                    }
                }

                @Override
                public void onError(CGError error) {

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                            .logLevel(CGLog.LogLevel.d)
                            .logs("onError:" + error.toJsonString())
                            .build());

                    // If the SDK fails while the session is in the Platform group, a login success
                    // with the existing session is reported instead of an error.
                    if (CGAccountType.Platform.getGroup().equals(getAccountTypeGroup(getSession()))) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "account")
                                .logLevel(CGLog.LogLevel.d)
                                .logs("" + getSession().getAccountType() + " in")
                                .build());
                        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
                        cgAccount.onLoginSuccessByDelegate(getSession());
                    } else {
                        VerificationUtils.FunctionSendToPc("result", "onBindOrLoginError:" + error.toJsonString(), 0);
                        cgAccount.onBindOrLoginErrorsByDelegate(error);
                    }
                }
            });
        }
    }

    @Override
    public void socialReLogin() {
        // Uses the current session's type to re-run the platform login. With no type, the method
        // returns without any callback.
        final CGAccountType accountType = getSession().getAccountType();
        if (accountType == null) {
            return;
        }
        CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                try {
                    // Built the same way as getSocialMap's platform_id. For example, platform "fb"
                    // and uid "77" give "fb:77", which is compared with the session's stored sns
                    // id.
                    String snsId = String.format(Locale.getDefault(), "%s:%s", accountType.getSocialPlatform(), user.getString("uid"));
                    String snsAccessToken = user.getString("access_token");
                    // Stays null when the profile has no name, and the mismatch branch below then
                    // stores null in the session.
                    String snsName = null;
                    if (user.has("name")) {
                        snsName = user.getString("name");
                    }

                    // A matching identity is fully re-authenticated. A different identity only
                    // replaces the session's sns id, token and name, and no authenticate request
                    // is sent.
                    if (snsId.equals(getSession().getSnsId())) {
                        Map<String,String> params = getSocialMap(accountType, user);
                        cgSessionContainer.authenticate(accountType, params);
                    }
                    else {
                        CGLoginSession cgSessionPresenter = getSession();
                        cgSessionPresenter.setSnsId(snsId);
                        cgSessionPresenter.setSnsAccessToken(snsAccessToken);
                        cgSessionPresenter.setSnsName(snsName);
                    }

                    user.put("social_type", accountType.getSocialType().toLowerCase(Locale.getDefault()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing uid or access_token, or a getSocialMap failure, reports the
                    // session as not opened.
                    cgAccount.onOpenSession(false);
                }
            }

            @Override
            public void onError(CGError error) {
                cgAccount.onOpenSession(false);
            }
        });
    }

    @Override
    public void authenticate(CGAccountType accountType, Map<String, String> loginParams){
        // Passes the call straight to the container with no default parameters added, unlike login
        // and bind, which set method and require_bound_info.
        this.cgSessionContainer.authenticate(accountType,loginParams);
    }


    @Override
    public void checkSocialwithFpid(String platformId, final CGCallback callback){
        // Sends checkSocialBindInfo for a "platform:id" string with the game id. The raw response
        // or error goes to the callback, which must be non-null because both branches dereference
        // it.
        HashMap<String, String> map = new HashMap<>();
        map.put("platform_id", platformId);
        map.put("method", "checkSocialBindInfo");
        map.put("game_id",ContextConstantUtils.getGameId());

        RequestHelper.request(map, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(CGError error) {
                callback.onError(error);
            }
        });
    }
}
