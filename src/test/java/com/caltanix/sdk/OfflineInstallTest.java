/*
 * Installs a game whose sandbox secret carries its own config while the device has no active
 * network. The test builds CGOptions from hand-made secrets and swaps it in as the singleton. It
 * then expects a pro install: the bi module from that config is enabled and no /config request is
 * sent.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class OfflineInstallTest {
    @Test
    public void offlineGameInstallsFromItsProConfigWithoutNetwork() throws Exception {
        // an offline game's options: its sandbox secret carries the config that ships with the game
        String proConfig = new JSONObject().put("modules", new org.json.JSONArray().put("bi"))
                .put("bi", new JSONObject().put("bi_app_tag", "offline").put("bi_app_key", "k").put("data_version", "1.0")).toString();
        // Both secrets are encrypted with the package key used to open them, the same key
        // CoreRulesTest decrypts with.
        String key = "com.caltanix.sdk..";
        JSONObject options = new JSONObject()
                .put("secret_android_game", BackendStandIn.encryptAES("{\"game_id\":\"1001\",\"game_key\":\"caltanix-demo-game-key\"}", key))
                .put("secret_android_sandbox", BackendStandIn.encryptAES(new JSONObject().put("proConfig_android_sandbox", proConfig).toString(), key));
        // The JSONObject constructor and the static instance field are not accessible from the
        // test. Reflection builds the options and replaces the singleton before launch reads them.
        Constructor<CGOptions> constructor = CGOptions.class.getDeclaredConstructor(JSONObject.class);
        constructor.setAccessible(true);
        Field instance = CGOptions.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance(options));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the install must complete without reaching the config server.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        assertTrue(CGSdk.isSdkProInstalled());
        // isSdkProInstalled and isSdkInstalled are separate states, and this install sets only the
        // first.
        assertFalse(CGSdk.isSdkInstalled());
        assertTrue(CGDataControl.getEnabledModules().containsKey("bi"));
        assertEquals("no config request while offline", 0, game.backend.getReceived().stream().filter(r -> r.path.equals("/config")).count());
    }
}
