/*
 * Contract for a help-view module. It is initialized from a JSON config and told about login,
 * logout, connectivity and activity results. It shows either the FAQ or the conversation view and
 * reports back through the callback given to setDelegate.
 */
package com.caltanix.sdk.support;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public interface CGShowHelpViewInterface {
    enum CGSmartHelpViewType{
        FAQ,
        Conversation,
    }

    interface ShowSmartHelpCallback {
        void onShowHelpViewCallback(CGError error);
        void onReceiveCSMessage(int count, CGError error);
        void onCloseCSView(CGError error);
    }

    void requestUnreadMessageCount();
    void showHelpView(CGSmartHelpViewType type);
    void setDelegate(ShowSmartHelpCallback delegate);
    void setCustomTags(JsonObject tagsData);
    void netWorkConnection(boolean isConnected);
    void initialize(JSONObject config) throws Exception;
    void onUserLogin(String uid);
    void onUserLogout();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
