/*
 * Outcome of a friend-finding flow: success, cancellation or a CGError.
 */
package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

public interface FriendsFinderCallback {
    void onSuccess();

    void onCancel();

    void onError(CGError error);
}
