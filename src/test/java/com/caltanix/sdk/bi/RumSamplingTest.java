/*
 * Checks RumSampler's keep-or-drop decision under several JSON configs, then checks that the
 * shared sampler filters what the RUM proxy queues. A local sampler is initialized again and again
 * for user u1. Rate 1.0 sends events, and rate 0.0 blocks them unless the event or the user is
 * white-listed. A user black list wins even over an event white list. At rate 0.5 the first draw
 * must repeat across re-initializations at that rate. At the end, the log endpoint is failed so
 * that queued RUM entries stay in the RumStorageQueue_V2 file, where rumQueue reads them.
 */
package com.caltanix.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.rum.RumDequeBean;
import com.caltanix.sdk.rum.RumSampler;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Deque;

/** RumSampler: a player is sampled in or out by the rate, once per rate; the white and black lists come first. */
@RunWith(RobolectricTestRunner.class)
public class RumSamplingTest {
    @Test
    public void samplerKeepsOrDropsEventsByItsRateAndLists() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        RumSampler sampler = new RumSampler();
        // The uid gives the user white and black lists an id to match.
        ContextConstantUtils.getCurrentUser().setUid("u1");

        sampler.initialize(new JSONObject("{\"sample_rate\":1.0}"));
        assertTrue(sampler.isEventShouldBeSent(new RumBaseEvent("app_crash")));
        sampler.initialize(new JSONObject("{\"sample_rate\":0.0,\"event_white_list\":[\"app_crash\"]}"));
        assertFalse(sampler.isEventShouldBeSent(new RumBaseEvent("server_log")));
        assertTrue("a white-listed event goes at any rate", sampler.isEventShouldBeSent(new RumBaseEvent("app_crash")));
        sampler.initialize(new JSONObject("{\"sample_rate\":0.0,\"user_white_list\":[\"u1\"]}"));
        assertTrue("a white-listed player's events go at any rate", sampler.isEventShouldBeSent(new RumBaseEvent("server_log")));
        // Even with rate 1.0 and app_crash white-listed, the black-listed user's event is refused.
        sampler.initialize(new JSONObject("{\"sample_rate\":1.0,\"user_black_list\":[\"u1\"],\"event_white_list\":[\"app_crash\"]}"));
        assertFalse("a black-listed player's events never go", sampler.isEventShouldBeSent(new RumBaseEvent("app_crash")));

        // at a rate between, the player's draw is kept while the rate stays
        sampler.initialize(new JSONObject("{\"sample_rate\":0.5}"));
        // Either outcome passes; the loop only checks that the same answer comes back after 20
        // re-initializations at the same rate.
        boolean drawn = sampler.isEventShouldBeSent(new RumBaseEvent("server_log"));
        for (int i = 0; i < 20; i++) {
            sampler.initialize(new JSONObject("{\"sample_rate\":0.5}"));
            assertEquals(drawn, sampler.isEventShouldBeSent(new RumBaseEvent("server_log")));
        }

        // CGRum asks the sampler: sampled out, only the white-listed service's monitoring is queued for the log agent
        game.backend.fail("/log");
        // This is the instance the RUM proxy asks, not the local sampler above, and the failed log
        // endpoint keeps what it lets through in the queue file.
        RumSampler.getInstance().initialize(new JSONObject("{\"sample_rate\":0.0,\"service_name_white_list\":[\"svc-kept\"]}"));
        CGRumProxy.getInstance().traceServiceMonitoring(new CGServiceMonitoringLog.Builder().setServiceName("svc-dropped").build());
        CGRumProxy.getInstance().traceServiceMonitoring(new CGServiceMonitoringLog.Builder().setServiceName("svc-kept").build());
        assertTrue(game.await(() -> rumQueue().contains("svc-kept"), 15000));
        assertFalse(rumQueue().contains("svc-dropped"));
        // Restores the log endpoint that was failed above.
        game.backend.recover("/log");
    }

    /** What RumStorageSmart's queue file holds. */
    private static String rumQueue() {
        StringBuilder queued = new StringBuilder();
        try {
            // Appends each stored element on its own line, so a service name can be found with
            // contains.
            for (Object bean : (Deque<?>) ObjectStorageUtils.readState(RuntimeEnvironment.getApplication(), "RumStorageQueue_V2")) {
                queued.append(((RumDequeBean) bean).element).append('\n');
            }
        } catch (Exception e) {
            // A failed read, such as during a write, returns a marker without either service name,
            // so the await keeps polling.
            return "(being written)";
        }
        return queued.toString();
    }
}
