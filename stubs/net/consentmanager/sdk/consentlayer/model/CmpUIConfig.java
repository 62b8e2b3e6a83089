// Plain stand-in for consentmanager's CmpUIConfig (a consent service, not rebuilt): the size of the consent layer on the screen.
package net.consentmanager.sdk.consentlayer.model;

import android.content.Context;

public class CmpUIConfig {
    public static final CmpUIConfig INSTANCE = new CmpUIConfig();

    private float widthRatio = 1f;
    private float heightRatio = 1f;

    private CmpUIConfig() {
    }

    /**
     * The layer, centred, takes these parts (0..1] of the screen's width and height; 1 is full screen.
     */
    public void configureCenterScreen(Context context, float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    public float getWidthRatio() {
        return widthRatio;
    }

    public float getHeightRatio() {
        return heightRatio;
    }
}
