/*
 * Links a mobile web shop session to the signed-in game account, either from a short-link payload
 * or from a scanned QR code. setPayloadConfig reads a domain, two paths and a deeplink, and
 * registers this object with CGShortLinkManager so OnPayLoadResult can store a received "session"
 * and notify the app. The QR scanner path decodes a base64 JSON code, stores its session and
 * reports the SCANNED status to the server. authorizeUser then sends the session with the user and
 * game ids to the session-info URL and clears the session, while cancelAuthorizeUser reports
 * CANCELED. All entry points share the single session field and the isRequesting flag on the
 * singleton.
 */
package com.caltanix.sdk.account.webshop;

import android.Manifest;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.google.zxing.Result;
import com.caltanix.sdk.zxing.client.android.WeChatCaptureDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that also acts as the short-link payload handler, so payload results and scanner
 * results write the same session field.
 */
public class CGWebShopManager implements ICGPayLoadResultHandler {
    private static final String LOG_TAG = "CGWebShopManager";

    /**
     * Written by OnPayLoadResult and by a successful QR decode, read by authorizeUser and
     * cancelAuthorizeUser, and reset to null once an authorizeUser request finishes, whether it
     * succeeds or fails.
     */
    private String session = null;
    /**
     * Set just before the authorizeUser request and reset in both of its callbacks; while it is
     * true, further authorizeUser calls fail with CGFunctionExecuting.
     */
    private AtomicBoolean isRequesting = new AtomicBoolean(false);
    private ReceiveNeedAuthorizationLink receiveNeedAuthorizationLink;

    /**
     * Keys looked up in the config object passed to setPayloadConfig.
     */
    private final String MOBILE_WEBSHOP_DOMAIN = "mobile_webshop_domain";
    private final String MOBILE_WEBSHOP_SET_SESSION_INFO_PATH = "mobile_webshop_set_session_fpid_path";
    private final String MOBILE_WEBSHOP_SET_SESSION_STATUS_PATH = "mobile_webshop_set_session_status_path";
    private final String DEEPLINK = "deeplink";

    public ReceiveNeedAuthorizationLink getReceiveNeedAuthorizationLink() {
        return receiveNeedAuthorizationLink;
    }

    public void setReceiveNeedAuthorizationLink(ReceiveNeedAuthorizationLink receiveNeedAuthorizationLink) {
        this.receiveNeedAuthorizationLink = receiveNeedAuthorizationLink;
    }

    /**
     * Stay empty until setConfig fills them; hasMobileWebshopParams treats any empty one as
     * unconfigured.
     */
    private String mobileWebshopDomain = "";
    private String mobileWebshopSetSessionInfoPath = "";
    private String mobileWebshopSetSessionStatusPath = "";
    private String deeplink = "";

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * creates the single instance exactly once.
     */
    public static CGWebShopManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private CGWebShopManager() {
    }

    private static class SingletonHelper {
        private static final CGWebShopManager INSTANCE = new CGWebShopManager();
    }

    /**
     * Created on the first scanner open with the activity current at that moment, then reused by
     * later calls.
     */
    private WeChatCaptureDialog dialog;

    /**
     * The int values are sent to the server as strings in the "status" parameter, for example
     * SCANNED becomes "1" and CANCELED becomes "3".
     */
    public enum AuthorizationStatus {
        GENERATED(0),
        SCANNED(1),
        EXPIRED(2),
        CANCELED(3),
        AUTHORIZED_SUCCESS(4),
        AUTHORIZED_FAILED(5),;

        private final int value;

        AuthorizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants; a value with no match, such as 6, throws instead of
         * returning null.
         */
        public static AuthorizationStatus fromValue(int value) {
            // 使用 values 方法遍历所有条目并返回匹配的条目
            for (AuthorizationStatus status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Invalid status value: " + value);
        }

    }

    public interface ReceiveNeedAuthorizationLink{
         void onReceiveNeedAuthorizationLink();
    }

    /**
     * setConfig must run first so the check sees the new values; if any of the four values is
     * empty, no payload monitor is registered.
     */
    public void setPayloadConfig(JSONObject config, CGBuildShortLinkType buildType) {
        setConfig(config);
        if (hasMobileWebshopParams()) {
            CGShortLinkMonitorPayloadConfig payloadConfig = new CGShortLinkMonitorPayloadConfig.Builder()
                    .type(buildType).requestUrl(deeplink).build();
            CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(payloadConfig, this);
        }
    }

