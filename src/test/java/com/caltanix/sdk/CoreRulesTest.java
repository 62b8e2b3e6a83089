/*
 * Robolectric tests of small core rules: the JSON form and code lookup of CGError, phone number
 * checks, preference round trips, and opening the options' secret with a package key. Each test
 * method runs on its own and asserts the outcomes directly.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LibStringUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void errorJsonCarriesCodeAndExtra() throws Exception {
        // WrongPassword is checked with the extra text it has when setExtra has not been called on
        // it.
        JSONObject plain = new JSONObject(CGError.WrongPassword.toJsonString());
        assertEquals(1105, plain.getInt("errorCode"));
        assertEquals("Incorrect password", plain.getString("extra"));
        // The extra set here is what the next toJsonString of the same constant reports.
        CGError.FailedToParseConfig.setExtra("bad json");
        assertEquals("bad json", new JSONObject(CGError.FailedToParseConfig.toJsonString()).getString("extra"));
        assertEquals(CGError.FailedToConnectToConfigServer, CGError.fromCode(101));
        // An unknown code falls back to ErrorUnspecific, while 10000 is a code of its own that
        // createNewError also uses.
        assertEquals(CGError.ErrorUnspecific, CGError.fromCode(-42));
        // createUnKnowError keeps the code it is given rather than mapping it to a known constant.
        assertEquals(3803, CGError.createUnKnowError(3803, "server said no").getErrCode());
        assertEquals(10000, CGError.fromCode(10000).getErrCode());
        assertEquals(10000, CGError.createNewError("billing unavailable").getErrCode());
    }

    @Test
    public void aMobileNumberIsElevenDigitsWithAKnownPrefix() {
        assertTrue(LibStringUtil.isPhone("18212345678"));
        assertTrue(LibStringUtil.isPhone("17712345678"));
        assertTrue(LibStringUtil.isPhone("13912345678"));
        // A comma in place of a digit fails, and so does the 154 prefix, which is not among the
        // accepted ones.
        assertFalse(LibStringUtil.isPhone("18,12345678"));
        assertFalse(LibStringUtil.isPhone("15412345678"));
    }

    @Test
    public void localStorageReadsBackWhatItSavesAndDefaultsOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        // Each type is saved, then read back with its own retrieve method; the default applies
        // only to a key that was never saved or has been wiped.
        LocalStorageUtils.save(context, "count", 3);
        LocalStorageUtils.save(context, "flag", true);
        LocalStorageUtils.save(context, "name", "caltanix");
        assertEquals(3, LocalStorageUtils.retrieveInt(context, "count", 0));
        assertTrue(LocalStorageUtils.retrieveBoolean(context, "flag", false));
        assertEquals("caltanix", LocalStorageUtils.retrieve(context, "name", null));
        assertEquals("none", LocalStorageUtils.retrieve(context, "missing", "none"));
        // After wipe, the key reads back as the default given, here null.
        LocalStorageUtils.wipe(context, "name");
        assertEquals(null, LocalStorageUtils.retrieve(context, "name", null));
    }

    @Test
    public void optionsSecretsOpenWithThePackageKeyOnly() throws Exception {
        String secret = CGOptions.getInstance().getSecret_android_game();
        // The key is the package name followed by two dots; the decrypted text parses as a JSON
        // object holding the game id.
        JSONObject game = new JSONObject(DeviceUtils.decryptAES(secret, "com.caltanix.sdk.."));
        assertEquals("1001", game.getString("game_id"));
        // A round trip with the backend's encryptAES shows that both sides use the same cipher and
        // key handling.
        assertEquals("{\"a\":1}", DeviceUtils.decryptAES(BackendStandIn.encryptAES("{\"a\":1}", "key"), "key"));
        try {
            // Another package's key fails the padding check, which the test expects as
            // BadPaddingException.
            DeviceUtils.decryptAES(secret, "com.other.game..");
            throw new AssertionError("another package's key opened the secret");
        } catch (javax.crypto.BadPaddingException expected) {
            // the install reads this as ConfigFileParsingfailure
        }
    }
}
