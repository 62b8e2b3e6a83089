/*
 * Drives the consent layer end to end through a launched game: install in Sandbox, then open the
 * layer three times, each time checking how it is sized and which button the player taps. After
 * each close it compares the per-purpose status map and the values kept in local storage. The game
 * field is set at the start of the test and is read by the open and awaitCount helpers, so it must
 * be launched before either runs. The show and close answers are never cleared, so each wait
 * counts every answer since launch.
 */
package com.caltanix.sdk.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The consentmanager layer of the game whose options carry a cmp_code_id (the shipped options). */
@RunWith(RobolectricTestRunner.class)
public class ConsentLayerTest {
    private UnityGame game;

    @Test
    public void consentLayerKeepsThePlayersChoicePerPurpose() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // Before any choice is made, the status map is an empty JSON object.
        assertEquals("no choice yet", "{}", game.call("CGSdkUtilsWrapper.getAllCmpPurposeIdStatus"));

        game.call("CGSdkUtilsWrapper.setCMPConsentViewSize 0.8 0.6");
        // This is the first show since launch, so open waits for one OnCMPShowConsentView answer.
        Dialog layer = open(1);
        DisplayMetrics screen = game.activity.get().getResources().getDisplayMetrics();
        WindowManager.LayoutParams size = layer.getWindow().getAttributes();
        // The window width is the screen width times the ratio, truncated by the int cast; for
        // example, a 320-pixel-wide screen gives 256.
        assertEquals((int) (screen.widthPixels * 0.8f), size.width);
        assertEquals((int) (screen.heightPixels * 0.6f), size.height);

        game.tap("Accept all");
        awaitCount("OnCMPCloseConsentView", 1);
        assertFalse(layer.isShowing());
        // Parsing the expected text through JSONObject gives it the same key order as the SDK's
        // answer, so the two strings can be compared directly.
        assertEquals(new JSONObject("{\"c1\":1,\"c2\":1,\"c3\":1,\"c4\":1}").toString(), game.call("CGSdkUtilsWrapper.getAllCmpPurposeIdStatus"));
        // The same status string is persisted under SP_COMO_STATUS.
        assertEquals(game.call("CGSdkUtilsWrapper.getAllCmpPurposeIdStatus"), stored("SP_COMO_STATUS"));

        // a ratio outside (0, 1) is the full screen; the player takes back ad personalisation (c3) alone
        game.call("CGSdkUtilsWrapper.setCMPConsentViewSize 0 1.5");
        // This is the second show, so the helper waits for two show answers in all.
        layer = open(2);
        // An out-of-range ratio gives MATCH_PARENT on both axes, not a computed pixel size.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layer.getWindow().getAttributes().height);
        game.tap("c3");
        game.tap("Save");
        awaitCount("OnCMPCloseConsentView", 2);
        assertEquals(new JSONObject("{\"c1\":1,\"c2\":1,\"c3\":0,\"c4\":1}").toString(), game.call("CGSdkUtilsWrapper.getAllCmpPurposeIdStatus"));
        // The purpose map is also kept as consent flags under SP_FIREBASE_STATUS; with c3 at 0
        // only adPersonalizationBool turns false.
        JSONObject categories = new JSONObject(stored("SP_FIREBASE_STATUS"));
        assertFalse(categories.getBoolean("adPersonalizationBool"));
        assertTrue(categories.getBoolean("adStorageBool") && categories.getBoolean("adUserDataBool") && categories.getBoolean("analyticsStorageBool"));

        open(3);
        game.tap("Reject all");
        awaitCount("OnCMPCloseConsentView", 3);
        assertEquals(new JSONObject("{\"c1\":0,\"c2\":0,\"c3\":0,\"c4\":0}").toString(), game.call("CGSdkUtilsWrapper.getAllCmpPurposeIdStatus"));
        // This is an exact string comparison, so the stored flags must keep this key order.
        assertEquals("{\"adPersonalizationBool\":false,\"adUserDataBool\":false,\"adStorageBool\":false,\"analyticsStorageBool\":false}",
                stored("SP_FIREBASE_STATUS"));
    }

    /**
     * Shows the layer and returns the newest dialog. The times argument must be the running total
     * of shows since launch, because awaitCount counts cumulative answers.
     */
    private Dialog open(int times) throws Exception {
        game.call("CGSdkUtilsWrapper.ShowCMPConsentView");
        awaitCount("OnCMPShowConsentView", times);
        Dialog layer = ShadowDialog.getLatestDialog();
        assertTrue(layer.isShowing());
        return layer;
    }

    /**
     * Polls for up to 15000 ms until at least count answers contain the text; a failure message
     * lists every answer received.
     */
    private void awaitCount(String text, int count) {
        assertTrue(text + " x" + count + " in " + game.answers,
                game.await(() -> game.answers.stream().filter(a -> a.contains(text)).count() >= count, 15000));
    }

    /**
     * The empty default makes a missing key read as an empty string.
     */
    private static String stored(String key) {
        return LocalStorageUtils.retrieve(RuntimeEnvironment.getApplication(), key, "");
    }
}
