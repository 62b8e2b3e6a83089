/*
 * Walks the email, mobile and CGID account flows through CGAccountWrapper text calls on a launched
 * UnityGame, checking the callbacks, the error codes they carry and the requests the backend
 * records. Each test calls start() to install the SDK, then sets the login state with loggedOut()
 * or freshExpressAccount(), because a session can remain in the SDK from earlier tests. SMS codes
 * are read back from PassportEndpoints after each send, and PassportEndpoints.passTime moves its
 * clock forward to expire them. requests() and received() filter the recorded requests by service
 * name or by path, newest first.
 */
package com.caltanix.sdk.account;

import static com.caltanix.sdk.account.AccountTest.errorCode;
import static com.caltanix.sdk.account.AccountTest.json;
import static com.caltanix.sdk.account.AccountTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.backend.PassportEndpoints;
import com.caltanix.sdk.account.adapter.CountryCallingCodeAdapter;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.host.UnityGame;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Email, mobile and CGID sign-up, sign-in, bind and password reset through CGAccountWrapper, against the passport
 * stand-in; the SMS codes are read from the stand-in as the player reads his phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSignUpTest {
    /**
     * Set by start(); the helpers use its answers, activity and backend.
     */
    private UnityGame game;

    @Test
    public void anEmailAccountIsMadeSignedIntoAndItsPasswordReset() throws Exception {
        start();
        loggedOut();
        // The count is taken first, so the two rejected registrations can be shown to send
        // nothing: the empty email fails with 1145 and the five-character password 12345 with
        // 1112.
        int signups = requests("signup").size();
        assertEquals(1145, errorCode(call("CGAccountWrapper.registerWithEmail \"\" secret1", "OnLoginError")));
        assertEquals(1112, errorCode(call("CGAccountWrapper.registerWithEmail ann@example.com 12345", "OnLoginError")));
        assertEquals(signups, requests("signup").size());

        // A registration logs in as an Email account; its signup request carries the password and,
        // unlike a bind, no fpid.
        JSONObject made = session(call("CGAccountWrapper.registerWithEmail ann@example.com secret1", "OnLoginSuccess"));
        assertEquals("Email", made.getString("account_type"));
        assertEquals("ann@example.com", made.getString("email"));
        BackendStandIn.Received signup = requests("signup").get(0);
        assertEquals("secret1", signup.params.get("password"));
        assertNull(signup.params.get("fpid"));

        // a logged in player registers nothing (the login's account info has come first)
        game.await("OnAccountInfoCallback");
        game.answers.clear();
        game.call("CGAccountWrapper.registerWithEmail bob@example.com secret1");
        // Idling lets any posted answer arrive; the empty answers list and the unchanged signup
        // count show that nothing comes back and nothing is sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), game.answers);
        assertEquals(signups + 1, requests("signup").size());

        call("CGAccountWrapper.logout", "OnLogout");
        // This error's error field is itself a JSON string, holding errorCode 1105 and extra text;
        // the other failures are checked by code only.
        JSONObject wrong = new JSONObject(json(call("CGAccountWrapper.loginWithEmail ann@example.com secret2", "OnLoginError")).getString("error"));
        assertEquals(1105, wrong.getInt("errorCode"));
        assertEquals("Incorrect password", wrong.getString("extra"));
        assertEquals(1110, errorCode(call("CGAccountWrapper.loginWithEmail nobody@example.com secret1", "OnLoginError")));
        assertEquals(1104, errorCode(call("CGAccountWrapper.loginWithEmail \"\" secret1", "OnLoginError")));
        // An address that already has an account can't be registered again, whatever the password
        // (1107).
        assertEquals(1107, errorCode(call("CGAccountWrapper.registerWithEmail ann@example.com secret9", "OnLoginError")));

        // Signing in yields the registration's fpid, and the latest signin request has method
        // "signin".
        JSONObject again = session(call("CGAccountWrapper.loginWithEmail ann@example.com secret1", "OnLoginSuccess"));
        assertEquals(made.getString("fpid"), again.getString("fpid"));
        assertEquals("Email", again.getString("account_type"));
        assertEquals("signin", requests("signin").get(0).params.get("method"));

        // The reset answer carries the account's fpid, and a reset mail is recorded for the
        // address; an unknown address fails with 1110, as an unknown login does.
        assertEquals(made.getString("fpid"), json(call("CGAccountWrapper.resetPassword ann@example.com", "OnResetPasswordSuccess")).getString("fpid"));
        assertNotNull(PassportEndpoints.lastResetMail("ann@example.com"));
        assertEquals(1110, errorCode(call("CGAccountWrapper.resetPassword nobody@example.com", "OnResetPasswordError")));
    }

    @Test
    public void anExpressAccountIsBoundToAnEmailOnce() throws Exception {
        start();
        String fpid = freshExpressAccount();
        // A malformed address fails with 1145, the same code as the empty email in registration.
        assertEquals(1145, errorCode(call("CGAccountWrapper.bindEmail not-an-email secret2", "OnBindAccountError")));

        // Binding keeps the express fpid and makes the account an Email one; the bind is sent as a
        // signup request carrying that fpid.
        JSONObject bound = session(call("CGAccountWrapper.bindEmail bob@example.com secret2", "OnBindAccountSuccess"));
        assertEquals(fpid, bound.getString("fpid"));
        assertEquals("Email", bound.getString("account_type"));
        assertEquals("bob@example.com", bound.getString("email"));
        assertEquals(fpid, requests("signup").get(0).params.get("fpid"));
        // A bound account can't take a second email (1109), and another new express account can't
        // take an address already in use (1107).
        assertEquals(1109, errorCode(call("CGAccountWrapper.bindEmail carl@example.com secret2", "OnBindAccountError")));

        freshExpressAccount();
        assertEquals(1107, errorCode(call("CGAccountWrapper.bindEmail bob@example.com secret3", "OnBindAccountError")));

        call("CGAccountWrapper.logout", "OnLogout");
        // The bound email logs in to the original express account.
        assertEquals(fpid, session(call("CGAccountWrapper.loginWithEmail bob@example.com secret2", "OnLoginSuccess")).getString("fpid"));
    }

    @Test
    public void aMobileAccountIsMadeWithItsSmsCodeAndSignedInto() throws Exception {
        start();
        loggedOut();
        // The third argument is the code type: type 1 fails here with 1157, type 0 sends a code,
        // and its request carries type and csc.
        assertEquals(1157, errorCode(call("CGAccountWrapper.sendSmsCode 5550101 1 1", "OnSendSmsCodeError")));
        String sent = json(call("CGAccountWrapper.sendSmsCode 5550101 1 0", "OnSendSmsCodeSuccess")).getString("message");
        String code = PassportEndpoints.lastSmsCode("1", "5550101");
        // The code is read from PassportEndpoints, and the success message must not contain it.
        assertFalse("the code reaches the phone only", sent.contains(code));
        BackendStandIn.Received send = requests("sendSmsCode").get(0);
        assertEquals("0", send.params.get("type"));
        assertEquals("1", send.params.get("csc"));
        // A second send to the same number at once fails with 1151; the expiry test shows a new
        // code after passTime(60).
        assertEquals(1151, errorCode(call("CGAccountWrapper.sendSmsCode 5550101 1 0", "OnSendSmsCodeError")));

        // Picks a six-digit code that surely differs from the real one: "000000", or "000001" when
        // the real code is "000000".
        String wrongCode = code.equals("000000") ? "000001" : "000000";
        int signups = requests("signup").size();
        // A wrong code fails with 1155 and sends no signup; the right code makes a Mobile account
        // whose signup carries a token and the code, and a captchaValidation request carries the
        // same code.
        assertEquals(1155, errorCode(call(registerMobile("5550101", "1", wrongCode, "secret1"), "OnLoginError")));
        assertEquals(signups, requests("signup").size());
        JSONObject made = session(call(registerMobile("5550101", "1", code, "secret1"), "OnLoginSuccess"));
        assertEquals("Mobile", made.getString("account_type"));
        BackendStandIn.Received signup = requests("signup").get(0);
        assertFalse(signup.params.get("token").isEmpty());
        assertEquals(code, signup.params.get("code"));
        assertEquals(code, requests("captchaValidation").get(0).params.get("code"));

        call("CGAccountWrapper.logout", "OnLogout");
        // A wrong password fails with 1105, and the number under calling code 44 instead of 1
        // fails with 1157.
        assertEquals(1105, errorCode(call("CGAccountWrapper.loginWithMobile 5550101 1 secret2", "OnLoginError")));
        assertEquals(1157, errorCode(call("CGAccountWrapper.loginWithMobile 5550101 44 secret1", "OnLoginError")));
        JSONObject again = session(call("CGAccountWrapper.loginWithMobile 5550101 1 secret1", "OnLoginSuccess"));
        assertEquals(made.getString("fpid"), again.getString("fpid"));
        assertEquals("Mobile", again.getString("account_type"));
    }

    @Test
    public void aCodeExpiresAfterAMinuteWhenTheNumberMayHaveANewOne() throws Exception {
        start();
        loggedOut();
        // passTime(60) moves the clock a minute, so the first code is refused with 1156, while a
        // new code for the same number can be sent and used.
        String code = smsCode("5550202", "33", "0");
        PassportEndpoints.passTime(60);
        assertEquals(1156, errorCode(call(registerMobile("5550202", "33", code, "secret1"), "OnLoginError")));

        String next = smsCode("5550202", "33", "0");
        assertEquals("Mobile", session(call(registerMobile("5550202", "33", next, "secret1"), "OnLoginSuccess")).getString("account_type"));
    }

    @Test
    public void aMobilePasswordIsResetWithAnSmsCode() throws Exception {
        start();
        loggedOut();
        // Registered with a type 0 code; passTime(60) afterwards lets the next code be sent to the
        // same number.
        String fpid = session(call(registerMobile("5550303", "49", smsCode("5550303", "49", "0"), "secret1"), "OnLoginSuccess")).getString("fpid");
        call("CGAccountWrapper.logout", "OnLogout");
        PassportEndpoints.passTime(60);

        // A type 1 code resets the password: the captchaValidation request carries type 1, and
        // resetPasswordMobile carries the new password.
        String code = smsCode("5550303", "49", "1");
        assertEquals(fpid, json(call("CGAccountWrapper.resetMobilePassword "
                + mobile("5550303", "49", code, "secret2"), "OnResetMobilePasswordSuccess")).getString("fpid"));
        assertEquals("1", requests("captchaValidation").get(0).params.get("type"));
        assertEquals("secret2", requests("resetPasswordMobile").get(0).params.get("password"));
        // A wrong code answers on OnResetPasswordError with 1155, and afterwards only the new
        // password logs in.
        assertEquals(1155, errorCode(call("CGAccountWrapper.resetMobilePassword "
                + mobile("5550303", "49", "wrong", "secret3"), "OnResetPasswordError")));
        assertEquals(1105, errorCode(call("CGAccountWrapper.loginWithMobile 5550303 49 secret1", "OnLoginError")));
        assertEquals(fpid, session(call("CGAccountWrapper.loginWithMobile 5550303 49 secret2", "OnLoginSuccess")).getString("fpid"));
    }

    @Test
    public void anExpressAccountIsBoundToAMobile() throws Exception {
        start();
        String fpid = freshExpressAccount();
        String code = smsCode("5550404", "81", "0");
        // bindMobile takes the same JSON as registerMobile; the bind keeps the express fpid and
        // sends a signup with that fpid and csc 81.
        JSONObject bound = session(call("CGAccountWrapper.bindMobile " + mobile("5550404", "81", code, "secret4"), "OnBindAccountSuccess"));
        assertEquals(fpid, bound.getString("fpid"));
        assertEquals("Mobile", bound.getString("account_type"));
        BackendStandIn.Received signup = requests("signup").get(0);
        assertEquals(fpid, signup.params.get("fpid"));
        assertEquals("81", signup.params.get("csc"));

        call("CGAccountWrapper.logout", "OnLogout");
        assertEquals(fpid, session(call("CGAccountWrapper.loginWithMobile 5550404 81 secret4", "OnLoginSuccess")).getString("fpid"));
        // the saved session keeps the number for the next start
        CGSessionBase next = AccountTest.nextStartsSession();
        assertEquals("5550404", next.getMobile());
        assertEquals("81", next.getCsc());
    }

    @Test
    public void theCountryCallingCodesComeAsAListThatTheAdapterShows() throws Exception {
        start();
        // The list arrives as a JSON string in message and is parsed with Gson into beans; only
        // one countryCallingCode request is made.
        String list = json(call("CGAccountWrapper.countryCallingCode", "OnCountryCallingCodeSuccess")).getString("message");
        List<CountryCallingCodeBean> codes = new Gson().fromJson(list, new TypeToken<List<CountryCallingCodeBean>>() {
        }.getType());
        assertEquals("United States", codes.get(0).country_name);
        assertEquals("1", codes.get(0).csc);
        assertEquals(1, requests("countryCallingCode").size());

        CountryCallingCodeAdapter adapter = new CountryCallingCodeAdapter(codes, game.activity.get());
        assertEquals(codes.size(), adapter.getCount());
        // Each row shows the country name, "+" and the csc, for example "United States+1" for the
        // first entry.
        TextView row = (TextView) adapter.getView(1, null, new FrameLayout(game.activity.get()));
        assertEquals(codes.get(1).country_name + "+" + codes.get(1).csc, row.getText().toString());

        // without the social module there is no Play Games player to sign in silently
        assertEquals(false, game.call("CGAccountWrapper.canGoogleSilentLogin"));
    }

    @Test
    public void aCgidSignsInBindsOrSwitchesToItsAccountAndItsProfileIsKept() throws Exception {
        start();
        loggedOut();
        // The code comes from PassportEndpoints for this CGID; when logged out, isbind is true and
        // the session comes as a nested JSON string.
        JSONObject answer = json(call("CGAccountWrapper.loginWithCgid cg-ann " + PassportEndpoints.cgCode("cg-ann"), "OnBindOrLoginSuccess"));
        JSONObject owner = new JSONObject(answer.getString("session"));
        assertTrue(answer.getBoolean("isbind"));
        assertEquals("Cgid", owner.getString("account_type"));
        assertEquals("cg-ann", owner.getString("sns_id"));
        // The newest login_with_sns request prefixes platform_id with "cgid:" and carries no fpid,
        // as nobody was logged in.
        BackendStandIn.Received sns = requests("login_with_sns").get(0);
        assertEquals("cgid:cg-ann", sns.params.get("platform_id"));
        assertEquals("cgid", sns.params.get("social_type"));
        assertNull(sns.params.get("fpid"));
        // the SDK checks the passport's CGID code with the CGID server and keeps the profile it answers
        assertTrue(game.await(() -> received("/api/account/unread_message").size() > 0, 15000));
        BackendStandIn.Received check = received("/api/check/code").get(0);
        assertEquals("cg-ann", check.params.get("cg_social_id"));
        assertNotEquals(sns.params.get("access_token"), check.params.get("cg_code"));
        assertEquals("cg-ann", CGIdHelper.getInstance().getCgid());
        assertEquals("cg-ann", received("/api/account/unread_message").get(0).params.get("cgid"));
        call("CGAccountWrapper.logout", "OnLogout");
        // Logging out clears the CGID that CGIdHelper kept.
        assertNull(CGIdHelper.getInstance().getCgid());

        // a player of another account switches to the CGID's account
        String other = freshExpressAccount();
        // For another logged-in account, the known CGID switches to its owner: isbind is false,
        // and the session has the owner's fpid.
        answer = json(call("CGAccountWrapper.loginWithCgid cg-ann " + PassportEndpoints.cgCode("cg-ann"), "OnBindOrLoginSuccess"));
        assertFalse(answer.getBoolean("isbind"));
        assertEquals(owner.getString("fpid"), new JSONObject(answer.getString("session")).getString("fpid"));
        assertEquals(other, requests("login_with_sns").get(1).params.get("fpid"));
        assertNull(requests("login_with_sns").get(0).params.get("fpid"));

        // a new CGID is bound to the account of the player
        String fpid = freshExpressAccount();
        // A CGID with no account yet is bound to the logged-in account, keeping its fpid.
        answer = json(call("CGAccountWrapper.loginWithCgid cg-bob " + PassportEndpoints.cgCode("cg-bob"), "OnBindOrLoginSuccess"));
        assertTrue(answer.getBoolean("isbind"));
        assertEquals(fpid, new JSONObject(answer.getString("session")).getString("fpid"));

        // a code the CGID server never gave signs no one in, and the player stays in his account
        assertEquals(1133, errorCode(call("CGAccountWrapper.loginWithCgid cg-bob 0123456789", "OnBindOrLoginError")));
        assertEquals(fpid, CGAccount.getInstance().getSession().getFpid());
        assertTrue(CGAccount.getInstance().isUserLoggedIn());
    }

    /** Starts the game, hands the wrappers their callbacks and installs the SDK, as a Unity game does. */
    private void start() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
    }

    private void loggedOut() throws Exception {
        // Logs out only when a session exists, since one may remain from an earlier test.
        if ((boolean) game.call("CGAccountWrapper.isUserLoggedIn")) {
            call("CGAccountWrapper.logout", "OnLogout");
        }
    }

    /** Logs out and logs in to a new express account; its fpid. */
    private String freshExpressAccount() throws Exception {
        loggedOut();
        return session(call("CGAccountWrapper.createNewExpressAccount", "OnLoginSuccess")).getString("fpid");
    }

    /** Has the SDK send a code to the number and reads it on the "phone". */
    private String smsCode(String mobile, String csc, String type) throws Exception {
        call("CGAccountWrapper.sendSmsCode " + mobile + " " + csc + " " + type, "OnSendSmsCodeSuccess");
        // lastSmsCode takes the calling code first and the number second, the reverse of this
        // method's parameters.
        return PassportEndpoints.lastSmsCode(csc, mobile);
    }

    private static String registerMobile(String mobile, String csc, String code, String password) {
        return "CGAccountWrapper.registerMobile " + mobile(mobile, csc, code, password);
    }

    private static String mobile(String mobile, String csc, String code, String password) {
        // Builds the JSON that registerMobile, resetMobilePassword and bindMobile take, for
        // example {"mobile":"5550404","csc":"81","code":"…","password":"secret4"}.
        return String.format("{\"mobile\":\"%s\",\"csc\":\"%s\",\"code\":\"%s\",\"password\":\"%s\"}", mobile, csc, code, password);
    }

    /** Calls a wrapper method and waits for its answer. */
    private String call(String line, String answer) throws Exception {
        // Clearing first makes await return this call's answer, not one left from earlier.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** The requests of one passport service, the latest first. */
    private List<BackendStandIn.Received> requests(String service) {
        // Passport requests are told apart by their service_name parameter; reversing the arrival
        // order makes get(0) the newest.
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> service.equals(r.params.get("service_name"))).collect(Collectors.toList());
        Collections.reverse(requests);
        return requests;
    }

    /** The requests to one path, the latest first. */
    private List<BackendStandIn.Received> received(String path) {
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> path.equals(r.path)).collect(Collectors.toList());
        Collections.reverse(requests);
        return requests;
    }
}
