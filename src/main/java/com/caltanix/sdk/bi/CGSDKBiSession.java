package com.caltanix.sdk.bi;

import android.os.SystemClock;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Locale;

/**
 * holds the bi/rum session id and the session start/end timestamps
 * the session id stays until it is cleared
 */
public class CGSDKBiSession implements Proguard {
    private static final String LOG_TAG = CGSDKBiSession.class.getSimpleName();

    /**
     * Null until createSessionId or setSessionId fills it; clearSessionId sets it back to null but
     * leaves both timestamps as they are.
     */
    private static String sessionId;
    /**
     * Both timestamps are SystemClock.elapsedRealtime milliseconds since boot, so only their
     * difference means anything; 0 means no session has been created yet.
     */
    private static long sessionStartTs = 0L;
    private static long sessionEndTs = 0L;

    /**
     * the current bi/rum session id
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * get the time the current session id was created
     */
    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * set the session end time to now and return the session length
     */
    public static long getSessionLength() {
        // Each call moves the end time to now, so this getter changes the state that
        // getSessionEndTs returns.
        sessionEndTs = SystemClock.elapsedRealtime();
        if (sessionStartTs == 0L) {

            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, ("[Error] sessionStartTs is null"));
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logType(CGBi.isTraceBiToRum ? CGLog.LogType.rum : null)
                .methodName("getSessionLength")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("SessionLength sessionStartTs:%s,sessionEndTs:%s", sessionStartTs, sessionEndTs))
                .build());
        // With no session created, the start is 0 and the result is the whole time since boot.
        return sessionEndTs - sessionStartTs;
    }

    /**
     * create bi/rum session id from the game id, the user id (or android id when offline) and the start time
     *
     * @param customSessionId customized session id, used instead of the generated one when not empty
     */
    public static void createSessionId(String customSessionId) {
        // Once an id exists, later calls do nothing, including calls with a custom id;
        // clearSessionId must run first to get a new one.
        if (!TextUtils.isEmpty(sessionId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.e)
                    .logs("sessionId:has exist").build());
            return;
        }
        // The android id is used only when offline with no user id; online without a user id, the
        // return below leaves the session id null.
        if (ContextConstantUtils.isOffLineMode() && TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            //使用 device_id 替代 playerId 拼接 session_id
            String newGameId = String.format(Locale.getDefault(), "%6s", ContextConstantUtils.gameId)
                    .replace(' ', '0');
            // Padded to 12 characters the same way: a 10-character id gets two leading zeros.
            String deviceId = String.format(Locale.getDefault(), "%12s", DeviceUtils
                    .getAndroidId(ContextConstantUtils.getActiveContext())).replace(' ', '0');
            // The start time is set even when a custom id replaces the generated one.
            sessionStartTs = SystemClock.elapsedRealtime();
            sessionId =
                    TextUtils.isEmpty(customSessionId) ? String.format(Locale.US,
                            "a%s%s%d", newGameId, deviceId, sessionStartTs) : customSessionId;
        } else {
            if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) return;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.d)
                    .logs("Session id created").build());
            String newGameId = String.format(Locale.getDefault(), "%6s", ContextConstantUtils.gameId)
                    .replace(' ', '0');
            String playerId = String.format(Locale.getDefault(), "%12s", ContextConstantUtils.getUserId())
                    .replace(' ', '0');
            sessionStartTs = SystemClock.elapsedRealtime();
            // Game 42, user "1234" and start 98765 give "a00004200000000123498765".
            sessionId =
                    TextUtils.isEmpty(customSessionId) ? String.format(Locale.US,
                            "a%s%s%d", newGameId, playerId, sessionStartTs) : customSessionId;
        }

    }

    /**
     * use the given session id if none exists yet
     */
    private static void setSessionId(final String backendSessionId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE).logLevel(CGLog.LogLevel.d)
                .logs("setSessionId:" + backendSessionId).build());
        // The given id is used only when none exists and never replaces a current id.
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = backendSessionId;
        }
    }

    /**
     * clear current session id
     */
    public static void clearSessionId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("Session id cleared").build());
        sessionId = null;
    }

}
