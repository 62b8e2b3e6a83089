/*
 * Callbacks telling whether a consent UI opened, did not open, or closed.
 */
package com.caltanix.sdk.consent;

public interface ICMPCallback {
    void OnCMPUIOpen();

    void OnCMPUINotOpen();

    void OnCMPUIClose();
}
