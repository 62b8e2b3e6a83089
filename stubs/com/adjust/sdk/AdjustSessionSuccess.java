// Plain stand-in for Adjust's AdjustSessionSuccess (an ad-attribution service, not rebuilt): the response to a tracked session.
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustSessionSuccess {
    public JSONObject jsonResponse;

    public AdjustSessionSuccess(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
