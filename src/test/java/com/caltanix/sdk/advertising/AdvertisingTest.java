/*
 * Drives the advertising wrapper through string calls into a launched game and checks the JSON
 * answers it sends back, with platform 4 (reported as MaxAd) as the only installed adapter. Before
 * each test, installed() sets the SDK and advertising delegates and installs the SDK in Sandbox if
 * it isn't installed yet. The tests then load, show and query ads by unit id. They find answers by
 * their position in the game's growing answers list. The helpers awaitAfter, errorOf and json pick
 * the first matching answer after a saved index and strip its callback wrapper, and biEvent finds
 * the backend request that carries a revenue id.
 */
package com.caltanix.sdk.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.ads.MaxFullscreenAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The ad jobs through CGAdvertisingUnityWrapper with MAX as the served adapter ("advertising" in the remote config). */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {
    /**
     * A new game is launched for each test; its answers list only grows, so tests save its size
     * before a call and read only what came after.
     */
    private UnityGame game;

    @Before
    public void installed() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAdvertisingUnityWrapper.setDelegate");
        // The install runs only when the SDK says it isn't installed, and the wait on
        // onAdvertisingInited keeps tests from calling the ad module before it is up.
        if (!(Boolean) game.call("CGSdkWrapper.isSdkInstalled")) {
            game.call("CGSdkWrapper.install Sandbox");
            game.await("onAdvertisingInited");
        }
    }

    @Test
    public void installAnswersMaxInited() throws Exception {
        // Saving the index makes awaitAfter skip any onAdvertisingInited that the setup already
        // received.
        int before = game.answers.size();
        game.call("CGAdvertisingUnityWrapper.install");
        assertEquals("{\"callback_function_name\":\"onAdvertisingInited\",\"ad_platform\":\"MaxAd\"}", json(awaitAfter(before, "onAdvertisingInited")));
        assertEquals(true, game.call("CGAdvertisingUnityWrapper.isModuleInstalled 4"));
        // Platform 2 stays uninstalled even though the install ran, because only the served
        // adapters are set up.
        assertEquals("only the served adapters are installed", false, game.call("CGAdvertisingUnityWrapper.isModuleInstalled 2"));

        before = game.answers.size();
        game.call("CGAdvertisingUnityWrapper.setDelegate");
        // The answer at index before must be the first one after setDelegate, so the init notice
        // has to come at once and not after some later event.
        assertTrue("a delegate set after the install hears at once that MAX is up", game.answers.get(before).contains("onAdvertisingInited"));
    }

    /** The only ad shown in this class: the BI queue stays on its first event while BI answers no 200, so its ad_revdata must be first. */
    @Test
    public void rewardAdLoadsShowsRewardsPaysAndCloses() throws Exception {
        // These set what the rewarded ad grants and what each impression earns; the onRewarded
        // amount 5.0 and the income amount 0.25 below depend on them.
        MaxRewardedAd.setReward("gems", 5);
        MaxFullscreenAd.setImpressionRevenue(0.25);
        assertEquals(false, game.call("CGAdvertisingUnityWrapper.isRewardAdLoaded 4 rw-show"));
        game.call("CGAdvertisingUnityWrapper.loadRewardAd 4 rw-show");
        assertEquals("{\"callback_function_name\":\"onAdLoaded\",\"ad_duty\":\"RewardAd\",\"adunitId\":\"rw-show\"}", json(game.await("onAdLoaded")));
        assertEquals(true, game.call("CGAdvertisingUnityWrapper.isRewardAdLoaded 4 rw-show"));

        int before = game.answers.size();
        game.call("CGAdvertisingUnityWrapper.showRewardAd 4 rw-show");
        awaitAfter(before, "onAdClosed");
        // The income notice may arrive anywhere among the show callbacks, so it is filtered out
        // before the order shown, rewarded, closed is compared.
        List<String> shown = game.answers.subList(before, game.answers.size()).stream()
                .filter(a -> !a.contains("OnAdIncomeNotice")).map(AdvertisingTest::json).toList();
        assertEquals(List.of("{\"callback_function_name\":\"onAdShown\",\"ad_duty\":\"RewardAd\",\"adunitId\":\"rw-show\"}",
                "{\"callback_function_name\":\"onRewarded\",\"adunitId\":\"rw-show\",\"amount\":5.0,\"name\":\"gems\"}",
                "{\"callback_function_name\":\"onAdClosed\",\"ad_duty\":\"RewardAd\",\"adunitId\":\"rw-show\"}"), shown);
        assertEquals("a shown ad is used up", false, game.call("CGAdvertisingUnityWrapper.isRewardAdLoaded 4 rw-show"));

        // The income data is a JSON string inside the answer's JSON, so it is parsed twice; the
        // key ad_incomme_data is matched as spelled.
        JSONObject income = new JSONObject(new JSONObject(json(awaitAfter(before, "OnAdIncomeNotice"))).getString("ad_incomme_data"));
        assertEquals("max", income.getString("cg_ad_source"));
        assertEquals("rw-show", income.getString("cg_rit_id"));
        assertEquals("REWARDED", income.getString("cg_adunit_format"));
        assertEquals("AppLovin", income.getString("cg_network_name"));
        assertEquals(0.25, income.getDouble("cg_amount_usd"), 0);
        assertEquals("USD", income.getString("cg_currency"));
        assertEquals(AppLovinSdk.VERSION, income.getString("cg_ad_sdk_version"));
        // cg_id links the income notice to the BI upload: biEvent looks for a received request
        // whose body contains it, polled for up to 15000 ms.
        String id = income.getString("cg_id");
        assertTrue("the BI log agent got the ad_revdata event", game.await(() -> biEvent(id) != null, 15000));
        BackendStandIn.Received bi = biEvent(id);
        assertEquals("sdk.data.adrevdata", bi.params.get("tag"));
        // Parsing starts at the first brace, which skips any text in the body before the event
        // JSON.
        JSONObject event = new JSONObject(bi.body.substring(bi.body.indexOf('{')));
        assertEquals("ad_revdata", event.getString("event"));
        JSONObject property = event.getJSONObject("properties");
        assertEquals("REWARDED", property.getString("AdUnit_format"));
        assertEquals(0.25, property.getDouble("publisher_revenue"), 0);
        assertEquals("USD", property.getString("currency"));
        assertEquals("AppLovin", property.getString("network_name"));
        assertEquals("max", property.getString("ad_source"));

        before = game.answers.size();
        // A second show of the used-up unit fails with 3382, and extra names the format and the
        // unit.
        game.call("CGAdvertisingUnityWrapper.showRewardAd 4 rw-show");
        JSONObject failed = new JSONObject(json(awaitAfter(before, "onAdFailedToShow")));
        assertEquals("rw-show", failed.getString("adunitId"));
        JSONObject error = new JSONObject(failed.getString("error"));
        assertEquals(3382, error.getInt("errorCode"));
        assertEquals("RewardedAd,rw-show unloading or loading fail.", error.getString("extra"));
    }

    @Test
    public void interstitialLoadsButShowingWantsALogin() throws Exception {
        assertEquals(false, game.call("CGAdvertisingUnityWrapper.isAdLoaded 4 1 int-show"));
        game.call("CGAdvertisingUnityWrapper.loadAd 4 1 int-show");
        assertEquals("{\"callback_function_name\":\"onAdLoaded\",\"ad_duty\":\"InterstitialAd\",\"adunitId\":\"int-show\"}", json(game.await("onAdLoaded")));
        assertEquals(true, game.call("CGAdvertisingUnityWrapper.isAdLoaded 4 1 int-show"));

        // With no player logged in, the show fails with 3371 and the loaded interstitial is not
        // used up.
        game.call("CGAdvertisingUnityWrapper.showAd 4 1 int-show");
        JSONObject failed = new JSONObject(json(game.await("onAdFailedToShow")));
        assertEquals("InterstitialAd", failed.getString("ad_duty"));
        assertEquals(3371, new JSONObject(failed.getString("error")).getInt("errorCode"));
        assertEquals("the ad stays for after the login", true, game.call("CGAdvertisingUnityWrapper.isAdLoaded 4 1 int-show"));
    }

    @Test
    public void failedLoadAnswersWhyAndALaterLoadSucceeds() throws Exception {
        // Marking the unit as failing makes its load fail; the error's extra text keeps the
        // code=204 from the failed load.
        AppLovinSdk.markAdUnitFailing("rw-fail", true);
        game.call("CGAdvertisingUnityWrapper.loadRewardAd 4 rw-fail");
        JSONObject failed = new JSONObject(json(game.await("onAdFailedToLoad")));
        assertEquals("RewardAd", failed.getString("ad_duty"));
        assertEquals("rw-fail", failed.getString("adunitId"));
        JSONObject error = new JSONObject(failed.getString("error"));
        assertEquals(3381, error.getInt("errorCode"));
        assertTrue(error.getString("extra"), error.getString("extra").contains("code=204"));
        assertEquals(false, game.call("CGAdvertisingUnityWrapper.isRewardAdLoaded 4 rw-fail"));

        // After the mark is cleared, the same unit loads, so an earlier failure does not block a
        // retry.
        AppLovinSdk.markAdUnitFailing("rw-fail", false);
        game.call("CGAdvertisingUnityWrapper.loadRewardAd 4 rw-fail");
        assertTrue(game.await("onAdLoaded").contains("rw-fail"));
        assertEquals(true, game.call("CGAdvertisingUnityWrapper.isRewardAdLoaded 4 rw-fail"));

        AppLovinSdk.markAdUnitFailing("int-fail", true);
        game.call("CGAdvertisingUnityWrapper.loadAd 4 1 int-fail");
        // The search starts at index 0 because only this load's answer mentions int-fail; the
        // callback name is checked afterwards to confirm it is the failure.
        failed = new JSONObject(json(awaitAfter(0, "int-fail")));
        assertEquals("onAdFailedToLoad", failed.getString("callback_function_name"));
        assertEquals("InterstitialAd", failed.getString("ad_duty"));
        assertEquals("{\"errorCode\":3381,\"extra\":\"No Fill\"}", failed.getString("error"));
        assertEquals(false, game.call("CGAdvertisingUnityWrapper.isAdLoaded 4 1 int-fail"));
    }

    @Test
    public void loadsThatCannotStartAnswerWhy() throws Exception {
        // The quoted empty argument is an empty unit id, and both load and show refuse it with
        // 3380 before reaching MAX.
        assertEquals("{\"errorCode\":3380,\"extra\":\"Max: AD ID is null\"}", errorOf("CGAdvertisingUnityWrapper.loadRewardAd 4 \"\"", "onAdFailedToLoad"));
        assertEquals("{\"errorCode\":3380,\"extra\":\"Max: AD ID is null\"}", errorOf("CGAdvertisingUnityWrapper.showRewardAd 4 \"\"", "onAdFailedToShow"));
        // Error 3334 covers two cases: a platform that isn't served, and an ad kind (2 in loadAd)
        // that MAX doesn't provide.
        assertEquals("admob is not served", 3334, new JSONObject(errorOf("CGAdvertisingUnityWrapper.loadRewardAd 2 rw-admob", "onAdFailedToLoad")).getInt("errorCode"));
        assertEquals("MAX has no open ad function", 3334, new JSONObject(errorOf("CGAdvertisingUnityWrapper.loadAd 4 2 open-1", "onAdFailedToLoad")).getInt("errorCode"));
    }

    @Test
    public void debuggerToolOpensAndTheOtherToolsAnswerNothing() throws Exception {
        int before = game.answers.size();
        game.call("CGAdvertisingUnityWrapper.ShowMaxDebuggerTool");
        // Only the debugger call has a visible effect, which shows up as the mediation debugger's
        // shown flag.
        assertTrue(AppLovinSdk.getInstance(null).isMediationDebuggerShown());
        game.call("CGAdvertisingUnityWrapper.useOpenAd true open-1");
        game.call("CGAdvertisingUnityWrapper.admobTestSuit");
        // Letting pending work run first means any late answer from the two calls would still be
        // counted against before.
        game.run(200);
        assertEquals("no admob helper in this game, and the open-ad switch is a no-op", before, game.answers.size());
    }

    @Test
    public void consentRevocationByDefaultIsNotNeeded() throws Exception {
        // By default, platform 4 doesn't need consent revocation, and showing it anyway fails with
        // 3335.
        assertEquals(false, game.call("CGAdvertisingUnityWrapper.IsShouldShowConsentRevocation 4"));
        game.call("CGAdvertisingUnityWrapper.ShowConsentRevocation 4");
        assertEquals("{\"callback_function_name\":\"onShowGDPRFailed\",\"error\":\"{\\\"errorCode\\\":3335,\\\"extra\\\":\\\"ConsentFormAvailable is false\\\"}\"}",
                json(game.await("onShowGDPRFailed")));
    }

    /**
     * Makes one call and returns the error field of the first matching answer after it; that field
     * is itself JSON text.
     */
    private String errorOf(String line, String answer) throws Exception {
        int before = game.answers.size();
        game.call(line);
        return new JSONObject(json(awaitAfter(before, answer))).getString("error");
    }

    /**
     * Waits up to 15000 ms for an answer at index from or later that contains text, then returns
     * the first one. For example, from 5 with 7 answers checks only indexes 5 and 6. On timeout,
     * the assertion message lists those answers.
     */
    private String awaitAfter(int from, String text) {
        if (!game.await(() -> game.answers.subList(from, game.answers.size()).stream().anyMatch(a -> a.contains(text)), 15000)) {
            throw new AssertionError("no answer with " + text + " in " + game.answers.subList(from, game.answers.size()));
        }
        return game.answers.subList(from, game.answers.size()).stream().filter(a -> a.contains(text)).findFirst().get();
    }

    private BackendStandIn.Received biEvent(String id) {
        // Returns null while no request contains the id, so it can serve as a polling condition.
        return game.backend.getReceived().stream().filter(r -> r.body.contains(id)).findFirst().orElse(null);
    }

    /** The JSON an answer carries: "CGAdvertisingUnityCallBack.onAdvertisingCommon[{...}]". */
    private static String json(String answer) {
        // Keeps what lies between the first '[' and the last character, so
        // onAdvertisingCommon[{"a":1}] gives {"a":1}; this assumes the answer ends with ']'.
        return answer.substring(answer.indexOf('[') + 1, answer.length() - 1);
    }
}
