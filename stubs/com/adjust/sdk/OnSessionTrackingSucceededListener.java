// Plain stand-in for Adjust's OnSessionTrackingSucceededListener (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData);
}
