/*
 * The sensor calls onOrientationChanged often with raw degrees. This class uses the degrees only
 * to skip ORIENTATION_UNKNOWN. It reads the display's actual rotation instead and reports it only
 * when it differs from the last one. The first reading is always reported because lastRotation
 * starts at -1. As with any OrientationEventListener, nothing arrives until enable() is called.
 */
package com.caltanix.sdk.webview.screenorientationlistener;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Reports the display's rotation (Surface.ROTATION_0 .. ROTATION_270 as 0 .. 3) each time it changes.
 */
public class ScreenOrientationListener extends OrientationEventListener {

    private final Activity activity;
    private OnOrientationChangedListener onOrientationChangedListener;
    private int lastRotation = -1;

    public ScreenOrientationListener(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener onOrientationChangedListener) {
        this.onOrientationChangedListener = onOrientationChangedListener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // ORIENTATION_UNKNOWN comes when the device lies nearly flat.
        if (degrees == ORIENTATION_UNKNOWN || activity == null) {
            return;
        }
        // The value follows what the screen shows: with the orientation locked, turning the device
        // changes nothing here.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == lastRotation) {
            return;
        }
        lastRotation = rotation;
        if (onOrientationChangedListener != null) {
            onOrientationChangedListener.onOrientationChanged(rotation);
        }
    }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(int orientation);
    }
}
