/*
 * Buffers analytics event strings in two in-memory deques, one for Core events and one for every
 * other tag, and uploads them in signed POST requests. add appends under the deque's own lock and
 * drops the oldest entries past 512. Once the size reaches the threshold, add moves a copy out and
 * flushes it outside the lock. flush joins entries into newline-separated messages and sendBIData
 * posts each one; lines that fail or find no network go back to the head of the deque. saveAll and
 * restoreAll persist the deques between sessions, and restore feeds entries back through add.
 */
package com.caltanix.sdk.bi;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.utils.DateReqestNetworkUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class BiEventQueue {
    private static final String LOG_TAG = BiEventQueue.class.getSimpleName();

    //用于存储请求bi的队列
    private final Deque<String> kpiEventDeque;
    private final Deque<String> customEventDeque;

    //QUEUE_LIMIT 对应queue 队列的最大值；REQUEST_BATCH_SIZE 每多少条发送一次
    private static final int QUEUE_LIMIT = 512;
    /**
     * Also the deque size at which the offline error path spills the whole deque to the database.
     */
    private static final int REQUEST_BATCH_SIZE = 99;

    private static String dataVersion;//数据版本：代表BI 发送数据的规则版本

    /**
     * Because add caps a deque at 512 entries, a threshold above 512 is never reached, and such a
     * deque is flushed only by forceFlush.
     */
    private static int threshold;
    private static String appTag;//游戏标识
    private static String appKey;
    private static String endpoint;//BI服务器URL

    /**
     * The settings go into static fields shared by all instances, so the most recently constructed
     * queue sets the endpoint, key and threshold used by every send; only the deques belong to the
     * instance.
     */
    public BiEventQueue(String tag, String appKey, String dataVersion,String endpoint, int threshold) {
        BiEventQueue.appTag = tag;
        BiEventQueue.appKey = appKey;
        BiEventQueue.dataVersion = dataVersion;
        BiEventQueue.endpoint = endpoint;
        BiEventQueue.threshold = threshold;

        kpiEventDeque = new LinkedBlockingDeque<>();
        customEventDeque = new LinkedBlockingDeque<>();
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    /**
     * Each stored line is re-added through add, so restoring can itself trigger a flush when the
     * threshold is reached; the stored value is wiped afterwards whether or not one was found.
     */
    private void restore(EventTag tag) {
        String str = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), tag.name(), null);
        if (str != null) {
            String[] array = str.split("\\n");
            for (String item : array) {
                add(tag, item, 1);
            }
        }
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), tag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    /**
     * Offline, the whole deque goes into one database row with the app live time, the tag suffix
     * and the user id when set; online, it goes to local storage under the tag name, where restore
     * reads it.
     */
    private void save(EventTag tag) {
        Deque<String> que = getDequeByTag(tag);

        // Locking the same deque that add and putBack lock keeps any entry from arriving between
        // the join and the clear and being lost.
        synchronized (que) {
            if (que.size() != 0) {
                String joinString = TextUtils.join("\n", que);
                if (ContextConstantUtils.isOffLineMode()) {
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("[CaltaNix warn] end save to DB Trace event tag:"+tag.getTagSuffix()+"  size:"+que.size())
                            .build());

                    BiBean biBean = new BiBean();
                    biBean.setBiJson(joinString);
                    biBean.setTimeStamp(SystemUtil.getAppLiveTime());
                    biBean.setTag(tag.getTagSuffix());
                    if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())){
                        biBean.setFpid(ContextConstantUtils.getUserId());
                    }
                    CGDBInstance.getInstance().addBiBean(biBean);
                } else {
                    if (!TextUtils.isEmpty(joinString)) {
                        LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), tag.name(), joinString.substring(1));
                    }
                }
                // Runs in both branches, so after saving, the entries exist only in their
                // persisted form.
                que.clear();
            }
        }
    }

    /**
     *  以 BiBaseEvent.toString 的结果作为事件数据加入队列
     */
    public void add(BiBaseEvent event) {
        // The event's own tag picks which deque receives it.
        add(event.getEventTag(), event.toString(), 1);
    }

    /**
     *  保存bi事件队列，当队列超过threshold 阈值的时候，刷新队列，向服务器上传
     * tag 标识队列的属性
     * @param json bi 事实数据转换成json 格式的事件数据
     */
    public void add(EventTag tag, String json, int numberOfJsons) {
        Deque<String> que = getDequeByTag(tag);

        BlockingDeque<String> deque = null;
        synchronized (que) {
            // Removes from the head, so the oldest entries go first; a full deque of 512 loses one
            // entry and stays at 512 after the append.
            while (que.size() >= QUEUE_LIMIT) {
                que.remove();
            }
            que.add(json);
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(tag.name() + " queue size: " + que.size())
                    .build());

            //当事件超过阈值门槛时，则刷新队列，发送bi事件
            if (que.size() >= threshold) {
                // Copying and clearing under the lock lets the network work in flush run unlocked
                // while new adds start a fresh deque.
                deque = new LinkedBlockingDeque<>(que);
                que.clear();
            }
        }

        if (deque != null) {
            flush(tag, deque);
        }
    }

    /**
     * 将没有发送成功的事件放回队列头部
     * @return 队列已满时返回 false
     */
    private boolean putBack(EventTag tag, String json) {
        Deque<String> que = getDequeByTag(tag);

        synchronized (que) {
            if (que.size() >= QUEUE_LIMIT) {
                return false;
            }
            que.addFirst(json);
            return true;
        }
    }

    /**
     *  强制刷新两个消息定义的队列事件，并且分别发送服务器
     */
    public void forceFlush() {
        // Ignores the threshold: each non-empty deque is drained and flushed right away.
        if (kpiEventDeque!=null && kpiEventDeque.size()>0)
            flush(EventTag.Core, drain(kpiEventDeque));
        if (customEventDeque!=null && customEventDeque.size()>0)
            flush(EventTag.Custom, drain(customEventDeque));
    }

    /**
     * Takes a snapshot and clears the deque under its lock, the same hand-off add makes.
     */
    private Deque<String> drain(Deque<String> que) {
        synchronized (que) {
            Deque<String> copy = new LinkedBlockingDeque<>(que);
            que.clear();
            return copy;
        }
    }

    /**
     *  对队列中的数据分批量处理，超过阈值 REQUEST_BATCH_SIZE 时分批向服务器发送请求
     *  否则是剩余数据 合并发送
     * @param que 事件队列
     */
    private void flush(final EventTag tag, Deque<String> que) {
        StringBuilder messageBuilder = new StringBuilder();
        // A null or empty deque sends nothing.
        if (que == null || que.size() <= 0) {
            return;
        }

        //对队列里面数据 分批次 REQUEST_BATCH_SIZE 一批 并且进行网络请求相应的服务器
        if (que.size() >= REQUEST_BATCH_SIZE) {
            int flag = 0;
            for (String item : que) {

                // Entries restored from storage or put back after a failure can start with a
                // newline, and only the first one is stripped.
                if (item.startsWith("\n")) {
                    item = item.replaceFirst("\n", "");
                }

                // An entry that does not start with "{" gets one prepended.
                if (!item.startsWith("{")) {
                    messageBuilder.append("{");
                }

                // For example, entries of 60 and 50 lines bring the flag to 60 and then 110, so a
                // single 110-line request is sent; batches can exceed 99 lines.
                int size = TextUtils.split(item, "\n").length;
                flag += size;
                messageBuilder = messageBuilder.append(item).append("\n");

                if (flag >= REQUEST_BATCH_SIZE) {
                    // Entries that already end in a newline would otherwise leave blank lines in
                    // the request body.
                    String message = messageBuilder.toString().replaceAll("\n\n", "\n");
                    sendBIData(flag, message, tag);
                    messageBuilder = new StringBuilder();
                    flag = 0;
                }
            }

            // Lines left below the batch size go out as a last, smaller request without its
            // trailing newline.
            if (flag != 0 && !TextUtils.isEmpty(messageBuilder.toString())) {
                String message = messageBuilder.toString().replaceAll("\n\n", "\n");
                if (message.endsWith("\n")) {
                    message = message.substring(0, message.length() - 1);
                }
                sendBIData(flag, message, tag);
            }

        } else {//队列数据少于 REQUEST_BATCH_SIZE 时，合并后一次发送
            // Fewer than 99 entries go in one request. For example, "{a}", "{b}\n" and "\n{c}"
            // become "{a}\n{b}\n{c}" with a count of 3.
            for (String item : que) {
                if (item.startsWith("\n")) {
                    item = item.replaceFirst("\n", "");
                }
                if (!item.startsWith("{")) {
                    messageBuilder.append("{");
                }

                if (item.endsWith("\n")) {
                    messageBuilder.append(item);
                } else {
                    messageBuilder.append(item);
                    messageBuilder.append("\n");
                }
            }

            String message = messageBuilder.toString().replaceAll("\n\n", "\n");
            if (message.endsWith("\n")) {
                message = message.substring(0, message.length() - 1);
            }

            sendBIData(message.split("\n").length, message, tag);
        }
    }

    /**
     * @param count 发送的bi的个数
     * 对发送的bi 进行发送服务器，失败的保存回去
     */
    private void sendBIData(int count, final String message, final EventTag eventTag) {
        // An empty message produces no request.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        //拼接bi发送的url
        final String urlTag = appTag + eventTag.getTagSuffix();
        long timestamp = System.currentTimeMillis();
        final String url = endpoint + "?tag=" + urlTag + "&timestamp=" + timestamp + "&num=" + count + "&signature=" + DeviceUtils.makeSignature(urlTag, timestamp + "", appKey);
        final CGStringRequest request = new CGStringRequest(url, message, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                // An empty result is logged as "fail", but only the error listener puts lines
                // back, so these lines are not re-queued.
                String response = String.format(Locale.getDefault(),"BI events flushed %s, request:%s, message:%s", TextUtils.isEmpty(result) ? "fail" : result, url, message);

                // Only Core results are reported through VerificationUtils.
                if (eventTag.equals(EventTag.Core))
                    VerificationUtils.BiSendToPc("result",response,1);

                LogUtil.terminal(new CGNormalReportLog
                        .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logType(CGBi.isTraceBiToRum? CGLog.LogType.rum:null)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendBIData")
                        .eTag("bi-data-send-success")
                        .currentState("success")
                        .logs(response)
                        .build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorInfo = error.getLocalizedMessage();

                if(eventTag.equals(EventTag.Core))
                    VerificationUtils.BiSendToPc("result","BI events flushed fail, onErrorResponse: " + errorInfo , 0);

                LogUtil.terminal(new CGNormalReportLog
                        .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                        .logType(CGBi.isTraceBiToRum? CGLog.LogType.rum:null)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("sendBIData")
                        .eTag("bi-data-send-fail")
                        .logs("BI events flushed fail, onErrorResponse: " + errorInfo)
                        .build());

                // On error the message is split back into lines and each is returned to the head
                // of its deque.
                try {
                    // back data
                    List<String> backData = Arrays.asList(message.split("\n"));
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format(Locale.getDefault(),"onErrorResponse backData size:%d \n url:%s \nmessage:%s \n", backData.size(), url, message))
                            .build());

                    for (String item : backData) {
                        //离线模式下队列积压过多时，先写入数据库
                        Deque<String> deque=getDequeByTag(eventTag);

                        // Checked before every line: offline, with a non-empty error text and at
                        // least 99 queued entries, the whole deque is saved as one database row
                        // and cleared, so it can spill again during a long message.
                        if (ContextConstantUtils.isOffLineMode() &&
                                deque.size()>=REQUEST_BATCH_SIZE &&
                                !TextUtils.isEmpty(errorInfo)){
                            String joinString = TextUtils.join("\n", deque);
                            joinString = joinString.replaceAll("\n\n", "\n");
                            BiBean biBean = new BiBean();
                            biBean.setBiJson(joinString);

                            //打印日志
                            LogUtil.terminal(new CGNormalReportLog
                                    .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logs("deque size:"+deque.size())
                                    .build());

                            biBean.setTimeStamp(SystemUtil.getAppLiveTime());
                            biBean.setTag(eventTag.getTagSuffix());
                            if (!TextUtils.isEmpty(ContextConstantUtils.getUserId())){
                                biBean.setFpid(ContextConstantUtils.getUserId());
                            }
                            CGDBInstance.getInstance().addBiBean(biBean);
                            deque.clear();
                        }
                        // The first refused line ends the loop, and the rest of the message is
                        // dropped.
                        if (!putBack(eventTag, item)) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog
                            .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(e.getLocalizedMessage())
                            .build());
                }
            }
        });

        //如果当前已经有网络，则进行队列发送，否则缓存
        if (SystemUtil.isNetworkConnected()) {
            DateReqestNetworkUtils.add(request);
        } else {
            //add string back
            List<String> backData = Arrays.asList(message.split("\n"));
            LogUtil.terminal(new CGNormalReportLog
                    .Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("bi not send \uff0csave back: " + message)
                    .build());
            for (String item : backData) {
                if (!putBack(eventTag, item)) {
                    break;
                }
            }
        }
    }

    public static String getEndpoint() {
        return endpoint;
    }
    public static String getAppTag() {
        return appTag;
    }
    public static String getDataVersion() {
        return dataVersion;
    }
    public static String getAppKey(){return appKey;}

    //获取bi 数据发送服务器地址
    public static String getBiServerUrl() {
        return endpoint;
    }

    /**
     * Core maps to the KPI deque and every other tag to the custom deque.
     */
    private Deque<String> getDequeByTag(EventTag tag) {
        switch (tag) {
            case Core:
                 return kpiEventDeque;
            case Custom:
                 return customEventDeque;
            default:
                return customEventDeque;
        }
    }
}
