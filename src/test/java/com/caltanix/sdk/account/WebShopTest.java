package com.caltanix.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import com.caltanix.backend.AccountWebEndpoints;
import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.host.UnityGame;
import com.caltanix.sdk.zxing.client.android.WeChatCaptureDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The web shop's login through CGWebShopWrapper: the player scans the shop's QR code with the SDK's scanner (the
 * camera's preview frames come from Robolectric's camera; zxing decodes them), then the game authorizes the player
 * for the shop's session or cancels it. One method: the scanner opens over the activity of the SDK's first start.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShopTest {
    private UnityGame game;

    @Test
    public void theShopsQrCodeIsScannedAndItsSessionAuthorizedOrCanceled() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGWebShopWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // The fpid of this login is the one the shop must later hold for the authorized session.
        String fpid = AccountTest.session(call("CGAccountWrapper.login 0", "OnLoginSuccess")).getString("fpid");

        // no session yet; no camera permission yet
        assertEquals(1355, AccountTest.errorCode(call("CGWebShopWrapper.authorizeUser", "OnAuthorizeUserResult")));
        assertEquals(1355, AccountTest.errorCode(call("CGWebShopWrapper.cancelAuthorizeUser", "OnCancelAuthorizeUserResult")));
        // Without the camera permission the scanner answers 2230, so the grant below must come
        // before the first scan.
        assertEquals(2230, AccountTest.errorCode(call("CGWebShopWrapper.openQRCodeScanner", "OnOpenQRCodeScannerResult")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the shop's code: the scan tells the shop, and the game authorizes the player for the session
        String session = AccountWebEndpoints.webShopSession();
        assertFalse(AccountTest.json(scan(shopCode(session))).has("error"));
        assertEquals(1, AccountWebEndpoints.webShopSession(session).getInt("status"));
        // received lists newest first, so index 0 is the latest status report to the shop.
        BackendStandIn.Received scanned = received("/api/webshop/set_session_status").get(0);
        assertEquals(session, scanned.params.get("session_id"));
        assertEquals("1001", scanned.params.get("game_id"));
        assertFalse(AccountTest.json(call("CGWebShopWrapper.authorizeUser", "OnAuthorizeUserResult")).has("error"));
        JSONObject authorized = AccountWebEndpoints.webShopSession(session);
        assertEquals(4, authorized.getInt("status"));
        assertEquals(fpid, authorized.getString("fpid"));
        assertEquals("US", authorized.getString("country_code"));
        assertEquals("the session is used up", 1355, AccountTest.errorCode(call("CGWebShopWrapper.authorizeUser", "OnAuthorizeUserResult")));

        // another shop's code, or a code for another action, is no shop code; a scan the player closes is canceled
        assertEquals(2231, AccountTest.errorCode(scan("https://www.caltanix.com/")));
        String otherAction = new JSONObject().put("action", "other").put("session", session).toString();
        // Valid Base64 of well-formed JSON with a real session still answers 2231, because the
        // action alone decides.
        assertEquals(2231, AccountTest.errorCode(scan(Base64.getEncoder().encodeToString(otherAction.getBytes(StandardCharsets.UTF_8)))));
        game.answers.clear();
        game.call("CGWebShopWrapper.openQRCodeScanner");
        // Idle so that the scanner is up before Cancel is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        game.tap("Cancel");
        assertEquals(2232, AccountTest.errorCode(game.await("OnOpenQRCodeScannerResult")));

        // a scanned session the player cancels: the shop closes it and refuses to authorize it
        String canceled = AccountWebEndpoints.webShopSession();
        scan(shopCode(canceled));
        assertFalse(AccountTest.json(call("CGWebShopWrapper.cancelAuthorizeUser", "OnCancelAuthorizeUserResult")).has("error"));
        assertEquals(3, AccountWebEndpoints.webShopSession(canceled).getInt("status"));
        // The answer here is 409, not 1355, because the request reaches the shop and the shop
        // refuses the closed session.
        assertEquals(409, AccountTest.errorCode(call("CGWebShopWrapper.authorizeUser", "OnAuthorizeUserResult")));
    }

    /**
     * Clears earlier answers first, so await cannot match an answer left by a previous call.
     */
    private String call(String line, String answer) throws Exception {
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** The web shop's login QR code: Base64 of its action and session. */
    private static String shopCode(String session) throws Exception {
        // Any other action is answered 2231 by the scanner.
        String json = new JSONObject().put("action", "webshop_cn_login").put("session", session).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the scanner and holds the code before the camera: its next preview frame shows it. */
    private String scan(String code) throws Exception {
        game.answers.clear();
        game.call("CGWebShopWrapper.openQRCodeScanner");
        // Runs the posted work so the dialog exists and has opened its camera before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        WeChatCaptureDialog scanner = (WeChatCaptureDialog) ShadowDialog.getLatestDialog();
        assertTrue(scanner.isShowing());
        // Reads the scanner's private field by name, so renaming that field breaks this test.
        Field field = WeChatCaptureDialog.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        // The frame is built at the preview size because the callback's bytes are read as a frame
        // of that size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        String answer = game.await("OnOpenQRCodeScannerResult");
        // A scan ends with the scanner closed, whether the code was accepted or refused.
        assertFalse(scanner.isShowing());
        return answer;
    }

    /** An NV21 preview frame: the QR code of the text, black on white, in the middle of the luminance plane. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code fills three quarters of the shorter edge and leaves a white border for the
        // decoder. At 640x480 it is 360 square, with left 140 and top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full luminance plane followed by interleaved chroma of half that size. For
        // example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 0xff);
        // 0x80 is neutral chroma, so the image has no colour and only luminance carries the code.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // A set module becomes a dark pixel at row times width plus column in the
                    // luminance plane.
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    private List<BackendStandIn.Received> received(String path) {
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
        // Reversed so that the newest request comes first.
        java.util.Collections.reverse(requests);
        return requests;
    }
}
