package com.caltanix.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.backend.SupportEndpoints;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.support.helpshift.CGHSWebChatActivity;
import com.caltanix.sdk.support.helpshift.CGHelpshiftHelper;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationTargetException;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * The web chat URL the install options give, which CGHelpshiftHelper holds as soon as install
     * is called.
     */
    private static final String WEB_CHAT_URL = "https://support.caltanix.com/helpshift/webchat";

    @Test
    public void helpshiftWebChatFromTheConfig() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        assertEquals("the options' helpshift entry sets up the web chat before the config comes", WEB_CHAT_URL, CGHelpshiftHelper.hsWebChatUrl);
        assertFalse(CGDataControl.getEnabledModules().containsKey("support"));
        game.await("OnSdkInstallSuccess");
        assertTrue(CGDataControl.getEnabledModules().containsKey("support"));
        assertTrue(CGSupport.getInstance().isHelperEnabled("helpshift"));

        // the web chat: CGHSWebChatActivity asks the config's web_chat_url for the chat page and shows it, with the
        // custom tags the game set on the proxy (a Gson JsonObject), opened through the proxy with an enum constant
        game.call("CGHelpshiftProxy.getInstance.setDelegate");
        // hs-tags becomes the request's tags array, and the server key goes into custom_fields as
        // an object with a value, sent as {"server":{"value":"s1"}}.
        game.call("CGHelpshiftProxy.getInstance.setCustomTags {\"hs-tags\":[\"vip\"],\"server\":\"s1\"}");
        game.call("CGHelpshiftProxy.getInstance.showHelpView FAQ");
        game.await("ShowSmartHelpCallback.onShowHelpViewCallback[null]");
        // openWebChat builds the activity the SDK launched, whose web_view is then watched.
        WebView web = openWebChat(game).get().findViewById(ResourceUtils.getId(game.activity.get(), "web_view"));
        String page = game.backend.getUrl() + "/helpshift/chat?app_id=caltanix-demo&language=en";
        awaitPage(game, web, page);
        // Only one web chat request exists at this point, so findFirst takes the one this opening
        // made.
        BackendStandIn.Received asked = game.backend.getReceived().stream().filter(r -> r.path.equals("/helpshift/webchat")).findFirst().get();
        assertEquals("caltanix-demo", asked.params.get("app_id"));
        assertEquals(new JSONArray().put("vip").toString(), asked.params.get("tags"));
        assertEquals("s1", new JSONObject(asked.params.get("custom_fields")).getJSONObject("server").getString("value"));

        // no chat page: the error page, and refresh asks again
        game.backend.fail("/helpshift/webchat");
        game.call("CGSupport.openSupportMethod helpshift showHelpView");
        ActivityController<CGHSWebChatActivity> chat = openWebChat(game);
        web = chat.get().findViewById(ResourceUtils.getId(chat.get(), "web_view"));
        awaitPage(game, web, "about:error");
        game.backend.recover("/helpshift/webchat");
        chat.get().findViewById(ResourceUtils.getId(chat.get(), "refresh")).performClick();
        awaitPage(game, web, page);
        chat.get().findViewById(ResourceUtils.getId(chat.get(), "return_game")).performClick();
        // return_game closes the chat activity.
        assertTrue(chat.get().isFinishing());

        // unread counts: the last known count at once, then the server's
        SupportEndpoints.agentReplies("", "We have refunded your gems.");
        SupportEndpoints.agentReplies("", "Anything else?");
        // The immediate answer is appended during the call, so index before holds it; the server's
        // count comes later and is awaited.
        int before = game.answers.size();
        game.call("CGHelpshiftProxy.getInstance.requestUnreadMessageCount");
        assertEquals("ShowSmartHelpCallback.onReceiveCSMessage[0, null]", game.answers.get(before));
        game.await("ShowSmartHelpCallback.onReceiveCSMessage[2, null]");
        before = game.answers.size();
        game.call("CGHelpshiftProxy.getInstance.requestUnreadMessageCount");
        // The second request answers at once with the 2 the server gave last time.
        assertEquals("ShowSmartHelpCallback.onReceiveCSMessage[2, null]", game.answers.get(before));

        // a helper the app doesn't have throws, as written; a method the helper doesn't have does nothing
        try {
            // game.call reaches the wrapper by reflection, so the NullPointerException for the
            // unknown helper comes wrapped in InvocationTargetException.
            game.call("CGSupport.openSupportMethod zendesk showHelpView");
            throw new AssertionError("an unknown helper was called");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
        game.call("CGSupport.openSupportMethod helpshift showTickets");
        // showTickets starts no activity, unlike showHelpView.
        assertNull(shadowOf(game.activity.get()).getNextStartedActivity());
    }

    private static ActivityController<CGHSWebChatActivity> openWebChat(UnityGame game) {
        // Takes the next activity the game started, which must be the chat activity, and builds it
        // from that Intent; setup creates, starts and resumes it.
        Intent started = shadowOf(game.activity.get()).getNextStartedActivity();
        assertEquals(CGHSWebChatActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CGHSWebChatActivity.class, started).setup();
    }

    private static void awaitPage(UnityGame game, WebView web, String url) {
        // Polls the WebView's last loaded URL until it equals url, within a limit of 15000, and
        // otherwise fails naming the URL it found.
        if (!game.await(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 15000)) {
            throw new AssertionError("the web chat shows " + shadowOf(web).getLastLoadedUrl() + ", not " + url);
        }
    }
}
