/*
 * Redeems a code (cdkey) against a payment server and reports the outcome through a Delegate.
 * initialize must run first: it reads the server URL, can switch to a backup URL when a ping of
 * the primary host fails, and then sets helperInitialized. exchange checks its input and builds a
 * parameter map, which it signs and sends as a JSON request through the shared network queue. A
 * response listener and an error listener each call the delegate, record a RUM monitoring trace
 * and clear the static isRuning flag. That flag makes the singleton handle one exchange at a time.
 */
package com.caltanix.sdk.payment.cdkey;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.events.RumEventModel;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cdkey helper
 */
public class CGCdkeyHelper extends BasePaymentHelper {

    /**
     * exchange calls onCdkeySuccess only when the server returns status 1, and it calls
     * onCdkeyError when the helper is uninitialized, the code is empty, the status is anything
     * else, the response cannot be parsed or the transport fails. A call turned away because
     * another exchange is in flight gets neither callback.
     */
    public interface Delegate {
        /**
         * 兑换的结果回调
         *
         * @param cdKey        兑换码
         * @param throughCargo cp反传的标记字符串
         */
        void onCdkeySuccess(String cdKey, String throughCargo);

        /**
         * 兑换错误的结果回调
         *
         * @param error
         */
        void onCdkeyError(CGError error);
    }

    private static final String LOG_TAG = "CGCdkeyHelper";
    /**
     * Formats as the given version string with ".0" appended; initialize only logs it.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.46.0", 0);
    private static CGLogUtil mLogUtil = new CGLogUtil("payment", LOG_TAG);

    private boolean mHelperStarted = false;
    private String mPaymentServerUrl = null;
    private static String throughCargo = null;
    /**
     * Static re-entry guard shared by every caller. exchange sets it just before building the
     * request, and the end of either network listener clears it; while it is set, further exchange
     * calls return with only a log line.
     */
    private static boolean isRuning = false;
    /**
     * Eagerly created singleton, so all callers share mPaymentServerUrl and the isRuning guard.
     */
    private static final CGCdkeyHelper instance = new CGCdkeyHelper();
    private static RumEventModel rumEventModel = new RumEventModel();

    public static CGCdkeyHelper getInstance() {
        return instance;
    }

