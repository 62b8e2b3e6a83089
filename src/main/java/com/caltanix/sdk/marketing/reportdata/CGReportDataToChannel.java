/*
 * A singleton that, after login or a payment, asks the report server for the pending channel
 * report entries of the current user and forwards each flagged entry to the registered callback.
 * Requests are queued as messages on the "GetData" thread, and forwarding runs as delayed tasks on
 * the "ReportData" thread. A payment adds its provider order id to providerIdContainer and
 * schedules a request carrying those ids. Ids leave the container when the server answers for
 * them, and an exponential retry repeats the request while any remain, up to reportRetryCount
 * times. setConfig should run before the first request, because an empty host or path makes
 * requestReportData return without sending.
 */
package com.caltanix.sdk.marketing.reportdata;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  自定义上报相关：
 *  1、登录获取上报相关数据，存在待上报数据则上报，有失败的则进行请求重试
 *  2、支付请求成功，延迟后请求上报相关数据，根据成功与否来选择是否进行请求重试
 */
public class CGReportDataToChannel {

    private static final String LOG_TAG = "CGReportDataToChannel";

    /**
     * Counts consecutive payment-triggered retries; a new payment or a round that empties the
     * container resets it to 0, and retry() compares it with reportRetryCount.
     */
    public AtomicInteger retryIndex = new AtomicInteger(0);

    // 域名
    private String reportHost = "";

    // 获取上报数据接口地址
    private String getReportDataPath = "";

    //上报结果接口地址
    private String reportResultPath = "";

    // 待查询订单的最大容量
    private int reportNumberOfOrders = 5;

    // 初始延迟时间
    private int reportInitialDelay = 30;

    // 基础延迟时间
    private int reportBasicDelay = 5;

    // 延迟指数
    private int reportDelayIndex = 2;

    //请求重试的最大次数
    private int reportRetryCount = 5;

    // 请求上报数据的消息类型
    private static final int REQUEST_REPORT_DATA_WHAT = 1;

    // 设置最大延迟时间
    private static final int MAX_DELAY_IN_SECONDS = 600;

    /**
     * Runs the delayed postReportData tasks, so waits for each entry's delay_time stay separate
     * from the request thread.
     */
    private HandlerThread reportDataThread = new HandlerThread("ReportData");

    /**
     * Processes REQUEST_REPORT_DATA_WHAT messages, so only one fetch is pending or dispatched from
     * here at a time.
     */
    private HandlerThread requestDataThread;
    private Handler requestDataHandler;

    private Handler reportDataHandler;

    /**
     * Provider order ids that are still waiting for server data; setConfig caps its size at
     * reportNumberOfOrders.
     */
    private ProviderIdContainer providerIdContainer;

    /**
     * Receives each SendData to deliver; while it is null, fetched entries are neither delivered
     * nor confirmed through reportResult.
     */
    private CGReportDataToChannelCallback callback;

    /**
     * User ids compared with ContextConstantUtils.getUserId() in postReportData; it keeps its old
     * contents unless the config holds a non-empty fpid_blacklist array.
     */
    private List<String> fpidBlacklist;

    public void setCGReportDataToChannelCallback(CGReportDataToChannelCallback callback) {
        this.callback = callback;
    }

    public interface CGReportDataToChannelCallback {
        void onReportDataToChannelCallback(SendData reportData);
    }

