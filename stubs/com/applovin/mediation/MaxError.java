// Plain stand-in for AppLovin MAX's MaxError (the MAX ad service, not rebuilt): why a load or a show failed.
package com.applovin.mediation;

public class MaxError {
    public static final int NO_FILL = 204;
    public static final int AD_NOT_READY = -24;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Always null here, unlike AppLovin's MaxError.
     */
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=\"" + message + "\"}";
    }
}
