/*
 * Plugs the Facebook SDK into the social module as one singleton helper. Nearly every call is
 * passed to mPeresenter, the FacebookSocialApi object that AopInvocationHandler.newInstance
 * returns for a new FacebookHelper. initialize stores the config and takes the initialized state
 * from that object. login, getUserData and trace forwarding check state first, while the share,
 * request and logEvent methods pass straight through. getGameInvitableFriends is the one method
 * that calls the Graph API directly. The nested interfaces define the callbacks for the payload,
 * friend-id and picker results.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGFacebookHelper extends BaseSocialHelper {

    private static final String LOG_TAG = CGFacebookHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);

    /**
     * Permission name strings for callers of hasPermission and askPermission.
     */
    public static final String PUBLISH_PERMISSION = "public_profile";
    public static final String FRIENDS_PERMISSION = "user_friends";
    public static final String USERLINK_PERMISSION = "user_link";

    private static final CGFacebookHelper instance = new CGFacebookHelper();

    /**
     * Built once with the singleton, and shared by every method in this class.
     */
    private FacebookSocialApi mPeresenter = AopInvocationHandler.newInstance(new FacebookHelper());

    /**
     * Private, so CGSocial's reflective lookup of getInstance is the only way the social module
     * gets this object.
     */
    private CGFacebookHelper() {
    }

    public static CGFacebookHelper getInstance() {
        return instance;
    }

    public boolean hasPermission(String permission) {
        return mPeresenter.hasPermission(permission);
    }

    public void askPermission(Collection<String> permissions, final OnFacebookAskPermissionListener listener) {
        mPeresenter.requestPermissions(permissions, listener);
    }

    public void getUserData(final OnFacebookGetUserDataListener listener) {
        // Answers synchronously with FacebookNotLoggedIn instead of calling the presenter, so
        // listener must not be null.
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }

        mPeresenter.getUserData(listener);

    }

    public void shareLink(String url, OnFacebookShareListener listener) {
        mPeresenter.shareUrl(url, listener);
    }

    public void gamingShareUploadPhoto(String caption, Uri photoUri, OnFacebookGamingImageShareListener listener) {
        mPeresenter.shareGamingImage(caption, photoUri, listener);
    }

    public void gamingShareUploadVideo(String caption, Uri videoUri, OnFacebookGamingVideoShareListener listener) {
        mPeresenter.shareGamingVideo(caption, videoUri, listener);
    }

    public void sendGameRequest(String message, final OnFacebookSendGameRequestListener listener) {
        mPeresenter.sendGameRequest(message, listener);
    }

    public void sendGameRequest(String message, String to, final OnFacebookSendGameRequestListener listener) {
        // Note the swapped order: the presenter takes the recipient before the message.
        mPeresenter.sendGameRequestTo(to, message, listener);
    }

    public void getFpUsersFromFbFriends(final onFbFriendsGetFpids listener) {
        mPeresenter.getFbFriendsFpids(listener);
    }

    public void getGameFriends(final OnFacebookGetGameFriendsListener listener) {
        mPeresenter.getGameFriends(listener);
    }

    @Deprecated
    public void getGameInvitableFriends(final OnFacebookGetGameFriendsListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        Bundle fbParams = new Bundle();
        // The Graph API takes the page size as a string parameter, here asking for up to 1000
        // entries.
        String fbParamsValue = "1000";
        fbParams.putString("limit", fbParamsValue);
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/invitable_friends",
                fbParams,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse fbGraphResponse) {
                        // Stays false on a null response or on any exception, such as a missing
                        // body or no "data" array, so each of those ends in
                        // FacebookGetFriendsDataFailed.
                        boolean isSuccess = false;
                        if (fbGraphResponse != null) {
                            try {
                                JSONArray dataJsonArray = fbGraphResponse.getJSONObject().getJSONArray("data");
                                listener.onSuccess(dataJsonArray);
                                isSuccess = true;
                            } catch (Exception e) {

                            }
                        }

                        if (!isSuccess) {
                            listener.onError(CGError.FacebookGetFriendsDataFailed);
                        }
                    }
                }).executeAsync();
    }

    public void launchPicker(final LaunchPickerCallback callback) {
        mPeresenter.launchFriendsPicker(callback);
    }

    public void shareMultipleLink(int count, String titlePrefix, String subTitle, String caption, String descPrefix, OnFacebookShareListener listener) {
        mPeresenter.shareMultipleLink(count, titlePrefix, subTitle, caption, descPrefix, listener);
    }

    public void shareVideo(String videoUrl, final OnFacebookShareListener listener) {
        mPeresenter.shareVideo(videoUrl, listener);
    }

    public void shareImage(String imageUrl, OnFacebookShareListener listener) {
        mPeresenter.shareImage(imageUrl, listener);
    }

    public void shareMultipleLinkUri(Uri uri, String title, String caption, String description, OnFacebookShareListener listener) {
        mPeresenter.shareMultipleLinkUri(uri, title, caption, description, listener);
    }

    @Deprecated
    public void shareOpenGraphStory(String appid,
                                    String action,
                                    String objectType,
                                    String objectName,
                                    String objectImageUrl,
                                    String objectVideoUrl,
                                    String objectDescription,
                                    OnFacebookShareListener listener) {
        mPeresenter.shareOpenGraphStory(appid, action, objectType, objectName, objectImageUrl, objectVideoUrl, objectDescription, listener);
    }

    public void openFriendFinderDeepLink(FriendsFinderCallback callback) {
        mPeresenter.findFriends(callback);
    }

    public void getPayload() {
        mPeresenter.getPayload();
    }

    @Override
    public String getPlatformName() {
        // Short platform code reported to the shared base class, unlike the "facebook" key used in
        // config.
        return "fb";
    }

    public void setDelegate(Delegate delegate) {
        mPeresenter.setDelegate(delegate);
    }

    @Override
    public void initialize(JSONObject configJsonObject) throws Exception {
        // The version is logged on every call, even one that returns early below.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook").logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());

        // A second initialize is ignored once initialized, so later config changes are not
        // applied.
        if (isHelperInitialized()) {
            return;
        }
        this.helperConfig = configJsonObject;

        // The helper counts as ready only if the presenter's initialize returns true.
        helperInitialized = mPeresenter.initialize(configJsonObject);

    }

    @Override
    public void login(CGCallback cgCallback) {
        // Without initialization, the callback gets FacebookSDKNotInited instead of a login
        // attempt.
        if (!isHelperInitialized()) {
            cgCallback.onError(CGError.FacebookSDKNotInited);
            return;
        }

        mPeresenter.login(cgCallback);
    }

    @Override
    public boolean isUserLoggedIn() {
        return mPeresenter.isLoggedIn();
    }


    @Override
    public boolean isHelperInitialized() {
        // Both flags must hold. A presenter that reports itself uninitialized overrides a
        // successful initialize here.
        return mPeresenter.isInitialized() && helperInitialized;
    }

    @Override
    public void logout() {
        mPeresenter.logout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPeresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Nothing Facebook-specific happens on resume, and only the base behavior runs.
        super.onResume();
    }

    @Override
    public void onUserLogin(String userId) {
        mPeresenter.onUserLogin(userId);
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook").logLevel(CGLog.LogLevel.d).logs(String.format("[century game] Facebook onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.FACEBOOK:%d",whichDataChannel,whichDataChannel & 1)).build());
        // -1 targets every channel; bit 1 marks the Facebook channel
        if(whichDataChannel == -1 || (whichDataChannel & 1) != 0){
            // Events for this channel that arrive before initialization are logged at error level
            // and dropped.
            if(!isHelperInitialized()){
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook").logLevel(CGLog.LogLevel.e).logs(String.format("[century game] Facebook SDK not inited  whichDataChannel:%d, whichDataChannel & CGDataChannelType.FACEBOOK:%d",whichDataChannel, whichDataChannel & 1)).build());
                return;
            }
            if(params != null){
                // getString turns each value into a string, so {"level":5} is sent as level "5". A
                // key whose value cannot be read is skipped and the rest are still sent.
                Iterator<String> iter = params.keys();
                final HashMap<String, String> stringParams = new HashMap<>();
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        String value = params.getString(key);
                        stringParams.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Example: channel 3 has bit 1 set and is sent here, while channel 2 is skipped
                // above.
                mPeresenter.logEvent(eventName, stringParams);
            }else{
                mPeresenter.logEvent(eventName);
            }
        }

    }

    /**
     * These public logging methods skip the initialization check that onTraceData applies.
     */
    public void logEvent(String fbEvent) {
        mPeresenter.logEvent(fbEvent);

    }

    public void logEvent(String evName, HashMap<String, String> info) {
        mPeresenter.logEvent(evName, info);

    }

    public void logPurchase(String eventName, String price, HashMap<String, String> info) {
        mPeresenter.logPurchase(eventName, price, info);

    }

    @Override
    public void userUpdate(final CGCallback cgCallback) {
        getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onError(CGError error) {
                // The original error is dropped, and the caller always sees
                // FacebookGetUserDataFailed.
                cgCallback.onError(CGError.FacebookGetUserDataFailed);
            }

            @Override
            public void onSuccess(SocialUser user) {
                // toJson can return null, which then reaches the callback as the success value.
                cgCallback.onSuccess(user.toJson());
            }
        });
    }

    /**
     * Handed to the presenter through setDelegate. It carries either a payload string or a
     * CGError.
     */
    public interface Delegate {
        void onGetPayloadSuccess(String str);

        void onGetPayloadFailed(CGError error);
    }

    /**
     * Callback for getFpUsersFromFbFriends, which gets a JSON array or an error.
     */
    public interface onFbFriendsGetFpids {
        void onSuccess(JSONArray fpids);

        void onFail(CGError error);
    }

    /**
     * Callback for launchPicker, which gets a user Uri or an error.
     */
    public interface LaunchPickerCallback {
        void success(Uri fpUserUri);

        void failed(CGError error);
    }
}