    /**
     * Reads the JSON config and clamps each numeric value into its range, for example an order
     * count of 12 becomes 10 and a retry count of 0 becomes 1. If parsing throws, the fields
     * assigned before the failing step keep their new values and the rest keep their old ones.
     */
    public void setConfig(String customReport) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("custom_report:%s", customReport));
        try {
            JSONObject customReportObj = new JSONObject(customReport);
            reportHost = customReportObj.optString("android_report_host");
            getReportDataPath = customReportObj.optString("android_get_report_data");
            reportResultPath = customReportObj.optString("android_report_result");
            reportNumberOfOrders = clamp(customReportObj.optInt("android_report_number_of_orders", 5), 1, 10);
            reportInitialDelay = clamp(customReportObj.optInt("android_report_initial_delay", 30), 1, 300);
            reportBasicDelay = clamp(customReportObj.optInt("android_report_basic_delay", 5), 1, 60);
            reportDelayIndex = clamp(customReportObj.optInt("android_report_delay_index", 2), 2, 5);
            reportRetryCount = clamp(customReportObj.optInt("android_report_retry_count", 5), 1, 10);
            if (customReportObj.has("fpid_blacklist")) {
                JSONArray blacklist = customReportObj.optJSONArray("fpid_blacklist");
                if (blacklist != null && blacklist.length() > 0) {
                    fpidBlacklist = new ArrayList<>(blacklist.length());
                    for (int i = 0; i < blacklist.length(); i++) {
                        fpidBlacklist.add(blacklist.getString(i));
                    }
                }
            }
            // Passes the new capacity to the existing container so later addProviderId calls use
            // it.
            if (providerIdContainer != null) {
                providerIdContainer.setMAX_SIZE(reportNumberOfOrders);
            }
        } catch (Exception exception) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("custom_reporting error:%s",exception.getMessage()));
        }
    }

    /**
     * Limits value to [min, max]: clamp(400, 1, 300) gives 300 and clamp(-3, 2, 5) gives 2.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM creates the single
     * instance and starts its two threads at that point and not before.
     */
    private static class SingletonHelper {
        private static final CGReportDataToChannel INSTANCE = new CGReportDataToChannel();
    }

    public static CGReportDataToChannel getInstance() {
        return CGReportDataToChannel.SingletonHelper.INSTANCE;
    }

    /**
     * Each thread is started before getLooper is called, because HandlerThread.getLooper returns
     * null for a thread that has not started.
     */
    private CGReportDataToChannel() {
        this.reportDataThread.start();

        this.requestDataThread = new HandlerThread("GetData");
        this.requestDataThread.start();

        this.providerIdContainer = new ProviderIdContainer();

        reportDataHandler = new Handler(reportDataThread.getLooper());
        // Overriding dispatchMessage sends every message straight here, with no Runnable or
        // handleMessage step; msg.obj must be a Boolean, and true marks a payment-triggered fetch
        // that may retry.
        requestDataHandler = new Handler(requestDataThread.getLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                if (msg.what == REQUEST_REPORT_DATA_WHAT) {
                    boolean onPayCall = (boolean) msg.obj;
                    requestReportData(onPayCall);
                }
            }
        };
    }

    /**
     * Runs on the GetData thread. The request goes out only when a user is logged in and both host
     * and path are configured, and only payment calls include the pending provider ids or retry on
     * failure.
     */
    private void requestReportData(boolean isPayCall) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getReportData start:" + isPayCall);
        if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getReportData no login" + isPayCall);
            return;
        }
        if (TextUtils.isEmpty(reportHost) || TextUtils.isEmpty(getReportDataPath)) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getReportData reportHost or getReportDataPath is null:" + isPayCall);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("user_id", ContextConstantUtils.getUserId());
        // Login calls send no ids, so the server returns whatever it holds for the user.
        if (providerIdContainer != null && providerIdContainer.size() > 0 && isPayCall) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("getReportData providerIdContainer :%s",providerIdContainer.toJsonArrayString()));
            params.put("provider_order_ids", providerIdContainer.toJsonArrayString());
        }
        // These fixed values are part of the params and so are covered by the signature.
        params.put("report_type", "2");
        params.put("tag", ChannelUtil.getChannel(ContextConstantUtils.getActiveContext()));
        CGJsonRequest cgJsonRequest = new CGJsonRequest(reportHost + getReportDataPath, 5000, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("response :%s", response));
                // Only status 1 with a non-empty data object is handled; payment calls retry for a
                // null response, another status, or empty data, and login calls do nothing in
                // those cases.
                if (response != null) {
                    int status = response.optInt("status");
                    if (status == 1) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null && data.length() > 0) {
                            // Each key is a provider order id. The id is removed if it is marked
                            // delivered or has report entries, and ids the server leaves out stay
                            // in the container for the next retry.
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String providerId = keys.next();
                                JSONObject providerObject = data.optJSONObject(providerId);
                                if (providerObject != null) {
                                    String isDeliveryData = providerObject.optString("is_delivery_data");
                                    if ("1".equals(isDeliveryData)) {
                                        providerIdContainer.removeProviderId(providerId);
                                    }
                                    JSONArray reportData = providerObject.optJSONArray("report_data");
                                    if (reportData != null && reportData.length() > 0) {
                                        providerIdContainer.removeProviderId(providerId);
                                        for (int i = 0; i < reportData.length(); i++) {
                                            JSONObject dataObj = reportData.optJSONObject(i);
                                            if (dataObj != null) {
                                                ReportData data1 = ReportData.praseReportData(dataObj);
                                                // 判断是否上报给渠道
                                                String isReport = data1.getIsReport();
                                                // Only entries with is_report "1" are scheduled; the
                                                // others are dropped without calling reportResult.
                                                if ("1".equals(isReport)) {
                                                    postReportData(data1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // With data {"A":{"is_delivery_data":"1"}} and ids [A, B], B is still
                            // pending, so a payment call retries. A login call, or a round that
                            // empties the container, resets the counter to 0.
                            if (isPayCall && providerIdContainer.size() > 0) {
                                retry();
                            } else {
                                retryIndex.set(0);
                            }
                        } else {
                            if (isPayCall) {
                                retry();
                            }
                        }
                    } else {
                        if (isPayCall) {
                            retry();
                        }
                    }
                } else {
                    if (isPayCall) {
                        retry();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("isPayCall:%s,getReportData error:%s",isPayCall,error.getMessage()));
                if (isPayCall) {
                    retry();
                }
            }
        });
        // The signature is computed over the finished params map, so any parameter added after
        // this line would be sent unsigned.
        cgJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(cgJsonRequest);
    }

    /**
     * 计算下次重试时间
     *
     * @param initialDelay 初始延迟时间
     * @param delayIndex   延迟指数
     * @param callbackCount 重试次数
     * @return 下次重试时间（延迟时间）
     */
    private int getRetryDelayTime(int initialDelay, int delayIndex, int callbackCount) {
        // Math.pow returns a double, and casting a value above int range yields Integer.MAX_VALUE,
        // which the 600 cap then reduces. With base 5 and index 2, retries 1 to 5 wait 5, 10, 20,
        // 40 and 80 seconds.
        int delayTime = (int) (initialDelay * Math.pow(delayIndex, callbackCount - 1));
        // 限制延迟时间不超过最大值
        return Math.min(delayTime, MAX_DELAY_IN_SECONDS);
    }

    /**
     * The counter is increased before the check, so with reportRetryCount 5 there are five delayed
     * retries, and the sixth failure clears every pending id and ends the chain until the next
     * payment.
     */
    private void retry() {
        retryIndex.incrementAndGet();
        if (retryIndex.get() <= reportRetryCount) {
            // Retries start from reportBasicDelay; reportInitialDelay is used only for the first
            // fetch after a payment.
            int dealTime = getRetryDelayTime(reportBasicDelay, reportDelayIndex, retryIndex.get());
            executeGetReportData(dealTime);
        } else {
            providerIdContainer.clear();
        }
    }

    /**
     * Call this after a payment succeeds. A pending fetch is cancelled and the counter reset, so
     * repeated payments merge into a single fetch after reportInitialDelay seconds (30 by default)
     * that covers every id in the container.
     */
    public void startExecuteGetReportData(String providerId) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startExecuteGetReportData：" + providerId);
        removeHandleMessages();
        retryIndex.set(0);
        providerIdContainer.addProviderId(providerId);
        executeGetReportData(reportInitialDelay);
    }

    /**
     * Sends an immediate non-payment fetch and cancels any pending payment fetch, including a
     * scheduled retry. The ids stay in the container but no new fetch is scheduled for them.
     */
    public void startLoginGetReportData() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "startLoginGetReportData");
        removeHandleMessages();
        if (requestDataHandler != null) {
            Message msg = Message.obtain();
            msg.what = REQUEST_REPORT_DATA_WHAT;
            msg.obj = false;
            requestDataHandler.sendMessage(msg);
        }
    }

    /**
     * Removes only fetch messages; forwarding tasks already posted to reportDataHandler still run.
     */
    private void removeHandleMessages() {
        if (requestDataHandler != null) {
            requestDataHandler.removeMessages(REQUEST_REPORT_DATA_WHAT);
        }
    }

    /**
     * Clears both queues, which also drops scheduled forwards, so their entries are never reported
     * through reportResult.
     */
    public void removeAllHandleMessages() {
        if (requestDataHandler != null) {
            requestDataHandler.removeCallbacksAndMessages(null);
        }
        if (reportDataHandler != null) {
            reportDataHandler.removeCallbacksAndMessages(null);
        }
    }

    private void executeGetReportData(int dealTime) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("executeGetReportData providerIds:%s time:%s retryIndex:%s", providerIdContainer.toJsonArrayString(), dealTime, retryIndex));
        if (requestDataHandler != null) {
            Message msg = Message.obtain();
            msg.what = REQUEST_REPORT_DATA_WHAT;
            msg.obj = true;
            // The delay is in seconds, and multiplying by 1000L does the work in long arithmetic.
            requestDataHandler.sendMessageDelayed(msg, dealTime * 1000L);
        }
    }

    /**
     * Waits the entry's delay_time in seconds on the ReportData thread, then forwards its
     * SendData. An entry without send_data, or a moment with no callback set, produces neither a
     * callback nor a reportResult.
     */
    private void postReportData(ReportData reportDataBean) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs("start setReportData").build());
        if (reportDataBean != null) {
            postDelayed(reportDataBean.getDelayTime(), new Runnable() {
                @Override
                public void run() {
                    SendData reportData = reportDataBean.getSendData();
                    if (reportData != null) {
                        if (callback != null) {
                            // The callback is skipped only when the user id is in the blacklist
                            // and isProduction() returns false; reportResult is sent in both
                            // branches.
                            if (fpidBlacklist != null && fpidBlacklist.contains(ContextConstantUtils.getUserId()) && !RuntimeConstantsUtils.isProduction()) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs("Blacklist:Do not send data to channel:" + String.valueOf(reportDataBean)).build());
                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logLevel(CGLog.LogLevel.d).logs("send data to channel:" + String.valueOf(reportDataBean)).build());
                                callback.onReportDataToChannelCallback(reportData);
                            }
                            reportResult(reportDataBean.getReportId());
                        }
                    }
                }
            });
        }
    }

    private void postDelayed(int delayTime, Runnable runnable) {
        if (reportDataHandler != null) {
            reportDataHandler.postDelayed(runnable, delayTime * 1000L);
        }
    }

    /**
     * Sends a signed confirmation for one report id, and the response or error is only logged, so
     * a failed confirmation is never retried.
     */
    private void reportResult(String reportId) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "reportResult start:" + reportId);
        HashMap<String, String> params = new HashMap<>();
        params.put("report_id", reportId);
        params.put("result", "3");

        String subUrl = reportHost + reportResultPath;
        CGJsonRequest cgJsonRequest = new CGJsonRequest(subUrl, 5000, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "reportResult response:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "reportResult error:" + error.getMessage());
            }
        });
        cgJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(cgJsonRequest);
    }
}