    /**
     * A null config leaves the previous values in place, while a present config with a missing key
     * sets that field to "", because optString returns an empty string for missing keys.
     */
    private void setConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        mobileWebshopDomain = config.optString(MOBILE_WEBSHOP_DOMAIN);
        mobileWebshopSetSessionInfoPath = config.optString(MOBILE_WEBSHOP_SET_SESSION_INFO_PATH);
        mobileWebshopSetSessionStatusPath = config.optString(MOBILE_WEBSHOP_SET_SESSION_STATUS_PATH);
        deeplink = config.optString(DEEPLINK);
    }

    /**
     * Only the response string is used; the error and build type arguments are not examined. A
     * response without "session" overwrites any earlier session with "".
     */
    @Override
    public void OnPayLoadResult(CGError error, String response, CGBuildShortLinkType buildShortLinkType) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            session = jsonObject.optString("session");

            // The listener fires only for a non-empty session, which tells the app that
            // authorizeUser can now be offered.
            if (!TextUtils.isEmpty(session) && receiveNeedAuthorizationLink!= null) {
                receiveNeedAuthorizationLink.onReceiveNeedAuthorizationLink();
            }

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(LOG_TAG + " OnPayLoadResult session:" + session)
                    .build());
        } catch (JSONException e) {
            // On a parse failure the session field keeps its previous value.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("setVipMallPayload")
                    .logs("setVipMallPayload:" + e.getMessage())
                    .build());
        }
    }

    /**
     * Posts to the UI thread because the dialog is created and shown there.
     */
    public void openQRCodeScanner(CallbackWithError callBack) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openQRCodeScannerDialog(callBack);
            }
        });
    }

    private void openQRCodeScannerDialog(CallbackWithError callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start openQRCodeScannerDialog")
                .build());
        // The camera permission is only checked here, never requested; without it the caller gets
        // LackOfCameraPermissions and no dialog opens.
        boolean hasPermission = PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), Manifest.permission.CAMERA);
        if (!hasPermission) {
            callBack.callbackWithError(CGAccountError.LackOfCameraPermissions());
            return;
        }

        if (null == dialog) {
            dialog = new WeChatCaptureDialog(ContextConstantUtils.getCurrentActivity());
        }
        if (null != dialog) {
            // The listener is replaced on every open, so only the most recent caller's callback
            // receives cancel or decode results.
            dialog.setListener(new WeChatCaptureDialog.DealDecodeListener() {
                @Override
                public void cancel() {
                    callBack.callbackWithError(CGAccountError.QRScannerCancel());
                }

                @Override
                public void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
                    if (rawResult == null) {
                        callBack.callbackWithError(CGAccountError.QRScannerFailed());
                        return;
                    }
                    String data = rawResult.getText();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("openQRCodeScannerDialog dealDecode:" + data)
                            .build());

                    if (TextUtils.isEmpty(data)) {
                        callBack.callbackWithError(CGAccountError.QRScannerFailed());
                        return;
                    }
                    // The QR text is base64-decoded, turned into a string with the platform
                    // default charset, and then parsed as JSON. A missing "action" or "session"
                    // key makes get(...) return null, and the resulting exception lands in the
                    // catch below as QRScannerFailed.
                    try {
                        String jsonStr = new String(EncryptionUtils.base64Decode(data));
                        JsonElement jsonElement = JsonParser.parseString(jsonStr);
                        if (!jsonElement.isJsonObject()) {
                            callBack.callbackWithError(CGAccountError.QRScannerFailed());
                            return;
                        }
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        String action = jsonObject.get("action").getAsString();
                        // Only this action value is accepted. For example, the base64 of
                        // {"action":"webshop_cn_login","session":"abc"} stores "abc" and sends
                        // status "1". The session is stored before the sync call, so it is kept
                        // even when that call fails.
                        if ("webshop_cn_login".equals(action)) {
                            session = jsonObject.get("session").getAsString();
                            syncScanStatus(session, String.valueOf(AuthorizationStatus.SCANNED.getValue()), new RequestHelper.OnRequestListener() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    callBack.callbackWithError(null);
                                }

                                @Override
                                public void onError(CGError error) {
                                    callBack.callbackWithError(error);
                                }
                            });
                        } else {
                            callBack.callbackWithError(CGAccountError.QRScannerFailed());
                        }
                    } catch (Exception e) {
                        callBack.callbackWithError(CGAccountError.QRScannerFailed());
                    }

                }
            });
        }
        // Skips show() when the reused dialog is already visible, so a repeated open call does not
        // show it again.
        if (null != dialog) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Sends the session id, the numeric status string and the game id to the domain plus the
     * status path, and passes the result to the supplied listener.
     */
    private void syncScanStatus(String session, String status, RequestHelper.OnRequestListener requestListener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", session);
        params.put("status", status);
        params.put("game_id", ContextConstantUtils.getGameId());
        RequestHelper.requestUrlReturnCode(params, getMobileWebshopSetSessionStatusUrl(), requestListener);
    }

    /**
     * The checks run in a fixed order: session present, config complete, user logged in, no
     * request in flight. Each failing check reports its own error and returns before the
     * isRequesting flag is touched.
     */
    public void authorizeUser(CallbackWithError callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start authorizeUser:" + session)
                .build());
        if (TextUtils.isEmpty(session)) {
            callBack.callbackWithError(CGAccountError.CGVipMallSetSessionError());
            return;
        }

        if (!hasMobileWebshopParams()) {
            callBack.callbackWithError(CGError.CGUnConfiguredFPCS);
            return;
        }

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            callBack.callbackWithError(CGError.UserNotLoggedIn);
            return;
        }

        if (isRequesting.get()) {
            callBack.callbackWithError(CGError.CGFunctionExecuting);
            return;
        }

        isRequesting.set(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("session_id", session);
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("game_id", ContextConstantUtils.getGameId());
        // Outside China the billing country code from the key-value store is sent; if it is empty,
        // the default locale's country is used instead, for example "US".
        if (!ContextConstantUtils.IS_CHINA) {
            String code = (String) ContextConstantUtils.getNormalKV("country_code_billing");
            params.put("country_code", TextUtils.isEmpty(code) ? Locale.getDefault().getCountry() : code);
        }

        RequestHelper.requestUrlReturnCode(params, getMobileWebshopSetSessionInfoUrl(), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The session is cleared on both outcomes, so a retry needs a fresh payload or
                // scan before authorizeUser passes its first check again.
                session = null;
                isRequesting.set(false);
                callBack.callbackWithError(null);
            }

            @Override
            public void onError(CGError error) {
                session = null;
                isRequesting.set(false);
                callBack.callbackWithError(error);
            }
        });
    }

    /**
     * Unlike authorizeUser, this method checks neither the config, the login state nor the
     * in-flight flag. It also leaves the session field set after the request.
     */
    public void cancelAuthorizeUser(CallbackWithError callBack) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Start cancelAuthorizeUser:" + session)
                .build());
        if (TextUtils.isEmpty(session)) {
            callBack.callbackWithError(CGAccountError.CGVipMallSetSessionError());
            return;
        }

        syncScanStatus(session, String.valueOf(AuthorizationStatus.CANCELED.getValue()), new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                callBack.callbackWithError(null);
            }

            @Override
            public void onError(CGError error) {
                callBack.callbackWithError(error);
            }
        });
    }

    /**
     * All four config values must be non-empty; the deeplink is needed for payload monitoring, and
     * the domain and paths are needed to build both request URLs.
     */
    public boolean hasMobileWebshopParams() {
        return !TextUtils.isEmpty(mobileWebshopDomain)
                && !TextUtils.isEmpty(mobileWebshopSetSessionInfoPath)
                && !TextUtils.isEmpty(mobileWebshopSetSessionStatusPath)
                && !TextUtils.isEmpty(deeplink);
    }

    /**
     * The domain and path are joined with no separator inserted, so one of them must carry the
     * slash between them.
     */
    public String getMobileWebshopSetSessionInfoUrl() {
        return mobileWebshopDomain + mobileWebshopSetSessionInfoPath;
    }

    public String getMobileWebshopSetSessionStatusUrl() {
        return mobileWebshopDomain + mobileWebshopSetSessionStatusPath;
    }

}
