/*
 * Contract an account backend implements. It is configured from a JSON object, then drives login
 * and bind flows keyed by CGAccountType, optionally with a map of extra string parameters. It
 * exposes the resulting CGSessionBase and reports through a CGAccount.Delegate. Hosts also forward
 * Android lifecycle, activity results and permission results to it. It further covers mobile
 * registration, password reset, account info queries and logout.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public interface CGAccountInterface {

    /**
     * Declared to throw any Exception, so a caller must handle a failed configuration itself.
     */
    void initialize(JSONObject cgConfig) throws Exception;

    void login();

    void login(CGAccountType type);

    void login(CGAccountType type, Map<String, String> extraMap);

    void bind();

    void bind(CGAccountType type);

    void bind(CGAccountType type, Map<String, String> extraMap);

    void tryBindElseLogin(CGAccountType type);

    void bindOrLoginWithConfirm(CGAccountType type);

    void confirmLogin(boolean continueLogin);

    CGSessionBase getSession();

    void setDelegate(CGAccount.Delegate delegate);

    void logout();

    /**
     * Together with onResume, onPause, onStop and onDestroy, this lets the host pass on its
     * lifecycle steps one by one.
     */
    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void showUserCenter();

    void userOnlineMonitor(boolean enable);

    void loginWithPGSPrior();

    void resetPassword(String email);

    void setAccountInfoCallback(CGAccount.AccountInfoCallback accountInfoCallback);

    void getAccountInfo(CGAccount.AccountInfoCallback accountInfoCallback);

    void sendSmsCode(String verifyUrl, String mobile, String countryCallingCode);

    void countryCallingCode();

    void register(String mobile, String password);

    void registerMobile(MobileLoginBean mobileLoginBean);

    void loginMobile(String mobile, String password, String countryCallingCode);

    void bindMobile(MobileLoginBean mobileLoginBean);

    void bindSocialInfo(boolean isVisitorToBind);

    void resetMobilePassword(MobileLoginBean mobileLoginBean);

    void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback clearLoginStatusAllDevicesCallback);

    void tryBindElseLoginCgid(String snsFingerprint, String lastPlatform);

    boolean isUserLoggedIn();

    /**
     * Both take the raw Android result arguments, so the implementation can match the request
     * codes it started.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void createNewExpressAccount();

}
