/*
 * Outcome of a permission request: success, or failure carrying a CGError.
 */
package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

public interface OnFacebookAskPermissionListener {
    void onSuccess();

    void onError(CGError error);
}
