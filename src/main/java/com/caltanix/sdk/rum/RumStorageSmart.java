/*
 * Keeps RUM payloads in a FIFO deque, rewrites it to a private file after each change and uploads
 * the entries one at a time. Additions run on submitPool, which first loads the queue from the
 * file or creates an empty one. Sends run on the single-thread sendPool, where isSending lets only
 * one request for the queue head be in flight. A success, a 403 or a disabled ANR payload removes
 * the head and chains to the next one; other errors leave the head in place and schedule one retry
 * through a main-looper Handler after RETRY_INTERVAL. The queue is loaded lazily, so
 * sendQueueFirst does nothing until an add or init task has created it.
 */
package com.caltanix.sdk.rum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.rumproxy.CGRumImpl.RumType;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.ThreadUtils.CGThreadFactory;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.io.File;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RumStorageSmart {

    private static final String TAG = RumStorageSmart.class.getSimpleName();

    private static final String QUEUE_FILENAME_V2 = "RumStorageQueue_V2";

    /**
     * Five minutes in milliseconds (300000).
     */
    private static final long RETRY_INTERVAL = 5 * 60 * 1000;

    /**
     * Message code for the delayed retry posted to sHander.
     */
    private static final int SEND_RETRY = 101;


    /**
     * CPU count + 1 fixed threads with an unbounded work queue; runs loading and appending.
     */
    private ExecutorService submitPool;

    /**
     * Single thread, so send tasks run one after another in submission order.
     */
    private ExecutorService sendPool;

    /**
     * Null until readQueueOrCreate runs; afterwards it is also the lock for every read and change
     * of the queue and its file.
     */
    private Deque<RumDequeBean> storageQueue;

    /**
     * True from the moment the head is claimed for a send until it is removed, a retry fires, or
     * the device is found offline; while true, sendFirstImpl does nothing.
     */
    private final AtomicBoolean isSending = new AtomicBoolean();

    /**
     * Bound to the main looper; only handles SEND_RETRY, by queueing a retry on sendPool.
     */
    private Handler sHander;

    private Context mContext;
    /**
     * Read at send time, so a config set through setmRumConfig applies to later requests.
     */
    private RumConfig mRumConfig;

    public RumStorageSmart(Context mContext, RumConfig mRumConfig) {
        this.mRumConfig = mRumConfig;
        this.mContext = mContext;
        final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

        submitPool = new ThreadPoolExecutor(
                CPU_COUNT + 1,
                CPU_COUNT + 1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new CGThreadFactory(TAG, "submitPool"),
                new ThreadPoolExecutor.AbortPolicy());

        sendPool = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new CGThreadFactory(TAG, "sendPool"),
                new ThreadPoolExecutor.AbortPolicy());

        // Starts loading the stored queue in the background; each add task also calls
        // readQueueOrCreate, so nothing depends on this finishing first.
        init();

        sHander = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEND_RETRY) {
                    sendQueueRetry();
                }
            }
        };
    }

    public void setmRumConfig(RumConfig mRumConfig) {
        this.mRumConfig = mRumConfig;
    }

    public void init() {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                readQueueOrCreate();
            }
        });
    }

    /**
     * add string
     *
     * @param element
     */
    public void addQueue(final String element) {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                // Without this, the element would be dropped while storageQueue is still null.
                readQueueOrCreate();
                if (null != storageQueue) {
                    synchronized (storageQueue) {
                        RumDequeBean bean = new RumDequeBean();
                        // Stamps the element with the app live time when it is queued; this value
                        // later becomes the timestamp and signature input of its request.
                        bean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                        bean.element = element;
                        storageQueue.add(bean);
                        try {
                            // The whole deque is rewritten on each add; a write failure is only
                            // printed and the element stays in memory.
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
     * add RumDequeBean
     *
     * @param bean
     */
    public void addQueue(final RumDequeBean bean) {
        enterSubmitPool(new Runnable() {
            @Override
            public void run() {
                readQueueOrCreate();
                if (null != storageQueue) {
                    synchronized (storageQueue) {
                        // Any timestamp already on the bean is overwritten.
                        bean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                        storageQueue.add(bean);
                        try {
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
     * send queue head. success --> drop element, mark the send flag to false, send next()
     */
    public void sendQueueFirst() {

        enterSendPool(new Runnable() {
            @Override
            public void run() {
                sendFirstImpl();
            }
        });
    }


    /**
     * drop first element & send next()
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
     * send retry impl, mark the send flag to false & send()
     */
    private void sendQueueRetry() {
        enterSendPool(new Runnable() {
            @Override
            public void run() {
                sendRetryImpl();
            }
        });
    }

    /**
     * Tasks are dropped without notice once the pool is shut down; an OutOfMemoryError while
     * submitting is caught and printed.
     */
    private void enterSubmitPool(Runnable runnable) {
        try {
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
     * Removes only the file; the in-memory deque keeps its elements and is written back on the
     * next add or removal.
     */
    public boolean deleteQueue() {
        if (mContext != null) {
            return mContext.deleteFile(QUEUE_FILENAME_V2);
        }
        return false;
    }


    /**
     * Reads the head without removing it; the head is removed only by sendNextImpl or by the error
     * paths below.
     */
    private void sendFirstImpl() {

        if (null != storageQueue) {

            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {

                    // getAndSet claims the send slot atomically, so a caller arriving while a
                    // request is pending returns without sending.
                    if (!isSending.getAndSet(true)) {
                        try {

                            Object elementObj = storageQueue.peek();
                            if (elementObj != null) {

                                RumDequeBean bean = null;
                                if (elementObj instanceof RumDequeBean) {
                                    bean = (RumDequeBean) elementObj;

                                } else {

                                    // A head that is not a RumDequeBean is cast to String and
                                    // wrapped with a fresh timestamp.
                                    bean = new RumDequeBean();
                                    bean.timeStamp = String.valueOf(SystemUtil.getAppLiveTime());
                                    bean.element = (String) elementObj;
                                }
                                //统计flush事件数量
                                String sentData = bean.element.replaceAll("\n\n", "\n");
                                // Event count for the num parameter: double newlines collapse
                                // first, so "a\n\nb\nc" becomes three elements.
                                String[] elements = TextUtils.split(sentData, "\n");
                                sendRequest(elements.length, bean);

                            } else {
                                // A null head is discarded and the slot released, so the queue
                                // cannot stall on it.
                                storageQueue.poll();
                                isSending.set(false);
                            }

                        } catch (Exception e) {
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("storageQueue: error " + e.getMessage())
                                    .build());
                            // On any failure the head is dropped unsent and the slot released, so
                            // one unreadable element does not block the rest.
                            storageQueue.poll();
                            isSending.set(false);
                        }
                    }
                }

            }
        } else {
            // Happens when a send is requested before any add or init task has loaded the queue.
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("storageQueue: null ")
                    .build());
        }
    }



    private void sendNextImpl() {
        if (null != storageQueue) {

            synchronized (storageQueue) {
                if (!storageQueue.isEmpty()) {
                    // Reached after a success, a 403 or a skipped ANR payload. The head is
                    // removed, the file rewritten and the next head sent in the same task; the
                    // monitor is re-entrant, so calling sendFirstImpl inside this block is
                    // allowed.
                    storageQueue.removeFirst();
                    try {
                        ObjectStorageUtils.writeState(storageQueue, mContext, QUEUE_FILENAME_V2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isSending.set(false);
                    sendFirstImpl();
                }
            }
        }
    }

    private void sendRetryImpl() {
        // Clears the slot left taken by the failed request and resends the same head.
        if (null != isSending) {
            isSending.set(false);
        }
        sendFirstImpl();
    }

    /**
     * Synchronized on this because storageQueue may still be null here and cannot serve as the
     * lock; a missing or unreadable file yields an empty LinkedList.
     */
    private synchronized void readQueueOrCreate() {
        if (storageQueue != null) {
            return;
        }
        if (mContext != null) {
            File storedQueue = mContext.getFileStreamPath(QUEUE_FILENAME_V2);
            if (storedQueue.exists()) {
                try {
                    storageQueue = (Deque<RumDequeBean>) ObjectStorageUtils.readState(mContext, QUEUE_FILENAME_V2);
                } catch (Exception e) {
                    storageQueue = null;
                    e.printStackTrace();
                }
            }
        }
        if (storageQueue == null) {
            storageQueue = new LinkedList<>();
        }
    }

    private void sendRequest(final int eventCount, final RumDequeBean element) {
        if (null == element) return;
        // The prefix of the stored string selects the app id and key; a string with no known
        // prefix is sent unchanged with the normal credentials.
        RumType rumType = RumType.RUM_NORMAL;
        String appId = mRumConfig.getRumAppid();
        String appKey = mRumConfig.getRumAppkey();
        String RumEndpoint = mRumConfig.getRumEndpoint();
        String msg = element.element;

        if (msg.startsWith(RumType.RUM_PAYMENT.name())) {
            // replace removes every occurrence of the prefix text, while the RUM_ALARM branch
            // removes only the first.
            msg = msg.replace(RumType.RUM_PAYMENT.name(), "");
            appId = mRumConfig.getPaymentAppId();
            appKey = mRumConfig.getPaymentAppKey();
            rumType = RumType.RUM_PAYMENT;
        } else if (msg.startsWith(RumType.RUM_ANR.name())) {
            // With ANR tracing off, the payload is dropped from the queue instead of being sent.
            if (!mRumConfig.traceAnrEnable()) {
                sendQueueNext();
                return;
            }
            msg = msg.replace(RumType.RUM_ANR.name(), "");
            appId = mRumConfig.getAnrAppId();
            appKey = mRumConfig.getAnrAppKey();
            rumType = RumType.RUM_ANR;
        } else if (msg.startsWith(RumType.RUM_NORMAL.name())) {
            msg = msg.replace(RumType.RUM_NORMAL.name(), "");
        } else if (msg.startsWith(RumType.RUM_ALARM.name())) {
            msg = msg.replaceFirst(RumType.RUM_ALARM.name(), "");
            // Alarm payloads take their credentials from RumConfigConstant; rumType stays
            // RUM_NORMAL and is used only in the log line.
            appId = RumConfigConstant.getAlarmAppTag();
            appKey = RumConfigConstant.getAlarmAppKey();
        }

        String mRumEndpoint = RumEndpoint;

        final String appTag = appId;
        final String innerMsg = msg;
        if (mRumConfig == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core").logLevel(CGLog.LogLevel.d).logs("RUM events flushed, RumConfig==null").build());
            return;
        }
        // The signature covers the element's queued timestamp, not the time of sending, so every
        // retry sends the same timestamp.
        String currentTimestamp = element.timeStamp;
        String signature = DeviceUtils.makeSignature(appTag, currentTimestamp, appKey);
        if (mRumEndpoint == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core").logLevel(CGLog.LogLevel.d).logs("RUM events flushed, endpoint==null").build());
            return;
        }
        // E.g. endpoint E, tag A, timestamp 1234 and 3 events give
        // E?tag=A&timestamp=1234&num=3&signature= followed by the signature.
        String url = mRumEndpoint + "?tag=" + appTag + "&timestamp=" + currentTimestamp +
                "&num=" + eventCount + "&signature=" + signature;

        LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("RUM element test %s,%s", rumType.name(), appId));

        // The body gets the same newline collapsing used for the count; the success callback hands
        // the next step to sendPool through sendQueueNext.
        CGStringRequest request = new CGStringRequest(url, msg.replaceAll("\n\n", "\n"), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                //if send success & return response ok, drop headElement & send() again
                VerificationUtils.FunctionSendToPc("result", "RUM element flushed success:" + innerMsg, 1);
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "RUM element flushed success:" + innerMsg);
                sendQueueNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.fillInStackTrace();
                VerificationUtils.FunctionSendToPc("result", "RUM element flushed, request error:" + volleyError.toString(), 0);
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "RUM element flushed, request error:" + volleyError.toString());
                // A 403 drops the element instead of retrying it.
                if (null != volleyError.networkResponse && volleyError.networkResponse.statusCode == 403) {
                    // 拉不到的跳过 不重传
                    sendQueueNext();
                    return;
                }

                //如果上传失败，检测域名。
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "core")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("overside max retry times, retry at 5 min")
                        .build());

                // Other errors keep the head and leave isSending set, so sendQueueFirst does
                // nothing until the retry fires.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.RUM_MODULE);

                // if send failed: 如果上传失败，5分钟后再重试
                if (sHander != null && !sHander.hasMessages(SEND_RETRY)) {
                    sHander.sendEmptyMessageDelayed(SEND_RETRY, RETRY_INTERVAL);
                }
            }
        });

        // When offline, no request is made: the slot is released and the head stays for the next
        // sendQueueFirst.
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            // failed without networking ,retry when next time
            isSending.set(false);
        }
    }

    /**
     * Shut-down pools still finish queued tasks but accept no new ones, and the pending retry is
     * removed; the pools are not recreated, so later adds and sends are ignored.
     */
    public void release() {
        if (null != submitPool) {
            submitPool.shutdown();
        }
        if (null != sendPool) {
            sendPool.shutdown();
        }
        if (null != sHander) {
            if (sHander.hasMessages(SEND_RETRY)) {
                sHander.removeMessages(SEND_RETRY);
            }
        }
    }
}
