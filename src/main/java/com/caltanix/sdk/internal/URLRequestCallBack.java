/*
 * Result callback of a URL request: parsed JSON on success, CGError on failure.
 */
package com.caltanix.sdk.internal;

import com.caltanix.sdk.CGError;

import org.json.JSONObject;

public interface URLRequestCallBack {
    void onSuccess(JSONObject response);

    void onFail(CGError error);
}
