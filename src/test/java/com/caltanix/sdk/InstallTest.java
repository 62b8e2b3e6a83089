/*
 * Covers a sandbox install through the wrapper calls. Lifecycle events raised before the install
 * are held, then replayed to enabled modules afterwards. The config request carries the game id
 * and environment, and a repeated install answers at once. A second test checks that wrapper
 * settings read back as set.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.SpyModule;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.LanguageResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Test
    public void installEnablesTheServedModulesAndRunsTheQueuedLifecycle() throws Exception {
        UnityGame game = new UnityGame();
        SpyModule spy = new SpyModule();
        // The spy is registered before launch, so it sees the activity's start and resume only
        // once the install enables modules.
        CGDataControl.putEnabledModule("spy", spy);
        game.launch();
        game.call("CGSdkWrapper.setDelegate");
        assertEquals(false, game.call("CGSdkWrapper.isSdkInstalled"));
        assertTrue("the lifecycle waits for the install", spy.calls.isEmpty());

        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        assertEquals(true, game.call("CGSdkWrapper.isSdkInstalled"));
        // The served config enables six modules, and the spy stays enabled beside them.
        assertEquals(Set.of("account", "bi", "support", "advertising", "marketing", "social", "spy"), CGDataControl.getEnabledModules().keySet());
        assertEquals(List.of("onStart", "onResume"), spy.calls);
        BackendStandIn.Received config = game.backend.getReceived().stream().filter(r -> r.path.equals("/config")).findFirst().get();
        assertEquals("1001", config.params.get("game_id"));
        assertEquals("sandbox", config.params.get("environment"));

        // After the install, pause and stop reach the spy right away rather than being held.
        game.activity.pause().stop();
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop"), spy.calls);

        int answers = game.answers.size();
        game.call("CGSdkWrapper.install Sandbox");
        // The answer count is taken just before the call, so exactly one new answer must exist
        // when call returns, without awaiting.
        assertEquals("a second install answers at once", answers + 1, game.answers.size());
        assertTrue(game.answers.get(answers).contains("OnSdkInstallSuccess"));
    }

    @Test
    public void wrapperSettingsReadBackAsSet() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setPrivacyAgreementStatus true");
        assertEquals(true, game.call("CGSdkWrapper.getPrivacyAgreementStatus"));
        game.call("CGSdkWrapper.setPrivacyAgreementStatus false");
        assertEquals(false, game.call("CGSdkWrapper.getPrivacyAgreementStatus"));

        game.call("CGSdkWrapper.setGameLanguage 3");
        assertEquals("fr", LanguageResourceUtils.getGameLanguageCode());

        try {
            game.call("CGSdkWrapper.setConfigEndPointBackUp \"\"");
            throw new AssertionError("an empty backup endpoint was taken");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        game.call("CGSdkWrapper.setConfigEndPointBackUp https://fpcs-backup${env}.caltanix.com/config");
        // ${env} is replaced by a hyphen and the environment name, so backup${env} becomes
        // backup-sandbox. Setting a backup does not switch to it, so isUseBackup stays false.
        assertEquals("https://fpcs-backup-sandbox.caltanix.com/config", com.caltanix.sdk.utils.RuntimeConstantsUtils.getConfigEndpointBackup());
        assertFalse(com.caltanix.sdk.utils.RuntimeConstantsUtils.isUseBackup());
    }
}
