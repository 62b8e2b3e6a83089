/*
 * Delivers a sent game request's id and its list of recipients, or a CGError.
 */
package com.caltanix.sdk.social.facebook.listeners;

import com.caltanix.sdk.CGError;

import java.util.List;

public interface OnFacebookSendGameRequestListener {
    void onSuccess(String requestId, List<String> recipients);

    void onError(CGError error);
}
