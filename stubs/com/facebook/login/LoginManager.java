// Plain stand-in for the Facebook SDK's LoginManager (a sign-in and social service, not rebuilt): a login signs in the
// local player (set by a test, or a default one) with the permissions asked, under a new random token; a test's own
// call to FacebookSdk.cancelNextDialog / failNextDialog makes the next login cancel or fail. Answers on the main looper.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    private static final String LOGIN = "login";
    private static final LoginManager instance = new LoginManager();

    private static volatile String playerId = "100000000000001";
    private static volatile String playerName = "Local Player";

    private CallbackManager callbackManager;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the player the next logins sign in. */
    public static void setLocalPlayer(String id, String name) {
        playerId = id;
        playerName = name;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Set<String> asked = new HashSet<>(permissions != null ? permissions : Collections.singleton("public_profile"));
        FacebookCallback<LoginResult> callback = callbackManager != null ? callbackManager.getCallback(LOGIN) : null;
        FacebookSdk.finishDialog(callback, () -> {
            AccessToken previous = AccessToken.getCurrentAccessToken();
            Set<String> granted = new HashSet<>(asked);
            if (previous != null && !previous.isExpired() && previous.getUserId().equals(playerId)) {
                granted.addAll(previous.getPermissions());
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), playerId, granted,
                    new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(playerId, playerName, null));
            return new LoginResult(token, asked, Collections.emptySet());
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
