// Plain stand-in for consentmanager's close callback (a consent service, not rebuilt): the consent layer was closed.
package net.consentmanager.sdk.common.callbacks;

public interface OnCloseCallback {
    void onConsentLayerClosed();
}
