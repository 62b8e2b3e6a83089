// Plain stand-in for consentmanager's CmpButtonEvent (a consent service, not rebuilt): which button of the layer was pressed.
package net.consentmanager.sdk.consentlayer.model.valueObjects;

public abstract class CmpButtonEvent {
    public static final class AcceptAll extends CmpButtonEvent {
    }

    public static final class RejectAll extends CmpButtonEvent {
    }

    public static final class Save extends CmpButtonEvent {
    }

    public static final class Unknown extends CmpButtonEvent {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
