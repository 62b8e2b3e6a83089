// Plain stand-in for consentmanager's not-opened callback (a consent service, not rebuilt): no layer was needed.
package net.consentmanager.sdk.common.callbacks;

public interface OnNotOpenedCallback {
    void onConsentLayerNotOpened();
}
