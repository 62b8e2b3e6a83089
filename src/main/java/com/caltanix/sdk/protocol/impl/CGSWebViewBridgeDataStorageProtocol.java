/*
 * Stores, reads and removes the page's key-value pairs; param is JSON text, and failures are
 * thrown.
 */
package com.caltanix.sdk.protocol.impl;

import android.content.Context;

import com.google.gson.JsonObject;

public interface CGSWebViewBridgeDataStorageProtocol {
    void saveKeyValuePairs(Context context, String param) throws Exception;

    JsonObject getKeyValuePairs(Context context, String param) throws Exception;

    void removeKeyValuePairs(Context context, String param) throws Exception;
}
