/*
 * Drives the SDK's utility wrapper through the UnityGame harness in one Robolectric test, checking
 * after each call what it left on the activity, its window, the latest dialog or the package
 * manager. Every step shares one activity, and getNextStartedActivity takes intents off its
 * started queue in order, so each check reads the intent started by the call just before it. The
 * store step edits the shared package manager, so its second call must come after the first. The
 * exit step swaps the JVM's security manager and restores it in a finally block.
 */
package com.caltanix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.caltanix.sdk.host.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

/**
 * CGSdkUtilsWrapper's jobs on the device's screens: the web page dialog, the navigation bar, the system settings, the
 * Play Store page of the game, and leaving the game.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
    @Test
    public void eachJobOpensItsScreen() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        // Every utility call below runs only after the install answer has arrived, with both
        // delegates already set.
        game.await("OnSdkInstallSuccess");
        Activity activity = game.activity.get();

        // ShowWebViewDialog: a full-screen dialog loads the page; "return to the game" closes it
        game.call("CGSdkUtilsWrapper.ShowWebViewDialog https://www.caltanix.com/terms");
        // Runs the work the wrapper posted to the main looper, so the dialog is shown before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(id(activity, "web_view"));
        assertEquals("https://www.caltanix.com/terms", shadowOf(page).getLastLoadedUrl());
        dialog.findViewById(id(activity, "return_game")).performClick();
        assertFalse(dialog.isShowing());

        // hideBottomUIMenu: the navigation bar hides, immersive
        game.call("CGSdkUtilsWrapper.hideBottomUIMenu");
        // Exact equality also proves that no other system UI flag is set besides these five.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);

        // the system settings: home, storage, and the game's own page
        game.call("CGSdkUtilsWrapper.OpenSystemSettingsHome");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        game.call("CGSdkUtilsWrapper.OpenSystemSettingsStorage");
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        game.call("CGSdkUtilsWrapper.OpenSystemSettingsApp");
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals(Uri.parse("package:com.caltanix.sdk"), app.getData());

        // gotoGooglePlayStore: the game's page in the store; nothing when no app opens it
        game.call("CGSdkUtilsWrapper.gotoGooglePlayStore");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.caltanix.sdk"), store.getData());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        PackageManager pm = activity.getPackageManager();
        // Unregisters the activity that resolves the store link, which UnityGame's constructor
        // added. The next call then finds no app, and the started queue stays empty, so it returns
        // null.
        shadowOf(pm).removeActivity(pm.resolveActivity(new Intent(Intent.ACTION_VIEW, store.getData()), 0).activityInfo.getComponentName());
        game.call("CGSdkUtilsWrapper.gotoGooglePlayStore");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // exitGame: the activity finishes, the process is killed and exits with 0 (refused here, to keep the test's JVM)
        int[] exit = {-1};
        // This manager allows every permission check but records the exit status and throws, so
        // System.exit inside exitGame does not stop the test's JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("the test keeps its JVM");
            }
        });
        try {
            game.call("CGSdkUtilsWrapper.exitGame");
        } finally {
            // The manager is cleared even if the call throws, so later code runs without the exit
            // hook.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // exit starts at -1, so 0 here shows that exit was attempted, and with status 0.
        assertEquals(0, exit[0]);
    }

    /**
     * Resolves a view id by its resource name in the app's own package. It returns 0 when no such
     * id exists.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
