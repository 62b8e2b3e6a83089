package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

public interface CGDomainConnectivityCheckCallback {

    /**
     * @param error  null when a domain or the backup ip answered
     * @param domain the first domain of the list that answered
     * @param ip     "ip:port/" of the backup address when only it answered
     */
    void domainConnectivityCheckCallback(CGError error, String domain, String ip);
}
