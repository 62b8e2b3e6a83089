package com.caltanix.sdk.zxing;

/**
 * What a scanned code decoded to: its text and the raw bytes it carried.
 */
public final class Result {
    private final String text;
    private final byte[] rawBytes;

    public Result(String text, byte[] rawBytes) {
        this.text = text;
        this.rawBytes = rawBytes;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    @Override
    public String toString() {
        return text;
    }
}
