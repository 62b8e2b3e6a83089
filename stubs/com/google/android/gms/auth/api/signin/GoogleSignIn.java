// Plain stand-in for Google Play services' GoogleSignIn (a sign-in service, not rebuilt): the device holds the local
// player's Google account (set by a test, or a default one) and has already let this game sign it in silently, unless a
// test's own call says otherwise; each sign-in makes a new random id token. The interactive sign-in screen is the
// activity of GoogleSignInClient.getSignInIntent(): whoever runs it hands its result to the game's onActivityResult
// (no data: the user backed out), and getSignedInAccountFromIntent then ends that sign-in. A test's own call to
// cancelNext / failNext makes the next sign-in (silent and interactive) fail.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.UUID;

public final class GoogleSignIn {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    private static volatile String playerId = "110000000000000000001";
    private static volatile String playerName = "Local Player";
    private static volatile String playerEmail = "local.player@example.com";
    private static volatile boolean silentSignIn = true;
    private static volatile int failNext;
    private static volatile GoogleSignInAccount lastSignedIn;
    private static volatile GoogleSignInOptions clientOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {
    }

    /** Test hook: the Google account of the player on this device. */
    public static void setLocalPlayer(String id, String name, String email) {
        playerId = id;
        playerName = name;
        playerEmail = email;
    }

    /** Test hook: whether the game may sign the player in without showing the sign-in screen. */
    public static void setSilentSignInAvailable(boolean available) {
        silentSignIn = available;
    }

    /** Test hook: the next sign-in needs the screen, where the user cancels it. */
    public static void cancelNext() {
        failNext = SIGN_IN_CANCELLED;
    }

    /** Test hook: the next sign-in fails with this status code (e.g. 7, a network error). */
    public static void failNext(int statusCode) {
        failNext = statusCode;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        clientOptions = options;
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int failure = failNext;
        failNext = 0;
        if (data == null || failure == SIGN_IN_CANCELLED) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "Sign in action cancelled"));
        }
        if (failure != 0) {
            return new Task<>(null, new ApiException(failure, "Sign in failed"));
        }
        return new Task<>(signIn(clientOptions), null);
    }

    static Task<GoogleSignInAccount> silentSignIn(GoogleSignInOptions options) {
        if (failNext == SIGN_IN_CANCELLED || (!silentSignIn && lastSignedIn == null)) {
            return new Task<>(null, new ApiException(SIGN_IN_REQUIRED, "Sign in required"));
        }
        if (failNext != 0) {
            return new Task<>(null, new ApiException(failNext, "Sign in failed"));
        }
        return new Task<>(signIn(options), null);
    }

    static void signOut() {
        lastSignedIn = null;
    }

    private static GoogleSignInAccount signIn(GoogleSignInOptions options) {
        String code = options.getServerClientId() != null ? UUID.randomUUID().toString() : null;
        String idToken = options.getIdTokenClientId() != null ? UUID.randomUUID().toString().replace("-", "") : null;
        lastSignedIn = new GoogleSignInAccount(playerId, playerName, playerEmail, null, idToken, code, options.getScopeArray());
        return lastSignedIn;
    }
}
