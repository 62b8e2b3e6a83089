/*
 * Acts as the single entry point of the global account module. initialize reads a JSON config
 * payload into flags, URLs and local storage. Public calls such as login, register, bind, logout
 * and password reset build parameter maps and pass them to a GlobalIPresenter (a
 * CGAccountPresenter built with this instance) or send them through RequestHelper. Results come
 * back through the protected onOpenSession, onLoginSuccess, bind, reset and logout handlers, which
 * report each outcome to VerificationUtils and then to the CGAccount.Delegate. loginWithPGSPrior
 * compares the current PGS player id with ids kept in local storage to choose a
 * CGSwitchAccountStatus for the delegate. setDelegate needs to run before login, bind, reset or
 * logout calls, because many of those paths call the delegate directly.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.ageinfo.CGAccountAgeManager;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cgid.CGIDCommonUtils;
import com.caltanix.sdk.account.cgid.CGIDRequest;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.unity3d.CGAccountWrapper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, created eagerly in the static field and reached through getInstance.
 * The private constructor keeps callers from making a second presenter with separate flags.
 */
public class CGAccountGlobalPresenter implements CGAccountInterface {
    /**
     * Static, so the value read from "show_logo" in initialize applies to every reader, whichever
     * instance they go through.
     */
    public static boolean showLogo = true;
    public static final String LOGIN_PARAMS = "login_params";
    private static final String LOG_TAG = "CGAccountGlobalPresenter";
    private static final String MODULE_TAG = "ACCOUNT";
    /**
     * Formats the module version string and appends "." plus the integer 0, so the result is the
     * given version followed by ".0". It is only written to the startup log in initialize.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", Integer.valueOf(0));
    /**
     * Static queue that this class only polls, in runJobsInQueue, which runs every queued job on
     * the calling thread.
     */
    private static final JobQueue jobQueue = new JobQueue();

    /**
     * Set to true just before presenter.bindPGS in loginWithPGSPrior. That happens when a
     * logged-in user's PGS id has no account binding and no PGS id is stored for the current fpid.
     */
    protected boolean bindNeedLoginCallback = false;
    /**
     * Set to true each time a PGS attempt finds no bound account and the code falls back to an
     * Express (guest) login instead.
     */
    protected boolean needGuestFirst = false;
    /**
     * When true, lets loginWithPGSPrior try one PGS login even though silent Google sign-in is not
     * possible. It is reset to false on that path, so it covers a single attempt. Nothing in this
     * class sets it to true.
     */
    protected boolean jumpPGSFirst = false;

    /**
     * Static, so there is one listener for all JavaScript permission requests. It is replaced by
     * each registerRequestPermissionListenerForJs call and invoked only for
     * PermissionUtil.REQUEST_JS_CODE results.
     */
    private static PermissionUtil.OnRequestPermissionListener permissionListenerForJs = null;
    private boolean enableWelcomeMessage = true;
    // user center
    private boolean enableForceBinding = false;
    /**
     * The default is three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000. This still
     * fits in an int before widening to long. initialize overrides it only when
     * "enable_force_binding_window" is present.
     */
    private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000;
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private String fanpageUrl;
    private boolean enableCheckSession = true;

    public boolean showEmail = true;
    public boolean showGuest = true;
    /**
     * Marks that a bind was started by onOpenSession to force binding. onBindAccountSuccess and
     * onBindAccountError read it, clear it and report the result to the delegate as a login
     * success instead of a bind result.
     */
    private boolean forceBindingFlag;

    /**
     * Holds the last request passed to login(type, parameters), which may be (null, null).
     * onOpenSession replays it when the session fails to open.
     */
    private CGAccountType tempAccountType;
    private Map<String, String> tempParameters;


    /**
     * Built when the class loads, so the constructor, and with it the CGAccountPresenter, exists
     * before the first getInstance call.
     */
    private static CGAccountGlobalPresenter instance = new CGAccountGlobalPresenter();

    private CGAccount.Delegate delegate;
    /**
     * Public and assigned once in the constructor. Most account operations below are thin forwards
     * to this object.
     */
    public GlobalIPresenter presenter;
    private String cgidResourceUrl;
    private String cgidSeverUrl;


    //隐私协议配置
    public String privacyUrl = "https://www.caltanix.com/privacy-policy";
    /**
     * The privacy and terms URLs keep these defaults unless initialize finds an enabled
     * "user_privacy_policy" object whose values start with the https scheme prefix.
     */
    public String termsUrl = "https://www.caltanix.com/terms-of-service/";
    public boolean policyEnable = false;
    public String vipMallDomain = "";
    public String vipMallSetSessionInfoPath = "";
    /**
     * Holds "passport_client_new_api_endpoint" when present. When it is non-empty, initialize
     * prefers it over the first entry of the domain list as the starting passport endpoint.
     */
    public String passporturl = null;
    public String passporturlBackup = null;

    /**
     * Passes this instance to the presenter so that presenter can call back into the protected
     * result handlers here.
     */
    private CGAccountGlobalPresenter() {
        presenter = new CGAccountPresenter(this);
    }

    public static CGAccountGlobalPresenter getInstance() {
        return instance;
    }


