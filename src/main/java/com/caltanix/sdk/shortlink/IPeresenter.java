/*
 * Contract for a short-link presenter. A caller registers a payload handler with a monitor config
 * and builds links through a result handler. It can also request a payload by type, either fresh
 * or from cache, and parse a delayed deep-link URI. The presenter follows the host's resume and
 * destroy calls.
 */
package com.caltanix.sdk.shortlink;

import android.net.Uri;

import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGShortLinkBaseConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;

public interface IPeresenter {
    void setDelegateMonitorPayloadWithConfig(CGShortLinkMonitorPayloadConfig config, ICGPayLoadResultHandler handler);

    void buildShortLinkWithConfig(CGShortLinkBaseConfig config, ICGBuildShortLinkResultHandler handler);

    void getPayloadWithType(CGBuildShortLinkType type);

    void getPayloadWithCache(CGBuildShortLinkType type);

    void parseDelayDeeplinkPayload(Uri uri);

    void onResume();

    void onDestroy();
}
