/*
 * setScaleFactor stores one static factor, the screen's short side in dp divided by 360.
 * measureScale multiplies the sizes of a layout's direct children by that factor. Until
 * setScaleFactor runs, the factor is 1 and measureScale changes nothing. Nested children are not
 * scaled, and calling measureScale twice on the same layout scales it twice.
 */
package com.caltanix.sdk.utils.view;

import android.app.Application;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales the SDK's own layouts with the screen: sizes are designed for a screen whose short side is 360dp.
 */
public class UIUtils {
    private static final float DESIGN_SHORT_SIDE_DP = 360f;

    private static float scaleFactor = 1f;

    public static void setScaleFactor(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        // For example, 1080 px at density 3 gives 360 dp and a factor of 1, and 1440 px at density
        // 3.5 gives about 411 dp and a factor of about 1.143.
        float shortSideDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        scaleFactor = shortSideDp / DESIGN_SHORT_SIDE_DP;
    }

    /**
     * Scales the fixed sizes, margins, paddings and text sizes of the layout's direct children.
     */
    public static void measureScale(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Only positive fixed sizes are scaled; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
            // stay as they are.
            if (params.width > 0) {
                params.width = scale(params.width);
            }
            if (params.height > 0) {
                params.height = scale(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(scale(margins.leftMargin), scale(margins.topMargin),
                        scale(margins.rightMargin), scale(margins.bottomMargin));
            }
            child.setPadding(scale(child.getPaddingLeft()), scale(child.getPaddingTop()),
                    scale(child.getPaddingRight()), scale(child.getPaddingBottom()));
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // getTextSize is in pixels, so the text size is set back in PX to avoid a second
                // density conversion.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scaleFactor);
            }
        }
    }

    private static int scale(int px) {
        // Rounds to the nearest pixel: 15 px at a factor of 1.143 gives 17.
        return Math.round(px * scaleFactor);
    }
}
