/*
 * Native code run for a named page call; it answers through function.
 */
package com.caltanix.sdk.webview;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
