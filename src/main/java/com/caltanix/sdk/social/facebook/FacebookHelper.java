/*
 * Connects the game SDK to the Facebook Android SDK for login, permission requests, profile and
 * friend lookups, sharing, game requests, the friend finder and app-event logging. initialize
 * reads a JSON config into fields and creates the one CallbackManager that every login and dialog
 * callback is registered on, so it must run before those calls, and the host must forward
 * onActivityResult. Most work runs against ContextConstantUtils' current activity and reports back
 * through the listener given to each call. Friend lookups chain a Graph friends request, a local
 * database cache and a passport request that maps social ids to fpids. Image shares chain upload,
 * short-link build and the share dialog, with shareToken carrying the short link's last segment
 * from build to share result.
 */
package com.caltanix.sdk.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.shortlink.callback.ICGBuildShortLinkResultHandler;
import com.caltanix.sdk.shortlink.callback.ICGPayLoadResultHandler;
import com.caltanix.sdk.shortlink.config.CGSLFacebookConfig;
import com.caltanix.sdk.shortlink.config.CGShortLinkMonitorPayloadConfig;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.FileUtil;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog.LogLevel;
import com.caltanix.sdk.utils.LogUtils.CGLog.LogType;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable state for one Facebook session: config strings filled by initialize, the shared
 * callbackManager, the gallery picker callback, the working friend collections and the pending
 * shareToken. Callbacks from the Facebook SDK, the gallery picker and the network layer all write
 * these same fields. A second friend lookup or share started before the first one finishes
 * therefore overwrites state the first one still reads.
 */
public class FacebookHelper implements ICGPayLoadResultHandler, FacebookSocialApi {

  /**
   * The tag is CGFacebookHelper's simple name, so every log line here is reported under that class
   * and not under FacebookHelper.
   */
  private static final String TAG = CGFacebookHelper.class.getSimpleName();

  /**
   * Protected, so instances can only come from a subclass or from this package.
   */
  protected FacebookHelper() {
  }

  /**
   * Serves two roles. It is the login fallback when no valid permissions were configured, and it
   * is the whitelist that initialize checks configured permissions against. Adding a scope here
   * both allows it in config and requests it by default.
   */
  private static final List<String> DEFAULT_PERMISSIONS =
      Arrays.asList(
          /* Default */
          "public_profile",

          /* Social */
          "user_friends",

          /* Profile */
          "email",
          "user_link",
          "gaming_profile",
          "gaming_user_picture"
      );


  /**
   * Stays null until initialize sees "default_permissions". It becomes an empty list if every
   * configured entry is rejected, and login then falls back to DEFAULT_PERMISSIONS.
   */
  private List<String> permissions;
  /**
   * Receives short-link payload results in OnPayLoadResult. While it is null those results are
   * dropped.
   */
  private CGFacebookHelper.Delegate delegate;

  @Override
  public void getPayload() {
    // Only starts the lookup. The answer comes back asynchronously through OnPayLoadResult, and
    // only if initialize registered this object as the payload monitor, which happens only when
    // the config has "fb_share_link_params".
    CGShortLinkManager.getInstance().getPayloadWithType(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook);
  }

  @Override
  public void logEvent(String name) {
    // Both the log line and the logger depend on a current activity. The logger is built from the
    // activity's application context, not from the activity itself.
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(LogLevel.d).logs("Facebook Helper Log Event = " + name).build());
    AppEventsLogger logger = AppEventsLogger.newLogger(ContextConstantUtils.getCurrentActivity().getApplicationContext());
    logger.logEvent(name);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for the gallery picker's request code are handled here. Every other request code
    // goes to the Facebook SDK's callbackManager.
    if (requestCode == ACTIVITY_PICK_PHOTO) {
      try {

        if (pickerCallback != null) {
          // If the picker returns no Intent, data.getData() throws. The catch then turns that into
          // FacebookSendRequestError carrying the exception message.
          pickerCallback.success(data.getData());
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        if (pickerCallback != null) {
          CGError error = CGError.FacebookSendRequestError;
          error.setExtra(ex.getMessage());
          pickerCallback.failed(error);
        }
      }
    } else {
      // Without this forward, login, share, game request and friend finder callbacks registered on
      // callbackManager never fire. It needs initialize to have created callbackManager first.
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public boolean initialize(JSONObject jsonObject) throws JSONException {
    // Runs before any config is read, so the SDK is started even if a later getString or
    // getJSONArray throws JSONException out of this method.
    FacebookSdk.fullyInitialize();

    // When true, login switches the LoginManager to WEB_ONLY behaviour before launching. When
    // false or absent, the LoginManager's behaviour is left untouched.
    if (jsonObject.has("is_use_web_only_login")) {
      useWebOnlyLogin = jsonObject.getBoolean("is_use_web_only_login");
    }
    if (jsonObject.has("default_permissions")) {
      //指定默认权限
      JSONArray permission = jsonObject.getJSONArray("default_permissions");
      // A fresh list replaces any earlier one, so calling initialize again drops permissions
      // configured before.
      permissions = new ArrayList<>();
      for (int i = 0; i < permission.length(); i++) {
        // Entries outside DEFAULT_PERMISSIONS are logged and skipped. For example,
        // ["email","user_posts"] leaves permissions as ["email"].
        if (!DEFAULT_PERMISSIONS.contains(permission.getString(i))){
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                  .logLevel(LogLevel.d).logs("FacebookConfig Warning： Facebook default permission config error, please check!!!").build());
          continue;

        }
        permissions.add(permission.getString(i));
      }

    }

    if (jsonObject.has("app_id")){
      fbAppId = jsonObject.getString("app_id");
    }

    if (jsonObject.has("upload_image_url")){
      uploadImageUrl = jsonObject.getString("upload_image_url");
    }
    if (jsonObject.has("fb_share_link")){
      fbShareLink = jsonObject.getString("fb_share_link");
    }
    // The payload monitor is registered only inside this branch. Without "fb_share_link_params" in
    // the config, getPayload never reaches the delegate.
    if (jsonObject.has("fb_share_link_params")){
      fbShareLinkParams = jsonObject.getString("fb_share_link_params");

      // 注册短链指令集的回调
      CGShortLinkMonitorPayloadConfig cgShortLinkMonitorPayloadConfig = new CGShortLinkMonitorPayloadConfig.Builder()
              .requestUrl(TextUtils.isEmpty(fbShareLinkParams)?"":fbShareLinkParams)
              .type(CGBuildShortLinkType.CGBuildShortLinkTypeFacebook)
              .build();
      // Registers this object as the ICGPayLoadResultHandler for Facebook-type short links, and
      // the results arrive in OnPayLoadResult. An empty params string is passed as "" rather than
      // skipped.
      CGShortLinkManager.getInstance().setDelegateMonitorPayloadWithConfig(cgShortLinkMonitorPayloadConfig,this);

    }
    if (jsonObject.has("baselink")){
      baseLink = jsonObject.getString("baselink");
    }
    if (jsonObject.has("domain")){
      domain = jsonObject.getString("domain");
    }
    if (jsonObject.has("ios_bundle_id")){
      iosBundleId = jsonObject.getString("ios_bundle_id");
    }
    if (jsonObject.has("android_package_name")){
      androidPackageName = jsonObject.getString("android_package_name");
    }
    if (jsonObject.has("android_main_activity")){
      androidMainActivity = jsonObject.getString("android_main_activity");
    }
    if (jsonObject.has("app_store_id")){
      appStoreId = jsonObject.getString("app_store_id");
    }

    // Logs the SDK version at error level, so it shows up even when lower levels are filtered out.
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
            .logLevel(LogLevel.e)
            .subModule(CGNormalReportLog.FACEBOOK_MODULE)
            .logs("Facebook sdk version:"+FacebookSdk.getSdkVersion())
            .build());

    //创建callback management
    callbackManager = CallbackManager.Factory.create();

    // Reports whether the Facebook SDK considers itself initialized after fullyInitialize.
    // callbackManager has already been created above whatever this returns.
    if (FacebookSdk.isInitialized()) {
      return true;
    }
    return false;
  }

