package com.caltanix.sdk.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The custom CMP (the game draws the view from the rule file on the CDN). The shipped options name a consentmanager
 * code id, which rules the custom CMP out; the test then sets the value CGSdk.install sets for a game without one.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCMPTest {
    /**
     * fetches() counts requests to this path to tell a kept rule file from a new download.
     */
    private static final String RULES = "/cmp/1001/cmp_config.json";
    private UnityGame game;

    @Test
    public void customConsentIsCommittedAndShapesTheNextView() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // The setup's second argument is which OnCustomCMPInitialize answer to wait for, counting
        // from 1.
        JSONObject refused = setup("1", 1);
        assertEquals("a game with a consentmanager code id has no custom CMP", 0, refused.getInt("status"));
        assertTrue(refused.getString("error").contains("\"errorCode\":" + CGError.CGMethodNotImplemented.getErrCode()));

        // This empty code id is what install sets for a game without one. It allows the custom
        // CMP.
        ContextConstantUtils.setNormalKV("cmp_code_id", "");
        game.call("CGSdkUtilsWrapper.ShowCMPConsentView");
        game.await("OnCMPNotShowConsentView"); // nor a consentmanager layer without a code id
        // Before a setup, an update answers an empty string and a commit answers {}.
        assertEquals("nothing to update before a setup", "", game.call("CGSdkUtilsWrapper.updateElement p1 true"));
        assertEquals("nothing to commit before a setup", "{}", game.call("CGSdkUtilsWrapper.commitCustomCMPConsent 0"));
        // An empty version reaches the SDK as "" and is refused as a missing parameter.
        assertTrue(setup("", 2).getString("error").contains("\"errorCode\":" + CGError.CGParamsMissing.getErrCode()));

        JSONObject first = setup("1", 3);
        // Status 1 is NotDisplayed, 2 ForcedDisplay, 3 AlreadyDisplay.
        assertEquals(1, first.getInt("status")); // NotDisplayed
        assertEquals("{\"purpose\":[{\"purpose_id\":\"p1\",\"purpose_name\":\"Analytics\",\"value\":\"0\",\"vendors\":[\"v1\"]},"
                        + "{\"purpose_id\":\"p2\",\"purpose_name\":\"Personalised ads\",\"value\":\"0\",\"vendors\":[\"v2\"]}],"
                        + "\"vendor\":[{\"vendor_id\":\"v1\",\"vendor_name\":\"Analytics partner\",\"value\":\"0\"}]}",
                first.getString("uiDict"));
        // p1 turns on v1, which depends on p1 alone; an unknown id changes nothing
        assertEquals("{\"p1\":\"1\",\"p2\":\"0\",\"v1\":\"1\"}", game.call("CGSdkUtilsWrapper.updateElement p1 true"));
        // An unknown id p9 leaves the same state as before.
        assertEquals("{\"p1\":\"1\",\"p2\":\"0\",\"v1\":\"1\"}", game.call("CGSdkUtilsWrapper.updateElement p9 true"));
        // The commit argument is 0 for Save, 1 for AcceptAll, 2 for RejectAll.
        String saved = (String) game.call("CGSdkUtilsWrapper.commitCustomCMPConsent 0"); // Save
        // With only p1 on, only analytics_storage is "1" in como.
        assertEquals("{\"version\":\"1\",\"purpose\":{\"p1\":\"1\",\"p2\":\"0\"},\"vendor\":{\"v1\":\"1\"},"
                + "\"como\":{\"analytics_storage\":\"1\",\"ad_storage\":\"0\",\"ad_user_data\":\"0\",\"ad_personalization\":\"0\"}}", saved);
        assertEquals(saved, CMPSharedPreferencesHelper.getData(RuntimeEnvironment.getApplication(), CMPSharedPreferencesHelper.CG_CMP_COMO_KEY));
        // BI gets como as booleans, while the stored copy keeps "1" and "0".
        assertTrue("the commit goes to BI", game.await(() -> game.backend.getReceived().stream().anyMatch(r ->
                r.body.contains("cmp_user_commit") && r.body.contains("\"analytics_storage\":true") && r.body.contains("\"ad_storage\":false")), 15000));
        // After a commit the view is over, so a second commit gives {}.
        assertEquals("a commit ends the view", "{}", game.call("CGSdkUtilsWrapper.commitCustomCMPConsent 1"));

        // the same version again: from the kept rule file, already displayed, with the saved choice
        int fetched = fetches();
        JSONObject again = setup("1", 4);
        assertEquals(3, again.getInt("status")); // AlreadyDisplay
        assertTrue(again.getString("uiDict").startsWith("{\"purpose\":[{\"purpose_id\":\"p1\",\"purpose_name\":\"Analytics\",\"value\":\"1\""));
        // No new request to the rule path: version 1 was read from the kept file.
        assertEquals(fetched, fetches());
        assertEquals("{\"analytics_storage\":\"1\",\"ad_storage\":\"1\",\"ad_user_data\":\"1\",\"ad_personalization\":\"1\"}",
                new JSONObject((String) game.call("CGSdkUtilsWrapper.commitCustomCMPConsent 1")).getJSONObject("como").toString()); // AcceptAll

        // a new version whose rules say update_display is shown again; back on version 1 (no update_display) it is not
        assertEquals(2, setup("2", 5).getInt("status")); // ForcedDisplay
        assertEquals("{\"p1\":\"0\",\"p2\":\"0\"}",
                new JSONObject((String) game.call("CGSdkUtilsWrapper.commitCustomCMPConsent 2")).getJSONObject("purpose").toString()); // RejectAll
        // Back on version 1, with no update_display, the status is AlreadyDisplay again.
        assertEquals(3, setup("1", 6).getInt("status"));

        // a version the rule file lacks is fetched again: a parameter error, or the download's failure when the CDN is down
        assertTrue(setup("9", 7).getString("error").contains("\"errorCode\":" + CGError.CGParamsError.getErrCode()));
        // Exactly one more request: the unknown version was downloaded once.
        assertEquals(fetched + 1, fetches());
        game.backend.fail(RULES);
        JSONObject down = setup("9", 8);
        game.backend.recover(RULES);
        assertTrue(down.getString("error").contains("\"errorCode\":" + CGError.CGErrorUpdateFileFailed.getErrCode()));
    }

    private JSONObject setup(String version, int count) throws Exception {
        // An empty version is passed as two quote marks so the call still carries an argument.
        game.call("CGSdkUtilsWrapper.setupCustomCMP " + (version.isEmpty() ? "\"\"" : version));
        assertTrue(game.await(() -> initializeAnswers() >= count, 15000));
        // skip(count - 1) picks the count-th answer. The JSON is cut between the first '[' and the
        // last ']'.
        String answer = game.answers.stream().filter(a -> a.contains("OnCustomCMPInitialize")).skip(count - 1).findFirst().get();
        return new JSONObject(answer.substring(answer.indexOf('[') + 1, answer.lastIndexOf(']')));
    }

    private long initializeAnswers() {
        return game.answers.stream().filter(a -> a.contains("OnCustomCMPInitialize")).count();
    }

    private int fetches() {
        return (int) game.backend.getReceived().stream().filter(r -> r.path.equals(RULES)).count();
    }
}
