/*
 * Checks the short-link flow end to end against the backend the game talks to. A link built as a
 * friend's game would build it opens the player's game, and the payload comes from the server for
 * the link's code, or from the link itself when the code is unknown. Building a link needs a
 * login; once logged in, the request carries the game's ids and the share fields. Sharing to
 * Messenger reports an error while the package is absent, and answers only after Messenger's
 * result returns through the game's activity.
 */
package com.caltanix.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.account.AccountTest;
import com.caltanix.sdk.host.UnityGame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortLinkTest {
    @Test
    public void shortLinksAndTheLinkTheGameWasOpenedWith() throws Exception {
        // a friend's game built a short link; the player's game is opened with the deep link that it leads to
        UnityGame game = new UnityGame();
        // The code is the last path segment of the short link the server returned for this form.
        String code = buildLink(game.backend, "sender_id=friend7&game_id=1001&app_id=caltanix-demo&type=adjust&campaign=spring&payload=gift%3D7");
        // The link's own payload (gift=0) differs from the server's (gift=7), so the awaited
        // answer shows the server's payload wins when it knows the code.
        Uri link = Uri.parse("caltanixdemo://game.caltanix.com/?cg_type=adjust&code=" + code + "&sender_id=friend7&campaign=spring&payload=gift%3D0");
        // Launching with the link before install lets the SDK pick it up on its own; Adjust
        // records it as an opened URL.
        game.launch(new Intent(Intent.ACTION_VIEW, link));
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAdjustWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // the payload comes from the server for the link's code, before the game asks and when it asks
        String payload = "{\"callback_function_name\":\"OnRequestPayloadCallback\",\"payload\":\"gift=7\"}";
        // Awaited with no request from the game: the SDK sends the payload once it has fetched the
        // code's parameters.
        game.await(payload);
        BackendStandIn.Received asked = find(game.backend, "/shortlink/params");
        assertEquals(code, asked.params.get("code"));
        assertEquals("app", asked.params.get("type"));
        assertEquals(List.of(link), Adjust.getOpenedUrls());
        int before = game.answers.size();
        game.call("CGAdjustWrapper.requestPayload");
        assertEquals(payload, unity(game.answers.get(before)));

        // brought back with a link whose code the server doesn't know: the payload the link itself carries
        game.activity.pause();
        game.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("caltanixdemo://game.caltanix.com/?cg_type=adjust&code=nosuchcode&sender_id=friend7&payload=gift%3D3")));
        game.activity.resume();
        game.await("\"payload\":\"gift=3\"");

        // building a link takes a logged-in player
        String share = "{\"campaign\":\"spring\",\"adgroup\":\"friends\",\"creative\":\"banner\",\"payload\":\"gift=9\"}";
        // Without a login the answer comes at once, so it is at index before; its error is a JSON
        // string nested in the "error" field.
        before = game.answers.size();
        game.call("CGAdjustWrapper.buildShortDynamicLink " + share);
        assertEquals("OnBuildShortLinkCallback", new JSONObject(unity(game.answers.get(before))).getString("callback_function_name"));
        assertEquals(1201, new JSONObject(new JSONObject(unity(game.answers.get(before))).getString("error")).getInt("errorCode"));

        String fpid = login(game);
        game.call("CGAdjustWrapper.buildShortDynamicLink " + share);
        // The build answer takes a network round trip, so it is awaited by its "shortLink" key
        // rather than read by index.
        String shortLink = new JSONObject(unity(game.await("\"shortLink\""))).getString("shortLink");
        assertTrue(shortLink, shortLink.startsWith("https://link.caltanix.com/"));
        // Filtered by sender_id because buildLink's request from friend7 also went to /shortlink.
        BackendStandIn.Received built = game.backend.getReceived().stream().filter(r -> r.path.equals("/shortlink")
                && fpid.equals(r.params.get("sender_id"))).findFirst().get();
        assertEquals("android", built.params.get("os"));
        assertEquals("adjust", built.params.get("type"));
        assertEquals("caltanix-demo", built.params.get("app_id"));
        assertEquals("1.0", built.params.get("data_version"));
        assertEquals("1001", built.params.get("game_id"));
        // A plain build sends scene "normal"; the Messenger share below sends "messenger".
        assertEquals("normal", built.params.get("scene"));
        assertEquals("gift=9", built.params.get("payload"));
        assertEquals("friends", built.params.get("adgroup"));

        // sharing to Messenger: on a device without it, the error; with it, Messenger gets the link and its result
        // comes back through the game's activity
        game.call("CGAdjustWrapper.shareToMessenger " + share);
        // With no Messenger package installed, the share fails at once with error 2119.
        JSONObject error = new JSONObject(new JSONObject(unity(game.await("OnShareToMessengerCallback"))).getString("error"));
        assertEquals(2119, error.getInt("errorCode"));
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // Registering the package with the shadow package manager makes Messenger look installed
        // to the SDK.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(messenger);
        before = game.answers.size();
        game.call("CGAdjustWrapper.shareToMessenger " + share);
        ShadowActivity.IntentForResult sent = awaitStarted(game);
        assertEquals("com.facebook.orca", sent.intent.getPackage());
        assertEquals(Intent.ACTION_SEND, sent.intent.getAction());
        String shared = sent.intent.getStringExtra(Intent.EXTRA_TEXT);
        // Each share builds a new short link, so the shared text is not the one built earlier.
        assertTrue(shared, shared.startsWith("https://link.caltanix.com/") && !shared.equals(shortLink));
        assertEquals("messenger", game.backend.getReceived().stream().filter(r -> r.path.equals("/shortlink"))
                .reduce((a, b) -> b).get().params.get("scene"));
        // Starting Messenger gives the game no answer; one comes only when the result is
        // delivered.
        assertEquals(before, game.answers.size());
        shadowOf(game.activity.get()).receiveResult(sent.intent, Activity.RESULT_OK, null);
        game.await("OnShareToMessengerCallback");
        // On success the answer carries only the callback name, with no error field.
        assertEquals("{\"callback_function_name\":\"OnShareToMessengerCallback\"}", unity(game.answers.get(before)));
    }

    /** Logs a player in with an express account, as a game does; the player's fpid. */
    static String login(UnityGame game) throws Exception {
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGAccountWrapper.login 0");
        return AccountTest.session(game.await("OnLoginSuccess")).getString("fpid");
    }

    /** The JSON that a CGSDKUnityCallBack answer carries. */
    static String unity(String answer) {
        // Takes from after the first '[' up to, but not including, the last character, so
        // "f[{\"k\":1}]" yields {"k":1}.
        return answer.substring(answer.indexOf('[') + 1, answer.length() - 1);
    }

    private static BackendStandIn.Received find(BackendStandIn backend, String path) {
        // Optional.get throws NoSuchElementException when no request was made to the path.
        return backend.getReceived().stream().filter(r -> r.path.equals(path)).findFirst().get();
    }

    private static ShadowActivity.IntentForResult awaitStarted(UnityGame game) {
        // The one-element array lets the polling lambda keep the intent it found, since each poll
        // takes the next started activity off the queue.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue("nothing was started", game.await(() -> (started[0] = shadowOf(game.activity.get()).getNextStartedActivityForResult()) != null, 15000));
        return started[0];
    }

    /** The sender's game builds a short link (as CGAdjustWrapper.buildShortDynamicLink sends it) and gets its code. */
    private static String buildLink(BackendStandIn backend, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + "/shortlink").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The server answers with JSON whose data.shortlink holds the link; the code after the
        // last '/' is what a deep link carries.
        String link = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("data").getString("shortlink");
        return link.substring(link.lastIndexOf('/') + 1);
    }
}
