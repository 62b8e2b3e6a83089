/*
 * Replies to the page: a JSON result on success, a message on failure.
 */
package com.caltanix.sdk.protocol.impl;

import com.google.gson.JsonElement;

public interface CGSWVJBResponseCallback {
    void success(JsonElement result);

    void fail(String message);
}
