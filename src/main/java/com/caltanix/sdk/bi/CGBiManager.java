/*
 * Keeps an ordered, file-backed queue of analytics event strings and uploads them to the
 * configured endpoint one item at a time. Callers add items with addQueue and start uploads with
 * sendQueueFirst; both run on submitPool, while the work after a response runs on sendPool. The
 * two threads coordinate through the lock on storageQueue and the isSending flag. Each upload
 * peeks at the head, picks the tag, app id, key and signature from the item's prefix, and posts
 * it. Success or HTTP 403 removes the head and moves on; other failures keep it and schedule a
 * retry through a main-thread Handler.
 */
package com.caltanix.sdk.bi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.data.CGBiSendQueueBean;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One instance owns both thread pools and the retry Handler; release shuts the pools down and
 * nothing recreates them, so the instance cannot be used again afterwards.
 */
public class CGBiManager {
    private static final String TAG = "CGBiManager" + " " + "[BI_FUN_TAG]";
    /**
     * File in the app's private files directory, reached through the Context file API, that holds
     * the serialized deque; deleteQueue removes it and the next write creates it again.
     */
    private static final String QUEUE_FILENAME_V2 = "BiStorageQueue";
    /**
     * Delay in milliseconds before a failed upload that was not a 403 is tried again: 30000 ms is
     * 30 seconds.
     */
    private static final long RETRY_INTERVAL = 30000L;

    private Context mContext;
    /**
     * Read again at the start of every sendRequest, so a config passed to setConfig applies from
     * the next upload on.
     */
    private CGBiConfig mConfig;
    /**
     * 功能类队列，用于提交队列数据的外部发送线程
     */
    private ExecutorService submitPool;
    /**
     * 队列消息发送线程
     */
    private ExecutorService sendPool;
    /**
     * Null until the task submitted by init has run; readQueueOrCreate only ever assigns a
     * non-null deque. Its monitor guards the add, send and remove paths.
     */
    private Deque<CGBiSendQueueBean> storageQueue;
    /**
     * True while one upload has claimed the head and is not finished, including the whole wait for
     * a scheduled retry. It is created by init's task, so it is null before that task runs.
     */
    private AtomicBoolean isSending;
    private Handler sHander;
    private static final int SEND_RETRY = 101;

