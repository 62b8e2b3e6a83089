// Plain stand-in for the Facebook SDK's FriendFinderDialog (a sign-in and social service, not rebuilt): the user closes
// it, unless a test's own call to FacebookSdk.cancelNextDialog / failNextDialog says otherwise.
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

public class FriendFinderDialog {
    private static final String FRIEND_FINDER = "friend_finder";

    private final Activity activity;
    private CallbackManager callbackManager;

    public FriendFinderDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(FRIEND_FINDER, callback);
    }

    public void show() {
        FacebookCallback<Result> callback = callbackManager != null ? callbackManager.getCallback(FRIEND_FINDER) : null;
        FacebookSdk.finishDialog(callback, Result::new);
    }

    public static final class Result {
        @Override
        public String toString() {
            return "{FriendFinderDialog.Result}";
        }
    }
}
