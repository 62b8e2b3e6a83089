// Plain stand-in for the Facebook SDK's CallbackManager (a sign-in and social service, not rebuilt): it holds the callback
// registered for each of the stand-in's dialogs; the stand-in's dialogs answer on their own, so no activity result is theirs.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<String, FacebookCallback<?>> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(String dialog, FacebookCallback<?> callback) {
        callbacks.put(dialog, callback);
    }

    @SuppressWarnings("unchecked")
    public <RESULT> FacebookCallback<RESULT> getCallback(String dialog) {
        return (FacebookCallback<RESULT>) callbacks.get(dialog);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
