/*
 * Checks that a game with no "is_cn_media" setting and no channel core stays on the global path.
 * The media channel id is 0 before and after install, and the install goes online (a /config
 * request). The CN media manager is never initialised and its channel name stays empty, so
 * user-data and user-info calls and a full activity teardown must run without it.
 */
package com.caltanix.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.host.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CnMediaChannelTest {
    @Test
    public void withoutAChannelCoreTheGameKeepsToTheGlobalPath() throws Exception {
        // a game without "is_cn_media" and without a channel core in it
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        // Asked before install, so the default must hold even before any config is loaded.
        assertEquals(0, game.call("CGSdkWrapper.getCnMediaChannelId"));
        game.call("CGSdkWrapper.setGameUserData {\"roleId\":\"r1\",\"zoneId\":\"z1\"}");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        assertFalse(ContextConstantUtils.IS_MEDIA_CN);
        assertTrue("installed online", game.backend.getReceived().stream().anyMatch(r -> r.path.equals("/config")));
        assertEquals(0, game.call("CGSdkWrapper.getCnMediaChannelId"));
        assertFalse(CGCnMediaCoreManager.hasInitializedMedia());
        assertEquals("", CGCnMediaCoreManager.getChannelName());
        game.call("CGSdkWrapper.logUserInfoUpdate u1 name 1 z1 role true");
        // Pause, stop and destroy run the activity's lifecycle teardown with no media core
        // present.
        game.activity.pause().stop().destroy();
    }
}
