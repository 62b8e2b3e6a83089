// Plain stand-in for the Facebook SDK's GameRequestDialog (a sign-in and social service, not rebuilt): the request goes
// to the recipients of the content, unless a test's own call to FacebookSdk.cancelNextDialog / failNextDialog says otherwise.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

import java.util.List;
import java.util.Random;

public class GameRequestDialog {
    private static final String GAME_REQUEST = "game_request";
    private static final Random random = new Random();

    private final Activity activity;
    private CallbackManager callbackManager;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(GAME_REQUEST, callback);
    }

    /**
     * No dialog appears and the activity goes unused in this stub: FacebookSdk.finishDialog
     * answers the registered callback on the main looper with a random request id, unlike the SDK,
     * which shows Facebook's request screen.
     */
    public void show(GameRequestContent content) {
        FacebookCallback<Result> callback = callbackManager != null ? callbackManager.getCallback(GAME_REQUEST) : null;
        FacebookSdk.finishDialog(callback,
                () -> new Result(String.valueOf(1000000000L + random.nextInt(Integer.MAX_VALUE)), content.getRecipients()));
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