  @Override
  public void logout() {
    // Ends the session at the Facebook SDK level only. userId and the cached friend fields keep
    // their values.
    if (LoginManager.getInstance() != null) {
      LoginManager.getInstance().logOut();
    }
  }



  @Override
  public void setDelegate(CGFacebookHelper.Delegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void OnPayLoadResult(CGError error, String s, CGBuildShortLinkType cgBuildShortLinkType) {
    // Results for other short-link types, and every result that arrives while no delegate is set,
    // are ignored.
    if (delegate != null && CGBuildShortLinkType.CGBuildShortLinkTypeFacebook == cgBuildShortLinkType) {
      if (error != null) {
        delegate.onGetPayloadFailed(error);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(LogLevel.e)
                .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                .methodName("OnPayLoadResult")
                .logs(error.toJsonString()).build());
      } else {
        delegate.onGetPayloadSuccess(s);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(LogLevel.d)
                .methodName("OnPayLoadResult")
                .logs("onGetPayloadSuccess:" + s).build());

      }
    }
  }


  //** File Picker **//

  private CGFacebookHelper.LaunchPickerCallback pickerCallback;
  /**
   * Request code that onActivityResult uses to tell gallery picker results apart from Facebook SDK
   * results.
   */
  private static final int ACTIVITY_PICK_PHOTO = 995;

  @Override
  public void launchFriendsPicker(CGFacebookHelper.LaunchPickerCallback callback) {
    // Only one picker callback is kept at a time, so launching again replaces the callback of a
    // pick that is still pending.
    pickerCallback = callback;
    //Pick a single picture from the Gallery.
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

    Activity activity = ContextConstantUtils.getCurrentActivity();
    // If there is no current activity nothing is launched, and the callback stored above is never
    // invoked.
    if (activity != null){
      startActivityForResultSafely(activity, intent, ACTIVITY_PICK_PHOTO);
    }
  }

  /**
   * A null intent makes this return without launching anything and without reporting back.
   */
  public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
    if (intent == null) {
      return;
    }
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Same guard as startActivityForResultSafely, used where no result is needed, such as opening
   * the gaming media page.
   */
  private static void startActivitySafely(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }

  // Resolves a file path for file:// and content:// uris
  private String getPathFromUri(Context context, Uri uri) {
    String path = null;

    if (uri == null) {
      return null;
    }

    String uriSchema = uri.getScheme();

    // A URI with no scheme is treated like a file URI and its path is used as is.
    if (uriSchema == null || "file".equals(uriSchema)) {
      path = uri.getPath();
    } else if ("content".equals(uriSchema)) {
      // For content URIs it reads the MediaStore DATA column from the first row. Any other scheme,
      // a missing row or a missing column leaves path null.
      String[] projection = {MediaStore.Images.Media.DATA};
      Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
          if (columnIndex > -1) {
            path = cursor.getString(columnIndex);
          }
        }
        // The cursor is closed on every path that opened one, whether or not a row was found.
        cursor.close();
      }
    }
    return path;
  }

  /**
   * Downloads an image and shares it as a photo.
   */
  private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Receives the share result once the downloaded bitmap has been handed to the share dialog.
     */
    OnFacebookShareListener listener;

    public ImageDownloadTask(OnFacebookShareListener listener) {
      this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      // Only the first URL is used. Any further execute arguments are ignored.
      String imageUrl = params[0];
      Bitmap bitmap = null;
      try {
        URL url = new URL(imageUrl);
        // Runs on the AsyncTask worker thread. Any failure, such as a bad URL, a network error or
        // undecodable data, is logged and leaves bitmap null.
        bitmap = BitmapFactory.decodeStream(url.openStream());
      } catch (Exception e) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logLevel(LogLevel.d).logs("Facebook error = " + e.getLocalizedMessage()).build());
        e.printStackTrace();
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // onPostExecute runs on the main thread, where the share dialog must be shown. A null bitmap
      // from a failed download is still passed on to sharePhotoBitmap.
      sharePhotoBitmap(bitmap, listener);
    }
  }

  //** Social **//

  private static final String SOCIAL_TYPE = "fp_business";

  /**
   * Created by initialize and shared by every registerCallback in this class. onActivityResult
   * feeds results into it.
   */
  private CallbackManager callbackManager;
  /**
   * The last profile built by getUserData. It is reassigned on each successful lookup.
   */
  private SocialUser socialUser;
  /**
   * Maps a Facebook friend id to its bean for friends that still need an fpid from the passport
   * service. Reset at the start of each getFbFriendsFpids call.
   */
  private HashMap<String, SocialUserBean> socialUserBeanMap;
  /**
   * Friends that already have an fpid, either cached or resolved by the passport service. This
   * list is what gets written to the database and returned.
   */
  private List<SocialUserBean> socialUserBeans;
  /**
   * The game account id set by onUserLogin. It is stored as the current fpid on each friend bean
   * and used to key the database rows.
   */
  private String userId = null;
  /**
   * Upload endpoint for shareImageFile. It stays empty unless initialize reads "upload_image_url".
   */
  private String uploadImageUrl = "";
  /**
   * Every friend's JSON from the latest lookup. It is returned as is only when no friend needed a
   * passport lookup.
   */
  private JSONArray friendsArray;
  private boolean useWebOnlyLogin;



  @Override
  public void login(CGCallback callback) {
    // With a valid token there is no login UI. The profile is fetched directly and its JSON is
    // returned through callback.
    if (isLoggedIn()) {
      getUserData(new OnFacebookGetUserDataListener() {
        @Override
        public void onError(CGError error) {
          callback.onError(error);
        }

        @Override
        public void onSuccess(SocialUser socialUser) {
          callback.onSuccess(socialUser.toJson());
        }
      });
    } else {
      if (useWebOnlyLogin) {
        // Set only when configured. It is never reset here, so WEB_ONLY stays in effect on the
        // shared LoginManager once it has been chosen.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
      }
      // The callback is registered just before the login launch below. Its outcome arrives through
      // callbackManager via onActivityResult.
      LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          // A successful login is not reported by itself: the callback succeeds only once the
          // profile fetch succeeds. A Graph failure after login still surfaces as an error.
          getUserData(new OnFacebookGetUserDataListener() {

            @Override
            public void onError(CGError error) {
              callback.onError(error);
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                      .logType(LogType.rum)
                      .logLevel(LogLevel.e)
                      .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                      .methodName("login")
                      .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                      .eTag("social-login")
                      .errorCode(error.getErrCode())
                      .eventParams("facebook")
                      .logs(String.format("facebook get userdata error :%s", error.toJsonString())).build());
            }

            @Override
            public void onSuccess(SocialUser socialUser) {
              callback.onSuccess(socialUser.toJson());
            }
          });
        }

        @Override
        public void onCancel() {
          // User cancellation maps to FacebookUserCanceledAction. Every other SDK error maps to
          // FacebookException below.
          callback.onError(CGError.FacebookUserCanceledAction);
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                  .logType(LogType.rum)
                  .logLevel(LogLevel.e)
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .logs("facebook login cancel")
                  .build());
        }

        @Override
        public void onError(FacebookException error) {
          callback.onError(CGError.FacebookException);
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                  .logType(LogType.rum)
                  .logLevel(LogLevel.e)
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .methodName("login")
                  .eTag("social-login")
                  .eventParams("facebook")
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .errorCode(CGError.FacebookException.getErrCode())
                  .logs(String.format("facebook login error:%s", error.toString())).build());
        }
      });

      //setting permission
      if (permissions != null && !permissions.isEmpty()) {
        // Uses the permissions from config when at least one survived filtering in initialize,
        // otherwise the full DEFAULT_PERMISSIONS list.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                .logLevel(LogLevel.e)
                .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                .logs("facebook permission:"+new JSONArray(permissions)).build());
        LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), permissions);
      } else {
        LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), DEFAULT_PERMISSIONS);
      }
    }
  }

  @Override
  public void requestPermissions(Collection<String> permissions, OnFacebookAskPermissionListener listener) {

    // A null or empty permission set fails at once with FacebookAskNullPermissionNullError,
    // without touching the login flow.
    if (permissions == null || permissions.isEmpty()) {
      listener.onError(CGError.FacebookAskNullPermissionNullError);
      return;
    }

    AccessToken accessToken = this.getAccessToken();
    boolean hasAllPermissions = false;
    if (accessToken != null) {
      // Succeeds immediately only when the current token already holds every requested scope.
      // Holding some of them still leads to a login for the whole set.
      hasAllPermissions = accessToken.getPermissions().containsAll(permissions);
    }

    if (accessToken != null && hasAllPermissions) {
      listener.onSuccess();
    } else {
      // The `permissions` used inside this callback is the method parameter, not the configured
      // field.
      LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
          // When "user_link" was requested, success waits for a Graph "me" request for the link
          // field. Other permission sets succeed as soon as login succeeds.
          if (permissions.contains("user_link")) {
            GraphRequest request = GraphRequest.newMeRequest(FacebookHelper.this.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                      @Override
                      public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() != null) {
                          CGError error = CGError.FacebookException;
                          error.setExtra(String.format("ask userlink fail,return error:%s", response.getError().getErrorMessage()));
                          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                              .logType(LogType.rum)
                              .errorCode(error.getErrCode())
                              .logLevel(LogLevel.e)
                              .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                                  .thirdSdkErrorCode(String.valueOf(response.getError().getErrorCode()))
                              .logs("facebook login fail:" + error.toJsonString()).build());
                          listener.onError(error);
                          return;
                        }
                        String link = null;
                        try {
                          // The link is forwarded only when present and non-empty. A missing link
                          // still ends in onSuccess.
                          if (object.has("link")) {
                            link = object.getString("link");

                          }
                          if (!TextUtils.isEmpty(link)) {
                            // The link is passed by reflection as a JSON user property under
                            // "user_facebook_link_url", with the int argument 0, to a helper class
                            // found by name at runtime.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_facebook_link_url", link);
                            //打点 user-set 消息
                            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                                    "TGUserSet", new Class[]{String.class, int.class}, new Object[]{jsonObject.toString(), 0});
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logType(LogType.rum)
                                    .logLevel(LogLevel.d)
                                    .methodName("askPermission")
                                    .eTag("facebook-request-friends")
                                    .eventParams("facebook")
                                    .currentState("success")
                                    .logs("link: " + link).build());
                          }
                          listener.onSuccess();
                        } catch (Exception e) {
                          CGError error = CGError.FacebookException;
                          error.setExtra(String.format("ask userlink parse json fail,return error:%s", e.getMessage()));
                          listener.onError(error);
                        }
                      }
                    });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "link");
            request.setParameters(parameters);
            request.executeAsync();
          } else {
            listener.onSuccess();
          }
        }

        @Override
        public void onCancel() {
          listener.onError(CGError.FacebookUserCanceledAction);
        }

        @Override
        public void onError(FacebookException error) {
          CGError e = CGError.FacebookException;
          e.setExtra(error.toString());
          listener.onError(e);
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                  .logType(LogType.rum)
                  .logLevel(LogLevel.e)
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .errorCode(e.getErrCode())
                  .logs("LoginManager.getInstance().registerCallback: " + e.toJsonString()).build());
        }
      });

      // Starts a login that asks only for the given scopes. The callback registered above handles
      // the result.
      LoginManager.getInstance().logInWithReadPermissions(ContextConstantUtils.getCurrentActivity(), permissions);
    }
  }


  @Override
  public void getUserData(OnFacebookGetUserDataListener listener) {
    // An absent or expired token fails at once with FacebookNotLoggedIn, and no request is made.
    if (!isLoggedIn()) {
      listener.onError(CGError.FacebookNotLoggedIn);
      return;
    }
    GraphRequest request = GraphRequest.newMeRequest(getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
      @Override
      public void onCompleted(JSONObject jObject, GraphResponse response) {
        // A Graph error maps to FacebookException with the server's message. Nothing is parsed in
        // that case.
        if (response.getError() != null) {
          CGError e = CGError.FacebookException;
          e.setExtra(response.getError().getErrorMessage());
          listener.onError(e);
          return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                .logType(LogType.rum)
                .logLevel(LogLevel.d)
                .methodName("getUserData")
                .eTag("social-login")
                .eventParams("facebook")
                .currentState("success")
                .logs("getUserData: " + jObject).build());
        try {
          String fb_id = null;
          String fb_name = null;
          String fb_gender = null;
          String fb_email = null;
          String profilePicUrl = null;

          // Each field is optional and stays null when the response leaves it out, which depends
          // on which permissions were granted.
          if (jObject.has("id")) {
            fb_id = jObject.getString("id");
          }
          if (jObject.has("name")) {
            fb_name = jObject.getString("name");
          }
          if (jObject.has("email")) {
            fb_email = jObject.getString("email");
          }
          if (jObject.has("gender")) {
            fb_gender = jObject.getString("gender");
          }

          // Same link forwarding as requestPermissions, so a login that returns a link also
          // records it as a user property.
          if (jObject.has("link")) {
            String link = jObject.getString("link");
            if (!TextUtils.isEmpty(link)) {
              JSONObject jsonObject = new JSONObject();
              jsonObject.put("user_facebook_link_url", link);
              //打点 user-set 消息
              ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                      "TGUserSet", new Class[]{String.class, int.class}, new Object[]{jsonObject.toString(), 0});
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logType(LogType.rum)
                      .logLevel(LogLevel.d)
                      .methodName("getUserData")
                      .eTag("social-login")
                      .eventParams("facebook")
                      .currentState("success")
                      .logs("link: " + link).build());
            }
          }

          try {
            // Reads the profile URI first, then the Graph picture URL. If the current Profile is
            // null the first line throws and both are skipped. If the picture object is missing,
            // the URI already read is lost as well. In both cases profilePicUrl stays null rather
            // than failing the login.
            Uri uri = Profile.getCurrentProfile().getProfilePictureUri(256, 256);
            profilePicUrl = jObject.getJSONObject("picture").getJSONObject("data").getString("url");

            // prefer the profile picture uri
            if (uri != null) {
              // A non-null 256×256 profile picture URI replaces the Graph picture URL.
              profilePicUrl = uri.toString();
            }
          } catch (Exception e) {
            //ignore exception
          }

          // The current token string is stored on the SocialUser, and the result is also cached in
          // the socialUser field.
          socialUser = new SocialUser(fb_id, profilePicUrl, fb_name, fb_gender, fb_email, getAccessToken().getToken());
          listener.onSuccess(socialUser);
        } catch (Exception e) {
          e.printStackTrace();
          listener.onError(CGError.FacebookGetUserDataFailed);
        }
      }
    });

    Bundle parameters = new Bundle();
    // The fields list decides what jObject holds. Dropping "link" or "picture" here silently
    // disables the link forwarding or the picture fallback above.
    parameters.putString("fields", "id,name,email,gender,picture,link");
    parameters.putString("type", "large");
    request.setParameters(parameters);
    request.executeAsync();

  }

  @Override
  public void onUserLogin(String userId) {
    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
            .logLevel(LogLevel.d)
            .logs("facebook onUserLogin: "+ userId).build());
    // Must be called before getFbFriendsFpids, because each friend bean and the database delete
    // use this id.
    this.userId = userId;
  }

  @Override
  public void getGameFriends(OnFacebookGetGameFriendsListener listener) {
    if (!isLoggedIn()) {
      listener.onError(CGError.FacebookNotLoggedIn);
      return;
    }
    // Asks for the current user's friends as a JSON array. Under Graph rules this normally lists
    // only friends who also use this app and granted user_friends.
    GraphRequest request = GraphRequest.newMyFriendsRequest(getAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
      @Override
      public void onCompleted(JSONArray array, GraphResponse graphResponse) {
        if (graphResponse.getError() != null){
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG,CGNormalReportLog.SOCIAL_MODULE)
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .logType(LogType.rum)
                  .errorCode(CGError.FacebookGetFriendsDataFailed.getErrCode())
                  .logLevel(LogLevel.e)
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .thirdSdkErrorCode(String.valueOf(graphResponse.getError().getErrorCode()))
                  .logs("facebook getGameFriends fail:" + graphResponse.getError().getErrorMessage()).build());
          listener.onError(CGError.FacebookGetFriendsDataFailed);
          return;
        }

        // The raw array is passed on with no filtering. An empty array is still a success.
        listener.onSuccess(array);
      }
    });

    Bundle parameters = new Bundle();
    parameters.putString("fields", "id,name,email,gender,picture,link");
    // The page size is capped at 1000, and no further pages are fetched, so at most one page of
    // friends is returned.
    parameters.putString("limit", "1000");
    request.setParameters(parameters);
    request.executeAsync();
  }

  @Override
  public void getFbFriendsFpids(CGFacebookHelper.onFbFriendsGetFpids callback) {
    if (!isLoggedIn() && !TextUtils.isEmpty(userId)) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
              .logLevel(LogLevel.d)
              .logs("facebook not login in: ").build());
      callback.onFail(CGError.FacebookNotLoggedIn);
      return;
    }
    // Without the user_friends scope it fails with FacebookNeedUserFriendsPermission, and only if
    // a callback was supplied.
    if (hasPermission("user_friends")) {
      // The three working collections are reset here and then filled inside the async callback.
      // requestFpidsForSocialIds reads them later, so they must not be replaced while a lookup is
      // in flight.
      friendsArray = new JSONArray();
      socialUserBeanMap = new HashMap<>();
      socialUserBeans = new ArrayList<>();
      StringBuilder social_ids = new StringBuilder();
      getGameFriends(new OnFacebookGetGameFriendsListener() {
        @Override
        public void onSuccess(JSONArray arrays) {
          int fbFriendsSize = arrays.length();
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                  .logLevel(LogLevel.d).logs("facebook get friends: " + arrays).build());
          // No friends means success with the empty array. No database rows change on this path.
          if (fbFriendsSize == 0) {
            callback.onSuccess(arrays);
            return;
          }
          try {
            for (int i = 0; i < fbFriendsSize; ++i) {
              JSONObject friendJsonObject = arrays.optJSONObject(i);
              //get facebook friends pic
              String picObj = friendJsonObject.getString("picture");
              JSONObject job = new JSONObject(picObj);
              picObj = job.getString("data");
              job = new JSONObject(picObj);
              picObj = job.getString("url");
              //get facebook friend id
              String userId = friendJsonObject.getString("id");
              SocialUserBean bean = new SocialUserBean();
              bean.setCurrentFpid(FacebookHelper.this.userId);
              bean.setSid(userId);
              bean.setPicUrl(picObj);
              bean.setSocialType(SOCIAL_TYPE);
              bean.setUserName(friendJsonObject.getString("name"));


              // Looks up a cached row for this game user, friend id and SOCIAL_TYPE. Friends with
              // a cached fpid skip the passport request.
              SocialUserBean existSocialUser = CGDBInstance.getInstance().getSocialUserBySid(FacebookHelper.this.userId, userId, SOCIAL_TYPE);
              // Friends with no row, or a row without an fpid, are queued. Their id goes into the
              // map and the comma list. For example, uncached friends B and C build "B,C,".
              if (existSocialUser == null || TextUtils.isEmpty(existSocialUser.getFpid())){
                socialUserBeanMap.put(userId, bean);
                friendsArray.put(bean.toJsonObject());
                social_ids.append(userId + ",");
              }else {
                //db存在不重复请求
                bean.setFpid(existSocialUser.getFpid());
                // Cached friends go straight into socialUserBeans with their stored fpid. They are
                // also added to friendsArray.
                friendsArray.put(bean.toJsonObject());
                socialUserBeans.add(bean);
              }

            }
            if (!TextUtils.isEmpty(social_ids)) {
              // Drops the trailing comma, so "B,C," becomes "B,C" before the passport lookup.
              requestFpidsForSocialIds(callback, social_ids.substring(0, social_ids.length() - 1));
            } else {
              // When every friend was cached, this game user's stored rows are replaced with the
              // current list. The userId here is the field, because the loop's local userId is out
              // of scope.
              CGDBInstance.getInstance().deleteSocialUser(userId, SOCIAL_TYPE);
              if (socialUserBeans.size() > 0) {
                CGDBInstance.getInstance().addSocialUsers(socialUserBeans);
              }
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                      .logLevel(LogLevel.d)
                      .logs("facebook get friends callback: " + friendsArray).build());
              // This path returns friendsArray, which holds the full bean JSON for every friend.
              callback.onSuccess(friendsArray);
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onError(CGError error) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                  .logLevel(LogLevel.d).logs("facebook get friends error: " + error.toJsonString()).build());
          callback.onFail(error);
        }
      });
    } else {
      if (callback != null) {
        callback.onFail(CGError.FacebookNeedUserFriendsPermission);
      }
    }
  }

  /**
   * Resolves a comma-separated list of Facebook ids to fpids through the passport client endpoint.
   * It then merges the result with the cached beans in socialUserBeans.
   */
  private void requestFpidsForSocialIds(CGFacebookHelper.onFbFriendsGetFpids callback, String social_ids) {
    String url = RuntimeConstantsUtils.getPassportClientEndpoint();

    HashMap<String, String> values = new HashMap<>();
    values.put("game_id", ContextConstantUtils.getGameId());
    // The method and service name are both "social_to_fpid". The social type in this request is
    // its own string, separate from SOCIAL_TYPE.
    values.put("method", "social_to_fpid");
    values.put("social_type", "fb-business");
    values.put("social_ids", social_ids);
    values.put("service_name", "social_to_fpid");

    CGJsonRequest jsonRequest = new CGJsonRequest(url, values,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            try {
              CGError error = CGError.FacebookGetFriendsDataFailed;
              // Status 1 means success. Any other status maps the server's "error" code through
              // CGError.fromCode.
              if (response.getInt("status") == 1) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                        .logLevel(LogLevel.d).logs("json request callback response = " + response.toString()).build());
                JSONObject social_cache = response.getJSONObject("data");
                // data.social_ids maps each Facebook id to its fpid. Keys not queued in
                // socialUserBeanMap are ignored.
                JSONObject social_ids = social_cache.getJSONObject("social_ids");
                Iterator<String> keys = social_ids.keys();
                while (keys.hasNext()) {
                  String key = keys.next();
                  String value = social_ids.getString(key);
                  LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
                          .logLevel(LogLevel.d).logs("Facebook socialid key= " + key + ":" + value).build());
                  SocialUserBean bean = socialUserBeanMap.get(key);
                  if (bean != null) {
                    bean.setFpid(value);
                    socialUserBeans.add(bean);
                  }
                }
              } else {
                error = CGError.fromCode(response.getInt("error"));
              }
              // Success depends on socialUserBeans being non-empty, not on the status. For
              // example, with one cached friend and a failed status, the callback still succeeds
              // with that single friend.
              if (socialUserBeans != null && socialUserBeans.size() > 0) {
                CGDBInstance.getInstance().deleteSocialUser(userId, SOCIAL_TYPE);
                if (socialUserBeans.size() > 0) {
                  CGDBInstance.getInstance().addSocialUsers(socialUserBeans);
                }

                //重新组装，因为fpid更新了
                JSONArray array = new JSONArray();
                // The result is rebuilt from socialUserBeans because the fpids changed. Friends
                // that stayed unresolved are left out, unlike in friendsArray.
                for (SocialUserBean bean:socialUserBeans){
                  array.put(bean.toJsonObject());
                }
                callback.onSuccess(array);
              } else {
                callback.onFail(error);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        // Network failures map to FacebookGetFriendsDataFailed carrying the network layer's
        // message.
        CGError e = CGError.FacebookGetFriendsDataFailed;
        e.setExtra(error.getMessage());
        callback.onFail(e);
      }
    }
    );

    // The signature covers exactly the values map above, so it must be computed after every
    // parameter has been put.
    jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(values));
    NetworkUtils.add(jsonRequest);
  }

  /**
   * Any exception from the SDK, for example when it is not initialized, is treated as having no
   * token. Callers then see "not logged in" rather than a crash.
   */
  private AccessToken getAccessToken() {
    AccessToken accessToken;
    try {
      accessToken = AccessToken.getCurrentAccessToken();
    } catch (Exception e) {
      e.fillInStackTrace();
      accessToken = null;
    }
    return accessToken;
  }

  @Override
  public void findFriends(final FriendsFinderCallback callback) {
    // A null callback is logged and nothing is shown, because there would be nowhere to report the
    // result.
    if (callback == null) {
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social")
              .logLevel(LogLevel.e)
              .subModule(CGNormalReportLog.FACEBOOK_MODULE)
              .logs("Player Finder FriendsFinderCallback is null error").build());
      return;
    }
    FriendFinderDialog dialog = new FriendFinderDialog(ContextConstantUtils.getCurrentActivity());

    // Results reach this callback only through callbackManager, so onActivityResult forwarding is
    // required.
    dialog.registerCallback(callbackManager, new FacebookCallback<FriendFinderDialog.Result>() {
      @Override
      public void onSuccess(FriendFinderDialog.Result result) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(LogLevel.d)
                .logs("Player Finder Dialog :" + result).build());
        callback.onSuccess();
      }

      @Override
      public void onCancel() {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(LogLevel.d)
                .logs("Player Finder Dialog cancel").build());
        callback.onCancel();
      }

      @Override
      public void onError(FacebookException error) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "social").logLevel(LogLevel.d)
                .logs("Player Finder Dialog exception:" + error.getMessage()).build());
        // Dialog errors map to FacebookSendRequestError with the SDK message. Cancel is reported
        // separately through onCancel.
        CGError e = CGError.FacebookSendRequestError;
        e.setExtra(error.getMessage());
        LogUtil.terminal(
            new CGNormalReportLog.Builder(TAG, CGNormalReportLog.SOCIAL_MODULE)
                .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                .logType(LogType.rum)
                .errorCode(e.getErrCode())
                .logLevel(LogLevel.e)
                .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                .logs("Player Finder Dialog exception:" + error.getMessage())
                .build());
        callback.onError(e);
      }
    });

    dialog.show();
  }

  @Override
  public void shareMultipleLink(int linkType, String link, String title, String content, String payload, OnFacebookShareListener listener) {
    // linkType 1 treats link as an image URL and goes straight to the short link. Any other value
    // treats it as a local file path that is uploaded first.
    if (linkType == 1) {  //去短链
      shareImageWithShortLink(link, title, content, payload, listener);
    } else { //上传本地图片后再生成短链
      File file = new File(link);
      shareImageFile(file, title, content, payload, listener);
    }
  }

  @Override
  public void shareMultipleLinkUri(Uri uri, String title, String content, String payload, OnFacebookShareListener listener) {
    try {
      File file;
      // From Android Q on, the URI is turned into a File through FileUtil. Earlier versions
      // resolve a real path from the URI.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
        file = FileUtil.uriToFileApiQ(ContextConstantUtils.getCurrentActivity(), uri);
      }else {
        String filePath = getPathFromUri(ContextConstantUtils.getCurrentActivity(), uri);
        // A null path from getPathFromUri makes the File constructor throw. The catch below
        // reports that as FacebookSendRequestError.
        file = new File(filePath);
      }

      shareImageFile(file, title, content, payload, listener);
    } catch (Exception ex) {
      ex.printStackTrace();
      if (listener != null) {
        CGError error =  CGError.FacebookSendRequestError;
        error.setExtra(ex.getMessage());
        listener.onError(error);
      }
    }
  }

  /**
   * 上传图片（不超过1M）后，用图片地址生成短链并分享
   * @param file
   * @param listener
   */
  public void shareImageFile(File file,String link, String message, String payload, OnFacebookShareListener listener){
    // A missing file fails with CGErrorUploadImgNotExists before any size check or upload.
    if (!file.exists() ) {
      CGError error =  CGError.CGErrorUploadImgNotExists;
      listener.onError(error);
      LogUtil.terminal(
          new CGNormalReportLog.Builder(TAG, "facebook")
              .logType(LogType.rum)
              .logLevel(LogLevel.e)
              .subModule(CGNormalReportLog.FACEBOOK_MODULE)
              .methodName("shareMultipleLinkPath")
              .eTag("upload-image-callback")
              .eventParams("")
              .logs("The picture file does not exist or too big:" + error.toJsonString())
              .build());
      return;
    }
    // The limit is 1 MiB, 1,048,576 bytes. A file of exactly that size passes, while one byte more
    // fails with CGErrorUploadImgTooBig.
    if (file.length() > 1 * 1024 * 1024) {
      CGError error =  CGError.CGErrorUploadImgTooBig;
      listener.onError(error);
      LogUtil.terminal(
          new CGNormalReportLog.Builder(TAG, "facebook")
              .logType(LogType.rum)
              .logLevel(LogLevel.e)
              .subModule(CGNormalReportLog.FACEBOOK_MODULE)
              .methodName("shareMultipleLinkPath")
              .eTag("upload-image-callback")
              .eventParams("")
              .logs("The picture file does not exist or too big:" + error.toJsonString())
              .build());
      return;
    }

    // Uploads to the configured uploadImageUrl. The response's "data" string is taken as the
    // public image URL.
    FileUploader.uploadFile(file, uploadImageUrl, new FileUploader.UploadCallback() {
      @Override
      public void onSuccess(JSONObject o) {
        try {
          String imgNetUrl = o.getString("data");
          LogUtil.terminal(
              new CGNormalReportLog.Builder(TAG, "facebook")
                  .logType(LogType.rum)
                  .logLevel(LogLevel.d)
                  .methodName("shareMultipleLinkPath")
                  .eTag("upload-image-callback")
                  .eventParams("imgNetUrl:" + imgNetUrl)
                  .logs("upload share link image success")
                  .build());
          // The uploaded image's URL becomes the short link's image, and the share continues
          // through shareImageWithShortLink.
          shareImageWithShortLink(imgNetUrl, link, message, payload, listener);

        } catch (JSONException e) {
          e.printStackTrace();
          CGError error =  CGError.CGErrorUploadImgFail;
          listener.onError(error);
          LogUtil.terminal(
              new CGNormalReportLog.Builder(TAG, "facebook")
                  .logType(LogType.rum)
                  .logLevel(LogLevel.e)
                  .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                  .methodName("shareMultipleLinkPath")
                  .eTag("upload-image-callback")
                  .eventParams("")
                  .logs("upload share link image error" + e.getLocalizedMessage())
                  .build());
        }
      }

      @Override
      public void onError(CGError e) {
        // Upload failures are reported as CGErrorUploadImgFail whatever the cause. The uploader's
        // own error is only logged.
        listener.onError(CGError.CGErrorUploadImgFail);
        LogUtil.terminal(
                new CGNormalReportLog.Builder(TAG, "facebook")
                        .logType(LogType.rum)
                        .logLevel(LogLevel.e)
                        .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                        .methodName("shareMultipleLinkPath")
                        .eTag("upload-image-callback")
                        .eventParams("")
                        .logs("upload share link image error:"+ e.toJsonString())
                        .build());
      }
    });
  }


  /**
   * Deprecated and empty. The listener is never called.
   */
  @Override
  @Deprecated
  public void shareOpenGraphStory(String link, String title, String content, String imageCoverURL,
      String videoURL, String mediaSource, String identity, OnFacebookShareListener listener) {

  }
  /**
   * All the short-link config strings below default to "" and are overwritten only by initialize
   * for the keys present in config.
   */
  private String fbShareLink = "";
  private String fbShareLinkParams = "";
  private String baseLink = "";
  private String domain = "";
  private String iosBundleId = "";
  private String androidPackageName = "";
  private String androidMainActivity = "";
  private String appStoreId = "";
  private String fbAppId = "";


  /**
   * Last path segment of the most recently built share short link. It is set on build success,
   * reported with the redeem event on share success, and cleared after any share result.
   */
  private String shareToken = "";

  /**
   * @param link          图片地址，显示在短链里
   * @param title
   * @param content
   * @param imageCoverURL 传给短链的payload
   * @param listener
   */

  private void shareImageWithShortLink(String link, String title, String content,
                                      String imageCoverURL, OnFacebookShareListener listener) {
    // With no listener the share is dropped silently, since every outcome goes through the
    // listener.
    if (listener == null) {
      return;
    }
    CGError error;
    if (TextUtils.isEmpty(link)){
      error =  CGError.CGErrorUploadImgFail;
      listener.onError(error);
      return;
    }
    // The sender is the SDK's current game user. An empty uid fails with UserNotLoggedIn before
    // any short link is built.
    String senderId = ContextConstantUtils.getCurrentUser().getUid();
    if (TextUtils.isEmpty(senderId)) {
      error =  CGError.UserNotLoggedIn;
      listener.onError(error);
      return;
    }
    if (TextUtils.isEmpty(link)) {
      error =  CGError.CGErrorUploadImgFail;
      listener.onError(error);
      return;
    }

    // The config mixes initialize fields with runtime values. The Android package name comes from
    // the current activity, not androidPackageName, and the iOS scheme is "fb" followed by
    // fbAppId. Null title, content and payload are sent as "".
    CGSLFacebookConfig config = new CGSLFacebookConfig.Builder(fbShareLink)
        .androidPackageName(ContextConstantUtils.getCurrentActivity().getPackageName())
        .appStoreId(appStoreId)
        .baseLink(baseLink)
        .iosBundleId(iosBundleId)
        .senderId(senderId)
        .domain(domain)

        .payload(imageCoverURL == null ? "" : imageCoverURL)
        .appId(CGBi.getAppTag())
        .dataVersion(CGBi.getDataVersion())
        .gameId(ContextConstantUtils.getGameId())
        .title(title == null ? "" : title)
        .content(content == null ? "" : content)
        .imageUrl(link)
        .androidMainActivity(androidMainActivity)
        .fbAppId(fbAppId)
        .iosSchemaUrl("fb"+fbAppId)
        .build();

    // The build result arrives asynchronously. Both branches log the config's parameter JSON so a
    // failed build can be traced.
    CGShortLinkManager.getInstance().buildShortLinkWithConfig(config, new ICGBuildShortLinkResultHandler() {
      @Override
      public void OnBuildShortLinkResult(CGError error, String shortLink) {
        if (error != null) {
          listener.onError(error);
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                      .logType(LogType.rum)
                      .logLevel(LogLevel.e)
                      .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                      .methodName("shareMultipleLinkNetUrl")
                      .eTag("OnBuildShortLinkResult")
                      .eventParams(config.getParamsJson())
                      .logs("BuildShortLinkResult error:"+ error.toJsonString())
                      .build());
        } else {
          // Keeps the last "/" segment as the token. For example, a short link ending in "/a/XYZ"
          // gives shareToken "XYZ". A link without "/" keeps the whole string.
          String[] s = shortLink.split("/");
          shareToken = s[s.length-1];
          HashMap<String, Object> params = new HashMap<>();
          // The share attempt is reported to BI before the dialog opens, so the event fires even
          // if the user then cancels.
          CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.share_fb_shareImage, params);
          shareUrl(shortLink, listener);

          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                      .logType(LogType.rum)
                      .logLevel(LogLevel.e)
                      .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                      .methodName("shareMultipleLinkNetUrl")
                      .eTag("onSuccess")
                      .eventParams(config.getParamsJson())
                      .logs("get image short link success")
                      .build());
        }
      }
    });
  }

  @Override
  public void shareImage(String link, OnFacebookShareListener listener) {
    try {
      // Only an http or https prefix triggers a download. Anything else is decoded as a local file
      // path.
      if (link.startsWith("https://") || link.startsWith("http://")) {
        ImageDownloadTask task = new ImageDownloadTask(listener);
        task.execute(link);
      } else {
        // decodeFile returns null for a missing or unreadable file, and that null bitmap still
        // reaches the share dialog.
        sharePhoto(BitmapFactory.decodeFile(link), listener);
      }
    } catch (Exception e) {
      // A null link throws here, and the catch maps it to FacebookException carrying the exception
      // message.
      LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook").logLevel(LogLevel.d).logs("Facebook error = " + e.getLocalizedMessage()).build());
      CGError error = CGError.FacebookException;
      error.setExtra(e.getLocalizedMessage());
      listener.onError(error);
    }
  }


  /**
   * Checks through the package manager whether the named application package exists. It needs a
   * current activity.
   */
  private boolean isFacebookAppInstalled() {
    try {
      ContextConstantUtils.getCurrentActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }


  @Override
  public void shareVideo(String appLinkUrl, OnFacebookShareListener listener) {
    // Video sharing needs the native Facebook app installed. Without it the call fails at once
    // with FacebookAppUnInstallError.
    if (!isFacebookAppInstalled()) {
      listener.onError(CGError.FacebookAppUnInstallError);
      return;
    }
    // appLinkUrl is parsed as the local URI of the video file to share.
    ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse(appLinkUrl)).build();
    ShareVideoContent videoContent = new ShareVideoContent.Builder().setVideo(video).build();
    showShareDialog(videoContent, listener);
  }

  // Instance Method - Facebook SDK Call
  @Override
  public void shareUrl(String url, OnFacebookShareListener listener) {
    // Sharing a link goes through the same dialog helper as photos and videos, so the same login
    // fallback and shareToken handling apply.
    ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build();
    showShareDialog(linkContent, listener);
  }

  private void sharePhoto(Bitmap bitmap, OnFacebookShareListener listener) {
    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
    showShareDialog(content, listener);
  }

  private void sharePhotoBitmap(Bitmap bitmap, OnFacebookShareListener listener) {
    SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
    SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
    showShareDialog(content, listener);
  }

  @Override
  public void logPurchase(String eventName, String currencyCode, HashMap<String, String> eventParams) {
    Bundle parameters = new Bundle();
    // Every entry is copied as a string parameter. With no entries, the overload without
    // parameters is used.
    if (eventParams != null && eventParams.size() > 0) {
      Iterator<String> keys = eventParams.keySet().iterator();
      while (keys.hasNext()) {
        String key = keys.next();
        parameters.putString(key, eventParams.get(key));
      }
      AppEventsLogger logger = AppEventsLogger.newLogger(ContextConstantUtils.getCurrentActivity());
      // eventName is parsed as the purchase amount and currencyCode as an ISO 4217 code, for
      // example "4.99" and "USD". A non-numeric amount throws NumberFormatException, and an
      // unknown code makes Currency.getInstance throw IllegalArgumentException.
      logger.logPurchase(new BigDecimal(eventName), Currency.getInstance(currencyCode), parameters);
    } else {
      AppEventsLogger logger = AppEventsLogger.newLogger(ContextConstantUtils.getCurrentActivity());
      logger.logPurchase(new BigDecimal(eventName), Currency.getInstance(currencyCode));
    }

  }

  @Override
  public void shareGamingImage(String caption, Uri uri, OnFacebookGamingImageShareListener listener) {
    Activity activity = ContextConstantUtils.getCurrentActivity();
    GamingImageUploader imageUploader = new GamingImageUploader(activity);
    try {
      // The upload result arrives in onCompleted. A FileNotFoundException for the URI is caught
      // below, and the listener is not called in that case.
      imageUploader.uploadToMediaLibrary(caption, uri, true, new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse gamingShareUploadPhoto) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                  .logLevel(LogLevel.d)
                  .logs("Facebook gamingShareUploadPhoto = " + gamingShareUploadPhoto.toString())
                  .build());
          try{
            // The response's "id" is the uploaded media id. It is formatted into the media-asset
            // URL opened below.
            JSONObject jsonObject = gamingShareUploadPhoto.getJSONObject();
            String mediaId = jsonObject.getString("id");
            String url = String.format("https://fb.gg/me/media_asset/%s", mediaId);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                    .logLevel(LogLevel.d)
                    .logs("Facebook gamingShareUploadPhoto url= " + url)
                    .build());
            // Opens the media-asset page with a VIEW intent from the same activity that started
            // the upload.
            startActivitySafely(activity, createFacebookIntent(activity.getPackageManager(),url));
          }catch (Exception exception) {
            exception.printStackTrace();
          }
          // Completion is reported even when the response could not be parsed or the page could
          // not be opened.
          if (listener != null) {
            listener.onImageUpLoadCompleted();
          }
        }
      });
    } catch (FileNotFoundException e) {
    }

  }

  @Override
  public void shareGamingVideo(String caption, Uri uri, OnFacebookGamingVideoShareListener listener) {
    Activity activity = ContextConstantUtils.getCurrentActivity();
    GamingVideoUploader videoUploader = new GamingVideoUploader(activity);
    try {
      videoUploader.uploadToMediaLibrary(caption, uri, new GraphRequest.OnProgressCallback() {
        @Override
        public void onProgress(long current, long max) {
          // Converts bytes sent to a whole percent. For example, 512 of 2048 gives round(0.25 ×
          // 100) = 25.
          long progress = Math.round(((double) current / (double) max) * 100);
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                  .logLevel(LogLevel.d)
                  .logs("Facebook uploadVideo = " + progress)
                  .build());
          if (listener != null) {
            listener.onProgress((int) progress);
          }
        }

        @Override
        public void onCompleted(GraphResponse gamingUploadVideo) {
          LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                  .logLevel(LogLevel.d)
                  .logs("Facebook uploadVideo onCompleted= " + gamingUploadVideo.toString())
                  .build());
          try {
            JSONObject jsonObject = gamingUploadVideo.getJSONObject();
            // The page is opened only when the response says success. The listener is still told
            // the upload completed either way.
            if (jsonObject.getBoolean("success")) {
              String uploadId = jsonObject.getString("video_id");
              String url = String.format("https://fb.gg/me/media_asset/%s", uploadId);
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                      .logLevel(LogLevel.d)
                      .logs("Facebook uploadVideo url= " + url)
                      .build());
              startActivitySafely(activity, createFacebookIntent(activity.getPackageManager(),url));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (listener != null) {
            listener.onVideoUpLoadCompleted();
          }
        }
      });
    } catch (FileNotFoundException e) {
    }
  }

  @Override
  public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
    // Builds a request with no preset recipients, so the dialog lets the user choose.
    sendGameRequest(new GameRequestContent.Builder().setMessage(message).build(), listener);
  }

  @Override
  public void sendGameRequestTo(String to, String message, OnFacebookSendGameRequestListener listener) {
    // Targets a single recipient id wrapped in a one-element list.
    sendGameRequest(new GameRequestContent.Builder()
        .setRecipients(Arrays.asList(to))
        .setMessage(message)
        .build(), listener);
  }

  @Override
  public void logEvent(String eventName, HashMap<String, String> eventParams) {
    Bundle parameters = new Bundle();
    // A null or empty map still logs the event, with an empty parameter bundle.
    if (eventParams != null && eventParams.size() > 0) {
      Iterator<String> keys = eventParams.keySet().iterator();
      while (keys.hasNext()) {
        String key = keys.next();
        parameters.putString(key, eventParams.get(key));
      }
    }
    AppEventsLogger logger = AppEventsLogger.newLogger(ContextConstantUtils.getCurrentActivity());
    logger.logEvent(eventName, parameters);
  }

  // Private Method - Helper
  private Intent createFacebookIntent(PackageManager pm, String link) {
    // The link is parsed once. The installed-app check only adds a log line when the app is
    // enabled, so the returned VIEW intent is the same in either case.
    Uri uri = Uri.parse(link);
    try {
      ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
      if (applicationInfo.enabled) {
        uri = Uri.parse(link);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                .logLevel(LogLevel.d)
                .logs("Facebook newFacebookIntent uri= " + uri.toString())
                .build());
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return new Intent(Intent.ACTION_VIEW, uri);
  }

  private void sendGameRequest(GameRequestContent content, final OnFacebookSendGameRequestListener listener) {
    // Game requests need a valid token. Without one the call fails with FacebookNotLoggedIn and no
    // dialog is shown.
    if (!isLoggedIn()) {
      listener.onError(CGError.FacebookNotLoggedIn);
      return;
    }
    GameRequestDialog requestDialog = new GameRequestDialog(ContextConstantUtils.getCurrentActivity());
    requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
      @Override
      public void onSuccess(GameRequestDialog.Result result) {
        // A success result without a request id is reported as FacebookException rather than as
        // success.
        if (result.getRequestId() != null) {
          listener.onSuccess(result.getRequestId(), result.getRequestRecipients());
        } else {
          listener.onError(CGError.FacebookException);
        }
      }

      @Override
      public void onCancel() {
        listener.onError(CGError.FacebookUserCanceledAction);
      }

      @Override
      public void onError(FacebookException error) {
        CGError e = CGError.FacebookException;
        e.setExtra(error.getLocalizedMessage());
        listener.onError(e);
      }
    });
    // Shown after the callback is registered, so the result is routed to this listener through
    // callbackManager.
    requestDialog.show(content);
  }

  // Private Method - Helper
  private void showShareDialog(ShareContent content, final OnFacebookShareListener listener) {
    Activity activity = ContextConstantUtils.getCurrentActivity();

    ShareDialog shareDialog = new ShareDialog(activity);
    final ShareDialog dialog = shareDialog;
    final FacebookCallback<Sharer.Result> resultFacebookCallback = new FacebookCallback<Sharer.Result>() {
      @Override
      public void onSuccess(Sharer.Result result) {
        // The redeem event is sent only when a short-link share set shareToken. Plain link, photo
        // and video shares skip it.
        if (!TextUtils.isEmpty(shareToken)) {
          HashMap<String, Object> params = new HashMap<>();
          params.put("token", shareToken);
          CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.redeem_fb_shareImage, params);
        }
        listener.onSuccess(result.getPostId());
        // The token is cleared after every result, so a later share without a short link does not
        // redeem the old token.
        shareToken = "";
      }

      @Override
      public void onCancel() {
        listener.onError(CGError.FacebookUserCanceledAction);
        shareToken = "";
      }

      @Override
      public void onError(FacebookException error) {
        CGError e = CGError.FacebookException;
        e.setExtra(error.getLocalizedMessage());
        listener.onError(e);
        shareToken = "";
      }
    };
    shareDialog.registerCallback(callbackManager, resultFacebookCallback);

    // canShow is checked per content class. For example, a video share without the native app can
    // fail here.
    if (!ShareDialog.canShow(content.getClass())) {
      // If the dialog can't be shown, ask the user to log in to Facebook first.
      if (getAccessToken() == null) {
        // The post-login callback is registered only when there is no token. It retries canShow
        // and shows the dialog, or reports FacebookException with the login result.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            if (ShareDialog.canShow(content.getClass())) {
              dialog.show(content);
            } else {
              LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                      .logLevel(LogLevel.d)
                      .logs("Facebook loginResult = " + loginResult.toString())
                      .build());
              CGError error = CGError.FacebookException;
              error.setExtra(loginResult.toString());
              listener.onError(error);
            }
          }

          @Override
          public void onCancel() {
            listener.onError(CGError.FacebookUserCanceledAction);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                    .logType(LogType.rum)
                    .logLevel(LogLevel.e)
                    .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                    .methodName("share")
                    .eTag("social-share")
                    .eventParams("facebook")
                    .errorCode(CGError.FacebookUserCanceledAction.getErrCode())
                    .logs("facebook login cancel")
                    .build());

          }

          @Override
          public void onError(FacebookException error) {
            CGError e = CGError.FacebookException;
            e.setExtra(error.getLocalizedMessage());
            listener.onError(e);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, "facebook")
                    .logType(LogType.rum)
                    .logLevel(LogLevel.e)
                    .subModule(CGNormalReportLog.FACEBOOK_MODULE)
                    .methodName("share")
                    .eTag("social-share")
                    .eventParams("facebook")
                    .errorCode(CGError.FacebookException.getErrCode())
                    .logs(String.format("facebook login error:%s", e.toString()))
                    .build());
          }
        });
      }
      // Starts a login with the configured permissions whether or not a token exists, then returns
      // without showing the dialog on this call.
      LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
      return;
    }
    // Reached only when the dialog can already handle the content. The result goes to the callback
    // registered above.
    dialog.show(content);
  }

  @Override
  public boolean isInitialized() {
    return FacebookSdk.isInitialized();
  }

  @Override
  public boolean hasPermission(String permission) {
    AccessToken token = getAccessToken();
    // False when there is no token at all, so it never throws for a logged-out user.
    return token != null && token.getPermissions().contains(permission);
  }

  @Override
  public boolean isLoggedIn() {
    // A user counts as logged in only with a token that exists and has not expired. Both
    // getUserData and the game request paths depend on this check.
    return getAccessToken() != null && !getAccessToken().isExpired();
  }
}
