package com.caltanix.sdk.bi;

import static com.caltanix.sdk.bi.LogAgent.await;
import static com.caltanix.sdk.bi.LogAgent.taken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.backend.BiEndpoints;
import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The player's KPI events: CGSdkWrapper.logNewUser, logUserLogin, logUserLogout, logUserInfoUpdate, setGameUserData,
 * CGBiWrapper/CGSdkWrapper.startGameServer, and the session start/end that the game activity's start/stop sends.
 */
@RunWith(RobolectricTestRunner.class)
public class BiSessionJobsTest {
    /**
     * The KPI and session events go under the core tag.
     */
    private static final String CORE = "caltanix-demo.core";
    private static final String CUSTOM = "caltanix-demo.custom";

    @Test
    public void sessionAndKpiEventsFollowThePlayer() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");

        // logUserLogin alone (no account user) makes no session: startGameServer has nothing to start
        game.call("CGSdkWrapper.logUserLogin 42");
        game.call("CGBiWrapper.startGameServer");
        game.call("CGBiWrapper.traceEvent no_session {}");
        // With no session, session_id is an empty string, not absent.
        assertEquals("", await(game, CUSTOM, "no_session", 1).json.getString("session_id"));

        // the account's sign-in of a new player: logNewUser sends new_user in the player's session
        String fpid = LogAgent.signIn(game);
        game.call("CGSdkWrapper.logNewUser " + fpid);
        JSONObject newUser = await(game, CORE, "new_user", 1).json;
        assertEquals(fpid, newUser.getString("user_id"));
        String session = newUser.getString("session_id");
        // The session id is built from the player's fpid (see sessionPrefix).
        assertTrue(session, session.startsWith(LogAgent.sessionPrefix(fpid)));

        // logUserLogin keeps the session; startGameServer (either wrapper) starts it once
        game.call("CGSdkWrapper.logUserLogin " + fpid);
        game.call("CGSdkWrapper.startGameServer");
        game.call("CGBiWrapper.startGameServer");
        assertEquals(session, await(game, CORE, "session_start", 1).json.getString("session_id"));

        // logUserInfoUpdate SERVER ROLE_ID ROLE_NAME LEVEL VIP PAID: the role data goes with the following events;
        // setGameUserData is for the CN media channels and sends nothing here
        game.call("CGSdkWrapper.logUserInfoUpdate s1 role9 Knight 12 3 false");
        game.call("CGSdkWrapper.setGameUserData {\"roleId\":\"role9\",\"lv\":\"12\"}");

        // the game goes to the background a minute later: session_end with its length, in the same session
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        game.activity.pause().stop();
        JSONObject end = await(game, CORE, "session_end", 1).json;
        assertEquals(session, end.getString("session_id"));
        assertEquals(60000, end.getJSONObject("properties").getLong("session_length"));
        // These role fields come from the logUserInfoUpdate call above, not from setGameUserData.
        assertEquals("s1", end.getJSONObject("properties").getString("gameserver_id"));
        assertEquals("role9", end.getJSONObject("properties").getString("game_user_id"));
        assertEquals("12", end.getJSONObject("properties").getString("level"));
        assertEquals("3", end.getJSONObject("properties").getString("vip_level"));
        // Events go out in order through one sender. A second session_start from the double call
        // would have been taken before this session_end.
        assertEquals("one sender in order: nothing between the start and the end", 1, taken(CORE, "session_start").size());

        // back in the foreground: a new session starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        game.activity.restart().resume();
        // n = 2 waits for the second session_start, the one from the restart.
        String second = await(game, CORE, "session_start", 2).json.getString("session_id");
        assertTrue(second, second.startsWith(LogAgent.sessionPrefix(fpid)));
        assertNotEquals(session, second);

        // logUserLogout ends the session; the next stop has none to end
        game.call("CGSdkWrapper.logUserLogout");
        assertEquals(second, await(game, CORE, "session_end", 2).json.getString("session_id"));
        game.activity.pause().stop();
        game.call("CGBiWrapper.traceEvent after_logout {}");
        assertEquals("", await(game, CUSTOM, "after_logout", 1).json.getString("session_id"));
        // after_logout was taken after the stop. A session_end from that stop would already be
        // here, so the count stays at 2.
        assertEquals(2, taken(CORE, "session_end").size());

        // the new player's RUM event went to the game's RUM app
        await(game, "caltanix-demo.rum", "new_user", 1);
        // the sign-in's own RUM log leaves the session key out
        assertTrue(game.await(() -> BiEndpoints.getEvents().stream().anyMatch(e -> e.tag.equals("caltanix-demo.rum")
                && e.json.toString().contains("[caltanix] login:")), 15000));
        // Every event taken so far is checked, not only the login log.
        assertTrue(BiEndpoints.getEvents().stream().noneMatch(e -> e.json.toString().contains("session_key")));
    }
}