    /**
     * Each key is optional and read only when present. getBoolean, getString, getLong and
     * getJSONObject throw on a value of the wrong type, and the exception leaves initialize. Keys
     * after the failing one are then not applied. Fields not named in the payload keep their
     * earlier values, except for the two local-storage keys, which are wiped when absent.
     */
    @Override
    public void initialize(JSONObject payload) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // An explicit endpoint is applied at once, but only when non-empty. An empty string is
        // stored in passporturl but does not change the runtime endpoint.
        if (payload.has("passport_client_new_api_endpoint")){
            passporturl = payload.getString("passport_client_new_api_endpoint");
            if(!TextUtils.isEmpty(passporturl)){
                RuntimeConstantsUtils.setPassportClientEndpoint(passporturl);
            }
        }
        vipMallDomain = payload.optString("mobile_vip_mall_domain");
        vipMallSetSessionInfoPath = payload.optString("mobile_vip_mall_set_session_info_path");
        // Every entry of "mobile_domain_list" is copied as a string; getString throws if an entry
        // is not convertible. An empty array leads to no endpoint change and no connectivity
        // check.
        if (payload.has("mobile_domain_list")){
            JSONArray domainList = payload.getJSONArray("mobile_domain_list");
            List<String> paypalDomainURLLIST = new ArrayList<>();
            for (int i = 0; i < domainList.length(); ++i) {
                paypalDomainURLLIST.add(domainList.getString(i));
            }
            if(paypalDomainURLLIST.size() > 0){
                // The first listed domain is only a starting endpoint when no explicit passport
                // endpoint was set. The connectivity checker may replace it later.
                if(TextUtils.isEmpty(passporturl)) {
                    RuntimeConstantsUtils.setPassportClientEndpoint(paypalDomainURLLIST.get(0));
                }
                // The callback runs when the checker reports. A non-empty domain becomes the
                // passport endpoint even if an explicit endpoint was set above. An error is only
                // logged and leaves the current endpoint as it was.
                CGDomainConnectivityInfo connectivityInfo = new CGDomainConnectivityInfo(paypalDomainURLLIST, CGNormalReportLog.ACCOUNT_MODULE, new CGDomainConnectivityCheckCallback() {
                    @Override
                    public void domainConnectivityCheckCallback(CGError error, String domain, String errorMsg) {
                        if( null != error ){
                            String logStr = error.toJsonString();
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Account global DomainConnectivityCheck error:" + logStr);
                        }else{
                            if( !TextUtils.isEmpty(domain) ){
                                RuntimeConstantsUtils.setPassportClientEndpoint(domain);
                            }
                        }
                    }
                }

                );
                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(connectivityInfo);
            }
        }

