package com.caltanix.sdk.utils.LogUtils;

/**
 * Log parameters; a log record's own fields are set through CGNormalReportLog.Builder.
 */
public final class LogParams {

    private LogParams() {
    }
}
