/*
 * Callback for the outcome of a short-link build: an error and the link.
 */
package com.caltanix.sdk.shortlink.callback;

import com.caltanix.sdk.CGError;

public interface ICGBuildShortLinkResultHandler {
    void OnBuildShortLinkResult(CGError error, String shortLink);
}