        // Both branches only log; the welcome popup default of true stays unless the key is
        // present.
        if (payload.has("enable_welcome_msg")) {
            enableWelcomeMessage = payload.getBoolean("enable_welcome_msg");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("enable_welcome_msg:" + enableWelcomeMessage).build());
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("enable_welcome_msg not in ").build());
        }
        if (payload.has("show_logo")) {
            showLogo = payload.getBoolean("show_logo");
        }

        // The delay key is read only inside this branch, so "force_binding_after_seconds" is
        // ignored without "enable_force_binding_window". Seconds become milliseconds, for example
        // 86,400 × 1000 = 86,400,000 for one day.
        if (payload.has("enable_force_binding_window")) {
            enableForceBinding = payload.getBoolean("enable_force_binding_window");

            if (payload.has("force_binding_after_seconds"))
                forceBindingAfterMillis = payload.getLong("force_binding_after_seconds") * 1000;
        }

        if (payload.has("enable_bind_account")) {
            enableBindAccountInUserCenter = payload.getBoolean("enable_bind_account");
        }

        if (payload.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = payload.getBoolean("enable_switch_account");
        }

        if (payload.has("enable_change_password")) {
            enableChangePassword = payload.getBoolean("enable_change_password");
        }

        if (payload.has("enable_logout")) {
            enableLogoutInUserCenter = payload.getBoolean("enable_logout");
        }


        // Both keys must be present; either one alone leaves the fanpage disabled with its earlier
        // URL.
        if (payload.has("enable_fanpage") && payload.has("fanpage_url")) {
            enableFanpage = payload.getBoolean("enable_fanpage");
            fanpageUrl = payload.getString("fanpage_url");
        }
        if (payload.has("enable_check_session")) {
            enableCheckSession = payload.getBoolean("enable_check_session");
        }
        //Check whether the mailbox is displayed
        if (payload.has("show_email")) {
            showEmail = payload.getBoolean("show_email");
        }

        //Check if "cgid_resource_url" is present If yes, initiate cgid
        if (payload.has("cgid_resource_url")) {
            cgidResourceUrl = payload.getString("cgid_resource_url");
        }
        if (payload.has("cgid_sever_url")) {
            cgidSeverUrl = payload.getString("cgid_sever_url");
        }
        // CGID setup runs only when both URLs are non-empty. Because the fields persist, a later
        // initialize missing one key still uses the value stored earlier.
        if (!TextUtils.isEmpty(cgidResourceUrl) && !TextUtils.isEmpty(cgidSeverUrl)) {
            CGIdHelper.getInstance().CaltaNixCgidInited(cgidResourceUrl, cgidSeverUrl);
        }

        if(payload.has("show_guest")){
            showGuest = payload.getBoolean("show_guest");
        }

        // The id alias and custom-logo values are mirrored to local storage on the current
        // activity. A payload without the key wipes any earlier stored value, so the stored state
        // always follows the latest payload.
        if(payload.has("caltanix_id_alias")){

            String caltanix_id_alias = payload.getString("caltanix_id_alias");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"caltanix_id_alias",caltanix_id_alias);
        }else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),"caltanix_id_alias");
        }

        if(payload.has("custom_logo_enable")){
            boolean custom_logo_enable = payload.getBoolean("custom_logo_enable");
            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),"custom_logo_enable",custom_logo_enable);
        }else {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(),"custom_logo_enable");
        }
        // "enable" is required inside the policy object; getBoolean throws if it is missing. When
        // it is false, the URLs are not read and the current values stay.
        if(payload.has("user_privacy_policy")){
            JSONObject policyObj  = payload.getJSONObject("user_privacy_policy");
            policyEnable = policyObj.getBoolean("enable");
            if(policyEnable){
                if(policyObj.has("privacy_policy")){
                  String privacy_policy = policyObj.getString("privacy_policy");
                  // A value without the https prefix is ignored, and the earlier URL is kept.
                  if(privacy_policy.startsWith("https://")){
                      privacyUrl = privacy_policy;
                  }
                }

                if(policyObj.has("terms_of_use")){
                    String terms_of_use = policyObj.getString("terms_of_use");
                    if(terms_of_use.startsWith("https://")){
                        termsUrl = terms_of_use;
                    }
                }
            }

        }
        //Configuring payloads using Webshop
        CGWebShopManager.getInstance().setPayloadConfig(payload, CGBuildShortLinkType.CGBuildShortLinkTypeWebShop);
    }

    public void setDelegate(CGAccount.Delegate delegate) {
        this.delegate = delegate;
    }

    public CGAccount.Delegate getDelegate() {
        return delegate;
    }

    /**
     * Passes the force flag straight to the presenter. checkSocialInfo always calls this with
     * false.
     */
    public void bindSocialInfo(boolean force) {
        presenter.bindSocialInfo(force);
    }

    @Override
    public void userOnlineMonitor(boolean shouldTreat) {
    }

    /**
     * Before any login, the module must be initialized. Otherwise SdkNotInstall goes to both
     * VerificationUtils and the delegate and nothing else happens. On success it records a null
     * type and null parameters through login(null, null).
     */
    @Override
    public void login() {
        if (!CGAccount.getInstance().isModuleInitialized()) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.SdkNotInstall.toJsonString(), 0);
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }
        login(null, null);
    }

    /**
     * Only Googlepgs takes the extra path. It logs in to the PGS social layer, asks whether that
     * player id is bound to an account, then logs in with PGS if bound, or as an Express guest
     * with needGuestFirst set if not. All other types go straight to innerLogin.
     */
    public void login(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("login(CGAccountType accountType)")
                .logs("Login:" + accountType).build());
        // Wiping "conflict_pgs_id" before an explicit PGS login means the next loginWithPGSPrior
        // treats any player-id mismatch as a new conflict and asks the user again.
        if(CGAccountType.Googlepgs.equals(accountType)){
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(),"conflict_pgs_id");
        }
        if(CGAccountType.Googlepgs.equals(accountType)){
            //Pgs first logged in to determine whether pgs side exists with other account logins
           CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try{

                        // getString throws when "uid" is missing. The catch below then reports
                        // NEED_SHOW_LOGIN_UI instead of a login error.
                        String pgs_id = result.getString("uid");//Get the current user's pgs id
                        // The lookup key is the account type's social platform name, a colon, then
                        // the PGS player id. A success means some fpid already owns that player
                        // id.
                        presenter.checkSocialwithFpid(String.format("%s:%s", accountType.getSocialPlatform(), pgs_id), new CGCallback() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                //The current pgs id has an account binding record
                                innerLogin(accountType);
                            }

                            @Override
                            public void onError(CGError error) {
                                //No binding record for the current pgs id
                                CGAccountGlobalPresenter.this.needGuestFirst = true;
                                innerLogin(CGAccountType.Express);
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum).module(CGNormalReportLog.ACCOUNT_MODULE)
                                .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null,isUserLoggedIn(),null,null);
                    }

                }

                // A failed PGS social login goes to the delegate as a login error without the
                // VerificationUtils report that login() sends.
                @Override
                public void onError(final CGError error) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                            .subModule(CGNormalReportLog.GLOBAL_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(error.getErrCode())
                            .methodName("login(PGS)")
                            .logs(String.format("PGS get social info fail:(%s)", error.toJsonString())).build());
                    delegate.onLoginError(error);


                }
            });
        }else {
            innerLogin(accountType);
        }
    }

    /**
     * Goes through the two-argument login so that tempAccountType and tempParameters are recorded
     * for a later onOpenSession replay.
     */
    private void innerLogin(CGAccountType accountType) {
        this.login(accountType, null);
    }

    /**
     * Chooses among five outcomes: show the login UI, reuse the cached session, ask the user to
     * switch to a PGS-bound account, bind PGS to the current account, or log in (PGS or guest).
     * The choice depends on whether silent sign-in works, whether the PGS id is bound, whether a
     * user is logged in, and on two stored ids.
     */
    @Override
    public void loginWithPGSPrior() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("loginWithPGSPrior")
                .logs("start loginWithPGSPrior").build());
        // Unlike login(), this check reports SdkNotInstall only to the log and the delegate, not
        // to VerificationUtils.
        if (!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                    .subModule(CGNormalReportLog.GLOBAL_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .errorCode(CGError.SdkNotInstall.getErrCode())
                    .methodName("loginWithPGSPrior")
                    .logs("loginWithPGSPrior:" + CGError.SdkNotInstall.toJsonString()).build());
            delegate.onLoginError(CGError.SdkNotInstall);
            return;
        }
        boolean canSignIn = CGAccountWrapper.canGoogleSilentLogin();
        if(!canSignIn){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                    .logs("canGooglePGSSign : false").build());
            // If silent sign-in is not possible and no one-shot override is set, the delegate is
            // told to show the login UI. With the override, the flag is cleared and the PGS login
            // is tried anyway.
            if(!jumpPGSFirst){
                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null,isUserLoggedIn(),null,null);
                return;
            }else {
                jumpPGSFirst = false;
            }

        }
        CGDataControl.loginSocial(CGAccountType.Googlepgs.getSocialType().toLowerCase(), new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // The stored id is read under the current fpid followed by "_pgs_id", for
                    // example fpid "1001" gives the key "1001_pgs_id". It defaults to the empty
                    // string, so the comparisons below never see null.
                    final String playerId = result.getString("uid");//Get the current user's pgs id
                    //Get the local pgs id corresponding to the current fpid
                    final String storePlayerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                            String.format("%s_pgs_id",getSession().getFpid()),"");

                    //Determine if pgs id has an account login bundle.
                    presenter.checkSocialwithFpid(String.format("%s:%s", CGAccountType.Googlepgs.getSocialPlatform(), playerId), new CGCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                String ownerfpid = result.getString("fpid");//Get the owner fpid bound to the current pgsid
                                // When no user is logged in, the bound PGS account is logged in
                                // directly. When one is, the branch below decides whether the PGS
                                // player matches the current account.
                                if(isUserLoggedIn()){//The user is in a logged-in state
                                    String currentFpid = getSession().getFpid();
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                            .logs(String.format("User has already logged in, try to logout first.playerid(%s) has fpid(%s), currentFpid(%s)", playerId, ownerfpid, currentFpid)).build());
                                    // The PGS player is the one stored for this fpid, so the
                                    // delegate is told to reuse the cached session with needlogout
                                    // false and no target fpid.
                                    if(storePlayerId.equals(playerId)){
                                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                                                .logType(CGLog.LogType.rum)
                                                .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                                .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s)", CGSwitchAccountStatus.SHOULD_LOGIN_CACHE.name(), currentFpid)).build());
                                        delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.SHOULD_LOGIN_CACHE,CGAccountType.Cache,false,currentFpid,null);
                                    }else {
                                        // A mismatch is first saved as "conflict_pgs_id" and sent
                                        // to the user as USER_CHOOSE_SWITCH_PGS with the owner
                                        // fpid. For example: stored "A", PGS "B", no conflict
                                        // saved: "B" is saved and the user is asked. If the next
                                        // call still sees "B", the user has already been asked, so
                                        // the current session is simply reported as logged in. A
                                        // third id "C" replaces "B" and asks again.
                                        String conflictPlayerId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                                                "conflict_pgs_id","");
                                        if(TextUtils.isEmpty(conflictPlayerId)){
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                                    .logs(String.format("conflictPlayerId is null:CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), currentFpid)).build());
                                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"conflict_pgs_id",playerId);
                                            delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS,CGAccountType.Googlepgs,true,currentFpid,ownerfpid);
                                        }else if(conflictPlayerId.equals(playerId)){
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                                                    .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                                    .logs(String.format("conflictPlayerId.equals(uid) (%s)",playerId)).build());
                                          onLoginSuccess(getSession());
                                        }else {
                                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                                                    .logType(CGLog.LogType.rum)
                                                    .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                                    .logs(String.format("conflictPlayerId != uid:CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s) uid(%s)", CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS.name(), currentFpid,playerId)).build());
                                            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"conflict_pgs_id",playerId);
                                            delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.USER_CHOOSE_SWITCH_PGS,CGAccountType.Googlepgs,true,currentFpid,ownerfpid);
                                        }
                                    }

                                }else {//The user is logged out
                                    innerLogin(CGAccountType.Googlepgs);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                delegate.onLoginError(CGError.FailedToParseAccountResponse);
                            }

                        }

                        @Override
                        public void onError(CGError error) {//The pgs id has no account binding
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                    .logType(CGLog.LogType.rum).subModule(CGNormalReportLog.GLOBAL_MODULE)
                                    .logLevel(CGLog.LogLevel.e)
                                    .errorCode(error.getErrCode())
                                    .methodName("loginWithPGSPrior")
                                    .logs(String.format("PGS loginSocial error(%s) ",error.toJsonString())).build());
                            if(isUserLoggedIn()){//The user is in a logged-in state
                                if(!TextUtils.isEmpty(storePlayerId)){
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                                            .logType(CGLog.LogType.rum)
                                            .logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                                            .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(false), currentFpid(%s), playerId:(%s)", CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE.name(), "",storePlayerId)).build());
                                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.PCG_CONFLICT_SHOULD_LOGIN_CACHE,CGAccountType.Cache,false,"","");
                                    return;
                                }
                                bindNeedLoginCallback = true;
                                presenter.bindPGS();

                            }else {
                                needGuestFirst = true;
                                    innerLogin(CGAccountType.Express);

                            }

                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("loginWithPGSPrior")
                            .logs(String.format("CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                    delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null,isUserLoggedIn(),null,null);
                }
            }
            // A failed PGS social login is not a login error here. The delegate is asked to show
            // the login UI, with needlogout set to the current login state.
            @Override
            public void onError(final CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .errorCode(error.getErrCode())
                        .methodName("loginWithPGSPrior")
                        .logs(String.format("loginWithPGSPrior error :CGSwitchAccountStatus(%s)  needlogout(%s), currentFpid(%s)", CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.name(), isUserLoggedIn(), "")).build());
                delegate.onSwitchPGSAccountStatus(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI,null,isUserLoggedIn(),null,null);

            }
        });
    }



    /**
     * Maps the three arguments onto the "mobile", "password" and "csc" keys and records them as
     * the last login request.
     */
    @Override
    public void loginMobile(String username, String csc, String password) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("mobile", username); // 手机号码
        parameters.put("password", password); // 密码
        parameters.put("csc", csc); // 手机区号
        login(CGAccountType.Mobile, parameters);
    }

    /**
     * Storing the type and parameters before forwarding lets onOpenSession retry the same request
     * if the session fails to open.
     */
    @Override
    public void login(CGAccountType accountType, Map<String, String> parameters) {
        this.tempAccountType = accountType;
        this.tempParameters = parameters;
        presenter.login(accountType, parameters);
    }

    /**
     * register new account with email and password
     */
    public void register(String email, String password) {
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.").build());
            return;
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "signup");
        parameters.put("email", email);
        parameters.put("password", password);

        presenter.authenticate(CGAccountType.Email, parameters);
    }

    /**
     * A null bean or an active session ends the call with no callback. The mobile token is
     * requested with scene "0", the same scene bindMobile uses. Only a successful token leads to
     * the signup request, and a token failure is reported as a login error.
     */
    @Override
    public void registerMobile(final MobileLoginBean mobileLoginBean) {
        if (mobileLoginBean == null) return;
        if (isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.").build());
            return;
        }

        presenter.getTokenMobile(mobileLoginBean, "0", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("method", "signup");
                parameters.put("mobile", mobileLoginBean.mobile);
                parameters.put("code", mobileLoginBean.code);
                parameters.put("csc", mobileLoginBean.csc);
                parameters.put("password", mobileLoginBean.password);
                parameters.put("token", token);
                presenter.authenticate(CGAccountType.Mobile, parameters);
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                onLoginError(error);
            }
        });
    }

    /**
     * Stores a new guid before an Express login. It is the MD5 of the Android id joined with the
     * current time in milliseconds, so each call writes a different value over the old "guid"
     * entry.
     */
    public void createNewExpressAccount() {
        // generate a new guid before express login
        Activity activity = ContextConstantUtils.getCurrentActivity();
        String guid = DeviceUtils.md5(DeviceUtils.getAndroidId(activity) + System.currentTimeMillis());
        LocalStorageUtils.save(activity, "guid", guid);
        login(CGAccountType.Express);
    }

    /**
     * Does nothing but log a warning when no session is active. Otherwise it deactivates the
     * session, logs out and clears CGID data, clears minor-age data, notifies the account-removal
     * manager, and only then calls onLogout, which wipes stored login data and notifies the
     * delegate last.
     */
    public void logout() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).
                logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("logout").
                logs("start logout").build());
        if (!isUserLoggedIn()) {
            Log.w(LOG_TAG, "User not logged in.");
            return;
        }
        deActive();

        CGIdHelper.getInstance().fpidLogout();
        //清除cgid相关的本地存储
        CGIdHelper.getInstance().clearLocalCGidInfo();

        //Cleaning Age Information
        CGAccountAgeManager.getInstance().clearMinorPrivacyInfo();
        CGRemoveAccountManager.getInstance().logout();
        onLogout();
    }

    /**
     * Both the type and the parameters are null; the presenter decides what a bind without a type
     * means.
     */
    public void bind() {
        this.bind(null, null);
    }

    public void bind(CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).methodName("bind")
                .logs("bind start").build());
        this.bind(accountType, null);
    }

    /**
     * 手机号绑定
     */
    @Override
    public void bindMobile(final MobileLoginBean bean) {
        presenter.getTokenMobile(bean, "0", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("mobile", bean.mobile);
                parameters.put("csc", bean.csc);
                parameters.put("token", token);
                parameters.put("password", bean.password);
                bind(CGAccountType.Mobile, parameters);
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                onBindAccountError(error);
            }
        });
    }

    @Override
    public void bind(CGAccountType accountType, Map<String, String> parameters) {
        presenter.bind(accountType, parameters);
    }

    /**
     * Logs the requested type before forwarding, so each attempt appears in the log even when the
     * presenter fails.
     */
    public void tryBindElseLogin(CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d).methodName("tryBindElseLogin")
                .logs("tryBindElseLogin:" + accountType).build());
        presenter.tryBindElseLogin(accountType);
    }



    /**
     * 绑定或登陆
     * @param myCgid
     * @param cgCode
     */
    @Override
    public void tryBindElseLoginCgid(String myCgid,String cgCode) {
        presenter.tryBindElseLoginCgid(CGAccountType.Cgid,myCgid,cgCode);
    }


    public void deActive() {
        presenter.deActive();
    }

    /**
     * Uses the session's isActive, not isOpened, which showLoginWelcome checks instead.
     */
    @Override
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(CGAccountType accountType) {
        presenter.bindOrLoginWithConfirm(accountType);
    }

    // mobile login
    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(String mobile, String csc,String scene) {
        sendSmsCodeOnListener(mobile, csc, scene, new CGAccount.SendSmsCodeListener() {
            @Override
            public void onSuccess(String code) {
                if (delegate != null) delegate.onSendSmsCodeSuccess(code);
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) delegate.onSendSmsCodeError(error);
            }
        });
    }

    // mobile login
    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode() {
        countryCallingCodeOnListener(new CGAccount.CountryCallingCodeListener() {
            @Override
            public void onSuccess(List<CountryCallingCodeBean> countryCodeList) {
                if (delegate != null) delegate.onCountryCallingCodeSuccess(countryCodeList);
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null) delegate.onCountryCallingCodeError(error);
            }
        });
    }

    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        CGIdHelper.getInstance().showCGIDView();
    }
    @ApiAnnotation(clazz = "CGAccount")
    public void changePassword(String newPw, String oldPw) {
        presenter.changePassword(newPw, oldPw);
    }


    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(String email) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "reset_password");
        parameters.put("email", email);
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    onResetPasswordPending(json.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                onResetPasswordError(error);
            }
        });
    }

    /**
     * 重置密码
     */
    @Override
    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(final MobileLoginBean bean) {
        resetMobilePasswordOnLinstener(bean, new CGAccount.ResetMobilePasswordListener() {
            @Override
            public void onSuccess(String fpid) {
                if (delegate != null) delegate.onResetMobilePasswordSuccess(fpid);
            }

            @Override
            public void onError(CGError error) {
                if (delegate != null)
                    delegate.onResetPasswordError(error);
            }
        });
    }

    /**
     * 重置密码
     */
    public void resetMobilePasswordOnLinstener(final MobileLoginBean mobileLoginBean, final CGAccount.ResetMobilePasswordListener listener) {
        presenter.getTokenMobile(mobileLoginBean, "1", new GlobalIPresenter.TokenCallBack() {
            @Override
            public void onTokenCallBackSuccess(String token) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("method", "resetPasswordMobile");
                parameters.put("mobile", mobileLoginBean.mobile);
                parameters.put("code", mobileLoginBean.code);
                parameters.put("password", mobileLoginBean.password);
                parameters.put("csc", mobileLoginBean.csc);
                parameters.put("token", token);

                RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        if (listener != null) {
                            try {
                                // The logged event parameters mask the password, though the logged
                                // response JSON is written in full.
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                                        .methodName("resetPasswordMobile")
                                        .eTag("resetPasswordMobile").eventParams("newPassword:***")
                                        .currentState("success")
                                        .logs("resetPasswordMobile success = " + json.toString())
                                        .build());
                                listener.onSuccess(json.getString("fpid"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(CGError.FailedToParseAccountResponse);
                            }
                        }
                    }

                    @Override
                    public void onError(CGError error) {
                        if (listener != null) {
                            listener.onError(error);
                            // The error is logged only after the listener has been called, and
                            // only when a listener exists.
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).subModule(CGNormalReportLog.GLOBAL_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                                    .methodName("resetPasswordMobile")
                                    .eTag("resetPasswordMobile").eventParams("newPassword:***")
                                    .errorCode(error.getErrCode())
                                    .logs("resetPasswordMobile error = " + error.toString())
                                    .build());
                        }

                    }
                });
            }

            @Override
            public void onTokenCallBackError(CGError error) {
                if(listener != null)  listener.onError(error);
            }
        });
    }

    /**
     * Kept separate from sendSmsCode so callers can take the result directly instead of through
     * the delegate.
     */
    public void sendSmsCodeOnListener(String mobile, String csc,String scene, CGAccount.SendSmsCodeListener sendSmsCodeListener) {
        presenter.sendSmsCodeOnListener(mobile, csc, scene, sendSmsCodeListener);
    }


    /**
     * The response's "data" field is read as a string and parsed by Gson into a list of
     * CountryCallingCodeBean. A missing field is reported as FailedToParseAccountResponse. With a
     * null listener the response is ignored.
     */
    public void countryCallingCodeOnListener(final CGAccount.CountryCallingCodeListener countryCallingCodeListener) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "countryCallingCode");

        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (countryCallingCodeListener != null) {
                        Gson gson = new Gson();
                        String data = json.getString("data");
                        List<CountryCallingCodeBean> list = gson.fromJson(data, new TypeToken<List<CountryCallingCodeBean>>() {
                        }.getType());
                        countryCallingCodeListener.onSuccess(list);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (countryCallingCodeListener != null)
                        countryCallingCodeListener.onError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                if (countryCallingCodeListener != null)
                    countryCallingCodeListener.onError(error);
            }
        });
    }

    /**
     * On confirm, the login parameters saved under LOGIN_PARAMS are replayed through
     * presenter.tryLogin. Otherwise they are wiped. Nothing is replayed when the map is missing or
     * empty, or lacks "login_type".
     */
    public void confirmLogin(boolean confirm) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.e)
                .logs("Login again is confirm, confirm status:" + confirm).build());
        if (confirm) {
            HashMap<String, Object> loginParams = (HashMap<String, Object>)
                    LocalStorageUtils.readObject(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
            if (loginParams == null || loginParams.size() == 0) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.e).logs("Login status is not existent").build());
                return;
            }
            CGAccountType loginType = (CGAccountType) loginParams.get("login_type");
            if (loginType == null) return;
            // Copies every entry except "login_type" and "fpid" as a string. For example
            // {login_type: Email, fpid: "9", email: "e", password: "p"} becomes {email: "e",
            // password: "p"}. A non-string value throws ClassCastException, which is only printed,
            // and no login is attempted.
            try {
                HashMap<String, String> loginParamsWithOutType = new HashMap<String, String>();
                for (String key : loginParams.keySet()) {
                    if ("login_type".equals(key)) continue;
                    if ("fpid".equals(key)) continue;
                    loginParamsWithOutType.put(key, (String) loginParams.get(key));
                }
                presenter.tryLogin(loginType, loginParamsWithOutType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clearLoginStatus();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("confirmLogin").eTag("account-bindOrLogin-callback")
                    .logs("client give up switch account").build());
        }
    }

    @Override
    public void onPause() {
        // The CGID helper is told the app went to the background (false) here and to the
        // foreground (true) in onResume.
        CGIdHelper.getInstance().appStatusChange(false);
    }

    @Override
    public void onResume() {
        CGIdHelper.getInstance().appStatusChange(true);
    }


    public void onStart() {

    }

    public void onStop() {

    }


    public void onDestroy() {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All activity results go to the CGID helper; none are filtered by request code here.
        CGIdHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    // 获取账户的登录状态
    public void getAccountInfo(CGAccount.AccountInfoCallback callback) {
        // presenter is set in the constructor, so this check only matters if the public field is
        // later set to null.
        if (presenter != null) {
            presenter.getAccountInfo(callback);
        }
    }

    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback) {
        if (presenter != null) {
            presenter.setAccountInfoCallback(callback);
        }
    }

    @Override
    public void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        // Returns without calling the callback.
        return;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the JavaScript request code is handled. Results are paired by index into a map, for
        // example ["CAMERA"] with [0] gives {CAMERA: 0}, where 0 is
        // PackageManager.PERMISSION_GRANTED. Other request codes are ignored.
        if (requestCode == PermissionUtil.REQUEST_JS_CODE) {//代表js权限回调
            HashMap<String, Integer> maps = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                maps.put(permissions[i], grantResults[i]);
            }
            permissionListenerForJs.onRequestPermissionResult(maps);
        }
    }

    public void runJobsInQueue() {
        // Drains the queue on the calling thread until poll returns null, so jobs added while a
        // job runs are also run in the same call.
        while (true) {
            JobQueue.Job job = jobQueue.poll();
            if (job == null) {
                break;
            }
            job.run();
        }
    }

    private void clearLoginStatus() {
        // Removes the saved replay parameters that confirmLogin reads; called when the user
        // declines and on logout.
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), LOGIN_PARAMS);
    }
    
    public boolean isPolicyEnable(){
        // These return the values set by initialize, or the field defaults when the payload left
        // them out.
        return policyEnable;
    }
    public String getPrivacyUrl(){
        return privacyUrl;
    }
    public String getTermsUrl(){
        return termsUrl;
    }
    public CGLoginSession getSession() {
        // Every session check in this class reads this shared instance, so changes made elsewhere
        // are seen at once.
        return CGLoginSession.getInstance();
    }

    public void onBindSocialInfo(boolean needBindSocialInfo,boolean shouldShowSocialPlatformMergeDialog ,JSONArray platformArray) {
        // When needBindSocialInfo is false the call ends here and the delegate hears nothing.
        if (!needBindSocialInfo) return;
        this.delegate.onBindSocialInfo(shouldShowSocialPlatformMergeDialog,platformArray);
    }

    public static void registerRequestPermissionListenerForJs(PermissionUtil.OnRequestPermissionListener listener) {
        // Static setter for the single JavaScript permission listener; a later call replaces the
        // earlier one.
        permissionListenerForJs = listener;
    }
    // ------------------------------------------ delegate map ------------------------------------------

    
    public void onBindOrLoginSuccessByDelegate(final boolean needLogout,CGLoginSession session){
        // These four methods forward straight to the delegate, with no VerificationUtils report
        // and no null check.
        this.delegate.onBindOrLoginSuccess(needLogout, session);
    }
    
    public void onLoginSuccessByDelegate(CGLoginSession session){
        this.delegate.onLoginSuccess(session);
    }
    
    public void onBindOrLoginErrorsByDelegate(CGError error){
        this.delegate.onBindOrLoginError(error);
    }
    
    public void onBindOrLoginWithConfirmBYDelegate( String dialog){
        this.delegate.onBindOrLoginWithConfirm( dialog);
    }



    // ------------------------------------------ protected interfaces ------------------------------------------

    protected void onOpenSession(boolean isSessionOpened) {
        // An opened session is checked for forced binding. For example, with the three-day
        // default, a first login four days ago (345,600,000 ms) exceeds 259,200,000 ms. That sets
        // forceBindingFlag and starts a bind, whose result is later reported as the login. A
        // shorter duration, or forced binding off, reports the login at once.
        if (isSessionOpened) {
            long loginDuration = System.currentTimeMillis() - getSession().getFirstLoginMillis();
            if (enableForceBinding && loginDuration > this.forceBindingAfterMillis) {
                forceBindingFlag = true;
                this.bind();
            } else {
                onLoginSuccess(getSession());
            }
        } else {
            // A failed open replays the last login request. With no recorded type, the no-argument
            // login reruns its module check before logging in again.
            if (tempAccountType == null) {
                this.login();
            } else {
                this.login(this.tempAccountType, this.tempParameters);
            }
        }
    }

    /**
     * A null session does nothing. Non-social accounts go straight to bindSocialInfo(false).
     * Social accounts first refresh their profile with "social_type" added, lower-cased in the
     * default locale. bindSocialInfo(false) then runs after the refresh succeeds or fails, except
     * when the success handler throws.
     */
    private void checkSocialInfo(CGLoginSession session) {
        if (null == session) {
            return;
        }
        if (!session.getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
            bindSocialInfo(false);
        } else {
            CGDataControl.socialUserUpdate(session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()), new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        result.put("social_type", session.getAccountType().getSocialType().toLowerCase(Locale.getDefault()));
                        presenter.socialUserInfoUpdate(result);
                        bindSocialInfo(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(CGError error) {
                    bindSocialInfo(false);
                }
            });
        }
    }

    /**
     * Always records the fpid as the most recent user and logs the login. A Platform-group session
     * is then turned into a Google bind-or-login and returns without telling the delegate. Any
     * other session is reported, checked for social info, and followed two seconds later by the
     * welcome popup when enabled.
     */
    protected void onLoginSuccess(CGLoginSession session) {

        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());
        CGDataControl.logUserLogin(session.getFpid());

        if (session.getAccountType().getGroup().equals(CGAccountType.Group.Platform)) {
            tryBindElseLogin(CGAccountType.Google);
            return;
        }

        // 进行登录成功处理流程
        VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.w)
                .methodName("login-success")
                .eTag("login-success-global")
                .logs("login-success-global")
                .build());

        delegate.onLoginSuccess(session);

        checkSocialInfo(session);

        if (enableWelcomeMessage) {
            // The delay is posted on the main looper, so showLoginWelcome runs on the UI thread
            // whatever thread reported the login.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoginWelcome();
                }
            }, 2000);
        }
    }


    public void onLoginError(CGError error) {
        onDelegateLoginError(error);
    }

    /**
     * With no delegate the error is dropped entirely, including the VerificationUtils report.
     */
    public void onDelegateLoginError(CGError error) {
        if (delegate != null) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + error.toJsonString(), 0);
            delegate.onLoginError(error);
        }
    }


    /**
     *  Checks the cgid code and stores the returned cgid info
     * @param cgid
     * @param cgcode
     * @param msgContent
     */
    protected void onCgidAutoLogin(String cgid, String cgcode, String msgContent) {
        // The cgid and code are written to the log. Local CGID data is cleared before the check,
        // and the response's "cgid_info" is stored afterwards. A switch is triggered only when a
        // local cgid is present and differs from the one checked. A JSON error is only printed,
        // leaving the local CGID data cleared.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .methodName("onCgidAutoLogin").logs(String.format("onCgidAutoLogin cgid:%s,cgcode:%s", cgid, cgcode)).build());
        //自动登录前清除本地的cgid相关信息
        CGIdHelper.getInstance().clearLocalCGidInfo();
        HashMap<String, String> params = new HashMap<>();
        params.put("cg_code", cgcode);
        params.put("cg_social_id", cgid);
        CGIDRequest.checkCode(params, new CGIDRequest.Callback() {
            @Override
            public void callback(String resultString) {
                // 写入数据,记录cgid信息
                try {
                    JSONObject js = new JSONObject(resultString);
                    JSONObject cgid_info = js.getJSONObject("cgid_info");
                    CGIDInfoBean cgidInfoBean = CGIDCommonUtils.getCgidInfoForJson(cgid_info);
                    //本地cgid与当前不同时切换cgid
                    if (!TextUtils.isEmpty(CGIdHelper.getInstance().getCgid()) && !cgid.equals(CGIdHelper.getInstance().getCgid())) {
                        String cgidBeanString = new Gson().toJson(cgidInfoBean);
                        CGIdHelper.getInstance().CaltaNixCgidSwitch(cgidBeanString);
                    }
                    CGIdHelper.getInstance().setLocalCGIDInfo(cgidInfoBean);

                    CGIdHelper.getInstance().unreadMessage();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Social info is checked first in both cases. A bind started by forced binding is reported as
     * the login success that onOpenSession held back, and the flag is cleared so the next bind
     * reports normally.
     */
    protected void onBindAccountSuccess(CGLoginSession session) {
        checkSocialInfo(session);

        if (forceBindingFlag) {
            forceBindingFlag = false;
            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + session.toJsonString(), 1);
            delegate.onLoginSuccess(session);
        } else {
            VerificationUtils.FunctionSendToPc("result", "onBindAccountSuccess:" + session.toJsonString(), 1);
            delegate.onBindAccountSuccess(session);
        }
    }

    /**
     * A failed forced bind still completes the login with the current session. Only a normal bind
     * failure reaches the delegate as a bind error.
     */
    protected void onBindAccountError(CGError error) {
        if (forceBindingFlag) {
            forceBindingFlag = false;
            VerificationUtils.FunctionSendToPc("result", "onLoginSuccess:" + getSession().toJsonString(), 1);
            delegate.onLoginSuccess(getSession());
        } else {
            VerificationUtils.FunctionSendToPc("result", "onBindAccountError:" + error.toJsonString(), 0);
            delegate.onBindAccountError(error);
        }
    }

    /**
     * These reset handlers call the delegate directly, so a delegate must be set before a reset
     * request.
     */
    protected void onResetPasswordPending(String fpid) {
        VerificationUtils.FunctionSendToPc("result", "onResetPasswordPending:" + fpid, 1);
        delegate.onResetPasswordPending(fpid);
    }

    protected void onResetPasswordError(CGError error) {
        VerificationUtils.FunctionSendToPc("result", "onResetPasswordError:" + error.toJsonString(), 0);
        delegate.onResetPasswordError(error);
    }

    /**
     * Local state is cleared before the delegate hears of the logout: the recent-user key, saved
     * login parameters and current user. The delegate then sees the state after logout.
     */
    protected void onLogout() {
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID");
        CGDataControl.logUserLogout();
        VerificationUtils.FunctionSendToPc("result", "onLogout", 1);
        this.clearLoginStatus();
        ContextConstantUtils.getCurrentUser().reset();

        delegate.onLogout();

    }

    public void onCloseUserCenter() {
        VerificationUtils.FunctionSendToPc("result", "onCloseUserCenter", 1);
        delegate.onCloseUserCenter();
    }
    /**
     * Leaving the login UI counts as a LoginCancel login error; with no delegate nothing is
     * reported.
     */
    public void backOnmainLoginUI() {
        if (delegate != null) {
            VerificationUtils.FunctionSendToPc("result", "onLoginError:" + CGError.LoginCancel.toJsonString(), 0);
            delegate.onLoginError(CGError.LoginCancel);
        }
    }

    /**
     * Shows a short banner at the top of the current activity. It returns early with no activity,
     * window, opened session, account type or template string. The "{}" placeholder is replaced
     * with the fpid for Express, the email for Email, and the mobile number for Mobile.
     */
    private void showLoginWelcome() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) return;

        Window window = activity.getWindow();
        if (window == null) {
            Log.w(LOG_TAG, "Could not get current active window.");
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View welcomeView = inflater.inflate(ResourceUtils.getLayoutId(activity, "fp__account_login_welcome"), null);

        String loginWelcome = LanguageResourceUtils.getStringBean().fp__account_login_welcome;
        final CGLoginSession session = getSession();
        // The layout is inflated before this check, so it is discarded when the session is closed
        // or has no account type.
        if (!session.isOpened() || session.getAccountType() == null) return;

        final TextView loginWelcomeText = welcomeView.findViewById(ResourceUtils.getId(activity, "fp__account_login_welcome_msg"));
        if (loginWelcome != null) {
            switch (session.getAccountType().getGroup()) {
                case Express:
                    // current user
                    loginWelcome = loginWelcome.replaceAll("\\{\\}", session.getFpid());
                    break;
                case Email:
                    // use email as welcome message
                    loginWelcome = loginWelcome.replaceAll("\\{\\}", session.getEmail());
                    break;
                case Mobile:
                    loginWelcome = loginWelcome.replaceAll("\\{\\}", session.getMobile());
                    break;
                // Social accounts show the name and account type, for example "Player1
                // (Googlepgs)". quoteReplacement stops "$" or "\" in a social name from being read
                // as replaceAll group syntax. With no name the fpid is used instead.
                case Social:
                    // snsName | account type
                    if (session.getSnsName() == null) {
                        loginWelcome = loginWelcome.replaceAll("\\{\\}", session.getFpid());
                    } else {
                        loginWelcome = loginWelcome.replaceAll("\\{\\}", Matcher.quoteReplacement(session.getSnsName() + " (" + session.getAccountType().name() + ")"));
                    }
                    break;
                // An unknown group is logged as an error, but the template is still shown with its
                // placeholder unchanged.
                default:
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .subModule(CGNormalReportLog.GLOBAL_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.UnknownAccountType.getErrCode())
                            .methodName("showLoginWelcome")
                            .eTag("get_available_account")
                            .logs("Error in showLoginWelcome(): Unknown login type.").build());
            }
        } else {
            return;
        }

        loginWelcomeText.setText(loginWelcome);

        // The popup is full width, 200 pixels high and allowed to extend past the window bounds.
        // It uses the slide style found by resource name.
        final PopupWindow welcomePopup = new PopupWindow(welcomeView);
        welcomePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        welcomePopup.setHeight(200);
        welcomePopup.setClippingEnabled(false);
        welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity, "fp__account_login_welcome_popup_slide"));

        // The dismissal is scheduled before the popup is shown and checks isShowing. If the
        // activity is finishing and the popup never appears, the runnable does nothing after 3000
        // ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (welcomePopup != null && welcomePopup.isShowing()) {
                    welcomePopup.dismiss();
                }
            }
        }, 3000);

        // The visible frame's top is the first row below any system bar, so the popup's y offset
        // places it just under that bar.
        Rect rectangle = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        if (activity.isFinishing()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("show welcome error，activity is finishing.").build());
        } else {

            welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content),
                    Gravity.TOP, 0, rectangle.top);

        }
    }

    // getter
    public boolean isEnableBindAccountInUserCenter() {
        // These return the user-center flags read in initialize. Without payload keys, bind,
        // switch, change password, logout and session checks default to true, the fanpage to
        // false, and the fanpage URL to null.
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }


    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }
}
