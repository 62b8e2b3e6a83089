package com.caltanix.sdk.bi;

import static com.caltanix.sdk.bi.LogAgent.await;
import static com.caltanix.sdk.bi.LogAgent.taken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.backend.BiEndpoints;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.bi.data.CGBiSendQueueBean;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.ObjectStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** What happens to BI events the log agent doesn't take: CGBiManager's queue (the one CGBi sends with) and BiEventQueue's. */
@RunWith(RobolectricTestRunner.class)
public class BiQueueTest {
    /**
     * The tag is the game's bi_app_tag plus ".custom". sent() and taken() both match events on it.
     */
    private static final String CUSTOM = "caltanix-demo.custom";
    private static final String LOG_AGENT = "https://logagent-sandbox.caltanix.com/log";

    @Test
    public void failedEventsStayQueuedUntilTheNextSendAndRefusedOnesAreDropped() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");

        // the log agent is down: the event stays in the queue file, and what follows waits behind it
        game.backend.fail("/log");
        game.call("CGBiWrapper.traceEvent first {\"n\":1}");
        game.call("CGBiWrapper.traceEvent second {\"n\":2}");
        // The first event has been tried once and is still queued, and the second is queued behind
        // it. The failed send never removes either one.
        assertTrue(game.await(() -> queued().equals(List.of("first", "second")) && sent(game, "first") == 1, 15000));
        // Half a second more shows the second event is held back, not just late.
        game.run(500);
        assertEquals(0, sent(game, "second"));
        // back up: the retry half a minute later sends both, in order, and empties the queue
        game.backend.recover("/log");
        // The retry runs on the main looper. Idling 30 s of looper time fires it without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        BiEndpoints.Event second = await(game, CUSTOM, "second", 1);
        assertTrue(BiEndpoints.getEvents().indexOf(taken(CUSTOM, "first").get(0)) < BiEndpoints.getEvents().indexOf(second));
        assertTrue(game.await(() -> queued().isEmpty(), 15000));

        // an event the log agent refuses (403: signed with a key it didn't give out) is dropped, not retried
        JSONObject served = new JSONObject().put("bi_app_tag", "caltanix-demo").put("data_version", "1.0").put("log_agent_url", LOG_AGENT);
        // The stale key goes on a copy, so served keeps no key until the good one is put on it
        // below.
        CGDataControl.getModuleByName("bi").initialize(new JSONObject(served.toString()).put("bi_app_key", "stale-key"));
        game.call("CGBiWrapper.traceEvent stale {}");
        // The refused event was sent once and has already left the queue. A refusal is not kept
        // for a retry.
        assertTrue(game.await(() -> sent(game, "stale") == 1 && queued().isEmpty(), 15000));
        CGDataControl.getModuleByName("bi").initialize(served.put("bi_app_key", "caltanix-demo-bi-key"));
        game.call("CGBiWrapper.traceEvent fresh {}");
        await(game, CUSTOM, "fresh", 1);
        // After a later successful send, stale was still never taken and never sent again.
        assertEquals(0, taken(CUSTOM, "stale").size());
        assertEquals(1, sent(game, "stale"));

        // BiEventQueue: nothing in the SDK starts a BiEventQueue: it is made here as CGBi would, sending every two events
        BiEventQueue queue = new BiEventQueue("caltanix-demo", "caltanix-demo-bi-key", "1.0", LOG_AGENT, 2);
        game.backend.fail("/log");
        queue.add(EventTag.Custom, "{\"event\":\"q1\"}", 1);
        queue.add(EventTag.Custom, "{\"event\":\"q2\"}", 1);
        // This reads a private field by name, so renaming customEventDeque breaks the test.
        Field custom = BiEventQueue.class.getDeclaredField("customEventDeque");
        custom.setAccessible(true);
        Deque<?> waiting = (Deque<?>) custom.get(queue);
        // After the failed send, both events are back in the deque.
        assertTrue("the failed pair is put back", game.await(() -> waiting.size() == 2, 15000));

        game.backend.recover("/log");
        queue.add(EventTag.Custom, "{\"event\":\"q3\"}", 1);
        await(game, CUSTOM, "q3", 1);
        assertEquals(1, sent(game, "q3"));
        BackendStandIn.Received flushed = game.backend.getReceived().stream().filter(r -> r.body.contains("\"q3\"")).findFirst().get();
        // num is 3: the two put-back events go out with q3 in one request.
        assertEquals("3", flushed.params.get("num"));
        assertEquals(1, taken(CUSTOM, "q1").size());
        assertEquals(1, taken(CUSTOM, "q2").size());
        assertTrue(waiting.isEmpty());
    }

    /** How many times the game's custom event of that name was sent to the log agent. */
    private static long sent(UnityGame game, String name) {
        return game.backend.getReceived().stream()
                .filter(r -> r.path.equals("/log") && CUSTOM.equals(r.params.get("tag")) && r.body.contains("\"event\":\"" + name + "\"")).count();
    }

    /** The event names in CGBiManager's queue file. */
    private static List<String> queued() {
        List<String> names = new ArrayList<>();
        try {
            // This is the file CGBiManager's queue is stored in.
            for (Object bean : (Deque<?>) ObjectStorageUtils.readState(RuntimeEnvironment.getApplication(), "BiStorageQueue")) {
                // an element is the event's JSON behind its tag's name
                names.add(new JSONObject(((CGBiSendQueueBean) bean).element.replaceFirst("^\\w+?\\{", "{")).optString("event"));
            }
        } catch (Exception e) {
            // A read during a write throws. This marker never equals an expected list, so the
            // await polls again.
            names.add("(being written)");
        }
        return names;
    }
}
