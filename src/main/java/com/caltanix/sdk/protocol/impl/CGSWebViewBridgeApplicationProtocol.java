/*
 * Supplies the app's information to the page as a JSON object.
 */
package com.caltanix.sdk.protocol.impl;

import com.google.gson.JsonObject;

public interface CGSWebViewBridgeApplicationProtocol {
    JsonObject getAppInfoWithResponseCallback();
}
