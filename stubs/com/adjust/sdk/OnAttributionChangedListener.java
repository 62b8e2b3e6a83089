// Plain stand-in for Adjust's OnAttributionChangedListener (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
