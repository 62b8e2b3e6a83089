package com.caltanix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.caltanix.sdk.host.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CGSdkUtilsWrapper's permissions: the request opens the system's dialog and the player's answer comes back through
 * the game activity; a permission the manifest doesn't ask for, or one already granted, isn't asked; a run asks at
 * most three times.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * %d is the grant result: 0 for granted, -1 for denied.
     */
    private static final String CAMERA_ANSWER = "CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":"
            + "\"OnRequestPermissionResult\",\"permissions\":\"{\\\"android.permission.CAMERA\\\":%d}\"}]";

    @Test
    public void theRequestAnswersWhatThePlayerChose() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        // Before any request, the permission is neither granted nor flagged for a rationale.
        assertEquals(false, game.call("CGSdkUtilsWrapper.checkSelfPermission android.permission.CAMERA"));
        assertEquals(false, game.call("CGSdkUtilsWrapper.shouldShowRequestPermissionRationale android.permission.CAMERA"));

        // the player denies; the system then advises a rationale
        int answers = game.answers.size();
        game.call("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA");
        // The player's choice reaches the SDK through the game activity's
        // onRequestPermissionsResult.
        game.answerPermissions(false);
        assertEquals(String.format(CAMERA_ANSWER, -1), game.answers.get(answers));
        assertEquals(false, game.call("CGSdkUtilsWrapper.checkSelfPermission android.permission.CAMERA"));
        // Robolectric doesn't derive the rationale flag from a denial, so it is set by hand.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals(true, game.call("CGSdkUtilsWrapper.shouldShowRequestPermissionRationale android.permission.CAMERA"));

        // asked again, the player grants
        game.call("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA");
        game.answerPermissions(true);
        // Each dialog adds exactly one answer, so this is the second.
        assertEquals(String.format(CAMERA_ANSWER, 0), game.answers.get(answers + 1));
        assertEquals(true, game.call("CGSdkUtilsWrapper.checkSelfPermission android.permission.CAMERA"));

        // granted already, or not in the manifest: no dialog
        game.call("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA");
        game.call("CGSdkUtilsWrapper.requestPermissions android.permission.RECORD_AUDIO");
        // No activity started for a result means neither request opened a dialog.
        assertNull(shadowOf(game.activity.get()).peekNextStartedActivityForResult());

        // the player takes the camera back in the settings: asked a third time, then no more in this run
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        game.call("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA");
        game.answerPermissions(false);
        assertEquals(String.format(CAMERA_ANSWER, -1), game.answers.get(answers + 2));
        // The fourth request in this run: past the limit of three, so no dialog.
        game.call("CGSdkUtilsWrapper.requestPermissions android.permission.CAMERA");
        assertNull(shadowOf(game.activity.get()).peekNextStartedActivityForResult());
        // Three dialogs gave three answers; the refused fourth request added none.
        assertEquals(answers + 3, game.answers.size());
    }
}
