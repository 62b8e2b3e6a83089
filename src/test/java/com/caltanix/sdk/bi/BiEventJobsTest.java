package com.caltanix.sdk.bi;

import static com.caltanix.sdk.bi.LogAgent.await;
import static com.caltanix.sdk.bi.LogAgent.taken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.backend.BiEndpoints;
import com.caltanix.sdk.host.UnityGame;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The game's own events: CGBiWrapper.traceEvent, traceAdRevenueDate, CGSdkWrapper.traceData, reportExceptionToCrashlytics. */
@RunWith(RobolectricTestRunner.class)
public class BiEventJobsTest {
    private static final String CUSTOM = "caltanix-demo.custom";
    private static final String CORE = "caltanix-demo.core";

    @Test
    public void gameEventsReachTheLogAgent() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        // before the install the BI module is not up: a sandbox game is told so and the event is not kept
        game.call("CGBiWrapper.traceEvent too_early {\"n\":1}");
        assertEquals("[CaltaNix error] bi module has not initialed", ShadowToast.getTextOfLatestToast());
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // Signed in and reported so that later events carry this fpid as user_id.
        String fpid = LogAgent.signIn(game);
        game.call("CGSdkWrapper.logUserLogin " + fpid);

        // traceEvent NAME JSON: a custom event with the JSON's fields, the session and the user
        game.call("CGBiWrapper.traceEvent level_up {\"level\":5,\"hero\":\"knight\"}");
        JSONObject levelUp = await(game, CUSTOM, "level_up", 1).json;
        assertEquals(5, levelUp.getJSONObject("properties").getInt("level"));
        assertEquals("knight", levelUp.getJSONObject("properties").getString("hero"));
        assertEquals("caltanix-demo", levelUp.getString("app_id"));
        assertEquals(fpid, levelUp.getString("user_id"));
        // The session id begins with LogAgent's prefix for this fpid.
        assertTrue(levelUp.getString("session_id"), levelUp.getString("session_id").startsWith(LogAgent.sessionPrefix(fpid)));
        // a bad JSON is dropped by the wrapper; "payment" is one of the SDK's own (core) events
        game.call("CGBiWrapper.traceEvent broken {\"level\":");
        game.call("CGBiWrapper.traceEvent payment {\"amount\":\"0.99\"}");
        assertEquals("0.99", await(game, CORE, "payment", 1).json.getJSONObject("properties").getString("amount"));

        // traceData NAME JSON VALUE: the value names the data channels; 4 (ThinkingGame) is traced as a BI event,
        // 64 as an attribution event (only event_1..event_30 with param_1..param_10), 1 is not BI's
        game.call("CGSdkWrapper.traceData quest_done {\"quest\":\"q1\"} 4");
        assertEquals("q1", await(game, CUSTOM, "quest_done", 1).json.getJSONObject("properties").getString("quest"));
        game.call("CGSdkWrapper.traceData not_bi {\"quest\":\"q2\"} 1");
        // level_3 is outside event_1..event_30, so it is dropped.
        game.call("CGSdkWrapper.traceData level_3 {\"param_1\":\"x\"} 64");
        game.call("CGSdkWrapper.traceData event_3 {\"param_1\":\"x\",\"other\":1} 64");
        JSONObject attribution = await(game, "attribution.event", "event_3", 1).json;
        // Only param_N keys survive, so "other" is stripped from the attribution params.
        assertEquals("{\"param_1\":\"x\"}", attribution.getJSONObject("properties").getJSONObject("param").toString());

        // traceAdRevenueDate JSON: an ad revenue event on the publisher's ad revenue channel; a JSON array is refused
        game.call("CGBiWrapper.traceAdRevenueDate [1]");
        game.call("CGBiWrapper.traceAdRevenueDate {\"AdUnit_format\":\"REWARDED\",\"publisher_revenue\":0.012,\"id\":\"ad-1\","
                + "\"currency\":\"USD\",\"network_name\":\"AppLovin\",\"ad_source\":\"max\"}");
        JSONObject revenue = await(game, "sdk.data.adrevdata", "ad_revdata", 1).json.getJSONObject("properties");
        assertEquals(0.012, revenue.getDouble("publisher_revenue"), 0);
        assertEquals("REWARDED", revenue.getString("AdUnit_format"));
        assertEquals("AppLovin", revenue.getString("network_name"));

        // one sender takes the queue in order: what the calls above refused would have come before the last event
        for (String refused : List.of("too_early", "broken", "not_bi", "level_3")) {
            assertTrue(refused, BiEndpoints.getEvents().stream().noneMatch(e -> e.json.optString("event").equals(refused)));
        }
        // Exactly one ad_revdata was taken, so the array call sent nothing.
        assertEquals(1, taken("sdk.data.adrevdata", "ad_revdata").size());

        // reportExceptionToCrashlytics MSG CAUSE: Crashlytics records the exception with its cause
        game.call("CGSdkWrapper.reportExceptionToCrashlytics boom in shop cause of boom");
        List<Exception> recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions();
        // Nothing earlier in this test records an exception, so exactly one is expected.
        assertEquals(1, recorded.size());
        assertEquals("boom", recorded.get(0).getMessage());
        assertEquals("in shop cause of boom", recorded.get(0).getCause().getMessage());
    }
}
