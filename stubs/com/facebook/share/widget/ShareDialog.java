// Plain stand-in for the Facebook SDK's ShareDialog (a sign-in and social service, not rebuilt): the user posts what is
// shown (kept for tests), unless a test's own call to FacebookSdk.cancelNextDialog / failNextDialog says otherwise.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ShareDialog {
    private static final String SHARE = "share";
    private static final List<ShareContent> shared = Collections.synchronizedList(new ArrayList<>());
    private static final Random random = new Random();

    private final Activity activity;
    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return FacebookSdk.isInitialized();
    }

    /** What was posted through the dialog, oldest first. */
    public static List<ShareContent> getSharedContents() {
        return new ArrayList<>(shared);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(SHARE, callback);
    }

    public void show(ShareContent content) {
        FacebookCallback<Sharer.Result> callback = callbackManager != null ? callbackManager.getCallback(SHARE) : null;
        FacebookSdk.finishDialog(callback, () -> {
            shared.add(content);
            AccessToken token = AccessToken.getCurrentAccessToken();
            String poster = token != null ? token.getUserId() : "0";
            return new Sharer.Result(poster + "_" + (1000000000L + random.nextInt(Integer.MAX_VALUE)));
        });
    }
}
