package com.caltanix.sdk.domain;

/**
 * Backup address of a module, tried when none of its domains answers.
 */
public class CGIpConnectivityInfo {
    public String ip;
    public int port;
}
