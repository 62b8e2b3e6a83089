/*
 * Reports an asynchronous result: a JSON object on success, or a CGError.
 */
package com.caltanix.sdk;

import org.json.JSONObject;

public interface CGCallback {
    void onSuccess(JSONObject result);

    void onError(CGError error);
}
