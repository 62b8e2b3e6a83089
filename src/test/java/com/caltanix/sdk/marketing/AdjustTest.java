/*
 * Checks the Adjust side of the SDK through the wrapper calls a Unity game makes, with the package
 * channel set as Adjust's default tracker. After an install in Sandbox, it checks the Adjust
 * config, the callback parameters on tracked events and the rules for bad or empty parameters. It
 * also reads the campaign, attribution, ad id and quality flag back through the wrapper, and
 * checks the payload answer of a game opened without a link.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    private static final String TRACKER = "fbads::spring_vo_2024::friends::banner";

    @Test
    public void adjustEventsAndAttribution() throws Exception {
        // the package's channel is Adjust's default tracker: the install is attributed to it
        UnityGame game = new UnityGame(Map.of("dd_sdk_channel", TRACKER)).launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAdjustWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // Read only after the install answer, because Adjust is configured as part of the install.
        assertEquals("cltx4demo2ad", Adjust.getConfig().getAppToken());
        assertEquals("sandbox", Adjust.getConfig().getEnvironment());

        game.call("CGAdjustWrapper.adjustTrackEvent ev1tok");
        game.call("CGAdjustWrapper.adjustTrackEvent ev2tok {\"level\": \"3\", \"hero\": \"knight\"}");
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        assertEquals(List.of("ev1tok", "ev2tok"), events.stream().map(AdjustEvent::getEventToken).collect(Collectors.toList()));
        // No player has logged in, so fpid is an empty string, while distinct_id is already the
        // device's id.
        assertEquals("", events.get(0).getCallbackParameters().get("fpid"));
        assertEquals(DeviceUtils.getDistinctId(game.activity.get()), events.get(0).getCallbackParameters().get("distinct_id"));
        assertEquals("3", events.get(1).getCallbackParameters().get("level"));
        assertEquals("knight", events.get(1).getCallbackParameters().get("hero"));
        // parameters that aren't a JSON object: the event isn't sent; empty ones: sent without
        game.call("CGAdjustWrapper.adjustTrackEvent ev3tok {level: 3");
        // The quoted empty string is the empty-parameters case; ev3tok's malformed JSON is
        // dropped, so three events remain with ev4tok at index 2.
        game.call("CGAdjustWrapper.adjustTrackEvent ev4tok \"\"");
        events = Adjust.getTrackedEvents();
        assertEquals(3, events.size());
        assertEquals("ev4tok", events.get(2).getEventToken());

        // The campaign is the whole tracker string, while the attribution below holds its first,
        // second and fourth "::" fields as network, campaign and creative.
        assertEquals(TRACKER, game.call("CGAdjustWrapper.getCampaign"));
        JSONObject attribution = new JSONObject((String) game.call("CGAdjustWrapper.getAdjustAttribution"));
        assertEquals("fbads", attribution.getString("network"));
        assertEquals("spring_vo_2024", attribution.getString("campaign"));
        assertEquals("banner", attribution.getString("creative"));
        assertEquals(Adjust.getAdid(), game.call("CGAdjustWrapper.getAdjustId"));
        assertEquals(Adjust.getAdid(), attribution.getString("adid"));
        // a campaign with _vo_ (or _aeo_, _2.5_, _3.0_) is a high quality user
        assertEquals(true, game.call("CGAdjustWrapper.isHighQualityUserFromAds"));

        // no short-link payload for a game opened without a link
        int before = game.answers.size();
        game.call("CGAdjustWrapper.requestPayload");
        assertEquals("{\"callback_function_name\":\"OnRequestPayloadCallback\"}", ShortLinkTest.unity(game.answers.get(before)));
    }
}