    public CGBiManager(Context context, CGBiConfig config) {
        this.mConfig = config;
        this.mContext = context;
        // Passed as the maximum pool size only.
        int poolSize = Runtime.getRuntime().availableProcessors() + 1;
        // With an unbounded work queue a ThreadPoolExecutor never grows past its core size of 1,
        // so tasks run one at a time in submission order. That ordering is what makes init's task
        // run before any later addQueue or sendQueueFirst task.
        submitPool = new ThreadPoolExecutor(1, poolSize, 0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new CGThreadFactory(TAG, "submitPool"),
                new ThreadPoolExecutor.AbortPolicy());
        // Single thread that runs the next-item and retry steps in order, separate from the thread
        // that accepts new items.
        sendPool = new ThreadPoolExecutor(1, 1, 0,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new CGThreadFactory(TAG, "sendPool"),
                new ThreadPoolExecutor.AbortPolicy());
        // init only submits a task, so it is fine that sHander is not assigned yet.
        init();
        // Bound to the main looper, so retry timers fire on the main thread; handleMessage only
        // hands the retry over to sendPool.
        sHander = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEND_RETRY) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Handler SEND_RETRY start runnable.").build());
                    sendQueueRetry();
                }
            }
        };
    }


    public void setConfig(CGBiConfig config) {
        mConfig = config;
    }

    /**
     * 队列操作等初始化
     */
    public void init() {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                // A fresh flag starts false. Calling init again replaces the flag and rereads the
                // deque from the file if the file exists.
                isSending = new AtomicBoolean();
                readQueueOrCreate();
            }
        });
    }

    /**
     * 增加新的队列消息
     */
    public void addQueue(final String element) {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                // If the deque was never created, the element is dropped without any log.
                if (storageQueue != null) {
                    synchronized (storageQueue) {
                        CGBiSendQueueBean sendQueueBean = new CGBiSendQueueBean();
                        // The timestamp is fixed when the item is queued and is later used in the
                        // URL and the signature, so a retried item is signed with the time it was
                        // added.
                        sendQueueBean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                        sendQueueBean.element = element;
                        // The uid is captured at enqueue time; mergeOfflineData leaves items with
                        // a non-empty uid unchanged.
                        sendQueueBean.uid = CGBi.mUid;
                        storageQueue.add(sendQueueBean);
                        try {
                            // The whole deque is rewritten after each add. A write failure is only
                            // printed, and the item stays queued in memory.
                            ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME_V2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 发送队列头部item
     */
    public void sendQueueFirst() {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                sendFirstImpl();
            }
        });
    }

    /**
     * 移除已发送的队列头部item, 并发送下一个item
     */
    private void sendQueueNext() {
        enterSendPool(new Runnable() {
            @Override
            public void run() {
                sendNextImpl();
            }
        });
    }

    /**
     * 重试发送队列, 首选继续发送该item
     */
    private void sendQueueRetry() {
        enterSendPool(new Runnable() {
            @Override
            public void run() {
                sendRetryImpl();
            }
        });
    }

    private void enterSubmitPool(Runnable runnable) {
        try {
            // After release, or before the pools exist, the task is skipped without notice.
            if (submitPool != null && !submitPool.isShutdown()) {
                submitPool.submit(runnable);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void enterSendPool(Runnable runnable) {
        try {
            if (sendPool != null && !sendPool.isShutdown()) {
                sendPool.submit(runnable);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the file is deleted. The in-memory deque is untouched and is written to a new file at
     * the next add or head removal. Returns false when there is no context or the delete fails.
     */
    public boolean deleteQueue() {
        if (mContext != null) {
            return mContext.deleteFile(QUEUE_FILENAME_V2);
        }
        return false;
    }

    private void sendFirstImpl() {
        if (storageQueue != null) {
            synchronized (storageQueue) {
                // getAndSet(true) claims the single in-flight slot. If it was already true, an
                // upload or a pending retry owns the head and this call does nothing. For example,
                // two quick sendQueueFirst calls produce only one request.
                if (!storageQueue.isEmpty() && !isSending.getAndSet(true)) {
                    try {
                        // peek leaves the item in the deque. Only sendNextImpl removes it, after
                        // success or a 403, apart from the error branches below.
                        Object msg = storageQueue.peek();
                        if (msg != null) {
                            CGBiSendQueueBean sendQueueBean;
                            // The deserialized deque is cast unchecked, so a stored entry may be a
                            // plain String. It is wrapped with the current time and an empty uid,
                            // so offline merging will process it.
                            if (msg instanceof CGBiSendQueueBean) {
                                sendQueueBean = (CGBiSendQueueBean) msg;
                            } else {
                                sendQueueBean = new CGBiSendQueueBean();
                                sendQueueBean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                                sendQueueBean.element = (String) msg;
                                sendQueueBean.uid = "";
                            }
                            // sendRequest must release isSending on each early exit. Once a
                            // request is queued, the flag stays set until a response callback
                            // handles it.
                            sendRequest(sendQueueBean);
                        } else {
                            /* 异常情况，不可能是NULL */
                            storageQueue.poll();
                            isSending.set(false);
                        }
                    } catch (Exception e) {
                        String errorMsg = "storageQueue: error " + e.getMessage();
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(errorMsg).build());
                        /* 读取队列异常，丢弃该item */
                        storageQueue.poll();
                        isSending.set(false);
                    }

                }
            }
        } else {
            String errorMsg = "storageQueue: null ";
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(errorMsg).build());
        }
    }

    private void sendNextImpl() {
        if (storageQueue != null) {
            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {
                    // Removes the item that was just sent. This relies on the head not having
                    // changed since the peek; addQueue only appends at the tail.
                    storageQueue.removeFirst();
                    try {
                        // A failed write is only printed; the removal still holds in memory.
                        ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME_V2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isSending.set(false);
                    // Starts the following item at once while still holding the lock. The monitor
                    // is reentrant, so the nested synchronized block in sendFirstImpl does not
                    // block.
                    sendFirstImpl();
                }
            }
        }
    }

    private void sendRetryImpl() {
        if (isSending != null) {
            // The flag stayed true through the retry delay, so it must be cleared here or
            // sendFirstImpl would do nothing.
            isSending.set(false);
        }
        sendFirstImpl();
    }

    /**
     * Synchronized on the manager, not on the deque. A missing or unreadable file gives an empty
     * LinkedList, and a bad file is only replaced by the next write.
     */
    private synchronized void readQueueOrCreate() {
        if (mContext != null && mContext.getFileStreamPath(QUEUE_FILENAME_V2).exists()) {
            try {
                storageQueue = (Deque<CGBiSendQueueBean>) ObjectStorageUtils.readState(mContext, QUEUE_FILENAME_V2);
            } catch (Exception e) {
                storageQueue = null;
                e.printStackTrace();
            }
        }
        if (storageQueue == null) {
            storageQueue = new LinkedList<>();
        }
    }

    private void sendRequest(CGBiSendQueueBean sendQueueBean) {
        if (sendQueueBean == null) {
            return;
        }
        // Each early return here releases the flag but leaves the head in the deque and schedules
        // no retry, so the item is sent on a later trigger.
        if (mConfig == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("RUM events flushed, RumConfig==null").build());
            isSending.set(false);
            return;
        }
        String appid = mConfig.getAppid();
        String appKey = mConfig.getAppkey();
        String endpoint = mConfig.getEndpoint();
        if (TextUtils.isEmpty(appid)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Bi events flushed, appTag==null").build());
            isSending.set(false);
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Bi events flushed, appKey==null").build());
            isSending.set(false);
            return;
        }
        // The endpoint is only checked for null, while the id and key also reject empty strings.
        if (endpoint == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Bi events flushed, endpoint==null").build());
            isSending.set(false);
            return;
        }
        // 组装并发送bi数据
        String timeStamp;
        String sign;
        String finalAppKey;

        // In offline mode the bean is merged first and comes back with a prefix again, so the
        // routing below still applies.
        if (ContextConstantUtils.isOffLineMode()) {
            sendQueueBean = mergeOfflineData(sendQueueBean);
        }
        String element = sendQueueBean.element;
        // An element with no known prefix is sent whole under the config's app id with the Core
        // suffix.
        String tag = appid + EventTag.Core.getTagSuffix();//默认是core埋点类型
        // The first matching prefix wins, so order matters if one name starts with another.
        // replaceFirst removes the leading name because startsWith puts its first match at index
        // 0. Example: "Custom{...}" becomes the body "{...}" with tag appid plus the Custom
        // suffix.
        if (element.startsWith(EventTag.Core.name())) {
            element = element.replaceFirst(EventTag.Core.name(), "");
            tag = appid + EventTag.Core.getTagSuffix();
        } else if (element.startsWith(EventTag.Custom.name())) {
            element = element.replaceFirst(EventTag.Custom.name(), "");
            tag = appid + EventTag.Custom.getTagSuffix();
        } else if (element.startsWith(EventTag.Backend.name())) {
            element = element.replaceFirst(EventTag.Backend.name(), "");
            tag = appid + EventTag.Backend.getTagSuffix();
        } else if (element.startsWith(BiSingleEventName.ad_revdata.name())) {
            element = element.replaceFirst(BiSingleEventName.ad_revdata.name(), "");
            appid = BiSingleEventName.ad_revdata.getTag();
            appKey = BiSingleEventName.ad_revdata.getKey();
            tag = BiSingleEventName.ad_revdata.mtag;
        } else if (element.startsWith(BiSingleEventName.sdk_collection.name())) {
            element = element.replaceFirst(BiSingleEventName.sdk_collection.name(), "");
            appid = BiSingleEventName.sdk_collection.getTag();
            appKey = BiSingleEventName.sdk_collection.getKey();
            tag = BiSingleEventName.sdk_collection.mtag;
        } else if (element.startsWith(BiSingleEventName.self_attribution_event.name())) {
            element = element.replaceFirst(BiSingleEventName.self_attribution_event.name(), "");
            appid = BiSingleEventName.self_attribution_event.getTag();
            appKey = BiSingleEventName.self_attribution_event.getKey();
            tag = BiSingleEventName.self_attribution_event.mtag;
        } else if (element.startsWith(BiSingleEventName.delivered.name())) {
            element = element.replaceFirst(BiSingleEventName.delivered.name(), "");
            appid = BiSingleEventName.delivered.getTag();
            appKey = BiSingleEventName.delivered.getKey();
            tag = BiSingleEventName.delivered.mtag;
        } else if (element.startsWith(BiSingleEventName.open.name())) {
            element = element.replaceFirst(BiSingleEventName.open.name(), "");
            appid = BiSingleEventName.open.getTag();
            appKey = BiSingleEventName.open.getKey();
            tag = BiSingleEventName.open.mtag;
        } else if (element.startsWith(BiSingleEventName.redeem_shortLink.name())) {
            element = element.replaceFirst(BiSingleEventName.redeem_shortLink.name(), "");
            appid = BiSingleEventName.redeem_shortLink.getTag();
            appKey = BiSingleEventName.redeem_shortLink.getKey();
            tag = BiSingleEventName.redeem_shortLink.mtag;
        } else if (element.startsWith(BiSingleEventName.share_shortlink.name())) {
            element = element.replaceFirst(BiSingleEventName.share_shortlink.name(), "");
            appid = BiSingleEventName.share_shortlink.getTag();
            appKey = BiSingleEventName.share_shortlink.getKey();
            tag = BiSingleEventName.share_shortlink.mtag;
        } else if (element.startsWith(BiSingleEventName.installed_from_shortlink.name())) {
            element = element.replaceFirst(BiSingleEventName.installed_from_shortlink.name(), "");
            appid = BiSingleEventName.installed_from_shortlink.getTag();
            appKey = BiSingleEventName.installed_from_shortlink.getKey();
            tag = BiSingleEventName.installed_from_shortlink.mtag;
        } else if (element.startsWith(BiSingleEventName.login_from_shortlink.name())) {
            element = element.replaceFirst(BiSingleEventName.login_from_shortlink.name(), "");
            appid = BiSingleEventName.login_from_shortlink.getTag();
            appKey = BiSingleEventName.login_from_shortlink.getKey();
            tag = BiSingleEventName.login_from_shortlink.mtag;
        } else if (element.startsWith(BiSingleEventName.redeem_fb_shareImage.name())) {
            element = element.replaceFirst(BiSingleEventName.redeem_fb_shareImage.name(), "");
            appid = BiSingleEventName.redeem_fb_shareImage.getTag();
            appKey = BiSingleEventName.redeem_fb_shareImage.getKey();
            tag = BiSingleEventName.redeem_fb_shareImage.mtag;
        } else if (element.startsWith(BiSingleEventName.share_fb_shareImage.name())) {
            element = element.replaceFirst(BiSingleEventName.share_fb_shareImage.name(), "");
            appid = BiSingleEventName.share_fb_shareImage.getTag();
            appKey = BiSingleEventName.share_fb_shareImage.getKey();
            tag = BiSingleEventName.share_fb_shareImage.mtag;
        } else if (element.startsWith(BiSingleEventName.cmp_user_commit.name())) {
            element = element.replaceFirst(BiSingleEventName.cmp_user_commit.name(), "");
            appid = BiSingleEventName.cmp_user_commit.getTag();
            appKey = BiSingleEventName.cmp_user_commit.getKey();
            tag = BiSingleEventName.cmp_user_commit.mtag;
        }

        timeStamp = sendQueueBean.timeStamp;
        finalAppKey = appKey;

        // Signs the tag, the stored timestamp and whichever key the routing chose, so the
        // signature matches the tag and timestamp put in the URL.
        sign = DeviceUtils.makeSignature(tag, timeStamp, finalAppKey);
        final String finalTag = tag;
        final String finalTimeStamp = timeStamp;
        final String finalSign = sign;
        final String finalMsg = element;
        final CGBiSendQueueBean finalSendQueueBean = sendQueueBean;
        StringBuilder url = new StringBuilder(endpoint);

        // num is fixed at 1 because each request carries one queued item.
        url.append("?tag=").append(finalTag)
                .append("&timestamp=").append(finalTimeStamp)
                .append("&num=").append(1)
                .append("&signature=").append(finalSign);
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("Bi element send start: %s,%s,%s", tag, appid, appKey));
        // replaceAll makes one pass with non-overlapping matches: "a\n\n\nb" becomes "a\n\nb", and
        // "\n\n\n\n" becomes "\n\n".
        String finalInnerMsg = finalMsg.replaceAll("\n\n", "\n");

        CGStringRequest jsonRequest = new CGStringRequest(url.toString(),
                finalInnerMsg,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        // An empty body still counts as success and removes the item; only the log
                        // shows "fail".
                        String responseTest = TextUtils.isEmpty(body) ? "fail" : body;
                        String message = String.format(Locale.getDefault(), "BI events flushed %s, request:%s, message:%s", responseTest, url, finalInnerMsg);
                        VerificationUtils.BiSendToPc("result", message, 1);
                        /*使用行为数据格式打印请求结果*/
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGBi.LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .logType(CGBi.isTraceBiToRum ? CGLog.LogType.rum : null)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("sendBIData")
                                .eTag("bi-data-send-success")
                                .currentState("success")
                                .logs(message).build());
                        // Moves on via sendPool, which removes the head, rewrites the file and
                        // sends the following item.
                        sendQueueNext();
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // 回调失败: 403 时丢弃该item, 否则延迟重试
                        volleyError.fillInStackTrace();
                        // The message falls back from the localized text, to the plain message, to
                        // the HTTP status code as a string.
                        String errorMessage = volleyError.getLocalizedMessage();
                        if (TextUtils.isEmpty(errorMessage)) {
                            errorMessage = volleyError.getMessage();
                        }
                        if (TextUtils.isEmpty(errorMessage) && volleyError.networkResponse != null) {
                            errorMessage = String.valueOf(volleyError.networkResponse.statusCode);
                        }
                        VerificationUtils.BiSendToPc("result", "BI events flushed fail, onErrorResponse: " + errorMessage, 0);
                        LogUtil.terminal(new CGNormalReportLog.Builder(CGBi.LOG_TAG, CGNormalReportLog.BI_MODULE)
                                .logType(CGBi.isTraceBiToRum ? CGLog.LogType.rum : null)
                                .logLevel(CGLog.LogLevel.d)
                                .methodName("sendBIData")
                                .eTag("bi-data-send-fail")
                                .logs(String.format("BI events flushed fail ,url:%s , onErrorResponse: %s \n sendMsg:%s", url.toString(), errorMessage, finalSendQueueBean.element)).build());
                        // A 403 drops the item for good and continues with the next one;
                        // sendNextImpl releases the flag.
                        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 403) {
                            sendQueueNext();
                        } else {
                            // Any other failure, including one with no response, keeps the flag
                            // set so other triggers stay idle. The hasMessages check keeps at most
                            // one retry pending.
                            if (sHander != null && !sHander.hasMessages(SEND_RETRY)) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBi.LOG_TAG)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs("overside max retry times, retry at 1 min").build());
                                sHander.sendEmptyMessageDelayed(SEND_RETRY, RETRY_INTERVAL);
                            }
                        }
                    }
                });
        // When offline, the request is not queued and the flag is released. No retry is scheduled,
        // so the head waits for the next trigger.
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(jsonRequest);
        } else {
            isSending.set(false);
            /* 网络断开，停止当前发送 */
        }
    }

    /**
     * 离线补偿策略补充设备信息
     *
     * @param sendQueueBean 待发送的队列item
     * @return 补充信息后的队列item
     */
    private CGBiSendQueueBean mergeOfflineData(CGBiSendQueueBean sendQueueBean) {
        if (sendQueueBean == null) {
            return sendQueueBean;
        }
        try {
            /*筛选出需要组装的数据*/
            String element = sendQueueBean.element;
            // Prefixes not listed here, such as Backend or cmp_user_commit, are not stripped. The
            // JSON parse below then throws and the bean is returned unchanged. An unprefixed JSON
            // element gets the Core prefix.
            String newTag = EventTag.Core.name();
            if (element.startsWith(EventTag.Core.name())) {
                element = element.replaceFirst(EventTag.Core.name(), "");
            } else if (element.startsWith(EventTag.Custom.name())) {
                element = element.replaceFirst(EventTag.Custom.name(), "");
                newTag = EventTag.Custom.name();
            } else if (element.startsWith(BiSingleEventName.ad_revdata.name())) {
                element = element.replaceFirst(BiSingleEventName.ad_revdata.name(), "");
                newTag = BiSingleEventName.ad_revdata.name();
            } else if (element.startsWith(BiSingleEventName.sdk_collection.name())) {
                element = element.replaceFirst(BiSingleEventName.sdk_collection.name(), "");
                newTag = BiSingleEventName.sdk_collection.name();
            } else if (element.startsWith(BiSingleEventName.self_attribution_event.name())) {
                element = element.replaceFirst(BiSingleEventName.self_attribution_event.name(), "");
                newTag = BiSingleEventName.self_attribution_event.name();
            } else if (element.startsWith(BiSingleEventName.delivered.name())) {
                element = element.replaceFirst(BiSingleEventName.delivered.name(), "");
                newTag = BiSingleEventName.delivered.name();
            } else if (element.startsWith(BiSingleEventName.open.name())) {
                element = element.replaceFirst(BiSingleEventName.open.name(), "");
                newTag = BiSingleEventName.open.name();
            } else if (element.startsWith(BiSingleEventName.redeem_shortLink.name())) {
                element = element.replaceFirst(BiSingleEventName.redeem_shortLink.name(), "");
                newTag = BiSingleEventName.redeem_shortLink.name();
            } else if (element.startsWith(BiSingleEventName.share_shortlink.name())) {
                element = element.replaceFirst(BiSingleEventName.share_shortlink.name(), "");
                newTag = BiSingleEventName.share_shortlink.name();
            } else if (element.startsWith(BiSingleEventName.installed_from_shortlink.name())) {
                element = element.replaceFirst(BiSingleEventName.installed_from_shortlink.name(), "");
                newTag = BiSingleEventName.installed_from_shortlink.name();
            } else if (element.startsWith(BiSingleEventName.login_from_shortlink.name())) {
                element = element.replaceFirst(BiSingleEventName.login_from_shortlink.name(), "");
                newTag = BiSingleEventName.login_from_shortlink.name();
            } else if (element.startsWith(BiSingleEventName.redeem_fb_shareImage.name())) {
                element = element.replaceFirst(BiSingleEventName.redeem_fb_shareImage.name(), "");
                newTag = BiSingleEventName.redeem_fb_shareImage.name();
            } else if (element.startsWith(BiSingleEventName.share_fb_shareImage.name())) {
                element = element.replaceFirst(BiSingleEventName.share_fb_shareImage.name(), "");
                newTag = BiSingleEventName.share_fb_shareImage.name();
            }
            // The body is parsed before the uid check, so any element that is not JSON returns the
            // original bean from the catch block.
            JSONObject object = new JSONObject(element);
            String uid = sendQueueBean.uid;
            if (!TextUtils.isEmpty(uid)) {
                /*表示恒存在uid*/
                return sendQueueBean;
            }
            Context context = ContextConstantUtils.getActiveContext();
            // The stored value is a JSON string whose "created_ts" and "fpid" fields are read
            // below; when none is stored, the element is only serialized again with its prefix.
            String createTsStr = LocalStorageUtils.retrieve(context, "created_ts", "");
            long firstInstallTs = LocalStorageUtils.getFirstLaunchTs(context);
            if (!TextUtils.isEmpty(createTsStr)) {
                JSONObject createTsData = new JSONObject(createTsStr);
                // Takes the earlier of the two times. For example, a first launch of 1700 and a
                // stored "1650" give 1650. A non-numeric value throws and leaves the bean
                // unchanged.
                long userIdCreateTs = Math.min(firstInstallTs, Long.parseLong(createTsData.getString("created_ts")));
                object.put("user_id", createTsData.getString("fpid"));
                // getJSONObject throws when "properties" is missing, which also leaves the bean
                // unchanged.
                JSONObject innerObj = object.getJSONObject("properties");
                LogUtil.terminal(new CGNormalReportLog.Builder(CGBi.LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .module(CGNormalReportLog.BI_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("userIdCreateTs:" + userIdCreateTs)
                        .build());
                innerObj.put("install_ts", userIdCreateTs);
                object.put("properties", innerObj);
            }
            // The bean's fields are set only after all parsing succeeds, so any exception leaves
            // it as it was. For a bean peeked from the deque this changes the queued object
            // itself, which is written to the file at the next save; merging it again on a retry
            // gives the same values.
            sendQueueBean.uid = uid;
            // The prefix is put back so sendRequest's routing still sees the item's type.
            sendQueueBean.element = String.format(Locale.getDefault(), "%s%s", newTag, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sendQueueBean;
    }

    /**
     * 关闭线程
     */
    public void release() {
        // shutdown lets tasks already queued finish, while later enter calls are skipped; any
        // pending retry message is then removed so it cannot fire.
        if (submitPool != null) {
            submitPool.shutdown();
        }
        if (sendPool != null) {
            sendPool.shutdown();
        }
        if (sHander != null && sHander.hasMessages(SEND_RETRY)) {
            sHander.removeMessages(SEND_RETRY);
        }
    }
}
