// Plain stand-in for consentmanager's button callback (a consent service, not rebuilt): a button of the layer was pressed.
package net.consentmanager.sdk.common.callbacks;

import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

public interface OnButtonClickedCallback {
    void onButtonClicked(CmpButtonEvent cmpButtonEvent);
}
