/*
 * Account entry point for the SDK: one eagerly created singleton picks a region-specific presenter
 * at class-load time and passes nearly every account call to it, including login, registration,
 * binding, SMS codes, password reset, the user center and host lifecycle events. The presenter is
 * found by reflection, choosing a China or a global class from ContextConstantUtils.IS_CHINA, and
 * is stored in cgAccountInterface. Each forwarding method copies that field into a local. If the
 * local is non-null it calls through; otherwise it writes an error-level report and does nothing,
 * or returns false or null. initialize must run before account operations, because it hands the
 * config to the presenter and only then sets moduleInitialized. setAgeInfo, sendAccreditEmail and
 * authorizeVipMallUser skip the presenter and call their own manager singletons, and outcomes
 * reach callers through Delegate and the listener interfaces declared here.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.ageinfo.CGAccountAgeManager;
import com.caltanix.sdk.account.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.account.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.vipmall.AuthorizeVipMallUserBean;
import com.caltanix.sdk.account.vipmall.CGVipMallManager;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGAccount extends BaseModule {

    /**
     * Simple class name, so it evaluates to "CGAccount". It serves as the log tag, as the module
     * name in the version line written by initialize, and as the prefix of several debug messages.
     */
    private static final String LOG_TAG = CGAccount.class.getSimpleName();
    private static final String MODULE_TAG = "ACCOUNT";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);
    /**
     * Assigned exactly once in the static block below. Because it is static final, the JVM's
     * class-initialization lock makes the single instance visible to every thread without extra
     * synchronization.
     */
    private static final CGAccount instance;

    public static final String LOGIN_PARAMS = "login_params";
    /**
     * Carries account info together with a CGError. The instance is passed unchanged to the
     * presenter by both setAccountInfoCallback and getAccountInfo, so the presenter decides when
     * and how often it fires.
     */
    public interface AccountInfoCallback {
        void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error);
    }

    /**
     * sendSmsCode forwards its messageType string untouched, so these exact strings, "0" and "1",
     * are what reach the presenter when callers use them.
     */
    public static final String SEND_SMS_CODE_TYPE_UNREGISTERED = "0";
    public static final String SEND_SMS_CODE_TYPE_REGISTERED = "1";

    /**
     * Result channel for the asynchronous account operations. setDelegate stores it here and also
     * passes it to the presenter, and the presenter is the only shown receiver of it. Each
     * operation has a success and an error method, and switch-account and user-center events have
     * their own methods.
     */
    public interface Delegate {
        void onLoginSuccess(CGSessionBase session);

        void onLoginError(CGError error);

        void onLogout();

        void onBindAccountSuccess(CGSessionBase session);

        void onBindAccountError(final CGError error);

        void onSendSmsCodeSuccess(String message);

        void onSendSmsCodeError(final CGError error);

        void onResetMobilePasswordSuccess(String result);

        void onResetMobilePasswordError(final CGError error);

        void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> countryCallingCodeBean);

        void onCountryCallingCodeError(final CGError error);

        void onResetPasswordPending(String email);

        void onResetPasswordError(final CGError errorBean);

        void onBindSocialInfo(final boolean isCallback, JSONArray data);

        void onBindOrLoginError(final CGError error);

        void onBindOrLoginSuccess(final boolean showUserCenterWhenLoginSuccess, final CGSessionBase session);

        void onBindOrLoginWithConfirm(final String confirmExtraData);

        void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType accountType, boolean bContainsLogoutCurrent, String openId, String accessToken);

        void onCloseUserCenter();

        void onUserCenterOpenFailed();

        void onCgIdAutoLogin(String sysPlatform, String openId, String accessToken);

        void onNeedVIPMAllAuthorization();

        void onAuthorizeVipMallUserCallback(final CGError result);
    }

    /**
     * Goes straight to the CGAccountAgeManager singleton rather than the presenter. It therefore
     * works with no presenter and writes no missing-presenter log.
     */
    public void setAgeInfo(CGUserAgeInfo info, SetAgeInfoDelegate delegate) {
        CGAccountAgeManager.getInstance().setAgeInfo(info, delegate);
    }

    /**
     * Returns the instance built during class initialization. It never returns null unless
     * construction itself failed, in which case the class would not have initialized at all.
     */
    public static CGAccount getInstance() {
        return instance;
    }

    static {
        // Runs the private constructor when the class is first touched. The reflective presenter
        // lookup therefore happens at that moment, and IS_CHINA must already hold its final value;
        // changing it later does not switch presenters.
        instance = new CGAccount();
    }

    /**
     * Private, so getInstance is the only way to reach an instance.
     */
    private CGAccount() {
        // Pick the region-specific presenter implementation
        String moduleName;
        // true selects the China presenter class and false selects the global one. Both are named
        // by fully qualified string so the chosen class is only loaded when reached through
        // reflection.
        if (ContextConstantUtils.IS_CHINA) {
            moduleName = "com.caltanix.sdk.account.cn.CGAccountCNPresenter";
        } else {
            moduleName = "com.caltanix.sdk.account.CGAccountGlobalPresenter";
        }

        // Calls the static getInstance of the chosen class with no arguments and casts the result.
        // If the returned object were not a CGAccountInterface, the cast would throw during class
        // initialization. If the call yields null, each forwarding method below takes its logging
        // branch instead of calling through.
        cgAccountInterface = (CGAccountInterface) ReflectionUtils.invokeStaticMethod(moduleName, "getInstance", null);
    }

    /**
     * Public and mutable, so other code may replace it. Forwarding methods read it once into a
     * local so that the null check and the call use the same reference within a single invocation.
     */
    public CGAccountInterface cgAccountInterface;

    /**
     * The most recent delegate given to setDelegate. It is assigned even when there is no
     * presenter to receive it.
     */
    private Delegate delegate;

    /**
     * Steps run in order: log the module name and version, store config in the inherited
     * moduleConfig, initialize the presenter, then mark the module initialized. Unlike the other
     * methods there is no null check here. A null presenter raises a NullPointerException out of
     * this method, and a presenter that throws propagates its exception; in both cases
     * moduleInitialized stays false.
     */
    @Override
    public void initialize(JSONObject config) throws Exception{
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        this.moduleConfig = config;
        cgAccountInterface.initialize(config);
        moduleInitialized = true;
    }

    /**
     * Stores the delegate locally first, then registers the same object with the presenter.
     * Without a presenter only the local assignment and an error log happen.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        // Local copy pattern shared by the forwarding methods: one read of the field, one null
        // check, then the call.
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.setDelegate(delegate);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: setDelegate(Delegate delegate)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindSocialInfo(final boolean isCallback) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.bindSocialInfo(isCallback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindSocialInfo(final boolean isCallback)")
                    .build());
        }
    }


    /**
     * Overload with no account type. The presenter alone decides how to log in, while the
     * overloads below pass an explicit CGAccountType and optionally extra parameters.
     */
    @ApiAnnotation(clazz = "CGAccount")
    public void login() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.login();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void login(final CGAccountType accountType) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.login(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: login(final CGAccountType accountType)")
                    .build());
        }
    }

    public void loginWithPGSPrior() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.loginWithPGSPrior();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginWithPGSPrior()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void loginMobile(String phoneNumber, String csc, String password) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.loginMobile(phoneNumber, csc, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: loginMobile(String phoneNumber, String csc, String password)")
                    .build());
        }
    }

    /**
     * Writes a debug entry before the null check, so the entry appears even when no presenter
     * exists. The parameters map is passed by reference without copying, so changes made by the
     * caller afterwards may be seen by the presenter.
     */
    public void login(final CGAccountType accountType, Map<String, String> parameters) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(LOG_TAG + ".login:")
                            .build());
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.login(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:" + "login(final CGAccountType accountType, Map<String, String> parameters) ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void register(String userName, String password) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.register(userName, password);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:register(String email, String password)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void registerMobile(final MobileLoginBean mobileLoginBean) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.registerMobile(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:registerMobile(final MobileLoginBean mobileLoginBean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void createNewExpressAccount() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.createNewExpressAccount();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:createNewExpressAccount()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void logout() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.logout();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null:logout()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.bind();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind() ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(CGAccountType accountType) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.bind(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bind(CGAccountType accountType) ")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindMobile(final MobileLoginBean bean) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.bindMobile(bean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final MobileLoginBean bean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bind(CGAccountType accountType, Map<String, String> parameters) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.bind(accountType, parameters);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindMobile(final CGAccountType accountType, Map<String, String> parameters)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLogin(final CGAccountType accountType) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("tryBindElseLogin")
                .logs("tryBindElseLogin:" + accountType)
                .build());
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.tryBindElseLogin(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLogin(final CGAccountType accountType)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void tryBindElseLoginCgid(String platformOpenId, String accessToken) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.tryBindElseLoginCgid(platformOpenId, accessToken);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: tryBindElseLoginCgid(String uid, String accessToken)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void bindOrLoginWithConfirm(final CGAccountType accountType) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.bindOrLoginWithConfirm(accountType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: bindOrLoginWithConfirm(final CGAccountType accountType)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void sendSmsCode(String phoneNumber, String csc, String messageType) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.sendSmsCode(phoneNumber, csc, messageType);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: sendSmsCode(phoneNumber,csc,type)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void countryCallingCode() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.countryCallingCode();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: countryCallingCode()")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetPassword(final String userEmail) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.resetPassword(userEmail);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: changePassword(oldPassword,newPassword)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void resetMobilePassword(MobileLoginBean mobileLoginBean) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.resetMobilePassword(mobileLoginBean);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: resetMobilePassword(mobileLoginBean)")
                    .build());
        }
    }

    @ApiAnnotation(clazz = "CGAccount")
    public void showUserCenter() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.showUserCenter();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()")
                    .build());
        }
    }

    /**
     * Synchronous, unlike most calls here. With no presenter it returns false, so callers cannot
     * tell a missing presenter from a logged-out user except through the error log.
     */
    public boolean isUserLoggedIn() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            return accountPermissionPresenter.isUserLoggedIn();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: isUserLoggedIn()")
                    .build());
            return false;
        }
    }

    /**
     * Synchronous. It returns null both when no presenter exists and whenever the presenter itself
     * returns null, so callers must null-check the result.
     */
    public CGSessionBase getSession() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            return accountPermissionPresenter.getSession();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getSession()")
                    .build());
            return null;
        }
    }

    /**
     * Host lifecycle events (start, resume, pause, stop, destroy) are relayed one-to-one to the
     * presenter. Without a presenter each event writes its own error log.
     */
    @Override
    public void onStart() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onStart();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStart()")
                    .build());
        }
    }

    @Override
    public void onResume() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onResume();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onResume()")
                    .build());
        }
    }

    @Override
    public void onPause() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onPause();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onPause()")
                    .build());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onRequestPermissionsResult(requestCode,permissions,grantResults)")
                    .build());
        }
    }

    @Override
    public void onStop() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onStop();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onStop()")
                    .build());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onActivityResult(requestCode, resultCode, data);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onActivityResult()")
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.onDestroy();
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: onDestroy()")
                    .build());
        }
    }

    /**
     * Writes the debug entry before the null check. The boolean is forwarded unchanged, and when
     * no presenter exists the error log reuses the showUserCenter() text.
     */
    public void confirmLogin(final boolean isLogoutOldAccount) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(LOG_TAG + ".confirmLogin:")
                    .build());
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.confirmLogin(isLogoutOldAccount);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: showUserCenter()")
                    .build());
        }
    }

    /**
     * Bypasses the presenter and goes to the CGVipMallManager singleton. No null check or log
     * happens here, and Delegate.onAuthorizeVipMallUserCallback carries a CGError.
     */
    public void authorizeVipMallUser(AuthorizeVipMallUserBean bean) {
        CGVipMallManager.getInstance().authorizeVipMallUser(bean);
    }

    /**
     * Receives the outcome as a single CGError. This file does not define whether null signals
     * success.
     */
    public interface ClearLoginStatusAllDevicesCallback {
        void onResult(CGError errorBean);
    }
    /**
     * Posts the work to the UI thread, so this returns before the presenter is called. The field
     * is read when the Runnable runs, not when the method is called, so a presenter swapped in
     * between is the one used. With no presenter the callback is never invoked.
     */
    public void showClearLoginStatusAllDevices(final ClearLoginStatusAllDevicesCallback callback) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cgAccountInterface != null) {
                    cgAccountInterface.showClearLoginStatusAllDevices(callback);
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("cgAccountInterface is null: showClearLoginStatusAllDevices()")
                            .build());
                }
            }
        });
    }

    /**
     * Goes straight to CGAccountAgeManager, passing platform and callback as given, like
     * setAgeInfo.
     */
    public void sendAccreditEmail(String platform, final CallbackWithError callback) {
        CGAccountAgeManager.getInstance().sendAccreditEmail(platform,callback);
    }

    /**
     * Registers the callback with the presenter without requesting anything. Both the debug and
     * error messages reuse the getAccountInfo text.
     */
    public void setAccountInfoCallback(AccountInfoCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".getAccountInfo:")
                .build());
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.setAccountInfoCallback(callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getAccountInfo()")
                    .build());
        }
    }

    /**
     * Passes the callback to the presenter for a request. With no presenter the callback is never
     * called, so a caller waiting on it receives no answer at all.
     */
    public void getAccountInfo(AccountInfoCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(LOG_TAG + ".getAccountInfo:")
                .build());
        CGAccountInterface accountPermissionPresenter = this.cgAccountInterface;
        if (null != accountPermissionPresenter) {
            accountPermissionPresenter.getAccountInfo(callback);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("cgAccountInterface is null: getAccountInfo()")
                    .build());
        }
    }

    /**
     * Protected, so only this package and subclasses can see it. Its success method takes
     * CGLoginSession, while the Delegate's login methods take CGSessionBase.
     */
    protected interface tryBind {
        void tryBindSuccess(CGLoginSession session);
        void tryBindError(CGError errorBean);
    }

    /**
     * Listener pairs below follow one shape, a success method and an error method that takes a
     * CGError. They mirror the matching Delegate methods.
     */
    public interface SendSmsCodeListener {
        void onSuccess(String message);
        void onError(final CGError error);
    }

    public interface ResetMobilePasswordListener {
        void onSuccess(String message);
        void onError(final CGError error);
    }

    public interface CountryCallingCodeListener {
        void onSuccess(List<CountryCallingCodeBean> countryCallingCodeBean);
        void onError(final CGError error);
    }

    /**
     * Returns a Set, so each CGAccountType appears at most once in a successful result.
     */
    public interface OnGetAccountTypesListener {
        void onSuccess(Set<CGAccountType> accountTypes);
        void onError(final CGError error);
    }
}
