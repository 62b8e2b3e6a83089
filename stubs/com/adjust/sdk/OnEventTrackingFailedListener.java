// Plain stand-in for Adjust's OnEventTrackingFailedListener (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

public interface OnEventTrackingFailedListener {
    void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData);
}
