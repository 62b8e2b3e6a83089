/*
 * A singleton support helper for the web chat. initialize copies the config into public static
 * fields, and the three show methods open the same chat activity from the current activity. The
 * game's custom tags are split two ways: the tags entry becomes a JSON array text, and every other
 * entry becomes a single-line custom field. The unread count is kept in the instance. Each request
 * reports that cached value first and, when asked, refreshes it from the server with Basic auth
 * built from the app token.
 */
package com.caltanix.sdk.support.helpshift;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonDefaultRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.support.BaseSupportHelper;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpshift web chat: CGHSWebChatActivity asks the config's web_chat_url for the chat page and shows it; the unread
 * count comes from web_chat_unread_url. Config keys: web_chat_url, web_chat_app_id, web_chat_app_token,
 * web_chat_unread_url, is_send_game_uid (optional: send the game user id in place of the uid).
 */
public class CGHelpshiftHelper extends BaseSupportHelper {

    private static final String LOG_TAG = CGHelpshiftHelper.class.getSimpleName();

    /** The custom tags' entry that holds the chat's tags (Helpshift's name); the other entries are custom fields. */
    private static final String TAGS_KEY = "hs-tags";

    /**
     * Set only by initialize. A null url means "not initialized": openWebChat checks hsWebChatUrl
     * and the unread request checks hsWebChatUnreadUrl.
     */
    public static String hsWebChatUrl;
    public static String hsWebChatAppId;
    public static String hsWebChatAppToken;
    public static String hsWebChatUnreadUrl;
    /**
     * When true, the unread request sends the user's game user id as uid in place of the uid.
     */
    public static boolean isSendGameUid;

    public interface Delegate {
        void unreadCacheCount(int count);

        void unreadServerCount(int count);
    }

    /**
     * Created eagerly, and the constructor is private, so every caller shares this one instance
     * and its delegate, tags and count.
     */
    private static final CGHelpshiftHelper instance = new CGHelpshiftHelper();

    private Delegate delegate;
    /**
     * setCustomTags keeps the caller's map itself, so later changes to that map show through. It
     * must not be null, since both getters read it directly. It starts empty, so the getters work
     * before any tags are set.
     */
    private Map<String, Object> customTags = new HashMap<>();
    /**
     * The last count the server reported. It starts at 0 and changes only in the unread request's
     * success listener.
     */
    private int unreadCount;

    public static CGHelpshiftHelper getInstance() {
        return instance;
    }

    private CGHelpshiftHelper() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // Keys are read in order and getString throws on a missing one. A failure part-way
        // therefore leaves the fields read before it set.
        hsWebChatUrl = config.getString("web_chat_url");
        hsWebChatAppId = config.getString("web_chat_app_id");
        hsWebChatAppToken = config.getString("web_chat_app_token");
        hsWebChatUnreadUrl = config.getString("web_chat_unread_url");
        // Optional, and false when absent.
        isSendGameUid = config.optBoolean("is_send_game_uid", false);
        log(CGLog.LogLevel.d, "helpshift web chat initialized: " + hsWebChatUrl);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The three show methods open the same web chat page, with no section chosen.
     */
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
        // Without a url or a current activity to start from, it only logs and nothing opens.
        if (hsWebChatUrl == null || activity == null) {
            log(CGLog.LogLevel.e, "[caltanix error]: helpshift isn`t inited or no activity");
            return;
        }
        activity.startActivity(new Intent(activity, CGHSWebChatActivity.class));
    }

    public void setCustomTags(Map<String, Object> tagsData) {
        customTags = tagsData;
    }

    /** The chat's tags as a JSON array text: the "hs-tags" array of the custom tags. */
    public String getTagsData() {
        Object tags = customTags.get(TAGS_KEY);
        // Only a Gson JsonArray is used; an absent entry or any other type gives "[]". Example: a
        // JsonArray of "vip" and "pay" gives ["vip","pay"].
        return tags instanceof JsonArray ? tags.toString() : "[]";
    }

    /** The other custom tags as web chat custom fields: name -> {"type": "singleline", "value": text}. */
    public Map<String, Object> getHelpshiftMetadataWithWebChat() {
        Map<String, Object> fields = new HashMap<>();
        for (Map.Entry<String, Object> entry : customTags.entrySet()) {
            // The tags entry is skipped here, since getTagsData reports it.
            if (!TAGS_KEY.equals(entry.getKey())) {
                Object value = entry.getValue();
                Map<String, String> field = new HashMap<>();
                field.put("type", "singleline");
                // A JsonPrimitive is unwrapped, so the JSON string "gold" gives gold without
                // quotes. Other values use String.valueOf, so 12 gives "12" and null gives "null".
                field.put("value", value instanceof JsonPrimitive ? ((JsonPrimitive) value).getAsString() : String.valueOf(value));
                fields.put(entry.getKey(), field);
            }
        }
        return fields;
    }

    public String getGameLang() {
        return LanguageResourceUtils.getGameLanguageCode();
    }

    /**
     * Gives the delegate the last known unread count, then, when fromServer, the server's count (which becomes the
     * known count).
     */
    public void RequestUnreadMessageCount(boolean fromServer) {
        if (delegate != null) {
            // The cached count goes out even before any server fetch, and is then 0.
            delegate.unreadCacheCount(unreadCount);
        }
        // Stops after the cached report when no server count is wanted or the helper is not
        // initialized.
        if (!fromServer || hsWebChatUnreadUrl == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", hsWebChatAppId);
        UserInfo user = ContextConstantUtils.getCurrentUser();
        // With no current user, or an empty id, the request carries no uid parameter.
        String uid = user == null ? null : isSendGameUid ? user.getGameUserId() : user.getUid();
        if (!TextUtils.isEmpty(uid)) {
            params.put("uid", uid);
        }
        CGJsonDefaultRequest request = new CGJsonDefaultRequest(hsWebChatUnreadUrl, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt gives 0 when "count" is absent or not a number, and the result
                        // becomes the new cached count.
                        unreadCount = response.optInt("count");
                        if (delegate != null) {
                            delegate.unreadServerCount(unreadCount);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the cached count stays as it was and the delegate gets no
                        // server count.
                        log(CGLog.LogLevel.e, "[caltanix error]: unread message count : " + error);
                    }
                });
        // The header is "Basic " plus the base64 of the token's bytes in the platform's default
        // charset; for example, token "abc" gives "Basic YWJj".
        request.setAuth("Basic " + EncryptionUtils.base64Encode(hsWebChatAppToken.getBytes()));
        NetworkUtils.add(request);
    }

    private static void log(CGLog.LogLevel level, String logs) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(level)
                .logs(logs)
                .build());
    }
}
