/*
 * Bridges a script-side account interface to the CGAccount singleton through static methods.
 * Requests come in as calls with plain strings and integer codes. Most of them are posted with
 * runOnUiThread on the activity captured by setDelegate and then forwarded to CGAccount; a few run
 * directly on the caller's thread. Results flow back through the shared delegate object and
 * several one-off callbacks. Each of these builds a Gson JsonObject whose CALLBACK_FUNCTION_NAME
 * field names the receiving handler, adds error, session or message strings, and passes the text
 * to UnitSendMessage, which hands it to the stored CGSDKUnityCallBack. setDelegate must run first,
 * because it fills both shared static fields: the activity reference and callBack.
 */
package com.caltanix.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.CGSwitchAccountStatus;
import com.caltanix.sdk.account.ageinfo.CGUserAgeInfo;
import com.caltanix.sdk.account.ageinfo.SetAgeInfoDelegate;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.vipmall.AuthorizeVipMallUserBean;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CGAccountWrapper {
    private static String LOG_TAG = "CGAccountWrapper";
    /**
     * Filled only by setDelegate. Every method that posts work with runOnUiThread dereferences it,
     * so those methods need setDelegate to have run first. Being a WeakReference, this static
     * field does not by itself keep the activity from being collected.
     */
    private static WeakReference<Activity> activityWeakReference;

    /**
     * Runs on the caller's thread, unlike most requests below, and passes the fixed argument true.
     * Bind-info results are turned into OnGetBindInfoSuccess or OnGetBindInfoError messages by
     * delegate.onBindSocialInfo.
     */
    public static void getBindSocialInfo() {
        CGAccount.getInstance().bindSocialInfo(true);
    }

    /**
     * Turns the integer account codes used by login(int), bind(int), bindOrLogin(int) and
     * BindOrLoginWithAgainConfirmLogin into the names given to CGAccountType.fromString. A new
     * HashMap is built on every call. Keys 0 to 21 are present, so 1 gives "email" and 0 gives
     * "express". Any other code, such as 22 or -1, returns null because HashMap.get finds no
     * entry.
     */
    public static String getAccountTypeFromInt(int type) {
        Map<Integer, String> accountTypeMap = new HashMap<>();
        accountTypeMap.put(0, "express");
        accountTypeMap.put(1, "email");
        accountTypeMap.put(2, "facebook");
        accountTypeMap.put(3, "vk");
        accountTypeMap.put(4, "wechat");
        accountTypeMap.put(5, "googleplus");
        // Codes 6, 7, 8 and 16 are kept as keys with empty names, so looking them up returns ""
        // rather than null; both outcomes still reach fromString.
        accountTypeMap.put(6, "");
        accountTypeMap.put(7, "");
        accountTypeMap.put(8, "");
        accountTypeMap.put(9, "naver");
        accountTypeMap.put(10, "google");
        accountTypeMap.put(11, "cache");
        accountTypeMap.put(12, "apple");
        accountTypeMap.put(13, "twitter");
        accountTypeMap.put(14, "platform");
        accountTypeMap.put(15, "huawei");
        accountTypeMap.put(16, "");
        accountTypeMap.put(17, "googlepgs");
        accountTypeMap.put(18, "qq");
        accountTypeMap.put(19, "taptap");
        accountTypeMap.put(20, "cn-media");
        accountTypeMap.put(21, "douyin");
        return accountTypeMap.get(type);
    }


    /**
     * Receives every outgoing JSON message and is set only by setDelegate. The handlers read it
     * each time an event fires. While it is null they send nothing and, in all but
     * onCgIdAutoLogin, log an error line instead.
     */
    private static CGSDKUnityCallBack callBack;

    /**
     * Order matters here: the current activity is captured, the callback is stored, the shared
     * delegate is registered with CGAccount, and then a push callback for account info is
     * registered. Calling it again replaces the activity and callback and registers the same
     * delegate object again. Passing null leaves everything registered, but each event then ends
     * in a log line instead of a message.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s",
                unityCallBack != null ? "non-null" : "null"));
        // The activity is fixed at this moment. If the foreground activity changes later, posted
        // requests still go to this one until setDelegate is called again.
        activityWeakReference = new WeakReference<>(ContextConstantUtils.getCurrentActivity());
        callBack = unityCallBack;
        // delegate is a static field created at class load, so it already exists here. Because it
        // reads callBack when each event fires, replacing callBack later redirects events without
        // registering the delegate again.
        CGAccount.getInstance().setDelegate(delegate);
        // Pushed account-info updates use the message name OnAccountInfoCallback, the same name as
        // the reply to getAccountInfo. The receiver therefore cannot tell the two apart by name
        // alone.
        CGAccount.getInstance().setAccountInfoCallback(new CGAccount.AccountInfoCallback() {
            @Override
            public void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error) {
                if (callBack != null) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAccountInfoCallback");

                    // Both fields are optional. A message may carry an error, account info, both,
                    // or only the function name when both arguments are null.
                    if (error != null) {
                        jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }

                    if (accountInfo != null) {
                        jsonObject.addProperty(CGWrapperUtils.MESSAGE, accountInfo.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAccountAgeInfoCallback success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAccountAgeInfoCallback success ,but callback is null");
                }
            }
        });
    }

    /**
     * Shared handler for all account events registered in setDelegate; bindEmail and
     * registerWithEmail also call it directly to report local validation failures. Each method
     * names the receiving handler in CALLBACK_FUNCTION_NAME. Objects are stored through their own
     * toJsonString, so the payload holds JSON text nested inside string fields and the receiver
     * must parse those fields again.
     */
    private static CGAccount.Delegate delegate = new CGAccount.Delegate() {
        @Override
        public void onLoginSuccess(CGSessionBase sessionBase) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginSuccess");
                // The session object is read without a null check, so this handler expects a
                // non-null session.
                jsonObject.addProperty(CGWrapperUtils.SESSION, sessionBase.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onLoginSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onLoginSuccess success ,but callback is null");
            }
        }

        @Override
        public void onLoginError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginError");
                // registerWithEmail also routes its EmailInvalid and PasswordLength results here,
                // so on the receiving side a registration that fails validation arrives as
                // OnLoginError.
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onLoginError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onLoginError success ,but callback is null");
            }
        }

        @Override
        public void onLogout() {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLogout");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onLogout success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onLogout success ,but callback is null");
            }
        }

        @Override
        public void onBindAccountSuccess(CGSessionBase sessionBase) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindAccountSuccess");
                jsonObject.addProperty(CGWrapperUtils.SESSION, sessionBase.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnBindAccountSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindAccountSuccess success ,but callback is null");
            }
        }

        @Override
        public void onBindAccountError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindAccountError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnBindAccountError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindAccountError success ,but callback is null");
            }
        }

        @Override
        public void onBindSocialInfo(boolean isSuccess, JSONArray bindSocialInfo) {
            JsonObject jsonObject = new JsonObject();
            if (!isSuccess) {
                if (callBack != null) {
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetBindInfoError");
                    jsonObject.addProperty(CGWrapperUtils.ERROR, CGError.GetSocialBindINfoError.toJsonString());
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnGetBindInfoError success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnGetBindInfoError success ,but callback is null");
                }
                return;
            }
            if (callBack != null) {
                String s = "";
                if (null != bindSocialInfo) {
                    s = bindSocialInfo.toString();
                }
                // The org.json array is converted to a Gson JsonArray by round-tripping its text,
                // because the two libraries' types cannot be mixed in one object.
                JsonArray mlist = JsonParser.parseString(bindSocialInfo.toString()).getAsJsonArray();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetBindInfoSuccess");
                jsonObject.addProperty(CGWrapperUtils.FPID, ContextConstantUtils.getUserId());
                jsonObject.add(CGWrapperUtils.SOCIAL_DETAIL, mlist);
                // The email is read from local storage under "account_email" each time a message
                // is sent. The field is left out when the stored value is missing or empty, so
                // receivers must treat EMAIL as optional.
                String email = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "account_email", null);
                if (!TextUtils.isEmpty(email)) {
                    jsonObject.addProperty(CGWrapperUtils.EMAIL, email);
                }
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnGetBindInfoSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnGetBindInfoSuccess success ,but callback is null");
            }
        }

        @Override
        public void onBindOrLoginWithConfirm(String fpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginWithAgainConfirm");
                jsonObject.addProperty(CGWrapperUtils.FPID, fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onBindOrLoginWithConfirm success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onBindOrLoginWithConfirm success ,but callback is null");
            }
        }

        @Override
        public void onSendSmsCodeSuccess(String verificationId) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendSmsCodeSuccess");
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, verificationId);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSendSmsCodeSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendSmsCodeSuccess success ,but callback is null");
            }
        }

        @Override
        public void onSendSmsCodeError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendSmsCodeError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSendSmsCodeError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendSmsCodeError success ,but callback is null");
            }
        }

        @Override
        public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> countryCallingCodeBeanList) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCountryCallingCodeSuccess");
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, new Gson().toJson(countryCallingCodeBeanList));
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCountryCallingCodeSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCountryCallingCodeSuccess success ,but callback is null");
            }
        }

        @Override
        public void onCountryCallingCodeError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCountryCallingCodeError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCountryCallingCodeError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCountryCallingCodeError success ,but callback is null");
            }
        }

        @Override
        public void onResetMobilePasswordSuccess(String fpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetMobilePasswordSuccess");
                jsonObject.addProperty(CGWrapperUtils.FPID, fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnResetMobilePasswordSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordSuccess success ,but callback is null");
            }
        }

        @Override
        public void onResetMobilePasswordError(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetMobilePasswordError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnResetMobilePasswordError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordError success ,but callback is null");
            }
        }

        @Override
        public void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType type, boolean isNeedLogout, String currentFPID, String newFPID) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSwitchPGSAccountStatus");
                jsonObject.addProperty("CGSwitchAccountStatus", status.getId());
                jsonObject.addProperty("CGAccountType", type != null ? type.name() : "");
                jsonObject.addProperty("needlogout", isNeedLogout);
                jsonObject.addProperty("currentFpid", TextUtils.isEmpty(currentFPID) ? "" : currentFPID);
                jsonObject.addProperty("toFpid", TextUtils.isEmpty(newFPID) ? "" : newFPID);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onSwitchPGSAccountStatus success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordError success ,but callback is null");
            }
        }

        @Override
        public void onAuthorizeVipMallUserCallback(CGError error) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAuthorizeVipMallUserCallback");
                if (error != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAuthorizeVipMallUserCallback :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAuthorizeVipMallUserCallback ,but callback is null");
            }
        }

        @Override
        public void onNeedVIPMAllAuthorization() {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnNeedVIPMAllAuthorization");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnNeedVIPMAllAuthorization :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnNeedVIPMAllAuthorization ,but callback is null");
            }
        }


        @Override
        public void onUserCenterOpenFailed() {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnUserCenterOpenFailed");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onUserCenterOpenFailed :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onUserCenterOpenFailed ,but callback is null");
            }
        }

        @Override
        public void onCgIdAutoLogin(String cgid, String cgCode, String fpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCgIdAutoLogin");
                jsonObject.addProperty("cgid", cgid);
                jsonObject.addProperty("cgcode", cgCode);
                jsonObject.addProperty("fpid", fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onCgIdAutoLogin success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            }
        }

        @Override
        public void onResetPasswordPending(String fpid) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetPasswordSuccess");
                jsonObject.addProperty(CGWrapperUtils.FPID, fpid);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnResetPasswordSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetPasswordSuccess success ,but callback is null");
            }
        }

        @Override
        public void onResetPasswordError(CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetPasswordError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnResetPasswordError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetPasswordError success ,but callback is null");
            }
        }

        @Override
        public void onCloseUserCenter() {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCloseUserCenter");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnCloseUserCenter success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCloseUserCenter success ,but callback is null");
            }
        }

        @Override
        public void onBindOrLoginSuccess(boolean b, CGSessionBase cgSessionBase) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginSuccess");
                jsonObject.addProperty(CGWrapperUtils.ISBIND, b);
                jsonObject.addProperty(CGWrapperUtils.SESSION, cgSessionBase.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnBindOrLoginSuccess success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginSuccess success ,but callback is null");
            }
        }

        @Override
        public void onBindOrLoginError(CGError cgError) {
            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginError");
                jsonObject.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnBindOrLoginError success :%s", jsonObject.toString()));
                UnitSendMessage(jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginError success ,but callback is null");
            }
        }
    };


    /**
     * Answers synchronously on the caller's thread and never touches activityWeakReference, so it
     * works even before setDelegate.
     */
    public static boolean isUserLoggedIn() {
        return CGAccount.getInstance().isUserLoggedIn();
    }

    /**
     * Shows the pattern used by most request methods below. The call into CGAccount runs inside
     * runOnUiThread on the stored activity, so it happens on the main thread whatever thread the
     * caller is on. When the caller is on another thread, the method returns before the request
     * starts.
     */
    public static void loginWithPGSPrior() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().loginWithPGSPrior();
            }
        });

    }

    public static void login() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().login();
            }
        });
    }

    /**
     * The code is resolved inside the Runnable. An unmapped code makes getAccountTypeFromInt
     * return null, and that null is handed to CGAccountType.fromString unchanged.
     */
    public static void login(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccountType it = CGAccountType.fromString(getAccountTypeFromInt(type));
                CGAccount.getInstance().login(it);
            }
        });

    }

    /**
     * Forwards both values unchanged to tryBindElseLoginCgid; nothing is checked locally.
     */
    public static void loginWithCgid(String cgid, String cgcode) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().tryBindElseLoginCgid(cgid, cgcode);
            }
        });
    }

    /**
     * Applies no local checks, unlike bindEmail and registerWithEmail. The credentials go to
     * CGAccount in a map keyed "email" and "password".
     */
    public static void loginWithEmail(String email, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("email", email);
                map.put("password", password);
                CGAccount.getInstance().login(CGAccountType.Email, map);
            }
        });
    }

    public static void bindEmail(String email, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    delegate.onBindAccountError(CGError.EmailInvalid);
                    return;
                }
                if (password.isEmpty() || password.length() < 6) {
                    delegate.onBindAccountError(CGError.PasswordLength);
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("email", email);
                map.put("password", password);
                CGAccount.getInstance().bind(CGAccountType.Email, map);
            }
        });

    }

    /**
     * Runs the same two checks as bindEmail, but reports failures through delegate.onLoginError.
     * Only input that passes both reaches CGAccount.register.
     */
    public static void registerWithEmail(String email, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    delegate.onLoginError(CGError.EmailInvalid);
                    return;
                }

                if (password.isEmpty() || password.length() < 6) {
                    delegate.onLoginError(CGError.PasswordLength);
                    return;
                }

                CGAccount.getInstance().register(email, password);
            }
        });

    }

    /**
     * Takes no input and simply forwards on the UI thread.
     */
    public static void createNewExpressAccount() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().createNewExpressAccount();
            }
        });
    }


    /**
     * The email is forwarded without the format check that bindEmail applies.
     */
    public static void resetPassword(String email) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().resetPassword(email);
            }
        });

    }

    public static void logout() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().logout();
            }
        });
    }

    public static void bind() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().bind();
            }
        });
    }

    /**
     * Resolves the integer code the same way as login(int), so the same null case applies to
     * unmapped codes.
     */
    public static void bind(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccountType it = CGAccountType.fromString(getAccountTypeFromInt(type));
                CGAccount.getInstance().bind(it);
            }
        });
    }

    /**
     * Same resolution of the integer code as login(int), then tryBindElseLogin. Both bind and
     * login outcomes go through the delegate's OnBindOrLogin handlers.
     */
    public static void bindOrLogin(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccountType it = CGAccountType.fromString(getAccountTypeFromInt(type));
                CGAccount.getInstance().tryBindElseLogin(it);
            }
        });
    }

    public static void showUserCenter() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().showUserCenter();
            }
        });
    }

    /**
     * Resolves the integer code like login(int) and then calls bindOrLoginWithConfirm.
     * AgainConfirmLogin below passes the receiver's boolean answer to CGAccount.confirmLogin.
     */
    public static void BindOrLoginWithAgainConfirmLogin(int type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccountType it = CGAccountType.fromString(getAccountTypeFromInt(type));
                CGAccount.getInstance().bindOrLoginWithConfirm(it);
            }
        });
    }

    public static void AgainConfirmLogin(boolean isLogin) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CGAccount.getInstance().confirmLogin(isLogin);
            }
        });
    }

    /**
     * Logs the phone number under a literal tag rather than LOG_TAG, then forwards all three
     * strings unchanged. type stays a string here and is not mapped through getAccountTypeFromInt.
     */
    public static void sendSmsCode(String phoneNumber, String countryCallingCode, String type) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "sendSmsCode:" + phoneNumber);
                CGAccount.getInstance().sendSmsCode(phoneNumber, countryCallingCode, type);
            }
        });
    }

    /**
     * Forwards the three strings unchanged. The verificationId argument is the kind of value sent
     * out by onSendSmsCodeSuccess in MESSAGE.
     */
    public static void loginWithMobile(String phoneNumber, String verificationId, String password) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "loginWithMobile:" + phoneNumber);
                CGAccount.getInstance().loginMobile(phoneNumber, verificationId,password);
            }
        });
    }

    /**
     * Parses the JSON text into a MobileLoginBean with Gson inside the Runnable. When posted from
     * another thread, a malformed-JSON exception is therefore raised on the UI thread and not to
     * the caller. Gson returns null for null or empty text, and that null is forwarded.
     */
    public static void registerMobile(String mobileBeanStr) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "registerMobile:" + mobileBeanStr);
                MobileLoginBean mobileLoginBean = new Gson().fromJson(mobileBeanStr, MobileLoginBean.class);
                CGAccount.getInstance().registerMobile(mobileLoginBean);
            }
        });
    }

    /**
     * Same parse-then-forward steps as registerMobile, with the same behaviour on null, empty or
     * malformed text.
     */
    public static void resetMobilePassword(String mobileBeanStr) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "resetMobilePassword:" + mobileBeanStr);
                MobileLoginBean mobileLoginBean = new Gson().fromJson(mobileBeanStr, MobileLoginBean.class);
                CGAccount.getInstance().resetMobilePassword(mobileLoginBean);
            }
        });
    }

    /**
     * Same parse-then-forward steps as registerMobile; only the CGAccount method differs.
     */
    public static void bindMobile(String mobileBeanStr) {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "bindMobile:" + mobileBeanStr);
                MobileLoginBean mobileLoginBean = new Gson().fromJson(mobileBeanStr, MobileLoginBean.class);
                CGAccount.getInstance().bindMobile(mobileLoginBean);
            }
        });
    }

    public static void countryCallingCode() {
        activityWeakReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, "CGAccountWrapper", "countryCallingCode");
                CGAccount.getInstance().countryCallingCode();
            }
        });
    }


    /**
     * Forwards a JSON message to the Unity callback, if one is set.
     */
    public static void UnitSendMessage(String meta) {
        // Runs on whatever thread delivered the event, which is why the thread name is logged. The
        // full message is logged at debug level, including any session text. The null check also
        // covers direct callers when no callback is set.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", meta, Thread.currentThread().getName()));
        if (callBack != null) {
            callBack.onCommonResult(meta);
        }
    }


    /**
     * Reaches the helper only through reflection by class name, so this class needs no
     * compile-time reference to it. If the static lookup yields null, false is returned without a
     * call. Any exception from the instance call is printed and also leaves false; a null return
     * fails the unboxing cast and is caught the same way.
     */
    public static boolean canGoogleSilentLogin() {
        Object objectThreadObject = null;
        boolean result = false;

        objectThreadObject = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.social.googlepgs.CGGooglepgsHelper", "getInstance", null);

        if (objectThreadObject != null) {
            try {
                result = (boolean) ReflectionUtils.invokeInstanceMethod(objectThreadObject, "canGoogleSilentLogin", new Class[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Runs on the caller's thread rather than being posted. The text is parsed by the bean's own
     * jsonToObject and forwarded unchanged.
     */
    public static void authorizeVipMallUser(String authorizeVipMallUserJson) {
        AuthorizeVipMallUserBean bean = AuthorizeVipMallUserBean.jsonToObject(authorizeVipMallUserJson);
        CGAccount.getInstance().authorizeVipMallUser(bean);
    }

    /**
     * Runs on the caller's thread. The result comes back through the one-off callback passed here,
     * not through delegate, as ClearLoginStatusAllDevicesCallback. This name has no On prefix, and
     * ERROR is present only when error is non-null.
     */
    public static void showClearLoginStatusAllDevices() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("showClearLoginStatusAllDevices start call "));
        CGAccount.getInstance().showClearLoginStatusAllDevices(new CGAccount.ClearLoginStatusAllDevicesCallback() {
            @Override
            public void onResult(CGError error) {
                if (callBack != null) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "ClearLoginStatusAllDevicesCallback");

                    if (error != null) {
                        jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("ClearLoginStatusAllDevicesCallback success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "ClearLoginStatusAllDevicesCallback success ,but callback is null");
                }
            }

        });
    }

    /**
     * Builds the age info from the text with CGUserAgeInfo.fromMessage on the caller's thread. The
     * outcome is reported as OnSetAgeInfoCallback, with ERROR present only when error is non-null,
     * so a bare message means success.
     */
    public static void setAgeInfo(String json) {
        CGUserAgeInfo cgUserAgeInfo = CGUserAgeInfo.fromMessage(json);

        CGAccount.getInstance().setAgeInfo(cgUserAgeInfo, new SetAgeInfoDelegate() {
            @Override
            public void onSetAgeInfoDelegate(CGError error) {
                if (callBack != null) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSetAgeInfoCallback");

                    if (error != null) {
                        jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSetAgeInfoCallback success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSetAgeInfoCallback success ,but callback is null");
                }
            }
        });
    }

    /**
     * The email is forwarded without a local format check. The reply is
     * OnSendAccreditEmailCallback, where a missing ERROR field means success.
     */
    public static void sendAccreditEmail(String email) {
        CGAccount.getInstance().sendAccreditEmail(email, new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                if (callBack != null) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendAccreditEmailCallback");

                    if (error != null) {
                        jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnSendAccreditEmail success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendAccreditEmail success ,but callback is null");
                }
            }
        });
    }

    /**
     * One-off request whose reply reuses OnAccountInfoCallback, the name of the push callback from
     * setDelegate. MESSAGE is added before ERROR here, which changes only the key order in the
     * output text.
     */
    public static void getAccountInfo() {
        CGAccount.getInstance().getAccountInfo(new CGAccount.AccountInfoCallback() {
            @Override
            public void onAccountInfoCallback(CGAccountInfo accountInfo, CGError error) {
                if (callBack != null) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAccountInfoCallback");
                    if (accountInfo != null) {
                        jsonObject.addProperty(CGWrapperUtils.MESSAGE, accountInfo.toJsonString());
                    }

                    if (error != null) {
                        jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAccountAgeInfoCallback success :%s", jsonObject.toString()));
                    UnitSendMessage(jsonObject.toString());
                } else {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAccountAgeInfoCallback success ,but callback is null");
                }
            }
        });
    }

}
