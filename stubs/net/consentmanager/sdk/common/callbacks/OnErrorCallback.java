// Plain stand-in for consentmanager's error callback (a consent service, not rebuilt): the layer could not be shown.
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.common.CmpError;

public interface OnErrorCallback {
    void onErrorOccurred(CmpError cmpError, String message);
}
