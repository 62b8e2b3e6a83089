/*
 * Keeps one eagerly created instance; toastMessage reads the active context on the calling thread
 * and posts the toast to the main thread, and it drops the message when no context is active.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.widget.Toast;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Shows short messages to the player as a toast over the game.
 */
public class ToastUtil {
    private static final ToastUtil instance = new ToastUtil();

    public static ToastUtil getInstance() {
        return instance;
    }

    private ToastUtil() {
    }

    public void toastMessage(final String message) {
        final Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            return;
        }
        // Toasts must be shown from the UI thread, and posting here lets callers on worker threads
        // use this method.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
