// Plain stand-in for Adjust's OnEventTrackingSucceededListener (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

public interface OnEventTrackingSucceededListener {
    void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData);
}
