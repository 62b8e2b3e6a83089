/*
 * Wraps Google Sign-In as a social login provider behind one shared instance. initialize checks
 * Play Services, reads client_id, builds sign-in options that ask for a server auth code, an ID
 * token and email, and then tries to restore an existing account. login first reuses a cached
 * account, then tries silent sign-in, and as a last resort starts the interactive sign-in
 * activity. That activity's result must be forwarded to onActivityResult, which answers the
 * callback that login stored. mAccount is the login state shared by every method, and
 * handleSignInResult turns it into SocialUser JSON for the callback.
 */
package com.caltanix.sdk.social.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class CGGoogleHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGGoogleHelper.class.getSimpleName();
    /**
     * Joins the two parts with a dot, so the logged version is "7.0.58.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);

    /**
     * Request code for the interactive sign-in activity; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int RC_GET_TOKEN = 9002;

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static final CGGoogleHelper instance = new CGGoogleHelper();

    private GoogleSignInOptions signInOptions = null;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Non-null means logged in, as far as isUserLoggedIn is concerned.
     */
    private GoogleSignInAccount mAccount;

    private String clientId;

    // 是否使用 google signin登录方式，还是使用google game singin登录方式
    private boolean isUseGoogleSignIn = false;

    private boolean mCanSilentLogin = false;

    /**
     * Set by login and read later by onActivityResult, so only the most recent login call gets the
     * interactive result.
     */
    private CGCallback loginCallback;

    public static CGGoogleHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        // The version line above is logged on every call, but once initialized, later calls stop
        // here and a new config is ignored.
        if (isHelperInitialized()) {
            return;
        }
        // Stored before the Play Services check, so the config is kept even when initialization
        // then fails.
        this.helperConfig = helperConfig;

        // 判断系统是否装了谷歌的SDK
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ContextConstantUtils.getCurrentActivity())
                != ConnectionResult.SUCCESS) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e)
                    .methodName("initialize").eTag("social-init")
                    .errorCode(CGError.DeviceUnSupportGoogleService.getErrCode())
                    .logs(CGError.DeviceUnSupportGoogleService.toJsonString()).build());
            // Leaves the helper uninitialized, so login reports GoogleSignInModeUnInit and logout
            // finds no client.
            helperInitialized = false;
            return;
        }

        // Optional key; when it is absent the flag stays false. The flag only changes the login
        // type named in the log below.
        if (helperConfig.has("is_use_google_signin")) {
            this.isUseGoogleSignIn = helperConfig.getBoolean("is_use_google_signin");
        }

        // A required key: org.json's getString throws when it is missing, and the exception leaves
        // initialize before helperInitialized is set.
        clientId = helperConfig.getString("client_id");
        // Only logs a message on a bad ID; initialization continues either way.
        validateServerClientID(clientId);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Google login type:%s",
                        this.isUseGoogleSignIn ? "google signin" : "google game sigin"))
                .build());

        // 获取配置 ClientID
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(clientId, true)
                .requestIdToken(clientId)
                .requestEmail()
                .build();

        // Built against whichever activity is current at initialization time.
        mGoogleSignInClient = GoogleSignIn.getClient(ContextConstantUtils.getCurrentActivity(), signInOptions);

        mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
        // A cached account lets a later login answer at once, without any UI.
        if (mAccount != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("cansilentSignIn: yes")
                    .build());
            mCanSilentLogin = true;
        } else {
            // Asynchronous: helperInitialized is set just below, before the silent sign-in has
            // finished.
            signInSilently(ContextConstantUtils.getCurrentActivity());
        }
        helperInitialized = true;
    }

    @Override
    public void login(CGCallback loginCallback) {
        // Stored before the initialization check, replacing any earlier callback.
        this.loginCallback = loginCallback;
        if (!isHelperInitialized()) {
            this.loginCallback.onError(CGError.GoogleSignInModeUnInit);
            return;
        }

        // A cached account is refreshed from GoogleSignIn. If it has gone, control falls through
        // to silent sign-in instead of returning.
        if (isUserLoggedIn()) {
            // 已经登录
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
            if (mAccount != null) {
                // silent直接返回account. 回传
                handleSignInResult(this.loginCallback);
                return;
            }
        }

        // 没有登录，尝试自动登录。
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // The listener is not tied to an activity, unlike the listeners in logout and
        // signInSilently.
        task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("silentSignIn: success")
                            .build());
                    mCanSilentLogin = true;
                    mAccount = task.getResult();
                    // Reads the field rather than the parameter, so a login call made in the
                    // meantime receives this result.
                    handleSignInResult(CGGoogleHelper.this.loginCallback);
                } else {
                    // 自动登录失败
                    mCanSilentLogin = false;
                    // Falls back to the interactive flow; its result comes back through
                    // onActivityResult with RC_GET_TOKEN.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    safeStartActivityForResult(ContextConstantUtils.getCurrentActivity(), signInIntent,
                            RC_GET_TOKEN);
                }
            }
        });
    }

    // Starts the sign-in activity; does nothing when there is no intent.
    private static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void userUpdate(CGCallback callback) {
        // Reports only the cached account and never attempts silent or interactive sign-in. A
        // missing account gives UserNotLoggedIn on both paths.
        if (isUserLoggedIn()) {
            mAccount = GoogleSignIn.getLastSignedInAccount(ContextConstantUtils.getCurrentActivity());
            if (mAccount != null) {
                // silent直接返回account. 回传
                handleSignInResult(callback);
            } else {
                callback.onError(CGError.UserNotLoggedIn);
            }
        } else {
            callback.onError(CGError.UserNotLoggedIn);
        }
    }

    @Override
    public void logout() {
        if (mGoogleSignInClient != null) {
            // Cleared before signOut completes, so isUserLoggedIn turns false at once, even if
            // signOut later fails.
            mAccount = null;
            mGoogleSignInClient.signOut().addOnCompleteListener(ContextConstantUtils.getCurrentActivity(),
                    new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    boolean logoutSuccess = task.isSuccessful();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("signOut(): " + (logoutSuccess ? "success" : "failed"))
                            .build());
                    // The silent-login flag is reset only when signOut succeeds.
                    if (logoutSuccess) {
                        mCanSilentLogin = false;
                    }
                }
            });
        } else {
            // Reached when initialize never created a client, for example because Play Services
            // was unavailable.
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Google SignIn logout fail")
                    .build());
        }
    }

    @Override
    public boolean isUserLoggedIn() {
        return mAccount != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left alone, so the host can pass every result here.
        if (requestCode == RC_GET_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult(ApiException.class) throws ApiException when sign-in failed, which
                // leads to the catch below.
                mAccount = task.getResult(ApiException.class);
                handleSignInResult(this.loginCallback);
            } catch (ApiException e) {
                e.printStackTrace();

                if (loginCallback != null) {
                    // Every ApiException is reported as GoogleSignInUserCancel whatever its status
                    // code; the real code only goes to the log below.
                    loginCallback.onError(CGError.GoogleSignInUserCancel);
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                        .logLevel(CGLog.LogLevel.d).methodName("onActivityResult")
                        .eTag("social-login").eventParams("google")
                        .errorCode(e.getStatusCode())
                        .logs(String.format("google signInResult:signInResult:failed msg=%s", e.getMessage()))
                        .build());
            }
        }
    }

    /**
     * When the cached account already holds every scope in the options, it is adopted with no
     * network call. Otherwise silentSignIn runs, and its listener is tied to the given activity.
     */
    private void signInSilently(final Activity activity) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
            mAccount = account;
            mCanSilentLogin = true;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("hasPermissions: yes")
                    .build());
        } else {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(activity,
                    new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // 回调通知 自动登录成功
                    if (task.isSuccessful()) {
                        mCanSilentLogin = true;
                        mAccount = task.getResult();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("mCanSilentLogin: yes")
                                .build());
                    } else {
                        mCanSilentLogin = false;
                        task.getException().printStackTrace();
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                                .subModule(CGNormalReportLog.GOOGLE_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .errorCode(CGError.LoginFailed.getErrCode())
                                .logs("No CanSilentLogin:" + task.getException().toString())
                                .build());
                    }
                }
            });
        }
    }

    /**
     * Does nothing if there is no callback; otherwise it answers exactly once, with an error or
     * with the user's JSON.
     */
    private void handleSignInResult(final CGCallback callback) {
        if (callback == null) {
            return;
        }
        if (mAccount == null) {
            callback.onError(CGError.LoginFailed);
            return;
        }

        Activity activity = ContextConstantUtils.getCurrentActivity();
        // Replaces mAccount with GoogleSignIn's last signed-in account, so the fields below come
        // from that account, not from the task result that was assigned earlier.
        mAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (mAccount == null) {
            mAccount = GoogleSignIn.getLastSignedInAccount(activity);
        }

        if (mAccount != null) {
            String userID = mAccount.getId();
            String displayName = mAccount.getDisplayName();
            String userEmail = mAccount.getEmail();
            Uri photoUrl = mAccount.getPhotoUrl();
            String idToken = mAccount.getIdToken();// requestID生成的记号

            HashMap<String, Object> extraData = new HashMap<>();

            String serverAuthCode = mAccount.getServerAuthCode();
            // An empty or null server auth code is left out, so "auth_code" appears only when one
            // was issued.
            if (!TextUtils.isEmpty(serverAuthCode)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("display name:" + displayName + " authCode: present")
                        .build());
                extraData.put("auth_code", serverAuthCode);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("display name:" + displayName)
                    .build());

            // The photo Uri becomes a string, or null when there is none; the fourth constructor
            // argument is always null here.
            SocialUser user = new SocialUser(userID, (photoUrl != null ? photoUrl.toString() : null), displayName, null, userEmail, idToken);
            // Extra params are attached only when auth_code was added.
            if (extraData.size() > 0) {
                user.setExtraParams(extraData);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logLevel(CGLog.LogLevel.d).methodName("handleSignInResult")
                    .eTag("social-login").eventParams("google")
                    .currentState("success")
                    .logs("Google Plus Login Success user.toJson = " + user.toJson()).build());
            callback.onSuccess(user.toJson());
        } else {
            // The shared CGError constant gets this extra text before it is passed on.
            CGError loginFailedError = CGError.GoogleSignInUserCancel;
            loginFailedError.setExtra("mAccount equal null");
            callback.onError(loginFailedError);
        }
    }

    /**
     * Checks only the suffix, after trimming. For example, "123-abc.apps.googleusercontent.com "
     * passes, while "123-abc" logs the message; neither case stops initialization.
     */
    private void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(message)
                    .build());
        }
    }

    @Override
    public String getPlatformName() {
        // A fixed identifier for this provider.
        return "google";
    }
}
