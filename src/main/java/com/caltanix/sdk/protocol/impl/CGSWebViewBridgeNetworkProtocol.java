/*
 * Network tasks for the page: each takes param text and answers through the callback, covering
 * plain and cipher requests, downloads and uploads.
 */
package com.caltanix.sdk.protocol.impl;

public interface CGSWebViewBridgeNetworkProtocol {
    void requestWithParamString(String str, CGSWVJBResponseCallback callback);

    void cipherRequestWithParamString(String str, CGSWVJBResponseCallback callback);

    void downloadFileWithParamString(String str, CGSWVJBResponseCallback callback);

    void uploadFileWithParamString(String str, CGSWVJBResponseCallback callback);

    void downloadImageToAlbumWithParamString(String str, CGSWVJBResponseCallback callback);
}
