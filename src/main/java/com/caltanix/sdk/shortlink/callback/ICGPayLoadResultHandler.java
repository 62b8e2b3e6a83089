/*
 * Callback for a payload result: an error, the payload text and its short-link type.
 */
package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

public interface ICGPayLoadResultHandler {
    void OnPayLoadResult(CGError error, String payload, CGBuildShortLinkType type);
}
