package com.caltanix.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.host.UnityGame;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Login, bind and bind-or-login with Facebook and Google through CGAccountWrapper and the social module, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {
    /**
     * JUnit makes a new instance per test, so this is null until start() runs; close() needs it
     * set.
     */
    private UnityGame game;

    @Test
    public void facebookAndGoogleLoginsSignInWithThePlatformsTokenAndComeBackToTheirAccount() throws Exception {
        start();
        // Two players are set up, one per platform, and each login below signs in as the one its
        // type selects.
        newGooglePlayer("110000000000000000042", "Ann G", "ann@example.com");
        LoginManager.setLocalPlayer("100000000000042", "Ann Fb");

        // Login type 2 signs in with Facebook, as the account_type below shows.
        JSONObject session = session(call("CGAccountWrapper.login 2", "OnLoginSuccess"));
        assertEquals("Facebook", session.getString("account_type"));
        assertEquals("100000000000042", session.getString("sns_id"));
        assertEquals("Ann Fb", session.getString("sns_name"));
        String fpid = session.getString("fpid");
        String token = AccessToken.getCurrentAccessToken().getToken();
        // get(0) is the latest login_with_sns request because requests() reverses the recorded
        // order.
        BackendStandIn.Received signin = requests("login_with_sns").get(0);
        // The platform id is the social type and the Facebook user id joined by a colon.
        assertEquals("fb:100000000000042", signin.params.get("platform_id"));
        assertEquals(token, signin.params.get("access_token"));
        assertEquals("fb", signin.params.get("social_type"));
        // No account was logged in, so this first sign-in request carries no fpid.
        assertNull(signin.params.get("fpid"));
        // the account's info after the login names the bound platform
        JSONObject detail = message(game.await("OnAccountInfoCallback")).getJSONArray("social_detail").getJSONObject(0);
        assertEquals("fb", detail.getString("type"));
        assertEquals("Ann Fb", detail.getString("nick_name"));
        JSONObject bindInfo = json(call("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess"));
        assertEquals(fpid, bindInfo.getString("fpid"));
        // getBindSocialInfo nests each platform under its type key, here fb, unlike the flat type
        // field of the account info above.
        assertEquals("100000000000042", bindInfo.getJSONArray("social_detail").getJSONObject(0).getJSONObject("fb").getString("social_id"));

        // the logout signs out of Facebook too; the next login is a new sign-in into the same account
        call("CGAccountWrapper.logout", "OnLogout");
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(fpid, session(call("CGAccountWrapper.login 2", "OnLoginSuccess")).getString("fpid"));
        // The new sign-in got a fresh Facebook token, so its request differs from the first one's.
        assertNotEquals(token, requests("login_with_sns").get(0).params.get("access_token"));

        call("CGAccountWrapper.logout", "OnLogout");
        JSONObject google = session(call("CGAccountWrapper.login 10", "OnLoginSuccess"));
        assertEquals("Google", google.getString("account_type"));
        assertEquals("110000000000000000042", google.getString("sns_id"));
        assertEquals("ann@example.com", google.getString("email"));
        // The Google player gets an account of its own, apart from the Facebook one, because
        // neither was bound to the other.
        assertNotEquals(fpid, google.getString("fpid"));
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        BackendStandIn.Received googleSignin = requests("login_with_sns").get(0);
        assertEquals("google:110000000000000000042", googleSignin.params.get("platform_id"));
        // The passport gets the ID token and the server auth code of the signed-in Google account,
        // plus its email.
        assertEquals(account.getIdToken(), googleSignin.params.get("access_token"));
        assertEquals(account.getServerAuthCode(), googleSignin.params.get("auth_code"));
        assertEquals("ann@example.com", googleSignin.params.get("platform_email"));
    }

    @Test
    public void bindAddsThePlatformToTheAccountUnlessAnotherAccountHasIt() throws Exception {
        start();
        newGooglePlayer("110000000000000000077", "Bo G", "bo@example.com");
        LoginManager.setLocalPlayer("100000000000077", "Bo Fb");
        // owner is the Facebook player's own account, made here so that the Facebook bind further
        // down finds the id taken.
        String owner = session(call("CGAccountWrapper.login 2", "OnLoginSuccess")).getString("fpid");
        call("CGAccountWrapper.logout", "OnLogout");

        // an express account binds Google and keeps its fpid
        String fpid = session(call("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        JSONObject bound = session(call("CGAccountWrapper.bind 10", "OnBindAccountSuccess"));
        assertEquals(fpid, bound.getString("fpid"));
        assertEquals("Google", bound.getString("account_type"));
        // A bind goes out as a login_with_sns request that carries the current fpid, unlike the
        // first-time sign-ins in the test above.
        assertEquals(fpid, requests("login_with_sns").get(0).params.get("fpid"));
        JSONArray detail = json(call("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess")).getJSONArray("social_detail");
        assertEquals("110000000000000000077", detail.getJSONObject(0).getJSONObject("google").getString("social_id"));

        // the Facebook player has an account of his own: the bind fails and names it; the session stays
        JSONObject error = new JSONObject(json(call("CGAccountWrapper.bind 2", "OnBindAccountError")).getString("error"));
        assertEquals(CGError.FacebookAccountBoundToOther.getErrCode(), error.getInt("errorCode"));
        JSONObject extra = new JSONObject(error.getString("extra"));
        assertEquals("fb:100000000000077", extra.getString("platform_id"));
        assertEquals(owner, extra.getString("bound_id"));
        assertEquals(fpid, CGAccount.getInstance().getSession().getFpid());
        // Still one bound platform: the failed Facebook bind added nothing.
        assertEquals(1, json(call("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess")).getJSONArray("social_detail").length());

        // bind-or-login with him switches to his account
        JSONObject switched = json(call("CGAccountWrapper.bindOrLogin 2", "OnBindOrLoginSuccess"));
        // isbind false means bindOrLogin logged in to the account that owns the platform instead
        // of binding it.
        assertFalse(switched.getBoolean("isbind"));
        assertEquals(owner, new JSONObject(switched.getString("session")).getString("fpid"));

        // a new Facebook player is bound by bind-or-login to the account logged in
        call("CGAccountWrapper.logout", "OnLogout");
        // The express account now answers a Google login, since Google was bound to it above.
        assertEquals(fpid, session(call("CGAccountWrapper.login 10", "OnLoginSuccess")).getString("fpid"));
        LoginManager.setLocalPlayer("100000000000078", "Cy Fb");
        // Cy Fb has no account yet, so bindOrLogin binds him to the logged-in account and keeps
        // its fpid.
        JSONObject bindOrLogin = json(call("CGAccountWrapper.bindOrLogin 2", "OnBindOrLoginSuccess"));
        assertTrue(bindOrLogin.getBoolean("isbind"));
        assertEquals(fpid, new JSONObject(bindOrLogin.getString("session")).getString("fpid"));
        JSONArray both = json(call("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess")).getJSONArray("social_detail");
        // Each social_detail entry is an object with one key, the platform type, and the entries
        // keep bind order: google first, fb second.
        assertEquals(List.of("google", "fb"), List.of(both.getJSONObject(0).keys().next(), both.getJSONObject(1).keys().next()));

        // another Facebook player cannot be bound to an account that has one
        call("CGAccountWrapper.logout", "OnLogout");
        session(call("CGAccountWrapper.login 10", "OnLoginSuccess"));
        LoginManager.setLocalPlayer("100000000000079", "Di Fb");
        // This account already has a Facebook id bound, so binding a second one fails with
        // AccountBound rather than the bound-to-other error.
        assertEquals(CGError.AccountBound.getErrCode(), errorCode(call("CGAccountWrapper.bind 2", "OnBindAccountError")));
    }

    @Test
    public void aCancelledOrFailedSignInAnswersItsErrorAndGoogleShowsItsScreenWhenItCannotSignInSilently() throws Exception {
        start();
        // not signed in to Facebook on the device: a login shows Facebook's dialog
        session(call("CGAccountWrapper.login 2", "OnLoginSuccess"));
        call("CGAccountWrapper.logout", "OnLogout");
        FacebookSdk.cancelNextDialog();
        // A cancelled dialog is answered with FacebookUserCanceledAction; failNextDialog below
        // gives FacebookException.
        assertEquals(CGError.FacebookUserCanceledAction.getErrCode(), errorCode(call("CGAccountWrapper.login 2", "OnLoginError")));
        FacebookSdk.failNextDialog("network down");
        assertEquals(CGError.FacebookException.getErrCode(), errorCode(call("CGAccountWrapper.login 2", "OnLoginError")));
        assertFalse((boolean) game.call("CGAccountWrapper.isUserLoggedIn"));

        // signed out of Google and no silent sign-in: the login starts Google's sign-in screen and ends with its result
        newGooglePlayer("110000000000000000099", "Cy G", "cy@example.com");
        // With silent sign-in off, the Google login has to start the sign-in screen for a result.
        GoogleSignIn.setSilentSignInAvailable(false);
        // Answers are cleared by hand because the screen's result must be delivered before waiting
        // for the login answer, which call() cannot do.
        game.answers.clear();
        game.call("CGAccountWrapper.login 10");
        ShadowActivity activity = shadowOf(game.activity.get());
        ShadowActivity.IntentForResult screen = awaitStarted(activity);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.intent.getAction());
        // The sign-in screen is asked for with request code 9002; receiveResult below answers that
        // same intent.
        assertEquals(9002, screen.requestCode);
        // A cancelled result with no data ends the login with GoogleSignInUserCancel.
        activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(CGError.GoogleSignInUserCancel.getErrCode(), errorCode(game.await("OnLoginError")));

        game.answers.clear();
        game.call("CGAccountWrapper.login 10");
        screen = awaitStarted(activity);
        // RESULT_OK, even with an empty Intent, completes the login as the local player set above,
        // as the sns_id below shows.
        activity.receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
        assertEquals("110000000000000000099", session(game.await("OnLoginSuccess")).getString("sns_id"));
        GoogleSignIn.setSilentSignInAvailable(true);

        // Play Games is not in the program: no silent Play Games sign-in, the game shows its login UI
        assertEquals(false, game.call("CGAccountWrapper.canGoogleSilentLogin"));
        JSONObject pgs = json(call("CGAccountWrapper.loginWithPGSPrior", "OnSwitchPGSAccountStatus"));
        assertEquals(0, pgs.getInt("CGSwitchAccountStatus"));
        assertTrue(pgs.getBoolean("needlogout"));
    }

    /** The game closes (its activity is destroyed), so that the next test's game activity is the SDK's current one. */
    @After
    public void close() {
        game.activity.pause().stop().destroy();
    }

    /** Starts the game, hands the wrappers their callbacks and installs the SDK, as a Unity game does. */
    private void start() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        // Waits for install success, so every later wrapper call runs on an installed SDK.
        game.await("OnSdkInstallSuccess");
        // The SDK may still report a login here, so it is logged out and every test starts from no
        // session.
        if ((boolean) game.call("CGAccountWrapper.isUserLoggedIn")) {
            call("CGAccountWrapper.logout", "OnLogout");
        }
    }

    /** The player signs in with Google and out again: the next Google sign-in is this player's. */
    private void newGooglePlayer(String id, String name, String email) throws Exception {
        session(call("CGAccountWrapper.login 10", "OnLoginSuccess"));
        game.await("OnAccountInfoCallback");
        call("CGAccountWrapper.logout", "OnLogout");
        GoogleSignIn.setLocalPlayer(id, name, email);
    }

    /**
     * Polls through game.await, with a limit of 15000, until an activity has been started for a
     * result, and fails the test if none is. The one-element array carries the intent out of the
     * lambda, which cannot assign a local variable.
     */
    private ShadowActivity.IntentForResult awaitStarted(ShadowActivity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue("nothing was started", game.await(() -> (started[0] = activity.getNextStartedActivityForResult()) != null, 15000));
        return started[0];
    }

    /** Calls a wrapper method and waits for its answer. */
    private String call(String line, String answer) throws Exception {
        // Clearing first makes the awaited answer this call's, not an earlier one with the same
        // name.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** The requests of one passport service, the latest first. */
    private List<BackendStandIn.Received> requests(String service) {
        // The filter keeps requests whose service_name matches, and the reverse puts the newest at
        // index 0.
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> service.equals(r.params.get("service_name"))).collect(Collectors.toList());
        Collections.reverse(requests);
        return requests;
    }

    static JSONObject json(String answer) throws Exception {
        // For an answer such as OnLoginSuccess[{...}], the regex removes everything up to and
        // including the first [ and a final ], leaving the JSON object; an answer with no [ loses
        // only a trailing ].
        return new JSONObject(answer.replaceAll("^[^\\[]*\\[|\\]$", ""));
    }

    static JSONObject session(String answer) throws Exception {
        // The session entry is itself a JSON string, so it is parsed a second time.
        return new JSONObject(json(answer).getString("session"));
    }

    static JSONObject message(String answer) throws Exception {
        return new JSONObject(json(answer).getString("message"));
    }

    static int errorCode(String answer) throws Exception {
        // The error entry is a JSON string holding errorCode, which the tests compare with the
        // CGError codes.
        return new JSONObject(json(answer).getString("error")).getInt("errorCode");
    }
}
