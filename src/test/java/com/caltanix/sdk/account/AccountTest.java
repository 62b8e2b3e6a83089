/*
 * Drives the SDK's account API as a Unity game would. Each test launches a UnityGame, installs the
 * SDK in Sandbox and calls CGAccountWrapper methods as text lines. It reads the answer of the
 * named callback, then checks that answer's JSON, the requests the passport backend recorded, and
 * SDK statics such as ContextConstantUtils and CGSDKBiSession. The test methods share the SDK's
 * static state, so any method that needs a known login state first ends a leftover login through
 * loggedOut or loggedIn. nextStartsSession reloads CGLoginSession in its own class loader to show
 * what the next process start reads back from storage.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Login, session, account info and logout through CGAccountWrapper, against the passport stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Replaced by each start(); every helper reads it, so start must run before any of them.
     */
    private UnityGame game;

    @Test
    public void expressLoginOpensASessionHandsTheUserOnAndWelcomesHim() throws Exception {
        start();
        loggedOut();
        assertEquals(false, game.call("CGAccountWrapper.isUserLoggedIn"));
        // With no account type and no open session the login fails with UnknownAccountType; the
        // argument 0 on the next line selects the type that getAccountTypeFromInt maps to
        // "express".
        assertEquals(CGError.UnknownAccountType.getErrCode(), errorCode(call("CGAccountWrapper.login", "OnLoginError")));

        JSONObject session = session(call("CGAccountWrapper.login 0", "OnLoginSuccess"));
        String fpid = session.getString("fpid");
        assertEquals("Express", session.getString("account_type"));
        assertFalse(session.getString("session_key").isEmpty());
        // expire_on is in seconds: now in seconds plus 30 days (2,592,000 s), with a 60-second
        // delta for the time between the server stamping it and this check.
        assertEquals(System.currentTimeMillis() / 1000 + 30 * 24 * 3600, session.getLong("expire_on"), 60);
        // requests lists the newest first, so get(0) is the latest express_signin.
        BackendStandIn.Received signin = requests("express_signin").get(0);
        assertEquals("/client_api.php", signin.path);
        // The device's guid goes with the sign-in; the last test clears ANDROID_ID and the
        // passport then answers "Invalid GUID".
        assertFalse(signin.params.get("guid").isEmpty());
        assertEquals(true, game.call("CGAccountWrapper.isUserLoggedIn"));

        // the SDK asks for the account's info after the login, and hands the user on to the BI session
        assertEquals(fpid, message(game.await("OnAccountInfoCallback")).getString("fpid"));
        assertEquals(fpid, requests("get_account_info").get(0).params.get("fpid"));
        assertEquals(fpid, ContextConstantUtils.getUserId());
        // The session id is the failure message, so a mismatch shows its actual value.
        assertTrue(CGSDKBiSession.getSessionId(), CGSDKBiSession.getSessionId().contains(fpid));

        // two seconds later the welcome slides in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupWindow welcome = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(welcome.isShowing());
        // The view id is looked up by its resource name through ResourceUtils.
        TextView text = welcome.getContentView().findViewById(ResourceUtils.getId(game.activity.get(), "fp__account_login_welcome_msg"));
        assertEquals("Welcome, " + fpid, text.getText().toString());
    }

    @Test
    public void accountInfoBindInfoAndAccountTypesOfTheLoggedInAccount() throws Exception {
        start();
        String fpid = loggedIn().getString("fpid");

        // The info is a JSON string in the answer's "message" field, while the bind info on the
        // next call is the answer object itself.
        JSONObject info = message(call("CGAccountWrapper.getAccountInfo", "OnAccountInfoCallback"));
        assertEquals(fpid, info.getString("fpid"));
        assertEquals(0, info.getJSONArray("social_detail").length());

        JSONObject bindInfo = json(call("CGAccountWrapper.getBindSocialInfo", "OnGetBindInfoSuccess"));
        assertEquals(fpid, bindInfo.getString("fpid"));
        assertEquals(0, bindInfo.getJSONArray("social_detail").length());

        assertEquals("express", game.call("CGAccountWrapper.getAccountTypeFromInt 0"));
        assertEquals("googlepgs", game.call("CGAccountWrapper.getAccountTypeFromInt 17"));
        // 22 maps to no account type, so the call returns null rather than a string.
        assertNull(game.call("CGAccountWrapper.getAccountTypeFromInt 22"));
    }

    @Test
    public void theSavedSessionIsReadBackAtTheNextStartAndReopenedThroughTheSessionCheck() throws Exception {
        start();
        JSONObject session = loggedIn();

        // Reads what this run saved, so equal fields prove fpid, key, expiry and type were all
        // persisted.
        CGSessionBase next = nextStartsSession();
        assertEquals(session.getString("fpid"), next.getFpid());
        assertEquals(session.getString("session_key"), next.getSessionKey());
        assertEquals(session.getLong("expire_on"), next.getExpireOn());
        assertEquals(CGAccountType.Express, next.getAccountType());
        assertTrue(next.isActive() && next.isFromCache());

        // a login with an open session checks it with the server and logs in again, without a new sign-in
        int signins = requests("express_signin").size();
        JSONObject again = session(call("CGAccountWrapper.login", "OnLoginSuccess"));
        // Equal strings mean the same fpid, key and expiry came back, so the session check reused
        // the saved session instead of issuing a new key.
        assertEquals(session.toString(), again.toString());
        BackendStandIn.Received check = requests("check_session").get(0);
        // Sign-ins go to /client_api.php; the session check goes to the server API path.
        assertEquals("/server_api.php", check.path);
        assertEquals(session.getString("session_key"), check.params.get("session_key"));
        assertEquals(signins, requests("express_signin").size());
    }

    @Test
    public void logoutEndsTheSessionAndTheDeviceGetsItsAccountBackUntilANewOneIsMade() throws Exception {
        start();
        JSONObject first = loggedIn();

        call("CGAccountWrapper.logout", "OnLogout");
        assertEquals(false, game.call("CGAccountWrapper.isUserLoggedIn"));
        assertNull(CGSDKBiSession.getSessionId());
        assertEquals("", ContextConstantUtils.getUserId());
        // After logout the saved session reads back inactive, so the next start would not reopen
        // it.
        assertFalse(nextStartsSession().isActive());
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), errorCode(call("CGAccountWrapper.getAccountInfo", "OnAccountInfoCallback")));

        // Logging in again on the same device gives back the same fpid under a new session key.
        JSONObject again = session(call("CGAccountWrapper.login 0", "OnLoginSuccess"));
        assertEquals(first.getString("fpid"), again.getString("fpid"));
        assertNotEquals(first.getString("session_key"), again.getString("session_key"));

        call("CGAccountWrapper.logout", "OnLogout");
        // Read before createNewExpressAccount, so get(0) is still the old sign-in's guid; after
        // creation get(0) is the new one and must differ.
        String guid = requests("express_signin").get(0).params.get("guid");
        JSONObject created = session(call("CGAccountWrapper.createNewExpressAccount", "OnLoginSuccess"));
        assertNotEquals(first.getString("fpid"), created.getString("fpid"));
        assertNotEquals(guid, requests("express_signin").get(0).params.get("guid"));
    }

    @Test
    public void theExpressAccountCannotBeBoundOrSwitchedWithoutASocialAccount() throws Exception {
        start();
        String fpid = loggedIn().getString("fpid");

        // The express account (type 0) cannot be bound: bind answers ErrorUnspecific, and both
        // bind-or-login forms answer FailedToBindWithSocialID.
        assertEquals(CGError.ErrorUnspecific.getErrCode(), errorCode(call("CGAccountWrapper.bind 0", "OnBindAccountError")));
        assertEquals(CGError.FailedToBindWithSocialID.getErrCode(), errorCode(call("CGAccountWrapper.bindOrLogin 0", "OnBindOrLoginError")));
        assertEquals(CGError.FailedToBindWithSocialID.getErrCode(),
                errorCode(call("CGAccountWrapper.BindOrLoginWithAgainConfirmLogin 0", "OnBindOrLoginError")));
        JSONObject pgs = json(call("CGAccountWrapper.loginWithPGSPrior", "OnSwitchPGSAccountStatus"));
        // While logged in, the PGS prior login asks the game to show the login UI and to log out
        // first; once logged out, needlogout is false.
        assertEquals(CGSwitchAccountStatus.NEED_SHOW_LOGIN_UI.getId(), pgs.getInt("CGSwitchAccountStatus"));
        assertTrue(pgs.getBoolean("needlogout"));

        // no login waits for a confirmation: confirming does nothing
        int requests = game.backend.getReceived().size();
        game.answers.clear();
        game.call("CGAccountWrapper.AgainConfirmLogin true");
        assertEquals(List.of(), game.answers);
        assertEquals(requests, game.backend.getReceived().size());
        assertEquals(fpid, CGAccount.getInstance().getSession().getFpid());

        call("CGAccountWrapper.logout", "OnLogout");
        assertEquals(CGError.FailedToBindWithSocialID.getErrCode(), errorCode(call("CGAccountWrapper.bindOrLogin 2", "OnBindOrLoginError")));
        assertFalse(json(call("CGAccountWrapper.loginWithPGSPrior", "OnSwitchPGSAccountStatus")).getBoolean("needlogout"));
    }

    @Test
    public void aLoginThatFailsAnswersTheErrorOfTheServerOrOfTheConnection() throws Exception {
        start();
        loggedOut();
        // While /client_api.php fails, the SDK answers FailedToConnectToAccountServer; recover
        // lets the next sign-in reach the passport again.
        game.backend.fail("/client_api.php");
        assertEquals(CGError.FailedToConnectToAccountServer.getErrCode(), errorCode(call("CGAccountWrapper.login 0", "OnLoginError")));
        game.backend.recover("/client_api.php");

        // without an Android id the SDK sends no device id, and the passport refuses the express sign-in
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // The "error" field is itself a JSON string, parsed again to read the passport's code and
        // extra text.
        JSONObject error = new JSONObject(json(call("CGAccountWrapper.login 0", "OnLoginError")).getString("error"));
        assertEquals(1106, error.getInt("errorCode"));
        assertEquals("Invalid GUID", error.getString("extra"));
        assertEquals(false, game.call("CGAccountWrapper.isUserLoggedIn"));
    }

    /** Starts the game, hands the wrappers their callbacks and installs the SDK, as a Unity game does. */
    private void start() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        // Blocks until the install answer arrives, so each test begins with the SDK installed.
        game.await("OnSdkInstallSuccess");
    }

    /** A fresh express login (the test methods share the SDK's statics, so a login of another test ends first). */
    private JSONObject loggedIn() throws Exception {
        // Ends any login left by an earlier test so the returned session comes from a new express
        // login.
        loggedOut();
        return session(call("CGAccountWrapper.login 0", "OnLoginSuccess"));
    }

    private void loggedOut() throws Exception {
        if ((boolean) game.call("CGAccountWrapper.isUserLoggedIn")) {
            call("CGAccountWrapper.logout", "OnLogout");
        }
    }

    /** Calls a wrapper method and waits for its answer. */
    private String call(String line, String answer) throws Exception {
        // Clears earlier answers from game.answers before the call, so await looks only at answers
        // that arrive after it.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** The requests of one passport service, the latest first. */
    private List<BackendStandIn.Received> requests(String service) {
        // Keeps requests whose service_name parameter matches; reversing the recorded order puts
        // the latest first, as callers' get(0) expects.
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> service.equals(r.params.get("service_name"))).collect(Collectors.toList());
        java.util.Collections.reverse(requests);
        return requests;
    }

    /**
     * The session the next start of the game reads: CGLoginSession loaded anew (its static part reads what this run
     * saved), in a class loader of its own, as a new process would load it.
     */
    static CGSessionBase nextStartsSession() throws Exception {
        // CGSessionBase and everything else still come from this loader, so the reloaded object
        // can be cast to the type the test knows.
        ClassLoader sdk = CGLoginSession.class.getClassLoader();
        ClassLoader nextStart = new ClassLoader(sdk) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only CGLoginSession and classes whose names begin with its name (its nested
                // classes) are defined anew; all other classes are shared with this run.
                if (!name.startsWith(CGLoginSession.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Under the class-loading lock, a class already defined here is returned instead
                // of being defined twice, which defineClass would refuse.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // The same .class bytes are defined in this loader, giving a separate class
                    // whose statics start uninitialized.
                    try (InputStream in = sdk.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // forName with initialize=true runs the reloaded class's static initialization, so
        // getInstance returns what a fresh process would read from saved storage.
        return (CGSessionBase) Class.forName(CGLoginSession.class.getName(), true, nextStart).getMethod("getInstance").invoke(null);
    }

    static JSONObject json(String answer) throws Exception {
        // Drops everything up to the first '[' and a trailing ']'; for example name[{"a":1}]
        // becomes {"a":1}.
        return new JSONObject(answer.replaceAll("^[^\\[]*\\[|\\]$", ""));
    }

    /**
     * The session arrives as a JSON string inside the answer and is parsed a second time.
     */
    public static JSONObject session(String answer) throws Exception {
        return new JSONObject(json(answer).getString("session"));
    }

    static JSONObject message(String answer) throws Exception {
        return new JSONObject(json(answer).getString("message"));
    }

    /**
     * Parses the nested "error" string and returns its errorCode.
     */
    static int errorCode(String answer) throws Exception {
        return new JSONObject(json(answer).getString("error")).getInt("errorCode");
    }
}
