package com.caltanix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.host.GameActivity;
import com.caltanix.sdk.host.UnityGame;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** CGSdkUtilsWrapper's jobs that answer from the SDK's state, the game's manifest and the publisher's services. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    @Test
    public void eachJobAnswersFromTheSdkAndItsServices() throws Exception {
        // The channel set here is manifest meta-data; getSubChannelId reads it back near the end.
        UnityGame game = new UnityGame(Map.of("dd_sdk_channel", "googleplay")).launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");

        // quaryDeviceLevel: the game's device description, without its game name, goes signed to the device level service
        game.call("CGSdkUtilsWrapper.quaryDeviceLevel {\"gameName\":\"demo\",\"memory\":8192,\"gpu\":\"Mali-G78\"}");
        // query_result is JSON inside a JSON string, hence the doubly escaped quotes; the game
        // name comes back as game_name.
        assertEquals("CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":\"OnQueryDeviceLevelSuccess\","
                + "\"query_result\":\"{\\\"game_name\\\":\\\"demo\\\",\\\"device_level\\\":3}\"}]", game.await("OnQueryDeviceLevelSuccess"));
        BackendStandIn.Received query = game.backend.getReceived().stream().filter(r -> r.path.equals("/device_level")).findFirst().get();
        assertEquals("1001", query.params.get("game_id"));
        assertEquals("demo", query.params.get("game_name"));
        // Both sides go through JSONObject so only content counts; device_info keeps memory and
        // gpu, and gameName travels separately as game_name.
        assertEquals(new JSONObject().put("memory", 8192).put("gpu", "Mali-G78").toString(),
                new JSONObject(query.params.get("device_info")).toString());
        // While failed, /device_level answers with an error, so the query ends in
        // OnQueryDeviceLevelFail; recovering afterwards means the next call's silence can only
        // come from the missing name.
        game.backend.fail("/device_level");
        game.call("CGSdkUtilsWrapper.quaryDeviceLevel {\"gameName\":\"demo\",\"memory\":2048}");
        game.await("OnQueryDeviceLevelFail");
        game.backend.recover("/device_level");
        // Counting answers first lets the check below prove that neither a success nor a failure
        // was sent.
        int answers = game.answers.size();
        game.call("CGSdkUtilsWrapper.quaryDeviceLevel {\"memory\":2048}");
        // Two requests: the successful query and the failed one; the nameless third never went
        // out.
        assertEquals("without a game name nothing is asked", 2, game.backend.getReceived().stream().filter(r -> r.path.equals("/device_level")).count());
        assertEquals(answers, game.answers.size());

        // the ids: Google Play's advertising id, and the session id made from the CDN's source
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game.activity.get()).getId(), game.call("CGSdkUtilsWrapper.getGAID"));
        // The session id is the MD5 of the source string's UTF-8 bytes.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("standin7CPsU5puEk".getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, ...) keeps the digest positive, and %032x pads to 32 lowercase hex digits,
        // so a digest starting with byte 0x0a prints as "0a..." rather than "a...".
        assertEquals(String.format("%032x", new BigInteger(1, md5)), game.call("CGSdkUtilsWrapper.getCGSeid"));

        // the player's country as the config server gave it, and the access region it maps to
        answers = game.answers.size();
        // Read without awaiting: the answer must be there by the time the call returns.
        game.call("CGSdkUtilsWrapper.fetchCountryCode");
        assertEquals("CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":\"onFetchCountryCodeResult\",\"countryCode\":\"US\"}]",
                game.answers.get(answers));
        // The access region for country US.
        assertEquals("APA", game.call("CGSdkUtilsWrapper.getAcc"));

        // the served strings of the game's language; an unknown key is ""
        assertTrue(game.await(() -> {
            try {
                return "Welcome, {}".equals(game.call("CGSdkUtilsWrapper.getStringResource fp__account_login_welcome"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000));
        assertEquals("", game.call("CGSdkUtilsWrapper.getStringResource no_such_string"));

        // a setting the game hands in, as the SDK's modules read it
        game.call("CGSdkUtilsWrapper.setConfigParams disable_b2b_ad_unit_ids unit-1,unit-2");
        // The modules get back the exact string, not split at the comma.
        assertEquals("unit-1,unit-2", ContextConstantUtils.getConfigParams("disable_b2b_ad_unit_ids"));

        // the game's manifest: its meta-data and its channel
        assertEquals(GameActivity.class.getName(), game.call("CGSdkUtilsWrapper.getMetaData launcher_activity"));
        // Unknown meta-data is null, not "".
        assertNull(game.call("CGSdkUtilsWrapper.getMetaData no_such_name"));
        assertEquals("googleplay", game.call("CGSdkUtilsWrapper.getSubChannelId"));

        // installed apps: the game itself and the device's Play Store, not an app the device lacks
        assertEquals(true, game.call("CGSdkUtilsWrapper.isAppInstalled com.caltanix.sdk"));
        assertEquals(true, game.call("CGSdkUtilsWrapper.isAppInstalled com.android.vending"));
        assertEquals(false, game.call("CGSdkUtilsWrapper.isAppInstalled com.example.absent"));

        // traceLog: 0 error, 1 warning, 2 and anything else debug, under the game's tag
        for (int type = 0; type < 4; type++) {
            game.call("CGSdkUtilsWrapper.traceLog " + type + " UnityTag section " + type);
        }
        // The SDK prefixes the game's tag, so the match is on the suffix; the message is the text
        // after the tag.
        List<String> logs = ShadowLog.getLogs().stream().filter(l -> l.tag.endsWith("-UnityTag"))
                .map(l -> l.type + " " + l.msg).collect(Collectors.toList());
        assertEquals(List.of(Log.ERROR + " section 0", Log.WARN + " section 1", Log.DEBUG + " section 2", Log.DEBUG + " section 3"), logs);
    }
}
