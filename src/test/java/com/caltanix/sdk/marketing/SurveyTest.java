package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.backend.MarketingEndpoints;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.marketing.survey.SimpleFragmentActivity;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    @Test
    public void surveyAnswersItsResultOrItsError() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSurveyWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");

        // the survey page for the token with the game's variables; when the player has answered it goes to the
        // sdk_token page, and the respondent fetched with that token is the survey's success
        game.call("CGSurveyWrapper.showSurvey ABCD {\"uid\": \"fp7\"}");
        // openSurvey takes the intent the showSurvey call just started, so every showSurvey is
        // followed by openSurvey before the next one, or the next openSurvey would get a stale or
        // missing intent.
        ActivityController<SimpleFragmentActivity> survey = openSurvey(game);
        WebView web = survey.get().findViewById(ResourceUtils.getId(survey.get(), "sm_feedback_webview"));
        // The collector hash becomes the path, and each key of the variables JSON becomes a query
        // parameter after sm_sdk=android.
        assertEquals("https://www.surveymonkey.com/r/ABCD?sm_sdk=android&uid=fp7", shadowOf(web).getLastLoadedUrl());
        answer(web, "ABCD");
        assertEquals("{\"callback_function_name\":\"OnSurveySubmitSuccess\",\"message\":\"ABCD\"}",
                ShortLinkTest.unity(game.await("OnSurveySubmitSuccess")));
        // get() throws when no request reached /sdk/v1/respondents, so this line also checks that
        // the respondent was fetched.
        BackendStandIn.Received respondent = game.backend.getReceived().stream().filter(r -> r.path.equals("/sdk/v1/respondents")).findFirst().get();
        assertEquals(MarketingEndpoints.SURVEY_API_KEY, respondent.params.get("api_key"));
        assertTrue(survey.get().isFinishing());

        // the player leaves the survey with back
        game.call("CGSurveyWrapper.showSurvey EFGH {}");
        survey = openSurvey(game);
        survey.get().onBackPressed();
        // error() counts OnSurveySubmitFail answers across the whole test, so this is failure 1
        // and the later checks ask for 2 and 3.
        assertEquals(3308, error(game, 1));
        assertTrue(survey.get().isFinishing());

        // SurveyMonkey's server is down when the answers are sent
        game.backend.fail("/r/embed/sdk_token");
        game.call("CGSurveyWrapper.showSurvey IJKL {}");
        survey = openSurvey(game);
        answer(survey.get().findViewById(ResourceUtils.getId(survey.get(), "sm_feedback_webview")), "IJKL");
        // The failure from back is already counted, so a count of 2 means this run's failure has
        // arrived.
        game.await(() -> game.answers.stream().filter(a -> a.contains("OnSurveySubmitFail")).count() == 2, 15000);
        assertEquals(3310, error(game, 2));
        // The path keeps failing until it is recovered, so it is recovered before the next case.
        game.backend.recover("/r/embed/sdk_token");

        // no survey token: the error at once, nothing started
        int before = game.answers.size();
        game.call("CGSurveyWrapper.showSurvey \"\" {}");
        assertEquals(3300, error(game, 3));
        // Exactly one new answer, the error, and nothing else.
        assertEquals(before + 1, game.answers.size());
        // The last intent was taken by openSurvey, so null here means the empty token started no
        // activity.
        assertEquals(null, shadowOf(game.activity.get()).getNextStartedActivity());
    }

    private static ActivityController<SimpleFragmentActivity> openSurvey(UnityGame game) {
        // getNextStartedActivity consumes the intent; when nothing was started it is null and the
        // next line throws.
        Intent started = shadowOf(game.activity.get()).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleFragmentActivity.class, started).setup();
    }

    /** The survey page goes on to SurveyMonkey's sdk_token page once the player has answered. */
    private static void answer(WebView web, String collectorHash) {
        // Runs the page-load client callbacks for the survey page before it moves on to the
        // sdk_token URL.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("https://www.surveymonkey.com/r/embed/sdk_token?sm=" + collectorHash);
    }

    /** The error code of the n-th survey failure that reached the game. */
    private static int error(UnityGame game, int n) throws Exception {
        // Waits up to 15000 ms; skip(n - 1) picks the n-th failure in arrival order.
        game.await(() -> game.answers.stream().filter(a -> a.contains("OnSurveySubmitFail")).count() >= n, 15000);
        // The error field is JSON text of its own, so it is parsed a second time.
        String answer = game.answers.stream().filter(a -> a.contains("OnSurveySubmitFail")).skip(n - 1).findFirst().get();
        return new JSONObject(new JSONObject(ShortLinkTest.unity(answer)).getString("error")).getInt("errorCode");
    }
}
