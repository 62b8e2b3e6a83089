/*
 * A LinearLayout that passes itself to UIUtils.measureScale once, just before its first measure
 * pass, and then measures normally on every later pass.
 */
package com.caltanix.sdk.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScaledLinearLayout extends LinearLayout {
    /**
     * True until measureScale has run once, then false for the life of the view.
     */
    private boolean hasMeasuredScale = true;

    public ScaledLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public ScaledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaledLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Called before super.onMeasure so that whatever UIUtils.measureScale changes is in place
        // for the first measure pass.
        measureScale();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Public so callers can run it early; any later call, including the one from onMeasure,
     * returns at once.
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
