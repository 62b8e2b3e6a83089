// Plain stand-in for Adjust's AdjustSessionFailure (an ad-attribution service, not rebuilt): the response to a session that failed.
package com.adjust.sdk;

import org.json.JSONObject;

public class AdjustSessionFailure {
    public JSONObject jsonResponse;

    public AdjustSessionFailure(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }
}
