/*
 * Adapts requests for a customer-support view to CGHelpshiftHelper, behind the
 * CGShowHelpViewInterface contract, as a lazily built singleton. setDelegate keeps the caller's
 * callback and registers a helper delegate that turns both cached and server unread counts into
 * onReceiveCSMessage calls. showHelpView reports back through the stored callback, so setDelegate
 * must run first for any callback to fire. Custom tags are copied from a Gson object into a map
 * before they reach the helper. Several interface methods have empty bodies and do nothing here.
 */
package com.caltanix.sdk.support.helpshift;

import android.content.Intent;

import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONObject;

public class CGHelpshiftProxy implements CGShowHelpViewInterface {

    private static final String LOG_TAG = CGHelpshiftProxy.class.getSimpleName();

    /**
     * Null until setDelegate runs, so each use checks it for null first.
     */
    private CGShowHelpViewInterface.ShowSmartHelpCallback callback;

    /**
     * Holder idiom: instance is built when Single is first touched, which is the first getInstance
     * call, and JVM class initialisation runs that only once.
     */
    private static class Single {
        private final static CGHelpshiftProxy instance = new CGHelpshiftProxy();
    }

    public static CGHelpshiftProxy getInstance() {
        return Single.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private CGHelpshiftProxy() {
        // no-op
    }

    @Override
    public void initialize(JSONObject config) throws Exception {

    }

    @Override
    public void onUserLogin(String uid) {

    }

    @Override
    public void onUserLogout() {

    }

    @Override
    public void setDelegate(final CGShowHelpViewInterface.ShowSmartHelpCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d)
                .logs("[CGHelpshiftProxy] setDelegate")
                .build());
        this.callback = callback;
        // A new helper delegate is registered on every setDelegate call. Its methods read the
        // final parameter `callback`, not the field, so passing null registers a delegate that
        // drops every count.
        CGHelpshiftHelper.getInstance().setDelegate(new CGHelpshiftHelper.Delegate() {
            @Override
            public void unreadCacheCount(int count) {
                if (null != callback) {
                    // Cache and server counts both go through the same callback with a null second
                    // argument, so the receiver cannot tell which source produced the count.
                    callback.onReceiveCSMessage(count,null);
                }
            }

            @Override
            public void unreadServerCount(int count) {
                if (null != callback) {
                    callback.onReceiveCSMessage(count,null);
                }
            }
        });

    }

    @Override
    public void netWorkConnection(boolean connect) {

    }

    @Override
    public void showHelpView(CGSmartHelpViewType type) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d)
                .logs("[CGHelpshiftProxy] showHelpView" + type)
                .build());
        // A null type, or any type other than FAQ or Conversation, opens no view, yet the callback
        // below still fires.
        if (CGSmartHelpViewType.FAQ.equals(type)) {
            CGHelpshiftHelper.getInstance().showFAQs();
        } else if (CGSmartHelpViewType.Conversation.equals(type)) {
            CGHelpshiftHelper.getInstance().showConversation();
        }

        // Fires right after the view is requested, with a null argument, not when the view closes.
        if (null != callback) {
            callback.onShowHelpViewCallback(null);
        }
    }

    @Override
    public void setCustomTags(JsonObject jsonObject) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d)
                .logs("[CGHelpshiftProxy] setCustomTags" + jsonObject)
                .build());
        // A null object, or one with no keys, never reaches the helper. Values are passed on as
        // Gson JsonElement objects, not unwrapped to Java strings or numbers.
        if (null != jsonObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (String key : jsonObject.keySet()) {
                map.put(key, jsonObject.get(key));
            }
            if (!map.isEmpty()) {
                CGHelpshiftHelper.getInstance().setCustomTags(map);
            }
        }
    }

    @Override
    public void requestUnreadMessageCount() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d)
                .logs("[CGHelpshiftProxy] requestUnreadMessageCount")
                .build());
        CGHelpshiftHelper.getInstance().RequestUnreadMessageCount(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
