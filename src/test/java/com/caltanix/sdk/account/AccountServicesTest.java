/*
 * Drives the account services the way a game does, through text calls on a launched UnityGame, and
 * checks both the callbacks the game hears and the requests the backend records. Each test first
 * installs the SDK with start() and logs in. It then walks one scenario: applying for and
 * canceling an account removal, setting the age and mailing a guardian, or authorizing a VIP mall
 * user from a deep-link session. Every helper clears game.answers before its action, so that await
 * finds that action's answer rather than an older one. The removal helpers return the delegate's
 * arguments from game.lastArguments, where these assertions read the status at index 1 and the
 * error at index 3.
 */
package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.caltanix.backend.AccountWebEndpoints;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.vipmall.CGVipMallManager;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The account's services besides the login: account removal (CGRemoveAccountManager, which the game calls as an
 * AndroidJavaObject with an AndroidJavaProxy for its delegate), the player's age and the guardian's consent, and the
 * VIP mall's authorization, against the passport and VIP mall stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {
    /**
     * Prefix of the removal delegate's callback names as the game records them; awaitRemoval joins
     * it with a name, giving for example "CGRemoveAccountDelegate.onRemoveAccountCallback".
     */
    private static final String REMOVAL = "CGRemoveAccountDelegate.";
    /**
     * Replaced by each test's start(); every helper reads its answers, lastArguments and backend,
     * so they must run after start().
     */
    private UnityGame game;

    @Test
    public void aRemovalIsAppliedShownInTheAccountInfoAndCanceled() throws Exception {
        start();
        String fpid = loggedIn();
        // The delegate is set before any removal call, so that the removal callbacks awaited below
        // are delivered to the game; a freshly logged in account then reports Normal.
        game.call("CGRemoveAccountManager.getInstance.setRemoveAccountDelegate");
        assertEquals(CGAccountRemoveGeneralStatus.Normal, removal("requestAccountRemovalStatus", "onRequestAccountRemovalStatusCallback")[1]);

        // the player verifies who he is (an express account needs nothing more) and applies with a contact email
        CGRemovalAccountVerifyData express = new CGRemovalAccountVerifyData();
        express.setAccountType(CGAccountType.Express);
        express.setRegion("global");
        // Cleared by hand because verifyUserIdentity is called on the manager directly rather than
        // through a helper that clears, and awaitRemoval itself never clears.
        game.answers.clear();
        CGRemoveAccountManager.getInstance().verifyUserIdentity(express);
        Object[] verified = awaitRemoval("onVerifyUserIdentityCallback");
        // The returned info is reused for every removeAccount call below; applyError and setEmail
        // change only its email.
        CGBaseRemovalAccountInfo info = (CGBaseRemovalAccountInfo) verified[0];
        assertEquals(fpid, info.getFpid());
        // An empty email and an address without @ are each refused with their own error code,
        // before any request is sent.
        assertEquals(CGAccountError.EmailIsNull().getErrCode(), applyError(info, ""));
        assertEquals(CGAccountError.EmailFormatIncorrect().getErrCode(), applyError(info, "player-at-example.com"));
        info.setEmail("player@example.com");
        // The delegate's arguments are the fpid at index 0, the new status at index 1 and the
        // error at index 3, which is null on success.
        Object[] applied = removal(() -> CGRemoveAccountManager.getInstance().removeAccount(info), "onRemoveAccountCallback");
        assertEquals(fpid, applied[0]);
        assertEquals(CGAccountRemoveGeneralStatus.Removing, applied[1]);
        assertEquals(null, applied[3]);
        // passport returns requests newest first, so get(0) is the latest removeUser request, and
        // it carries the fpid and the contact email.
        BackendStandIn.Received removeUser = passport("removeUser").get(0);
        assertEquals(fpid, removeUser.params.get("fpid"));
        assertEquals("player@example.com", removeUser.params.get("email"));

        // the account info tells the removal, with its dates; a second application is refused before any request
        JSONObject deleteInfo = AccountTest.message(call("CGAccountWrapper.getAccountInfo", "OnAccountInfoCallback")).getJSONObject("delete_info");
        assertEquals(1, deleteInfo.getInt("code_general"));
        assertEquals("30", deleteInfo.getString("surplus_time"));
        assertFalse(deleteInfo.getString("delete_time").isEmpty());
        // The same info applied again is refused with IncorrectDeletionProcess; the removeUser
        // count staying at one shows that the refusal happens before any request.
        assertEquals(CGAccountError.IncorrectDeletionProcess().getErrCode(),
                ((CGError) removal(() -> CGRemoveAccountManager.getInstance().removeAccount(info), "onRemoveAccountCallback")[3]).getErrCode());
        assertEquals(1, passport("removeUser").size());

        // logged out, nothing is applied; at the next login the game hears of the removal at once; the China
        // edition's revoke dialog isn't there
        call("CGAccountWrapper.logout", "OnLogout");
        // Applying with a well-formed email after logout fails only on the login state.
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), applyError(info, "player@example.com"));
        game.answers.clear();
        // Sent without call(), because the answer awaited here is the removal delegate's status
        // callback rather than a login answer.
        game.call("CGAccountWrapper.login 0");
        assertEquals(CGAccountRemoveGeneralStatus.Removing, awaitRemoval("onRequestAccountRemovalStatusCallback")[1]);
        game.answers.clear();
        game.call("CGRemovalAccountDialogUtils.showRevokeAccountView false");
        // With IS_CHINA false, the revoke view answers through the delegate with a not-implemented
        // error and shows nothing.
        assertEquals(CGError.CGMethodNotImplemented.getErrCode(), ((CGError) awaitRemoval("onRevokeAccountRemovalCallback")[3]).getErrCode());

        // the China edition's revoke dialog (is_china in a game's options sets IS_CHINA at install; set here, as this
        // game is global) shows the removal's dates; the player keeps the removal
        ContextConstantUtils.IS_CHINA = true;
        try {
            game.answers.clear();
            game.call("CGRemovalAccountDialogUtils.showRevokeAccountView false");
            // Idling the main looper runs the posted work that shows the dialog, so that
            // getLatestDialog finds it.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView warning = dialog.findViewById(ResourceUtils.getId(dialog.getContext(), "warning_tx"));
            // The warning text doubles as the assertion message, so a failure prints what the
            // dialog actually showed.
            assertTrue(warning.getText().toString(), warning.getText().toString().contains(deleteInfo.getString("delete_time")));
            game.tap("继续注销");
            // Tapping that button reports a user-cancel error to the delegate and closes the
            // dialog, while the removal stays pending.
            assertEquals(CGAccountError.CGUserCancels().getErrCode(), ((CGError) awaitRemoval("onRevokeAccountRemovalCallback")[3]).getErrCode());
            assertFalse(dialog.isShowing());
        } finally {
            ContextConstantUtils.IS_CHINA = false;
        }

        // the player cancels it: the account is as before, and there's nothing left to cancel
        Object[] revoked = removal("revokeAccountRemoval", "onRevokeAccountRemovalCallback");
        assertEquals(CGAccountRemoveGeneralStatus.Normal, revoked[1]);
        assertEquals(null, revoked[3]);
        assertEquals(fpid, passport("cancelRemove").get(0).params.get("fpid"));
        assertEquals(0, AccountTest.message(call("CGAccountWrapper.getAccountInfo", "OnAccountInfoCallback")).getJSONObject("delete_info").getInt("code_general"));
        // A second revoke finds no pending removal and fails with CurrentAccountStatus; the
        // cancelRemove count staying at one shows that no request went out.
        assertEquals(CGAccountError.CurrentAccountStatus().getErrCode(), ((CGError) removal("revokeAccountRemoval", "onRevokeAccountRemovalCallback")[3]).getErrCode());
        assertEquals(1, passport("cancelRemove").size());
    }

    @Test
    public void theAgeIsSetOnceAndAChildsGuardianIsAskedForConsent() throws Exception {
        start();
        loggedIn();
        call("CGAccountWrapper.logout", "OnLogout");
        // The age checks run on a newly created express account, whose fpid every report below
        // must carry.
        String child = AccountTest.session(call("CGAccountWrapper.createNewExpressAccount", "OnLoginSuccess")).getString("fpid");
        // Awaited so that the account info following the login isn't taken as the next call's
        // answer.
        game.await("OnAccountInfoCallback");

        // Malformed JSON and an ageTag of 0 are both invalid, and neither reaches the backend, as
        // the empty reporting_age list shows.
        assertEquals(CGAccountError.CGErrorInvalidAgeTag().getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.setAgeInfo {age: twelve", "OnSetAgeInfoCallback")));
        assertEquals(CGAccountError.CGErrorInvalidAgeTag().getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.setAgeInfo {\"ageTag\": 0}", "OnSetAgeInfoCallback")));
        assertEquals(0, passport("reporting_age").size());
        // ageTag 1 is reported as age "1"; once an age is set, a second tag such as 3 is refused
        // without a new request.
        assertFalse(AccountTest.json(call("CGAccountWrapper.setAgeInfo {\"ageTag\": 1}", "OnSetAgeInfoCallback")).has("error"));
        BackendStandIn.Received reported = passport("reporting_age").get(0);
        assertEquals(child, reported.params.get("fpid"));
        assertEquals("1", reported.params.get("age"));
        assertEquals(CGAccountError.CGErrorSetAgeTagAlreadySet().getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.setAgeInfo {\"ageTag\": 3}", "OnSetAgeInfoCallback")));

        // a child without consent: the guardian gets the mail
        assertEquals(CGError.WrongEmail.getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.sendAccreditEmail parent.example.com", "OnSendAccreditEmailCallback")));
        // The mail request carries the child's fpid, the guardian_email and language_code "en".
        assertFalse(AccountTest.json(call("CGAccountWrapper.sendAccreditEmail parent@example.com", "OnSendAccreditEmailCallback")).has("error"));
        BackendStandIn.Received mail = passport("send_accredit_email").get(0);
        assertEquals(child, mail.params.get("fpid"));
        assertEquals("parent@example.com", mail.params.get("guardian_email"));
        assertEquals("en", mail.params.get("language_code"));

        // logged out, nothing is sent; at the next login the account info brings the age back
        call("CGAccountWrapper.logout", "OnLogout");
        assertEquals(CGError.UserNotLoggedIn.getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.sendAccreditEmail parent@example.com", "OnSendAccreditEmailCallback")));
        // After this login, the account info's compliance block reports age_phase 1 and
        // consent_status 0, and the age still can't be changed.
        call("CGAccountWrapper.login 0", "OnLoginSuccess");
        JSONObject compliance = AccountTest.message(game.await("OnAccountInfoCallback")).getJSONObject("compliance");
        assertEquals(1, compliance.getInt("age_phase"));
        assertEquals(0, compliance.getInt("consent_status"));
        assertEquals(CGAccountError.CGErrorSetAgeTagAlreadySet().getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.setAgeInfo {\"ageTag\": 3}", "OnSetAgeInfoCallback")));
        assertEquals(1, passport("reporting_age").size());

        // an adult's age needs no consent: no mail
        call("CGAccountWrapper.logout", "OnLogout");
        // Another new express account set to ageTag 3 is refused the guardian mail, so
        // send_accredit_email stays at one request.
        call("CGAccountWrapper.createNewExpressAccount", "OnLoginSuccess");
        game.await("OnAccountInfoCallback");
        assertFalse(AccountTest.json(call("CGAccountWrapper.setAgeInfo {\"ageTag\": 3}", "OnSetAgeInfoCallback")).has("error"));
        assertEquals(CGAccountError.CGErrorSendParentsAuthEmailNotAllowed().getErrCode(),
                AccountTest.errorCode(call("CGAccountWrapper.sendAccreditEmail parent@example.com", "OnSendAccreditEmailCallback")));
        assertEquals(1, passport("send_accredit_email").size());
    }

    @Test
    public void theVipMallAuthorizesTheGameUserOfItsSessionOnce() throws Exception {
        start();
        loggedIn();
        // Before any VIP mall session has been handed over, authorizing fails with code 1355.
        assertEquals(1355, AccountTest.errorCode(call("CGAccountWrapper.authorizeVipMallUser {\"userId\": \"hero-7\"}", "OnAuthorizeVipMallUserCallback")));

        // the VIP mall's deep link hands the SDK its session (through Adjust's deep link, the marketing module's part)
        String session = AccountWebEndpoints.vipMallSession();
        // Cleared by hand because the payload below is set on the manager directly, not through
        // call().
        game.answers.clear();
        // The session goes in wrapped as {"session": ...} JSON, and the game is then asked for the
        // authorization through OnNeedVIPMAllAuthorization.
        CGVipMallManager.getInstance().setVipMallPayload(new JSONObject().put("session", session).toString());
        game.await("OnNeedVIPMAllAuthorization");

        // Without a userId the call is a params error.
        assertEquals(CGError.CGParamsError.getErrCode(), AccountTest.errorCode(call("CGAccountWrapper.authorizeVipMallUser {}", "OnAuthorizeVipMallUserCallback")));
        // Success stores hero-7 as the session's user and sends set_session_info with the session,
        // game_id 1001 and country_code US.
        assertFalse(AccountTest.json(call("CGAccountWrapper.authorizeVipMallUser {\"userId\": \"hero-7\"}", "OnAuthorizeVipMallUserCallback")).has("error"));
        assertEquals("hero-7", AccountWebEndpoints.vipMallUser(session));
        BackendStandIn.Received authorized = received("/api/vipmall/set_session_info").get(0);
        assertEquals(session, authorized.params.get("session"));
        assertEquals("1001", authorized.params.get("game_id"));
        assertEquals("US", authorized.params.get("country_code"));

        // the session is used: the VIP mall refuses it again
        assertEquals(1128, AccountTest.errorCode(call("CGAccountWrapper.authorizeVipMallUser {\"userId\": \"hero-8\"}", "OnAuthorizeVipMallUserCallback")));
        assertEquals("hero-7", AccountWebEndpoints.vipMallUser(session));
    }

    private void start() throws Exception {
        game = new UnityGame().launch();
        // Both delegates are set before the install, whose success answer is then awaited.
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
    }

    /** A fresh login of the device's express account (the methods share the SDK's statics). */
    private String loggedIn() throws Exception {
        // A session may remain in the SDK's statics from an earlier test, so it is ended first.
        if ((boolean) game.call("CGAccountWrapper.isUserLoggedIn")) {
            call("CGAccountWrapper.logout", "OnLogout");
        }
        // The fpid comes from the login answer's session; the account info that follows is awaited
        // so that it can't stand in for a later call's answer.
        String fpid = AccountTest.session(call("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");
        game.await("OnAccountInfoCallback");
        return fpid;
    }

    private String call(String line, String answer) throws Exception {
        // Clearing first makes await return this call's answer and not one left from earlier.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** Calls a method of CGRemoveAccountManager as the game does and returns what its delegate was called with. */
    private Object[] removal(String method, String callback) throws Exception {
        // The method is reached through the manager's singleton, as in
        // "CGRemoveAccountManager.getInstance.revokeAccountRemoval".
        return removal(() -> game.call("CGRemoveAccountManager.getInstance." + method), callback);
    }

    /**
     * The caller's action can be any call that makes the delegate answer; answers are cleared
     * before it runs.
     */
    private Object[] removal(ThrowingRunnable call, String callback) throws Exception {
        game.answers.clear();
        call.run();
        return awaitRemoval(callback);
    }

    /**
     * Never clears answers; every caller clears them before the action that triggers the callback.
     */
    private Object[] awaitRemoval(String callback) {
        game.await(REMOVAL + callback);
        return game.lastArguments.get(REMOVAL + callback);
    }

    /** The error code of applying for the removal with this email. */
    private int applyError(CGBaseRemovalAccountInfo info, String email) throws Exception {
        // Mutates the caller's info, so the email stays set after the call.
        info.setEmail(email);
        return ((CGError) removal(() -> CGRemoveAccountManager.getInstance().removeAccount(info), "onRemoveAccountCallback")[3]).getErrCode();
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to removal.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** The requests of one passport service, the latest first. */
    private List<BackendStandIn.Received> passport(String service) {
        // Passport requests are matched by their service_name parameter, and arrival order is then
        // reversed.
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> service.equals(r.params.get("service_name"))).collect(Collectors.toList());
        Collections.reverse(requests);
        return requests;
    }

    private List<BackendStandIn.Received> received(String path) {
        // Unlike passport, keeps arrival order, so get(0) is the oldest request to the path.
        return game.backend.getReceived().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }
}
