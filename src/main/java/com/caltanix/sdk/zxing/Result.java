package com.caltanix.sdk.zxing;

/**
 * What a scanned code decoded to: its text.
 */
public final class Result {
    private final String text;

    public Result(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
