/*
 * Receives a reply string from the page or from a handler.
 */
package com.caltanix.sdk.webview;

public interface CallBackFunction {
    void onCallBack(String data);
}
