// Plain stand-in for the Facebook SDK's FacebookSdk (a sign-in and social service, not rebuilt): initialized by
// fullyInitialize(); it plays the user in the stand-in's dialogs (login, share, game request, friend finder), who
// accepts unless a test's own call says the next one is cancelled or fails. Answers come on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public final class FacebookSdk {
    private static volatile boolean initialized;
    private static volatile boolean cancelNext;
    private static volatile String failNext;

    private FacebookSdk() {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Test hook: the user cancels the next Facebook dialog (login, share, request, friend finder). */
    public static void cancelNextDialog() {
        cancelNext = true;
    }

    /** Test hook: the next Facebook dialog ends with an error of this message. */
    public static void failNextDialog(String message) {
        failNext = message;
    }

    /**
     * Ends a dialog the user was shown: on the main looper, the callback gets the cancel or error a test set for it,
     * else the result the supplier makes.
     */
    public static <RESULT> void finishDialog(FacebookCallback<RESULT> callback, Supplier<RESULT> result) {
        final boolean cancel = cancelNext;
        final String error = failNext;
        cancelNext = false;
        failNext = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (cancel) {
                callback.onCancel();
            } else if (error != null) {
                callback.onError(new FacebookException(error));
            } else {
                callback.onSuccess(result.get());
            }
        });
    }
}
