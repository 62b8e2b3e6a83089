// Plain stand-in for consentmanager's open callback (a consent service, not rebuilt): the consent layer was shown.
package net.consentmanager.sdk.common.callbacks;

public interface OnOpenCallback {
    void onConsentLayerOpened();
}
