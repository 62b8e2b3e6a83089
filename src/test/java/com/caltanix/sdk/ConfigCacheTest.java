/*
 * Checks that ConfigUtils.loadConfig, when the config server fails, falls back to the config saved
 * by the install, but only while the saved meta id still matches.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;

import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    @Test
    public void savedConfigServesOnlyTheSameMetaId() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // The install has already stored a config; from here every /config request fails, so any
        // later success must come from that saved copy.
        game.backend.fail("/config");

        List<JSONObject> loaded = new ArrayList<>();
        ConfigUtils.OnLoadConfigListener listener = new ConfigUtils.OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject configs) {
                loaded.add(configs);
            }

            @Override
            public void onError(CGError cgError) {
                throw new AssertionError(cgError.toJsonString());
            }
        };
        ConfigUtils.loadConfig(listener);
        assertEquals(1, loaded.size());
        assertEquals("bi", loaded.get(0).getJSONArray("modules").getString(0));

        // Overwriting config_meta_id makes the stored config belong to another game version. The
        // second load must then give no onSuccess, so the count stays at 1.
        LocalStorageUtils.save(game.activity.get(), "config_meta_id", "another game version");
        ConfigUtils.loadConfig(listener);
        game.run(2000);
        assertEquals("a config saved for another meta id is not served", 1, loaded.size());
    }
}
