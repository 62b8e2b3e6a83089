package com.caltanix.sdk.domain;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A module's domains to check, in order of preference, and the state of its checks.
 */
public class CGDomainConnectivityInfo {
    public final List<String> domainList;
    public final String moduleName;
    public final CGDomainConnectivityCheckCallback checkCallback;
    /** minimum time (ms) between two checks of the module */
    public long intervalTime = 60 * 1000L;
    /** connect timeout (ms) of each domain */
    public int maximumTime = 3000;
    /** start time (ms) of the last check */
    public long timestampInteger = 0L;
    public final AtomicBoolean isChecking = new AtomicBoolean(false);

    public CGDomainConnectivityInfo(List<String> domainList, String moduleName, CGDomainConnectivityCheckCallback checkCallback) {
        this.domainList = domainList;
        this.moduleName = moduleName;
        this.checkCallback = checkCallback;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }
}
