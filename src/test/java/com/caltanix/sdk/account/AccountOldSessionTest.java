/*
 * Checks that a session saved by an older SDK is migrated on first start and then handled like any
 * other. The test writes a Base64 serialized object under the session key, installs, and expects
 * it moved to account_session as JSON. Login then runs check_session against a backend that does
 * not know the session, and the SDK ends it silently. After that, a plain login fails and login 0
 * logs in with a new fpid.
 */
package com.caltanix.sdk.account;

import static com.caltanix.sdk.account.AccountTest.errorCode;
import static com.caltanix.sdk.account.AccountTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/** A session saved by an older SDK (a serialized CGSession of the old layout) at the first start of this one. */
@RunWith(RobolectricTestRunner.class)
public class AccountOldSessionTest {
    @Test
    public void anOldSavedSessionIsReadThroughCGSessionOldAndAFailedSessionCheckEndsIt() throws Exception {
        UnityGame game = new UnityGame();
        Context context = RuntimeEnvironment.getApplication();
        // The expiry is in seconds, an hour ahead, so the migrated session is still valid when
        // login checks it.
        long expireOn = System.currentTimeMillis() / 1000 + 3600;
        LocalStorageUtils.save(context, "session", oldSavedSession("20000001", "0ld5e5510nkey", expireOn));

        game.launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");

        // the old session is the logged-in one, saved again in the current form
        assertEquals(true, game.call("CGAccountWrapper.isUserLoggedIn"));
        // Migration removes the old session key entirely rather than keeping both forms.
        assertNull(LocalStorageUtils.retrieve(context, "session", null));
        JSONObject saved = new JSONObject(LocalStorageUtils.retrieve(context, "account_session", null));
        assertEquals("20000001", saved.getString("fpid"));
        assertEquals("0ld5e5510nkey", saved.getString("session_key"));
        assertEquals(expireOn, saved.getLong("expire_on"));
        assertEquals("Express", saved.getString("account_type"));

        // the passport does not know that session: the check fails, and the SDK ends the session without an answer
        game.call("CGAccountWrapper.login");
        // No answer arrives for this failure, so the test polls isUserLoggedIn for up to 15000 ms
        // until it turns false.
        assertTrue(game.await(() -> !(boolean) call(game, "CGAccountWrapper.isUserLoggedIn"), 15000));
        assertEquals("0ld5e5510nkey", game.backend.getReceived().stream()
                .filter(r -> "check_session".equals(r.params.get("service_name"))).findFirst().get().params.get("session_key"));
        // game.answers still has a single entry, so the failed check answered nothing.
        assertEquals(1, game.answers.size());

        // With no session left, login without an account type answers UnknownAccountType. login 0
        // succeeds with an fpid other than the old one.
        assertEquals(CGError.UnknownAccountType.getErrCode(), errorCode(answer(game, "CGAccountWrapper.login", "OnLoginError")));
        assertNotEquals("20000001", session(answer(game, "CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid"));
    }

    /**
     * What an older SDK saved: its CGSession, with the fields that CGSessionOld keeps, serialized under the name
     * com.caltanix.sdk.account.CGSession (the same serialVersionUID), in Base64 as LocalStorageUtils.writeObject does.
     */
    private static String oldSavedSession(String fpid, String sessionKey, long expireOn) throws Exception {
        CGSessionOld old = new CGSessionOld();
        old.setFpid(fpid);
        old.setSessionKey(sessionKey);
        old.setExpireOn(expireOn);
        old.setAccountType(CGAccountType.Express);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(old);
        }
        // ISO-8859-1 maps each byte to one char and back, so the binary stream survives the string
        // replace unchanged.
        String stream = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        String name = CGSessionOld.class.getName();
        String oldName = "com.caltanix.sdk.account.CGSession";
        // A class name in the stream is preceded by its two-byte length, whose high byte is 0 for
        // names under 256 chars. Rewriting the prefix and the name together turns the 37-char
        // CGSessionOld name into the 34-char CGSession one.
        stream = stream.replace((char) 0 + "" + (char) name.length() + name, (char) 0 + "" + (char) oldName.length() + oldName);
        return Base64.encodeToString(stream.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
    }

    private static String answer(UnityGame game, String line, String answer) throws Exception {
        // Clearing first leaves only this call's answers in game.answers.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    private static Object call(UnityGame game, String line) {
        try {
            return game.call(line);
        } catch (Exception e) {
            // Checked exceptions become AssertionError so the helper can run inside the await
            // lambda.
            throw new AssertionError(e);
        }
    }
}
