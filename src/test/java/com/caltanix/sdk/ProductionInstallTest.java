/*
 * Launches with dd_sdk_environment_production set and installs in production mode. Expects the SDK
 * to fetch /fpcs/production.json, send its config request with environment production, and switch
 * RuntimeConstantsUtils to production.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductionInstallTest {
    @Test
    public void productionGameReadsTheProductionSecretAndConfig() throws Exception {
        UnityGame game = new UnityGame(Map.of("dd_sdk_environment_production", "true")).launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Production");
        game.await("OnSdkInstallSuccess");
        assertTrue(RuntimeConstantsUtils.isProduction());
        assertTrue(game.backend.getReceived().stream().anyMatch(r -> r.path.equals("/fpcs/production.json")));
        BackendStandIn.Received config = game.backend.getReceived().stream().filter(r -> r.path.equals("/config")).findFirst().get();
        assertEquals("production", config.params.get("environment"));
        // getConfigEndpoint takes the environment name; for production the host carries a prod
        // suffix, not -production.
        assertEquals("https://fpcs-prod.caltanix.com/config", RuntimeConstantsUtils.getConfigEndpoint("production"));
    }
}
