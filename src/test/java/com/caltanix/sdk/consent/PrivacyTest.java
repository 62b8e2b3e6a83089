/*
 * Checks that privacy data and policy versions flow through the SDK. A MinorPrivacy proxy is
 * placed in CGSPrivacyDataManager before launch, and it answers only getAndroidID. The test then
 * expects that value as both android_id and device_id in the config request that install sends. It
 * also checks the region answers built from the config, and the accepted-version store per policy
 * key. The proxy has to be set before install, because the config request goes out during install.
 */
package com.caltanix.sdk.consent;

import static org.junit.Assert.assertEquals;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.suiteproxy.MinorPrivacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** The player's region and the privacy policy versions, from the config server, and the privacy data the core sends. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    @Test
    public void regionAndPolicyVersionsComeFromTheConfig() throws Exception {
        // the compliance suite (an add-on loaded by name) hands the core a minor's privacy data through the suite proxy
        CGSPrivacyDataManager.getInstance().setMinorPrivacy((MinorPrivacy) Proxy.newProxyInstance(MinorPrivacy.class.getClassLoader(),
                new Class<?>[]{MinorPrivacy.class}, (proxy, method, args) -> method.getName().equals("getAndroidID") ? "minor-android-id" : null));
        // The game is launched only after the proxy is in place, so the install's config request
        // can read it.
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // This picks the first /config request seen by the backend, which is the one made during
        // install.
        BackendStandIn.Received config = game.backend.getReceived().stream().filter(r -> r.path.equals("/config")).findFirst().get();
        assertEquals("minor-android-id", config.params.get("android_id"));
        assertEquals("minor-android-id", config.params.get("device_id"));

        game.call("CGSdkUtilsWrapper.fetchRegionInfo");
        // infoDict is a JSON string nested inside the callback's JSON, which is why its quotes are
        // escaped twice.
        assertEquals("CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":\"OnFetchRegionInfo\","
                + "\"infoDict\":\"{\\\"country_code\\\":\\\"US\\\",\\\"cmp_region\\\":\\\"0\\\"}\"}]", game.await("\"infoDict\""));
        game.call("CGSdkUtilsWrapper.fetchPrivacyRegionInfo");
        // The privacy variant answers under the same callback name, OnFetchRegionInfo, but in a
        // message field. It adds privacy_region and a policies map of versions.
        assertEquals("CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":\"OnFetchRegionInfo\",\"message\":\"{"
                + "\\\"country_code\\\":\\\"US\\\",\\\"cmp_region\\\":\\\"0\\\",\\\"privacy_region\\\":\\\"us\\\","
                + "\\\"policies\\\":{\\\"privacy_policy\\\":3,\\\"terms_of_service\\\":2}}\"}]", game.await("\"message\""));

        // A policy with no accepted version reads 0.
        assertEquals(0, game.call("CGSdkUtilsWrapper.fetchPrivacyShowedVersion privacy_policy"));
        game.call("CGSdkUtilsWrapper.setAcceptedPrivacyVersion privacy_policy 3");
        game.call("CGSdkUtilsWrapper.setAcceptedPrivacyVersion terms_of_service 2");
        // Each key keeps its latest value: privacy_policy is set to 3 and then 4 and reads 4,
        // while terms_of_service stays at 2.
        game.call("CGSdkUtilsWrapper.setAcceptedPrivacyVersion privacy_policy 4");
        assertEquals(4, game.call("CGSdkUtilsWrapper.fetchPrivacyShowedVersion privacy_policy"));
        assertEquals(2, game.call("CGSdkUtilsWrapper.fetchPrivacyShowedVersion terms_of_service"));
        // Reset clears every key back to 0.
        game.call("CGSdkUtilsWrapper.resetAcceptedPrivacyVersion");
        assertEquals(0, game.call("CGSdkUtilsWrapper.fetchPrivacyShowedVersion privacy_policy"));
        assertEquals(0, game.call("CGSdkUtilsWrapper.fetchPrivacyShowedVersion terms_of_service"));
    }
}
