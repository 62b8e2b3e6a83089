/*
 * Installs while the backend fails every /config request. Expects the install to answer
 * OnSdkInstallError with FailedToConnectToConfigServer and to leave the SDK uninstalled.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallErrorTest {
    @Test
    public void configServerDownFailsTheInstallWithItsError() throws Exception {
        UnityGame game = new UnityGame();
        game.backend.fail("/config");
        game.launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        // The regex drops everything up to the first [ and a final ]. So an answer like
        // Name[{"error":"..."}] becomes the JSON object, whose error field is itself JSON text.
        JSONObject answer = new JSONObject(game.await("OnSdkInstallError").replaceAll("^[^\\[]*\\[|\\]$", ""));
        assertEquals(CGError.FailedToConnectToConfigServer.getErrCode(), new JSONObject(answer.getString("error")).getInt("errorCode"));
        assertEquals(false, game.call("CGSdkWrapper.isSdkInstalled"));
        assertTrue(game.backend.getReceived().stream().anyMatch(r -> r.path.equals("/config")));
    }
}
