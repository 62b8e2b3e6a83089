// Plain stand-in for Adjust's OnDeeplinkResponseListener (an ad-attribution service, not rebuilt).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
