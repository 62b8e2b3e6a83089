/*
 * Checks that a game launched with is_cn_media set, but without its channel's core module, gets
 * OnSdkInstallError carrying CGModuleNotInstall's code, while IS_MEDIA_CN is still turned on.
 */
package com.caltanix.sdk.media;

import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.host.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CnMediaInstallTest {
    @Test
    public void aCnMediaGameWithoutItsChannelCoreIsToldTheInstallFailed() throws Exception {
        UnityGame game = new UnityGame(Map.of("is_cn_media", "true")).launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        // The error text only has to contain the code as a string; the rest of its wording is not
        // checked.
        assertTrue(game.await("OnSdkInstallError").contains(String.valueOf(CGError.CGModuleNotInstall.getErrCode())));
        assertTrue(ContextConstantUtils.IS_MEDIA_CN);
    }
}
