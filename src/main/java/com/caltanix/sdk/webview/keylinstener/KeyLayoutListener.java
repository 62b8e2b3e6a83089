/*
 * As a global layout listener, it measures after each layout how far the visible window frame ends
 * above the root view's bottom, taking that as the keyboard height. It calls the listener only
 * when that height changes. Because the last height starts at -1, the first layout always reports,
 * even when the height is 0. A listener set after a report gets nothing until the next change.
 */
package com.caltanix.sdk.webview.keylinstener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window's visible frame and reports the soft keyboard's height when it changes (0 when hidden).
 */
public class KeyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity activity;
    private OnGetKeyHeightListener onGetKeyHeightListener;
    /**
     * -1 can never equal a clamped height, which is at least 0, so the first measurement is always
     * reported.
     */
    private int lastKeyboardHeight = -1;

    public KeyLayoutListener(Activity activity) {
        this.activity = activity;
    }

    public void setOnGetKeyHeightListener(OnGetKeyHeightListener onGetKeyHeightListener) {
        this.onGetKeyHeightListener = onGetKeyHeightListener;
    }

    @Override
    public void onGlobalLayout() {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View rootView = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // For example, a root view of 2400 with a visible bottom of 1500 gives 900; with a visible
        // bottom of 2400, the height is 0.
        int keyboardHeight = rootView.getHeight() - visible.bottom;
        if (keyboardHeight < 0) {
            // A frame reaching past the root view's bottom would give a negative height, which is
            // reported as 0.
            keyboardHeight = 0;
        }
        if (keyboardHeight == lastKeyboardHeight) {
            return;
        }
        lastKeyboardHeight = keyboardHeight;
        if (onGetKeyHeightListener != null) {
            onGetKeyHeightListener.onGet(keyboardHeight);
        }
    }

    public interface OnGetKeyHeightListener {
        void onGet(int keyboardHeight);
    }
}