    /**
     * cdkey helper初始化
     *
     * @param jsonData
     * @throws Exception
     */
    @Override
    public synchronized void initialize(JSONObject jsonData) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // org.json throws JSONException when "payment_server_url" is missing; the exception leaves
        // initialize and helperInitialized stays false.
        mPaymentServerUrl = jsonData.getString("payment_server_url");
        String paymentServerUrlBackUp = null;
        if (jsonData.has("payment_server_url_backup")) {
            paymentServerUrlBackUp = jsonData.getString("payment_server_url_backup");
        }
        // The backup URL is considered only when a config endpoint backup is set; otherwise the
        // primary URL is kept unchecked.
        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
            String[] splitPaymentServerUrl = mPaymentServerUrl.split("/");
            // index 2 holds the host of "scheme://host/..."
            if (splitPaymentServerUrl.length > 2) {
                // Copied into an effectively final local so the anonymous ping callback can
                // capture it.
                String finalPaymentServerUrlBackUp = paymentServerUrlBackUp;
                // The swap happens only inside the callback, and only when the ping reports
                // failure and a non-empty backup was supplied; otherwise the primary URL stays in
                // place.
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean result) {
                        if (!result && !TextUtils.isEmpty(finalPaymentServerUrlBackUp)) {
                            mPaymentServerUrl = finalPaymentServerUrlBackUp;
                        }
                    }
                }, splitPaymentServerUrl[2]);
            }
        }
        // Set even when the backup branch is skipped; exchange and canMakePurchases both read this
        // flag.
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        return helperInitialized;
    }

    /**
     * 兑换cdkey
     *
     * @param cdkey        兑换码
     * @param channel      cdkey来源的渠道标识
     * @param section      cdkey来源的会话标识
     * @param cardPassword cp反传的标记字符串
     * @param useGameUid   在cp没有提供serverId的情况下：
     *                     true    使用gameUid
     *                     false   使用fpid
     * @param delegate     兑换的结果回调
     */
    @ApiAnnotation(clazz = "CGCdkeyHelper")
    public void exchange(final String cdkey, String channel, final String section, final String cardPassword,
                         boolean useGameUid, final Delegate delegate) {
        // Passes a null serverId, so the request carries no "appservid" parameter.
        exchange(cdkey, channel, section, cardPassword, null, useGameUid, delegate);
    }

    /**
     * 兑换cdkey
     *
     * @param cdkey        兑换码
     * @param channel      cdkey来源的渠道标识
     * @param section      cdkey来源的会话标识
     * @param cardPassword cp反传的标记字符串
     * @param delegate     兑换的结果回调
     */
    @ApiAnnotation(clazz = "CGCdkeyHelper")
    public void exchange(final String cdkey, String channel, final String section, final String cardPassword, String serverId, boolean useGameUserId,
                         final Delegate delegate) {
        // A null delegate throws before any other check, because every later outcome is reported
        // through it.
        if (delegate == null) {
            throw new IllegalArgumentException("place call buy function before，set delegate by CGCdkeyHelper.getInstance().setDelegate(this);");
        }
        // Returns before isRuning is touched, so this rejection never blocks a later exchange.
        if (!helperInitialized) {
            CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, cardPassword);
            CGError error = CGError.InitCdKeyFailed;
            error.setPaymentError(paymentError);
            delegate.onCdkeyError(error);
            return;
        }
        // Both null and "" are caught by TextUtils.isEmpty; the error carries the code and
        // cardPassword so the caller can match it.
        if (TextUtils.isEmpty(cdkey)) {
            CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, cardPassword);
            CGError error = CGError.CdKeyIsEmptyFailed;
            error.setPaymentError(paymentError);
            delegate.onCdkeyError(error);
            return;
        }
        // The caller gets no callback here, only a log line; it must wait for the running
        // exchange's delegate call before retrying.
        if (isRuning) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "exchange function is runing");
            return;
        }
        isRuning = true;

        UserInfo mUserInfo = ContextConstantUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:" + cardPassword);
        // fill params
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", ContextConstantUtils.getGameId());
        // "uid" is the game user id when useGameUserId is true, otherwise the same value as
        // "fpid"; "fpid" is always getUid().
        parameters.put("uid", !useGameUserId ? mUserInfo.getUid() : mUserInfo.getGameUserId());
        parameters.put("fpid", mUserInfo.getUid());
        parameters.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
        parameters.put("platform", "android");
        parameters.put("cdkey", cdkey);
        // Optional values are sent as empty strings rather than omitted. cardPassword goes out as
        // "through_cargo" and is handed back unchanged to onCdkeySuccess.
        parameters.put("channel", TextUtils.isEmpty(channel) ? "" : channel);
        parameters.put("through_cargo", TextUtils.isEmpty(cardPassword) ? "" : cardPassword);
        parameters.put("section", TextUtils.isEmpty(section) ? "" : section);
        parameters.put("service_name", "cdkey-exchange-request");
        // "appservid" is added only for a non-empty serverId, so the server sees the key only when
        // the caller supplied a server.
        if (!TextUtils.isEmpty(serverId)) {
            parameters.put("appservid", serverId);
        }
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("sendRequest").eTag("payment-server-to-sdk-callback-exchange").logs("Buy sendRequest parameters = " + parameters.toString()).build());
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).methodName("sendRequest").logs("mPaymentServerUrl = " + mPaymentServerUrl).build());
        String url = mPaymentServerUrl;
        // The request id and start time are shared by both listeners for the RUM trace; duration
        // is the end time minus the start time cast to int, e.g. start 1000 and end 1350 give 350
        // ms.
        String requestId = DeviceUtils.createUuid();
        long requestStartTs = System.currentTimeMillis();
        // Targets the URL current at call time, which is already the backup if initialize's ping
        // callback swapped it.
        String finalPaymentServerUrlBackUp = mPaymentServerUrl;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt and getString throw JSONException on a missing or non-numeric field,
                    // which sends control to the catch branch. A non-1 status such as 0 with a
                    // reason becomes an unknown error with that code and reason, and the full
                    // response is attached as extra.
                    int result = response.getInt("status");
                    if (result == 1) {
                        // 成功
                        delegate.onCdkeySuccess(cdkey, cardPassword);
                    } else {
                        // 兑换失败
                        String reason = response.getString("reason");
                        CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, cardPassword);
                        CGError error = CGError.createUnKnowError(result, reason);
                        error.setPaymentError(paymentError);
                        if (response != null) {
                            error.setExtra(response.toString());
                        }
                        delegate.onCdkeyError(error);
                    }
                } catch (JSONException e) {
                    // Reached when "status" or "reason" cannot be read; it is reported as
                    // CdKeyGameSendProductsFailed, with the parser message as extra.
                    mLogUtil.logToTerminal(mLogUtil.setBuilder()
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("sendRequest")
                            .eTag("payment-server-to-sdk-callback-cdkey")
                            .eventParams(parameters.toString())
                            .logs("Send request failed, try to re-send:" + e.getMessage())
                            .build());
                    e.printStackTrace();
                    CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, cardPassword);
                    CGError error = CGError.CdKeyGameSendProductsFailed;
                    error.setPaymentError(paymentError);
                    error.setExtra(e.getMessage());
                    delegate.onCdkeyError(error);
                } finally {
                    // Runs after either delegate call, so isRuning is cleared only after the
                    // callback returns; an exchange started from inside onCdkeySuccess or
                    // onCdkeyError is still turned away by the guard.
                    long endTime = System.currentTimeMillis();
                    int duration = (int) (endTime - requestStartTs);
                    int downloadBytes = response.length();
                    CGRum.getInstance().traceServiceMonitoring("cdkey-exchange-request", url, "success", duration, 0, downloadBytes, "", requestId, "sdk", requestStartTs, endTime, response != null ? response.toString() : "null");
                    isRuning = false;
                }
            }
        };

        // Handles transport-level failures. It records a "failure" trace with zero bytes, reports
        // CdKeyGameSendProductsFailed with the Volley message, and only then clears isRuning.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.m)
                        .methodName("sendRequest")
                        .eTag("payment-server-to-sdk-callback-cdkey")
                        .eventParams(parameters.toString())
                        .logs("Send request failed, try to re-send\n,detail:" + error.getMessage())
                        .build());
                String errorMessage = String.format("failure:%s", error.toString());
                long endTime = System.currentTimeMillis();
                int duration = (int) (endTime - requestStartTs);
                CGRum.getInstance().traceServiceMonitoring("cdkey-exchange-request", url, "failure", duration, 0, 0, "", requestId, "sdk", requestStartTs, endTime, errorMessage);
                CGError.PaymentError paymentError = new CGError.PaymentError(cdkey, cardPassword);
                CGError err = CGError.CdKeyGameSendProductsFailed;
                err.setPaymentError(paymentError);
                err.setExtra(error.getMessage());
                delegate.onCdkeyError(err);
                isRuning = false;
            }
        };

        CGJsonRequest jsonReq = new CGJsonRequest(
                finalPaymentServerUrlBackUp,
                parameters,
                listener,
                errorListener);
        // The signature covers the final parameter map, so any new parameter must be added above
        // this line or it will not be signed.
        jsonReq.setAuth(EncryptionUtils.makeSignatureV3(parameters));

        // Only enqueues; exchange returns at once and the result arrives later through the
        // listeners above.
        NetworkUtils.add(jsonReq);
    }

    @Override
    protected JsonObject createBaseDateToBiPayment(String errCode, Object extra) {
        // The cdkey flow supplies no BI payment payload and always returns null.
        return null;
    }
}
