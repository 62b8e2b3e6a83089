/*
 * Declares the Facebook social module's contract: setup from a JSON config, login and logout,
 * permission checks and requests, several kinds of sharing, game requests, friend lookups,
 * app-event and purchase logging, and a hook for activity results. Most methods carry
 * CGApiAnnotation with logTag "CGFacebookHelper" and moduleName "social". Of those, isInitialized
 * alone sets needRumReport to false. getPayload, isLoggedIn, setDelegate, login, findFriends,
 * shareOpenGraphStory, onActivityResult and onUserLogin carry no annotation at all.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.dynamicproxy.aop.CGApiAnnotation;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface FacebookSocialApi {

    /**
     * Returns nothing, so any payload it fetches has to reach the caller some other way, such as
     * the delegate passed to setDelegate.
     */
    void getPayload();

    boolean isLoggedIn();

    /**
     * The delegate type is nested in CGFacebookHelper, as are the picker and FPID callback types
     * used below.
     */
    void setDelegate(CGFacebookHelper.Delegate delegate);

    /**
     * 分享链接
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareMultipleLink(int shareContentType, String contentTitle, String contentDescription, String shareLinkUrl,
                   String shareImageUrl, OnFacebookShareListener mShareListener);

    /**
     * Unlike shareMultipleLink, the image here is given as a Uri rather than a URL string, and a
     * caption is accepted.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareMultipleLinkUri(Uri imageUrl, String title, String caption, String description, OnFacebookShareListener mShareListener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void launchFriendsPicker(CGFacebookHelper.LaunchPickerCallback listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getFbFriendsFpids(CGFacebookHelper.onFbFriendsGetFpids listener);

    /**
     * One of the few entry points left unannotated; its result arrives through the CGCallback
     * rather than a return value.
     */
    void login(final CGCallback callback);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logout();

    /**
     * Synchronous check of a single permission name; requestPermissions is the asynchronous
     * counterpart that takes a collection.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    boolean hasPermission(final String permission);

    /**
     * Overloaded below with a variant that also takes string key/value pairs.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logEvent(String eventName);

    void findFriends(final FriendsFinderCallback callback);

    /**
     * Targets a single recipient id, while sendGameRequest takes only a message.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void sendGameRequestTo(String id, String message, final OnFacebookSendGameRequestListener onFacebookSendGameRequestListener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareImage(String imageUrl, OnFacebookShareListener listener);

    /**
     * The only annotated method here that sets needRumReport to false.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = false)
    boolean isInitialized();

    /**
     * Takes the story's fields as plain strings and is not annotated, unlike the other share
     * methods.
     */
    void shareOpenGraphStory(String params, String type, String gameURL, String message, String title, String imageURL, String description, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareUrl(String url, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareVideo(String url, OnFacebookShareListener listener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getUserData(OnFacebookGetUserDataListener onFacebookGetFriendDataFinishedListener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void getGameFriends(OnFacebookGetGameFriendsListener onFacebookGetGameFriendsListener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void sendGameRequest(String message, final OnFacebookSendGameRequestListener onFacebookSendGameRequestListener);

    /**
     * Takes an access token and a file Uri, and reports through a listener specific to gaming
     * video, not OnFacebookShareListener.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareGamingVideo(String accessToken, Uri fileUri, OnFacebookGamingVideoShareListener onFacebookGamingVideoShareListener);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void shareGamingImage(final String accessToken, Uri fileUri, final OnFacebookGamingImageShareListener onFacebookGamingImageShareListener);

    /**
     * The amount to sum is passed as a String, alongside string-to-string parameters.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logPurchase(String valueToSum, String eventName, HashMap<String, String> parameters);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void logEvent(String eventName, HashMap<String, String> mapValues);

    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    void requestPermissions(final Collection<String> permissions, final OnFacebookAskPermissionListener listener);

    /**
     * Reads its settings from the JSONObject and may throw JSONException; the boolean result
     * reports the outcome to the caller.
     */
    @CGApiAnnotation(logTag = "CGFacebookHelper", moduleName = "social", needRumReport = true)
    boolean initialize(JSONObject params) throws JSONException;

    /**
     * Same parameters as Activity.onActivityResult, so the host can hand activity results on to
     * the module.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onUserLogin(String userId);
}
