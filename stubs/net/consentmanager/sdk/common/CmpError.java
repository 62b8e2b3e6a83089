// Plain stand-in for consentmanager's CmpError (a consent service, not rebuilt): the kind of failure, one subclass each.
package net.consentmanager.sdk.common;

public abstract class CmpError {
    public static final class ConsentLayerError extends CmpError {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
