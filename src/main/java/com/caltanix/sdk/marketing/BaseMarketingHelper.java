package com.caltanix.sdk.marketing;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

/**
 * A helper of the marketing module (adjust, googleanalytics, thinkinggame, survey), loaded by name from the
 * module's "adapters" and initialized with the object under its name; it gets the module's lifecycle and user events.
 */
public abstract class BaseMarketingHelper extends BaseModule {
    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    public abstract void traceRum(CGNormalReportLog log);
}
