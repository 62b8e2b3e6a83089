// Plain stand-in for Adjust's OnSessionTrackingFailedListener (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onFinishedSessionTrackingFailed(AdjustSessionFailure failureResponseData);
}
