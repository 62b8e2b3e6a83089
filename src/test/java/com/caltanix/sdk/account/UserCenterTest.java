package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.caltanix.backend.AccountWebEndpoints;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.webview.BridgeWebView;
import com.caltanix.sdk.webview.CGSWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The user center (the CGID page in a CGSWebView, with the bridge the page calls), the web resources it comes from,
 * and the clearing of the login on all devices, through CGAccountWrapper. One method: the page opens over the
 * activity the SDK took at its first start, which a second test method's new activity would not be.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private UnityGame game;

    @Test
    public void theUserCenterIsTheCgidPageWhoseBridgeCallsReachTheirHandlersAndWhichUpdatesItself() throws Exception {
        AccountWebEndpoints.publishWebApp("cgid", "1.0.0");
        start();
        AccountTest.session(call("CGAccountWrapper.login 0", "OnLoginSuccess"));
        game.await("OnAccountInfoCallback");

        // outside China the SDK doesn't clear the login on all devices: no dialog, no request, no answer (the log
        // agent's posts come on their own)
        long requests = game.backend.getReceived().stream().filter(r -> !r.path.equals("/log")).count();
        game.answers.clear();
        game.call("CGAccountWrapper.showClearLoginStatusAllDevices");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), game.answers);
        assertEquals(requests, game.backend.getReceived().stream().filter(r -> !r.path.equals("/log")).count());

        CGSWebView page = showUserCenter();
        assertEquals("file:///android_asset/cgid/dist/index.html", shadowOf(page).getLastLoadedUrl());
        // the page loads: the bridge script comes with it
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(BridgeWebView.BRIDGE_JS, shadowOf(page).getLastEvaluatedJavascript());

        // the page's calls reach the handlers by name and are answered through their callback ids
        JSONObject cgid = new JSONObject().put("status", "1").put("data", new JSONObject().put("cgid", "cg-42").put("nick_name", "Kim"));
        assertEquals("1", pageCalls(page, "cgid_getCGIDInfo", cgid.toString()).getString("success"));
        JSONObject info = pageCalls(page, "cgid_inquireInfo", "{}");
        assertEquals("cg-42", info.getJSONObject("result").getString("cgid"));
        assertEquals("com.caltanix.sdk", pageCalls(page, "device_getDeviceInfo", "{}").getJSONObject("result").getString("packageName"));
        assertEquals("0", pageCalls(page, "cgid_getCGIDInfo", "not json").getString("success"));
        assertEquals("0", pageCalls(page, "cgid_noSuchHandler", "{}").getString("success"));

        // the page removes and uploads files of its own storage, downloads or picked photos, and no other file of
        // the app; a download sends the page's parameters
        File kept = new File(game.activity.get().getFilesDir(), "kept.txt");
        Files.writeString(kept.toPath(), "private");
        String rootPath = pageCalls(page, "file_getRootPath", "{}").getJSONObject("result").getString("rootPath");
        File temp = new File(rootPath, "Temp/picture.png");
        temp.getParentFile().mkdirs();
        Files.writeString(temp.toPath(), "png");
        assertEquals("0", pageCalls(page, "file_removeDirectory", new JSONObject().put("filePath", rootPath + "/../kept.txt").toString()).getString("success"));
        assertTrue(kept.exists());
        assertEquals("1", pageCalls(page, "file_removeDirectory", new JSONObject().put("filePath", rootPath + "/Temp").toString()).getString("success"));
        assertFalse(temp.exists());
        JSONObject upload = new JSONObject().put("URLString", "https://cdn.caltanix.com/facebook/upload_image").put("method", "POST");
        assertEquals("0", pageCalls(page, "network_uploadFile", upload.put("uploadFilePath", kept.getPath()).toString()).getString("success"));
        assertEquals(0, received("/facebook/upload_image").size());
        File picked = new File(game.activity.get().getCacheDir(), "picked.png");
        Files.writeString(picked.toPath(), "png");
        assertEquals("1", pageCalls(page, "network_uploadFile", upload.put("uploadFilePath", picked.getPath()).toString()).getString("success"));
        JSONObject download = new JSONObject().put("URLString", "https://cdn.caltanix.com/web/cgid/1.0.0.zip").put("method", "POST")
                .put("param", new JSONObject().put("cgid", "cg-42")).put("downloadFileName", "cgid.zip");
        assertEquals("1", pageCalls(page, "network_downloadFile", download.toString()).getString("success"));
        assertEquals("cg-42", received("/web/cgid/1.0.0.zip").get(0).params.get("cgid"));

        // the page closes itself: the game hears of it
        game.answers.clear();
        assertEquals("1", pageCalls(page, "cgid_UIClose", "{\"close_type\":1}").getString("success"));
        game.await("OnCloseUserCenter");
        assertNull(page.getParent());

        // each time it opens, the SDK asks whether there is a newer page: the server has only the one in the assets
        assertTrue(game.await(() -> received("/web/version_info").size() == 1, 15000));
        List<BackendStandIn.Received> asked = received("/web/version_info");
        assertEquals("cgid", asked.get(0).params.get("web_app_name"));
        assertEquals("the version in the assets' config.json", "1.0.0", asked.get(0).params.get("sdk_web_version"));

        // a newer page is published: the page opens as it was and the new one is downloaded for the next time
        AccountWebEndpoints.publishWebApp("cgid", "1.1.0");
        page = showUserCenter();
        assertEquals("file:///android_asset/cgid/dist/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue("the new version is unpacked", game.await(() -> "1.1.0".equals(
                LocalStorageUtils.retrieve(game.activity.get(), "web_cgid_current_version", "")), 15000));
        assertEquals(1, received("/web/cgid/1.1.0.zip").size());
        pageCalls(page, "cgid_UIClose", "{\"close_type\":1}");
        page = showUserCenter();
        File index = new File(game.activity.get().getFilesDir(), "WebResource/cgid/1.1.0/dist/index.html");
        assertEquals("file://" + index.getPath(), shadowOf(page).getLastLoadedUrl());
        assertTrue(Files.readString(index.toPath()).contains("cgid 1.1.0"));
        assertTrue(game.await(() -> received("/web/version_info").size() == 3, 15000));
        assertEquals("the version it has now", "1.1.0", received("/web/version_info").get(2).params.get("sdk_web_version"));

        // it closes when the player logs out
        call("CGAccountWrapper.logout", "OnLogout");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getParent());
    }

    private void start() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
    }

    private String call(String line, String answer) throws Exception {
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** Shows the user center and finds its page over the game. */
    private CGSWebView showUserCenter() throws Exception {
        game.call("CGAccountWrapper.showUserCenter");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = game.activity.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof CGSWebView) {
                return (CGSWebView) child;
            }
        }
        throw new AssertionError("no user center over the game");
    }

    /**
     * What the page's script does for WebViewJavascriptBridge.callHandler(name, data, callback): posts the message
     * to the bridge interface; returns the answer the native side sends back to the callback.
     */
    private static JSONObject pageCalls(CGSWebView page, String handler, String data) throws Exception {
        String callbackId = "js_cb_" + System.nanoTime();
        BridgeWebView.BridgeInterface bridge = (BridgeWebView.BridgeInterface) shadowOf(page).getJavascriptInterface(BridgeWebView.JS_INTERFACE_NAME);
        bridge.postMessage(new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", callbackId).toString());
        shadowOf(Looper.getMainLooper()).idle();
        // a handler that asks a server answers from another thread
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && !String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains(callbackId); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        String script = shadowOf(page).getLastEvaluatedJavascript();
        String prefix = "window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleMessageFromNative(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 2));
        assertEquals(callbackId, message.getString("responseId"));
        assertNotNull(message.getString("responseData"));
        return new JSONObject(message.getString("responseData"));
    }

    private List<BackendStandIn.Received> received(String path) {
        return game.backend.getReceived().stream().filter(r -> r.path.equals(path)).collect(java.util.stream.Collectors.toList());
    }
}
