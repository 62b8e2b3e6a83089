// Plain stand-in for Adjust's AdjustEventFailure (an ad-attribution service, not rebuilt): the response to an event that failed.
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustEventFailure {
    public JSONObject jsonResponse;

    public AdjustEventFailure(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
