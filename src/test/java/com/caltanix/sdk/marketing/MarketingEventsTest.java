package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.adjust.sdk.AdjustEvent;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.backend.MarketingEndpoints;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.marketing.reportdata.CGReportDataToChannel;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MarketingEventsTest {
    @Test
    public void theModuleForwardsLoginPaymentAndEvents() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        long configured = System.currentTimeMillis();
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // ThinkingData is calibrated with the config server's time, then every five minutes with the time server's
        long calibrated = ThinkingAnalyticsSDK.getCalibratedTime();
        assertTrue(calibrated >= configured);
        ThinkingAnalyticsSDK ta = ThinkingAnalyticsSDK.sharedInstance(TDConfig.getInstance(null, "caltanix-demo-ta", null));
        assertEquals("https://ta-sandbox.caltanix.com", ta.getConfig().getServerUrl());
        int times = count(game.backend, "/ts");
        idle(Duration.ofMinutes(5));
        assertTrue(game.await(() -> ThinkingAnalyticsSDK.getCalibratedTime() > calibrated, 15000));
        assertEquals(times + 1, count(game.backend, "/ts"));

        // login: the user for Google Analytics, ThinkingData and Adjust, and the report data the channels await
        String fpid = ShortLinkTest.login(game);
        FirebaseAnalytics ga = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(fpid, ga.getUserId());
        assertEquals(fpid, ta.getAccountId());
        BackendStandIn.Received report = awaitRequest(game, "/report/get_report_data", 1);
        assertEquals(fpid, report.params.get("user_id"));
        assertEquals("1001", report.params.get("game_id"));
        assertEquals("2", report.params.get("report_type"));
        assertFalse(report.params.containsKey("provider_order_ids"));

        // custom events go to the channels their bits name: 0x02 ThinkingData, 0x10 Adjust, 0x20 Google Analytics,
        // -1 all but Adjust; a role level that is no number goes to ThinkingData as 0
        game.call("CGSdkWrapper.logUserInfoUpdate s1 role9 Knight Lv12 V3 false");
        int gaBefore = ga.getLoggedEvents().size();
        int taBefore = ta.getTrackedEvents().size();
        game.call("CGSdkWrapper.traceData stage_clear {\"stage\":3} 34");
        game.call("CGSdkWrapper.traceData tut2tok {\"step\":\"2\"} 16");
        game.call("CGSdkWrapper.traceData shop_open {} -1");
        List<FirebaseAnalytics.LoggedEvent> logged = ga.getLoggedEvents().subList(gaBefore, ga.getLoggedEvents().size());
        assertEquals(List.of("stage_clear", "shop_open"), logged.stream().map(e -> e.name).collect(Collectors.toList()));
        assertEquals(3, logged.get(0).params.getInt("stage"));
        List<ThinkingAnalyticsSDK.TrackedEvent> tracked = ta.getTrackedEvents().subList(taBefore, ta.getTrackedEvents().size());
        assertEquals(List.of("stage_clear", "shop_open"), tracked.stream().map(e -> e.eventName).collect(Collectors.toList()));
        assertEquals(3, tracked.get(0).properties.getInt("stage"));
        assertEquals(fpid, tracked.get(0).properties.getString("fpid"));
        assertEquals("caltanix-demo", tracked.get(0).properties.getString("app_id"));
        assertEquals(0, tracked.get(0).properties.getInt("level"));
        AdjustEvent adjusted = Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1);
        assertEquals("tut2tok", adjusted.getEventToken());
        assertEquals("2", adjusted.getCallbackParameters().get("step"));
        assertEquals(fpid, adjusted.getCallbackParameters().get("fpid"));
        // a later update, after the first-open event, gives Adjust's events the new role
        game.call("CGSdkWrapper.logUserInfoUpdate s1 role10 Knight 13 V3 false");
        game.call("CGSdkWrapper.traceData tut3tok {} 16");
        assertEquals("role10", Adjust.getTrackedEvents().get(Adjust.getTrackedEvents().size() - 1).getCallbackParameters().get("role_id"));

        // payments (through Google Play; the payment module starts at the login): one that isn't paid asks nothing;
        // a paid one asks for its order's report data after the initial delay (30 s), again after 5 s while the
        // server can't answer, and no more once it has been answered
        game.call("CGGoogleiabWrapper.setDelegate");
        game.call("CGGoogleiabWrapper.startHelper [\"gems_1000\"]");
        game.await("OnPaymentInitializeSuccess");
        game.call("CGGoogleiabWrapper.buy gems_1000 cargo-1");
        game.await("OnPaymentPurchaseError");
        idle(Duration.ofSeconds(60));
        assertRequests(game, 1);

        game.backend.fail("/report/get_report_data");
        BillingClient.setNextFlowPaid(true);
        game.call("CGGoogleiabWrapper.buy gems_1000 cargo-2");
        String orderId = new JSONObject(ShortLinkTest.unity(game.await("OnPaymentPurchaseSuccessWithOrderId"))).getString("provider_order_id");
        // the payment server has verified the order: the report data server has its report for the channels
        MarketingEndpoints.paid(fpid, orderId, 99);
        idle(Duration.ofSeconds(29));
        assertRequests(game, 1);
        idle(Duration.ofSeconds(1));
        assertEquals(new JSONArray().put(orderId).toString(), awaitRequest(game, "/report/get_report_data", 2).params.get("provider_order_ids"));
        AtomicInteger retries = CGReportDataToChannel.getInstance().retryIndex;
        assertTrue("no retry after the failed request", game.await(() -> retries.get() == 1, 15000));
        game.backend.recover("/report/get_report_data");
        idle(Duration.ofSeconds(4));
        assertRequests(game, 2);
        idle(Duration.ofSeconds(1));
        awaitRequest(game, "/report/get_report_data", 3);
        assertTrue(game.await(() -> retries.get() == 0, 15000));
        idle(Duration.ofSeconds(600));
        assertRequests(game, 3);
    }

    /** Lets the SDK's clock run on: its delayed work (the main thread's and its own threads') comes due. */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The report data requests so far, once the SDK's threads have had a moment to send any that came due. */
    private static void assertRequests(UnityGame game, int expected) {
        game.run(300);
        assertEquals(expected, count(game.backend, "/report/get_report_data"));
    }

    private static int count(BackendStandIn backend, String path) {
        return (int) backend.getReceived().stream().filter(r -> r.path.equals(path)).count();
    }

    private static BackendStandIn.Received awaitRequest(UnityGame game, String path, int nth) {
        assertTrue("no request " + nth + " to " + path, game.await(() -> count(game.backend, path) >= nth, 15000));
        return game.backend.getReceived().stream().filter(r -> r.path.equals(path)).skip(nth - 1).findFirst().get();
    }
}
