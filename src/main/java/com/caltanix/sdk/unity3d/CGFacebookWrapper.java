/*
 * Bridges Unity script calls to the Facebook helper singleton and reports each result back to
 * Unity as a JSON string. Every public method forwards to CGFacebookHelper.getInstance(). Each
 * listener packs its outcome into a Gson JsonObject: a callback-function-name property naming the
 * Unity handler, plus a message, error or result field. UnitSendMessage then delivers that JSON on
 * the main thread to the single callback stored by setDelegate. Call setDelegate first, because it
 * registers the payload delegate with the helper; until a callback is stored, results are only
 * logged as errors. The friend-list methods reshape their data on a worker thread before posting
 * back.
 */
package com.caltanix.sdk.unity3d;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.CGFacebookHelper;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGFacebookWrapper {

    private static String LOG_TAG = "CGFacebookWrapper";
    /**
     * The single Unity receiver shared by every result in this class. It stays null until
     * setDelegate runs, and each setDelegate call replaces it.
     */
    private static CGSDKUnityCallBack internlUnityCallback = null;

    /**
     * Stores the Unity callback, then hands the static payload delegate to the helper. The
     * delegate is always registered, even when unityCallBack is null. A null callback means later
     * results reach only the error log.
     */
    public static void setDelegate(CGSDKUnityCallBack unityCallBack ) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,String.format("unity setDelegate unityCallBack:%s",unityCallBack != null ? "non-null":"null"));
        CGFacebookWrapper.internlUnityCallback = unityCallBack;
        CGFacebookHelper.getInstance().setDelegate(delegate);
    }


    /**
     * Every listener in this class funnels its JSON through here. The callback field is read when
     * the runnable runs on the main thread, not when it is queued. So a setDelegate call in
     * between changes who receives an already-queued result.
     */
    public static void UnitSendMessage(String result ) {
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,String.format("unity UnitSendMessage:%s ,currentThread:%s",result,Thread.currentThread().getName()));
                // With no callback stored, the result is logged and dropped; nothing is retried or
                // queued.
                if(CGFacebookWrapper.internlUnityCallback != null)
                    CGFacebookWrapper.internlUnityCallback.onCommonResult(result);
                else
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,String.format("[CGError] callback is null,unity UnitSendMessage:%s ,currentThread:%s",result,Thread.currentThread().getName()));
            }
        });
    }

    /**
     * Receives the outcome of getPayload, which passes no listener of its own. The payload string
     * is forwarded unchanged under "payload". The error is added as a string property holding
     * error.toJsonString(), so Unity gets JSON text nested inside a string and must parse it a
     * second time.
     */
    private static CGFacebookHelper.Delegate delegate = new CGFacebookHelper.Delegate() {
        @Override
        public void onGetPayloadFailed(CGError error) {
            JsonObject data = new JsonObject();
            data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onGetPayloadFailed");
            data.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
            UnitSendMessage(data.toString());
        }

        @Override
        public void onGetPayloadSuccess(String payload) {
            JsonObject data = new JsonObject();
            data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onGetPayloadSuccess");
            data.addProperty("payload", payload);
            UnitSendMessage(data.toString());
        }
    };

    /**
     * Wraps the single permission in a one-element list for the helper. Both outcomes echo the
     * requested permission in the MESSAGE field, so Unity can match a reply to its request when
     * several asks are pending.
     */
    public static void askPermission(final String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, "", "askPermission:" + permission);
        CGFacebookHelper.getInstance().askPermission(Arrays.asList(permission), new OnFacebookAskPermissionListener() {
            @Override
            public void onError(CGError e) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnFacebookAskPermissionFail");
                data.addProperty(CGWrapperUtils.MESSAGE, permission);
                data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                UnitSendMessage(data.toString());
            }

            @Override
            public void onSuccess() {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnFacebookAskPermissionSuccess");
                data.addProperty(CGWrapperUtils.MESSAGE, permission);
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * Unlike the other calls, this answers synchronously with the helper's current state and sends
     * nothing to Unity.
     */
    public static boolean hasPermission(String permission) {
        LogUtil.terminal(LogUtil.LogType.d, null, "", "hasPermission:" + permission);
        return CGFacebookHelper.getInstance().hasPermission(permission);
    }

    /**
     * Reports the helper's lookup of player ids for Facebook friends. Success puts the whole
     * array, as a JSON string, in the MESSAGE field.
     */
    public static void getFpUsersByFBFriends(){
        CGFacebookHelper.getInstance().getFpUsersFromFbFriends(new CGFacebookHelper.onFbFriendsGetFpids() {
            @Override
            public void onFail(CGError error) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetFacebookGetGameFriendsFpidError");
                data.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(data.toString());
            }

            @Override
            public void onSuccess(JSONArray fpIds) {
                // A null result is replaced by an empty array, so Unity receives "[]" as a success
                // and the toString calls below cannot fail.
                if(fpIds == null)
                {
                    fpIds = new JSONArray();
                }
                LogUtil.terminal(LogUtil.LogType.d, null, "OnGetFacebookGetGameFriendsFpid", "fpuser:" + fpIds.toString());
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetFacebookGetGameFriendsFpid");
                data.addProperty(CGWrapperUtils.MESSAGE, fpIds.toString());
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * Fetches game friends and reduces each entry to id, name, pic and optional gender before
     * sending them to Unity. Parsing runs on a new thread, and every outcome of that parsing is
     * posted back through the main-looper Handler.
     */
    public static void getGameFriends() {
        CGFacebookHelper.getInstance().getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(final JSONArray friends) {
                // The Handler is bound to the main looper of the activity that is current when the
                // helper reports success, so an activity must be available at that moment.
                final Handler UI = new Handler(ContextConstantUtils.getCurrentActivity().getMainLooper());
                // Parse the friend list off the main thread, then report back on the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty friend array is reported as OnGetGameFriendsError with
                        // FacebookGetFriendsDataFailed, so Unity never receives an empty success
                        // list from this path.
                        if (friends.length() > 0) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject jsonObject = friends.optJSONObject(i);
                                    // getString coerces a nested object to its JSON text, which is
                                    // parsed again here. So "picture", and "data" below, may
                                    // arrive either as nested objects or as JSON strings. For
                                    // example
                                    // {"id":"7","name":"Ann","picture":{"data":{"url":"u"}}}
                                    // becomes {"id":"7","name":"Ann","pic":"u"}.
                                    String picture = jsonObject.getString("picture");
                                    JSONObject userPictureData = new JSONObject(picture);
                                    String data = userPictureData.getString("data");
                                    JSONObject userImage = new JSONObject(data);
                                    String pic = userImage.getString("url");
                                    Map<String, Object> friendMap = new HashMap<String, Object>();
                                    friendMap.put("id", jsonObject.getString("id"));
                                    friendMap.put("name", jsonObject.getString("name"));
                                    friendMap.put("pic", pic);
                                    // Only gender is optional. A missing id, name, picture, data
                                    // or url throws JSONException, which abandons the whole list,
                                    // not just that entry.
                                    if (jsonObject.has("gender")) {
                                        friendMap.put("gender", jsonObject.getString("gender"));
                                    }
                                    jsonArray.put(new JSONObject(friendMap));
                                }
                                // Copied into a final local so the posted runnable can capture it.
                                final JSONArray result = jsonArray;
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject data = new JsonObject();
                                        data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsSuccess");
                                        data.addProperty(CGWrapperUtils.MESSAGE, result.toString());
                                        UnitSendMessage(data.toString());
                                    }
                                });
                                return;
                            } catch (JSONException e) {
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject data = new JsonObject();
                                        data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsError");
                                        data.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());
                                        UnitSendMessage(data.toString());
                                    }
                                });
                                return;
                            }
                        } else {
                            UI.post(new Runnable() {
                                @Override
                                public void run() {
                                    JsonObject data = new JsonObject();
                                    data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsError");
                                    data.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());
                                    UnitSendMessage(data.toString());
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(CGError e) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameFriendsError");
                data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * Same parse-and-post flow as getGameFriends, applied to the invitable-friends query. It
     * reports under the OnGetGameInvitableFriends callback names and also prints the stack trace
     * when parsing fails.
     */
    @Deprecated
    public static void getGameInvitableFriends() {
        CGFacebookHelper.getInstance().getGameInvitableFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(final JSONArray friends) {
                final Handler UI = new Handler(ContextConstantUtils.getCurrentActivity().getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty array is again reported as an error rather than as an empty
                        // success.
                        if (friends.length() > 0) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject jsonObject = friends.optJSONObject(i);
                                    String picture = jsonObject.getString("picture");
                                    JSONObject userPictureData = new JSONObject(picture);
                                    String data = userPictureData.getString("data");
                                    JSONObject userImage = new JSONObject(data);
                                    String pic = userImage.getString("url");
                                    Map<String, Object> friendMap = new HashMap<String, Object>();
                                    friendMap.put("id", jsonObject.getString("id"));
                                    friendMap.put("name", jsonObject.getString("name"));
                                    friendMap.put("pic", pic);
                                    if (jsonObject.has("gender")) {
                                        friendMap.put("gender", jsonObject.getString("gender"));
                                    }
                                    jsonArray.put(new JSONObject(friendMap));
                                }
                                final JSONArray result = jsonArray;
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject data = new JsonObject();
                                        data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsSuccess");
                                        data.addProperty(CGWrapperUtils.MESSAGE, result.toString());
                                        UnitSendMessage(data.toString());
                                    }
                                });
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                UI.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonObject data = new JsonObject();
                                        data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsError");
                                        data.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());
                                        UnitSendMessage(data.toString());
                                    }
                                });
                                return;
                            }
                        } else {
                            UI.post(new Runnable() {
                                @Override
                                public void run() {
                                    JsonObject data = new JsonObject();
                                    data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsError");
                                    data.addProperty(CGWrapperUtils.ERROR, CGError.FacebookGetFriendsDataFailed.toJsonString());
                                    UnitSendMessage(data.toString());
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(CGError e) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetGameInvitableFriendsError");
                data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                UnitSendMessage(data.toString());
            }
        });

    }

    /**
     * On success, the user is serialized by SocialUser.toJson() and passed as a string in the
     * MESSAGE field. Errors carry the helper's error JSON.
     */
    public static void getUserData() {
        CGFacebookHelper.getInstance().getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onError(CGError error) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetUserDataError");
                data.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(data.toString());
            }

            @Override
            public void onSuccess(SocialUser socialUser) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetUserDataSuccess");
                data.addProperty(CGWrapperUtils.MESSAGE, socialUser.toJson().toString());
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * Passes no listener. The outcome arrives through the static delegate, so it reaches Unity
     * only after setDelegate has registered that delegate and stored a callback.
     */
    public static void getPayload() {
        CGFacebookHelper.getInstance().getPayload();
    }

    /**
     * Two stages: the picker runs first, and its success chains into shareMultipleLinkUri with the
     * shared shareListener. A picker failure is also reported as OnShareError, so Unity cannot
     * tell it from a failed share by the callback name alone.
     */
    public static void launchPicker(final String content, final String contentURL, final String sharePassThrough) {
        CGFacebookHelper.getInstance().launchPicker(new CGFacebookHelper.LaunchPickerCallback() {
            @Override
            public void success(Uri shareUri) {
                CGFacebookHelper.getInstance().shareMultipleLinkUri(shareUri, content, contentURL, sharePassThrough,shareListener);
            }

            @Override
            public void failed(CGError error) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
                data.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * Uses its own OnOpenGraphStoryShare callback names, unlike the other share calls, which go
     * through shareListener.
     */
    @Deprecated
    public static void shareOpenGraphStory(String actionType, String objectType,
                                           String objectId, String objectTitle, String objectDes,
                                           String objectImage, String title) {
        CGFacebookHelper.getInstance().shareOpenGraphStory(actionType, objectType, objectId, objectTitle, objectDes, objectImage, title, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenGraphStoryShareSuccess");
                data.addProperty("post_id", postId);
                UnitSendMessage(data.toString());
            }

            @Override
            public void onError(CGError e) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenGraphStoryShareError");
                data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * shareLink, shareMultipleLink and shareImage all report through the same shareListener. Their
     * results share the OnShareSuccess and OnShareError names and carry nothing that identifies
     * which call produced them.
     */
    public static void shareLink(final String link){
        CGFacebookHelper.getInstance().shareLink(link,shareListener);
    }

    /**
     * linkType and the text fields are passed to the helper unchanged; this wrapper neither checks
     * nor converts them.
     */
    public static void shareMultipleLink(final int linkType, final String title, final String description, final String imageUrl, final String deepLink){
        CGFacebookHelper.getInstance().shareMultipleLink(linkType,title,description,imageUrl,deepLink,shareListener);
    }

    public static void shareImage(String imageUrl) {
        CGFacebookHelper.getInstance().shareImage(imageUrl, shareListener);
    }

    /**
     * One listener instance shared by every share call and by launchPicker's second stage. Static
     * fields are initialized before any static method can run, so it is set before first use.
     */
    private static OnFacebookShareListener shareListener = new OnFacebookShareListener() {
        @Override
        public void onSuccess(String postId) {
            JsonObject data = new JsonObject();
            data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareSuccess");
            data.addProperty("post_id", postId);
            UnitSendMessage(data.toString());
        }

        @Override
        public void onError(CGError e) {
            JsonObject data = new JsonObject();
            data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnShareError");
            data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
            UnitSendMessage(data.toString());
        }
    };

    /**
     * Lets the helper choose the recipients. On success, the returned id list is turned into a
     * JSON array and added as a string under "platform_ids", next to "request_id"; for example
     * ["1","2"] arrives as the text "[\"1\",\"2\"]".
     */
    public static void sendGameRequest(String message){
        CGFacebookHelper.getInstance().sendGameRequest(message, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> fbIds) {
                JSONArray fbIdArray = new JSONArray(fbIds);
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestSuccess");
                data.addProperty("request_id", requestId);
                data.addProperty("platform_ids", fbIdArray.toString());
                UnitSendMessage(data.toString());
            }

            @Override
            public void onError(CGError e) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestError");
                data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                UnitSendMessage(data.toString());
            }
        });
    }

    /**
     * Targets the given platformId, but reports under the same OnSendGameRequest callback names as
     * sendGameRequest. Unity therefore cannot tell the two apart by name.
     */
    public static void sendGameRequestWithPlatformId(String message,String platformId){
        CGFacebookHelper.getInstance().sendGameRequest(message, platformId, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> fbIds) {
                JSONArray fbIdArray = new JSONArray(fbIds);
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestSuccess");
                data.addProperty("request_id", requestId);
                data.addProperty("platform_ids", fbIdArray.toString());
                UnitSendMessage(data.toString());
            }

            @Override
            public void onError(CGError e) {
                JsonObject data = new JsonObject();
                data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendGameRequestError");
                data.addProperty(CGWrapperUtils.ERROR, e.toJsonString());
                UnitSendMessage(data.toString());
            }
        });
    }


    /**
     * Logs the event with no parameters and sends nothing to Unity.
     */
    public static void logEvent(final String eventName) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGFacebookWrapper","" + eventName);
        CGFacebookHelper.getInstance().logEvent(eventName);

    }

    /**
     * paramJSON must be a flat JSON object. Each value is coerced to a string, so
     * {"level":3,"mode":"hard"} becomes {"level":"3","mode":"hard"}. A null or empty string logs
     * the event with a null map.
     */
    public static void logEvent(final String eventName, final String paramJSON) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGFacebookWrapper","eventname:" + eventName + "paramJSON:" + paramJSON);

        if (TextUtils.isEmpty(paramJSON)) {
            CGFacebookHelper.getInstance().logEvent(eventName, null);
        } else {
            HashMap<String, String> paramMap = new HashMap<>();
            try {
                JSONObject paramObject = new JSONObject(paramJSON);
                Iterator<String> iterator = paramObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    paramMap.put(key, paramObject.getString(key));
                }
                CGFacebookHelper.getInstance().logEvent(eventName, paramMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same parameter parsing as logEvent, while price and currency are passed through as
     * given. A null or empty paramJSON yields a null map.
     */
    public static void logPurchase(String price, String currency, String paramJSON) {
        if (TextUtils.isEmpty(paramJSON)) {
            CGFacebookHelper.getInstance().logPurchase(price, currency, null);
        } else {
            HashMap<String, String> paramMap = new HashMap<>();
            try {
                JSONObject paramObject = new JSONObject(paramJSON);
                Iterator<String> iterator = paramObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    paramMap.put(key, paramObject.getString(key));
                }
                CGFacebookHelper.getInstance().logPurchase(price, currency, paramMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
