/*
 * Routes SDK log messages to logcat and passes log beans to the RUM reporting proxy. Console
 * output is gated by three static switches, but error level always prints, and the d and m levels
 * also require LOG. Beans are forwarded by their subclass: payment and ANR beans take their own
 * event paths, and normal beans with an error code above 1 also send an alarm. Beans of type "rum"
 * are then sent as server events unless their tag is blacklisted. LogToFile keeps a process-wide
 * JSON record of each class-method pair, storing only the first call of each pair.
 */
package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.rumproxy.StatisticsAlarmsParams;
import com.caltanix.sdk.utils.LogUtils.bean.CGAnrReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGPaymentReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil implements Proguard {
    /**
     * Set only through setLOG; it is forced to true while SDK verification checks are running.
     */
    private static boolean LOG;
    private static String LOG_TAG = "\uD83C\uDF7A[centuryGame]\uD83C\uDF7A";
    /**
     * Step number for LogToFile; it starts at 1 and is incremented atomically, so concurrent calls
     * get distinct numbers.
     */
    private static AtomicInteger logCount = new AtomicInteger(1);
    /**
     * Created lazily and keyed "class-method"; after clearLogSet sets it to null, the next
     * LogToFile starts a fresh object.
     */
    private static volatile JSONObject logJson;
    /**
     * Tags whose rum-type beans are not sent as server events; only the keys are checked, and each
     * value is "1".
     */
    private static ConcurrentHashMap<String, String> rumBlackList;

    private static String TOSERVER_NAME = "server_log";
    private static String ANR_NAME = "anr_log";

    private static AtomicInteger STEP = new AtomicInteger(0);

    /* 埋点白名单，打印所以层级的日志 */
    private static boolean IN_WHILE_LIST = false;

    /* 是否为线上调试模式 */
    private static boolean isDebug = false;

    /**
     * This overload does not read netLogType, so its output is the same as terminal(type, tag,
     * msg).
     */
    public static void terminal(LogType type, NetLogType netLogType, String tag, String msg) {
        if (LOG || IN_WHILE_LIST || isDebug || type == LogType.e) {
            switch (type) {
                case v:
                    Log.v(getTag(tag), msg);
                    break;
                // m shares the d path, so both print only when LOG is on, even when the whitelist
                // or debug switch let the outer check pass.
                case m:
                case d:
                    d(tag, msg);
                    break;
                case w:
                    Log.w(getTag(tag), msg);
                    break;
                case e:
                    Log.e(getTag(tag), msg);
                    break;
            }
        }
    }

    public static void terminal(LogType type, String tag, String msg) {
        if (LOG || IN_WHILE_LIST || isDebug || type == LogType.e) {
            switch (type) {
                case v:
                    Log.v(getTag(tag), msg);
                    break;
                case m:
                case d:
                    d(tag, msg);
                    break;
                case w:
                    Log.w(getTag(tag), msg);
                    break;
                case e:
                    Log.e(getTag(tag), msg);
                    break;
            }
        }

    }

    /**
     * A null bean logs an error and sends nothing. getLogLevel and getType must not return null,
     * because equals is called on their results.
     */
    public static void terminal(CGBaseLogBean args) {
        if (args == null) {
            LogUtil.terminal(LogType.e, LOG_TAG,"trace log fail: log bean is null");
            return;
        }
        String tag = args.getTag();

        String logValue = args.getLogs();
        String level = args.getLogLevel();
        if (LOG || IN_WHILE_LIST || isDebug || level.equals("e")) {
            switch (level) {
                case "v":
                    Log.v(getTag(tag), logValue);
                    break;
                case "m":
                case "d":
                    d(tag, logValue);
                    break;
                case "w":
                    Log.w(getTag(tag), logValue);
                    break;
                case "e":
                    Log.e(getTag(tag), logValue);
                    break;
                default:
                    break;
            }
        }

        // The event type defaults to normal; only payment beans change it for the send below.
        CGRumImpl.RumType type = CGRumImpl.RumType.RUM_NORMAL;
        if (args instanceof CGPaymentReportLog) {
            type = CGRumImpl.RumType.RUM_PAYMENT;
            CGRumProxy.getInstance().tracePaymentEvent(args.mJsonObject);
        }else if(args instanceof CGAnrReportLog){
            CGRumProxy.getInstance().traceJosnEvent(ANR_NAME,args.mJsonObject,CGRumImpl.RumType.RUM_ANR);
            return;
        }else if (args instanceof CGNormalReportLog){
            CGNormalReportLog normalLog = (CGNormalReportLog) args;
            // Error codes 0 and 1 send no alarm. With code 2, alarm parameters are built from the
            // bean and reported, and the bean still goes on to the rum check.
            if ( normalLog.getErrorCode() > 1){
                StatisticsAlarmsParams statisticsAlarmsParams = new StatisticsAlarmsParams(normalLog);
                CGRumProxy.getInstance().reportAlarmData(statisticsAlarmsParams);
            }
        }

        // A payment bean of type rum is sent twice: once by tracePaymentEvent above, and again
        // here as a server event with type RUM_PAYMENT.
        if (args.getType().equals("rum")) {
            if (rumBlackList != null && rumBlackList.containsKey(tag)) {
                return;
            }
            CGRumProxy.getInstance().traceJosnEvent(TOSERVER_NAME,args.mJsonObject,type);
        }
    }

    private static void d(String tag, String msg) {
        if (LOG) {
            Log.d(getTag(tag), msg);
        }
    }

    /**
     * Joins the prefix and the tag with a hyphen; a tag of "Net" gives prefix-Net, and a null or
     * empty tag leaves the prefix with a trailing hyphen.
     */
    private static String getTag(String tag) {
        return String.format(Locale.getDefault(), "%s-%s", LOG_TAG, TextUtils.isEmpty(tag) ? "" : tag);
    }

    /**
     * 设置是否在白名单当中，在白名单当中打印所以等级的日志
     */
    public static void setInWhileList(boolean inWhileList) {
        IN_WHILE_LIST = inWhileList;
    }

    /**
     * 设置线上模式调试
     */
    public static void setIsDebug(boolean isdebug) {
        isDebug = isdebug;
    }

    /**
     * While SDK verification checks are running, the argument is ignored and logging is forced on.
     */
    public static void setLOG(boolean log) {
        if (VerificationUtils.isSdkVerifyCheckStart()) {
            LOG = true;
        } else {
            LOG = log;
        }
    }

    public static boolean isLOG() {
        return LOG;
    }

    /**
     * Creates the map on first use; adding a key that is already present changes nothing.
     */
    public static void setRumBlackListKey(String key) {
        if (rumBlackList == null) {
            rumBlackList = new ConcurrentHashMap<>();
        }
        rumBlackList.put(key, "1");
    }


    /**
     * 记录接口调用信息，以"类名-方法名"为key格式化到json存储，同一key只记录一次
     *
     * @param props : 调用参数
     */
    public static void LogToFile(String props, String method, String classname) {
        // Every call takes a step number and prints a line, but only the first call for a given
        // classname-method pair is stored and reaches the final m-level print; repeated calls
        // return early at the has check.
        int step = logCount.getAndIncrement();
        String tips = String.format(Locale.getDefault(), "step:%d---类名：%s ---方法名：%s---参数：%s", step,
                classname, method, TextUtils.isEmpty(props) ? "" : props);
        terminal(LogType.d, null, LOG_TAG, "LogToFile:" + tips);

        if (logJson == null) {
            logJson = new JSONObject();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("MethodName", method);
            json.put("class", classname);
            if (!TextUtils.isEmpty(props)) {
                json.put("params", props);
            }
            String key = String.format(Locale.getDefault(), "%s-%s", classname, method);
            if (logJson.has(key)) {
                return;
            }
            logJson.put(key, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on a pair's first call or after a JSONException; at level m this prints only
        // when LOG is on.
        terminal(LogType.m, NetLogType.rum, "apiTestPrint", tips);
    }


    public static void clearLogSet() {
        if (null != logJson) {
            // Setting the field to null instead of emptying it means getLogMap returns null until
            // the next LogToFile.
            logJson = null;
        }
    }

    public static JSONObject getLogMap() {
        // Returns the live object, not a copy, so later LogToFile calls keep adding entries to
        // what the caller holds.
        return logJson;
    }

    /**
     * Text starting with { or [ is pretty-printed with four-space indentation; other text, or JSON
     * that fails to parse, is returned as given. The result is five spaces, a line separator, tip,
     * another separator, then the content. jsonContent must not be null.
     */
    public static String getJsonFormate(String jsonContent, String tip) {
        String lineEncode = System.getProperty("line.separator");
        String formattedJson;
        try {
            if (jsonContent.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(jsonContent);
                formattedJson = jsonObject.toString(4);
            } else if (jsonContent.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(jsonContent);
                formattedJson = jsonArray.toString(4);
            } else {
                formattedJson = jsonContent;
            }
        } catch (JSONException e) {
            formattedJson = jsonContent;
        }
        return "     " + lineEncode + tip + lineEncode + formattedJson;
    }


    public enum LogType implements Proguard {
        v, d, w, e, m
    }

    public enum NetLogType implements Proguard {
        bi, rum, bizlog
    }

    private static String getCallerClassName() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for(int i=1; i<elements.length; i++){
            String className = elements[i].getClassName();
            if(!className.equals(LogUtil.class.getName()) && className.indexOf("java.lang.Thread")!=0){
                return className;
            }
        }
        return "UNKNOWN";
    }

}
