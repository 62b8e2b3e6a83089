/*
 * A RelativeLayout that calls UIUtils.measureScale on itself a single time, right before its first
 * measure, and otherwise lays out like a plain RelativeLayout.
 */
package com.caltanix.sdk.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScaledRelativeLayout extends RelativeLayout {
    /**
     * Starts true and becomes false after the first measureScale, which makes that call one-shot.
     */
    private boolean hasMeasuredScale = true;

    public ScaledRelativeLayout(Context context) {
        super(context);
        this.init(context);
    }

    public ScaledRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public ScaledRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs ahead of super.onMeasure so that the parent's first measure already sees any change
        // made by UIUtils.measureScale.
        this.measureScale();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Calling this before layout takes the one-shot; onMeasure then finds the flag false and skips
     * it.
     */
    public void measureScale() {
        if (!this.hasMeasuredScale) {
            return;
        } else {
            UIUtils.measureScale(this);
            this.hasMeasuredScale = false;
        }
    }
}
