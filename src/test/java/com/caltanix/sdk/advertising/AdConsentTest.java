/*
 * Sets UserMessagingPlatform's static state before launch: GDPR applies, consent is required and a
 * form is available. With that state it checks that the advertising install is refused until the
 * SDK is installed. After the SDK install the form is answered before onAdvertisingInited. Consent
 * revocation then answers once per open form and drops an overlapping request. Form-dismiss and
 * info-update failures are reported as error 3335, with the AdMob code and message in extra.
 */
package com.caltanix.sdk.advertising;

import static org.junit.Assert.assertEquals;

import com.caltanix.sdk.host.UnityGame;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ad consent with Google UMP (CGSAdGdprManager): a game in the EEA whose consent form is required. */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {
    private UnityGame game;

    @Test
    public void consentFormComesBeforeMaxAndCanBeShownAgain() throws Exception {
        // These must be set before launch so the SDK sees an EEA user whose consent form is
        // required.
        UserMessagingPlatform.setGdprApplies(true);
        UserMessagingPlatform.setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        UserMessagingPlatform.setConsentFormAvailable(true);
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAdvertisingUnityWrapper.setDelegate");

        game.call("CGAdvertisingUnityWrapper.install");
        JSONObject refused = answer("onAdvertisingFail");
        // Advertising installed before CGSdkWrapper.install is refused with code 100.
        assertEquals("{\"errorCode\":100,\"extra\":\"AD init failed: CGSDK not initialized\"}", refused.getString("error"));
        assertEquals(false, game.call("CGAdvertisingUnityWrapper.isModuleInstalled 4"));

        game.call("CGSdkWrapper.install Sandbox");
        game.await("onAdvertisingInited");
        // Clears the answers so answer() below sees only the revocation answers.
        game.answers.clear();
        assertEquals("the required form was shown and answered before MAX started",
                ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentStatus());
        assertEquals(true, game.call("CGAdvertisingUnityWrapper.IsShouldShowConsentRevocation 4"));

        game.call("CGAdvertisingUnityWrapper.ShowConsentRevocation 4");
        // Sent while the first form is still open; only one success is expected.
        game.call("CGAdvertisingUnityWrapper.ShowConsentRevocation 4");
        answer("onShowGDPRSuccess");
        // Lets a late second answer arrive before asserting that none did.
        game.run(200);
        assertEquals("a second request while one is open is dropped: no second answer", 0, game.answers.size());

        UserMessagingPlatform.setConsentFormDismissError(new FormError(7, "dismissed"));
        game.call("CGAdvertisingUnityWrapper.ShowConsentRevocation 4");
        assertEquals("{\"errorCode\":3335,\"extra\":\"{\\\"admobErrorCode\\\":7,\\\"admobErrorMsg\\\":\\\"dismissed\\\"}\"}",
                answer("onShowGDPRFailed").getString("error"));

        // Clears the dismiss error so the next failure comes only from the consent info update.
        UserMessagingPlatform.setConsentFormDismissError(null);
        UserMessagingPlatform.setConsentInfoUpdateError(new FormError(2, "offline"));
        game.call("CGAdvertisingUnityWrapper.ShowConsentRevocation 4");
        assertEquals("{\"errorCode\":3335,\"extra\":\"{\\\"admobErrorCode\\\":2,\\\"admobErrorMsg\\\":\\\"offline\\\"}\"}",
                answer("onShowGDPRFailed").getString("error"));
    }

    /** Waits for the next answer, which must be the one named; clears the answers. */
    private JSONObject answer(String name) throws Exception {
        // The await result is not checked; if nothing arrives, get(0) below throws.
        game.await(() -> !game.answers.isEmpty(), 15000);
        // Takes the text between the first '[' and the last character as the answer's JSON.
        JSONObject json = new JSONObject(game.answers.get(0).substring(game.answers.get(0).indexOf('[') + 1, game.answers.get(0).length() - 1));
        assertEquals(game.answers.toString(), name, json.optString("callback_function_name"));
        // Removes the consumed answer so the next call reads the one after it.
        game.answers.remove(0);
        return json;
    }
}
