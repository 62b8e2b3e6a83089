// Plain stand-in for Adjust's AdjustEventSuccess (an ad-attribution service, not rebuilt): the response to a tracked event.
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustEventSuccess {
    public JSONObject jsonResponse;

    public AdjustEventSuccess(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
