package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonDefaultRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpshift web chat: the chat page is fetched from the config's web_chat_url and shown in CGHSWebChatActivity.
 * Config keys: web_chat_url, web_chat_app_id, web_chat_app_token (required); web_chat_unread_url, is_send_game_uid (optional).
 */
public class CGHelpshiftHelper extends BaseSupportHelper {

    private static final String LOG_TAG = CGHelpshiftHelper.class.getSimpleName();

    private static final String TAGS_KEY = "hs-tags";

    private static final String KEY_UNREAD_COUNT = "hs_unread_message_count";

    public static String hsWebChatUrl;
    public static String hsWebChatAppId;
    public static String hsWebChatAppToken;
    public static String hsWebChatUnreadUrl;
    public static boolean isSendGameUid;

    public interface Delegate {
        void unreadCacheCount(int count);

        void unreadServerCount(int count);
    }

    private static final CGHelpshiftHelper instance = new CGHelpshiftHelper();

    private boolean moduleInitialized;
    private Delegate delegate;
    private final Map<String, String> customTags = new HashMap<>();
    private JSONArray tags = new JSONArray();

    public static CGHelpshiftHelper getInstance() {
        return instance;
    }

    private CGHelpshiftHelper() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        hsWebChatUrl = config.getString("web_chat_url");
        hsWebChatAppId = config.getString("web_chat_app_id");
        hsWebChatAppToken = config.getString("web_chat_app_token");
        hsWebChatUnreadUrl = config.optString("web_chat_unread_url");
        isSendGameUid = config.optBoolean("is_send_game_uid", false);
        moduleInitialized = true;
        log(CGLog.LogLevel.d, "helpshift web chat initialized: " + hsWebChatUrl);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void showHelpView() {
        openWebChat();
    }

    public void showFAQs() {
        openWebChat();
    }

    public void showConversation() {
        openWebChat();
    }

    private void openWebChat() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (!moduleInitialized || activity == null) {
            log(CGLog.LogLevel.e, "[caltanix error]: helpshift isn`t inited or no activity");
            return;
        }
        activity.startActivity(new Intent(activity, CGHSWebChatActivity.class));
    }

    /**
     * Replaces the custom data sent with the web chat: the value under "hs-tags" (an array or one tag) gives the
     * tags, the other entries are sent as custom fields.
     */
    public void setCustomTags(Map<String, Object> tagsData) {
        customTags.clear();
        tags = new JSONArray();
        for (Map.Entry<String, Object> entry : tagsData.entrySet()) {
            Object value = entry.getValue();
            if (TAGS_KEY.equals(entry.getKey())) {
                if (value instanceof JsonElement && ((JsonElement) value).isJsonArray()) {
                    for (JsonElement tag : ((JsonElement) value).getAsJsonArray()) {
                        tags.put(tag.getAsString());
                    }
                } else {
                    tags.put(toText(value));
                }
            } else {
                customTags.put(entry.getKey(), toText(value));
            }
        }
    }

    private static String toText(Object value) {
        if (value instanceof JsonPrimitive) {
            return ((JsonPrimitive) value).getAsString();
        }
        return String.valueOf(value);
    }

    /**
     * The tags as a JSON array text.
     */
    public String getTagsData() {
        return tags.toString();
    }

    /**
     * The player's data and the custom tags as web chat custom fields: name -> {"type": "singleline", "value": text}.
     */
    public Map<String, Object> getHelpshiftMetadataWithWebChat() {
        Map<String, String> data = new HashMap<>();
        UserInfo user = ContextConstantUtils.getCurrentUser();
        if (user != null) {
            data.put("game_server_id", user.getGameServerId());
            data.put("game_user_id", user.getGameUserId());
            data.put("game_user_name", user.getGameUserName());
            data.put("level", user.getLevel());
            data.put("vip_level", user.getVipLevel());
        }
        data.put("sdk_version", ContextConstantUtils.getSdkVersion());
        data.put("game_version", DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext()));
        data.put("device_model", Build.MODEL);
        data.put("os_version", Build.VERSION.RELEASE);
        data.putAll(customTags);

        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                Map<String, String> field = new HashMap<>();
                field.put("type", "singleline");
                field.put("value", entry.getValue());
                fields.put(entry.getKey(), field);
            }
        }
        return fields;
    }

    public String getGameLang() {
        return LanguageResourceUtils.getGameLanguageCode();
    }

    /**
     * Gives the delegate the last known unread count, then, when fromServer and the config names
     * web_chat_unread_url, the server's count (which becomes the known count).
     */
    public void RequestUnreadMessageCount(boolean fromServer) {
        final Context context = ContextConstantUtils.getActiveContext();
        if (delegate != null) {
            delegate.unreadCacheCount(LocalStorageUtils.retrieveInt(context, KEY_UNREAD_COUNT, 0));
        }
        if (!fromServer || !moduleInitialized || TextUtils.isEmpty(hsWebChatUnreadUrl)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", hsWebChatAppId);
        String uid = getSupportUserId();
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        CGJsonDefaultRequest request = new CGJsonDefaultRequest(hsWebChatUnreadUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int count = response.optInt("count");
                        LocalStorageUtils.save(context, KEY_UNREAD_COUNT, count);
                        if (delegate != null) {
                            delegate.unreadServerCount(count);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log(CGLog.LogLevel.e, "[caltanix error]: unread message count : " + error);
                    }
                });
        request.setAuth("Basic " + EncryptionUtils.base64Encode(hsWebChatAppToken.getBytes()));
        NetworkUtils.add(request);
    }

    private static String getSupportUserId() {
        UserInfo user = ContextConstantUtils.getCurrentUser();
        if (user == null) {
            return null;
        }
        return isSendGameUid ? user.getGameUserId() : user.getUid();
    }

    private static void log(CGLog.LogLevel level, String logs) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(level)
                .logs(logs)
                .build());
    }
}
