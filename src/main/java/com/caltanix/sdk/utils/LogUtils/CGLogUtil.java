package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * Log helper bound to one module and tag.
 */
public class CGLogUtil {

    private final String module;
    private final String tag;
    private boolean log = true;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /**
     * Switches this helper's terminal-only logs on or off; logs built by setBuilder() always go on.
     */
    public void setLog(boolean log) {
        this.log = log;
    }

    public CGNormalReportLog.Builder setBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    /**
     * A builder for a log that is only printed, never sent.
     */
    public CGNormalReportLog.Builder setTerminalBuilder() {
        return new CGNormalReportLog.Builder(tag, module).isSend(false);
    }

    public void logToTerminal(CGBaseLogBean logBean) {
        if (!log && !logBean.isSend()) {
            return;
        }
        LogUtil.terminal(logBean);
    }
}
