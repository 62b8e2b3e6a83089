/*
 * Mutable holder for one bridge request. CGSWebViewBridgeNetworkProtocolImpl fills it,
 * CGSWebViewBridgeRequest reads it, and the callback it carries receives the outcome.
 */
package com.caltanix.sdk.account.cgid.protocol.network;

import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;

import java.util.Map;

/******************************************
 * WebView 用于 CGID 模块内部网络请求
 ******************************************/
public class CGSWebViewRequestBean {
    public boolean sign;
    public String url;
    public String method;
    /**
     * Seconds; converted to milliseconds when a request is built.
     */
    public int timeout;
    public Map<String, String> header;
    public Map<String, String> parameters; // post/get请求
    /**
     * Passed to FileDownLoad for downloads, whereas the parameters map is what JSON requests send
     * and sign.
     */
    public String parametersStr;
    public CGSWVJBResponseCallback callback;

    /**
     * Used in log output and includes headers and parameters.
     */
    @Override
    public String toString() {
        return "CGSWebViewRequestBean{" +
                "sign=" + sign +
                ", url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", timeout=" + timeout +
                ", header=" + header +
                ", parameters=" + parameters +
                ", parametersStr='" + parametersStr + '\'' +
                ", callback=" + callback +
                '}';
    }
}
