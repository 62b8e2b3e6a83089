/*
 * Checks that each device query on CGSdkUtilsWrapper returns what the Robolectric device reports.
 * Where a value can be changed, the test changes it through the system service or a shadow and
 * reads it again. The game is installed first, and the activity it launched supplies the services,
 * display metrics and file directories. Some answers are strings, such as sizes, memory and
 * display pixels; others are numbers or booleans, matching what each job returns.
 */
package com.caltanix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.caltanix.sdk.host.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/** CGSdkUtilsWrapper's device information: each job reads what the device answers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void eachJobReadsTheDevice() throws Exception {
        UnityGame game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGSdkUtilsWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        Activity activity = game.activity.get();

        // the device's name, system and locale
        assertEquals(Build.MODEL, game.call("CGSdkUtilsWrapper.getDeviceName"));
        assertEquals("android", game.call("CGSdkUtilsWrapper.getOsName"));
        assertEquals(Build.VERSION.RELEASE, game.call("CGSdkUtilsWrapper.getOsVersion"));
        assertEquals("en", game.call("CGSdkUtilsWrapper.getLanguage"));
        assertEquals("US", game.call("CGSdkUtilsWrapper.getCountry"));
        assertEquals("a1b2c3d4e5f60718", game.call("CGSdkUtilsWrapper.getAndroidID"));

        // the screen: Robolectric's default device is a normal-size, not long, mdpi phone
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals("phone", game.call("CGSdkUtilsWrapper.getDeviceType"));
        assertEquals("normal", game.call("CGSdkUtilsWrapper.getScreenSize"));
        assertEquals("normal", game.call("CGSdkUtilsWrapper.getScreenOrientation"));
        assertEquals("medium", game.call("CGSdkUtilsWrapper.getScreenDensity"));
        // Display width and height are returned as decimal strings of the activity's pixel
        // metrics.
        assertEquals(String.valueOf(metrics.widthPixels), game.call("CGSdkUtilsWrapper.getDisplayWidth"));
        assertEquals(String.valueOf(metrics.heightPixels), game.call("CGSdkUtilsWrapper.getDisplayHeight"));

        // memory: total and available, each from its own field
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4294967296 bytes (4 GiB), and 3L << 29 is 1610612736 bytes (1.5 GiB). Each
        // is expected back as a decimal string.
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        // The shadowed memory info must be in place before the queries, because each call reads it
        // fresh.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(String.valueOf(4L << 30), game.call("CGSdkUtilsWrapper.getTotalMemory"));
        assertEquals(String.valueOf(3L << 29), game.call("CGSdkUtilsWrapper.getAvailableMemory"));

        // free disk space: the external files' volume or the internal one, as asked
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1000, 300, 250);
        ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 700, 600);
        // true selects the external files volume and false the internal one, giving 600 blocks of
        // the same size.
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, game.call("CGSdkUtilsWrapper.GetFreeDiskSpaceBytes true"));
        assertEquals(600L * ShadowStatFs.BLOCK_SIZE, game.call("CGSdkUtilsWrapper.GetFreeDiskSpaceBytes false"));

        // the battery: its level, and charging once the device is plugged in
        assertEquals(80.0, game.call("CGSdkUtilsWrapper.GetBatteryLevel"));
        assertEquals(false, game.call("CGSdkUtilsWrapper.GetBatteryStateCharging"));
        // A sticky ACTION_BATTERY_CHANGED broadcast with EXTRA_PLUGGED set to AC is enough to make
        // the charging query true. Level 80 of scale 100 matches the level read above.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(true, game.call("CGSdkUtilsWrapper.GetBatteryStateCharging"));

        // brightness: set on the game's window and in the system setting, read back from the setting (0..255)
        game.call("CGSdkUtilsWrapper.SetBrightness 0.5");
        // Lets the game run its pending work before the window attributes are read.
        game.run(50);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The system setting holds an int from 0 to 255. 0.5 × 255 = 127.5 becomes 127, so the
        // read-back value is 127/255 ≈ 0.498, not 0.5.
        assertEquals(127 / 255f, (double) game.call("CGSdkUtilsWrapper.GetBrightness"), 1e-6);

        // the network: Robolectric's device is on a 2G (EDGE) mobile network; then LTE, Wi-Fi and none
        assertEquals(2, game.call("CGSdkUtilsWrapper.GetNetworkType"));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        // Both the per-type info and the active network are replaced, so the query sees LTE
        // however it looks the network up.
        shadowOf(connectivity).setActiveNetworkInfo(lte);
        assertEquals("LTE without READ_PHONE_STATE counts as 4G", 4, game.call("CGSdkUtilsWrapper.GetNetworkType"));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Wi-Fi maps to 1, and no active network maps to 0.
        assertEquals(1, game.call("CGSdkUtilsWrapper.GetNetworkType"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, game.call("CGSdkUtilsWrapper.GetNetworkType"));

        // how the device plays sounds: its ringer mode
        assertEquals(AudioManager.RINGER_MODE_NORMAL, game.call("CGSdkUtilsWrapper.GetPLayAudioType"));
        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(AudioManager.RINGER_MODE_SILENT, game.call("CGSdkUtilsWrapper.GetPLayAudioType"));

        // thermal state: the current status, its changes to the observer, the headroom and the status it stands for
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // 0 is PowerManager.THERMAL_STATUS_NONE, and 3 is THERMAL_STATUS_SEVERE.
        assertEquals(0, game.call("CGSdkUtilsWrapper.getCurrentThermalStatus"));
        // The observer is registered before the status changes, so the change to SEVERE is
        // reported as an OnThermalStatusChanged answer.
        game.call("CGSdkUtilsWrapper.addThermalStateChangeObserver");
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals(3, game.call("CGSdkUtilsWrapper.getCurrentThermalStatus"));
        assertEquals("CGSDKUnityCallBack.onCommonResult[{\"callback_function_name\":\"OnThermalStatusChanged\",\"thermalState\":3}]",
                game.await("OnThermalStatusChanged"));
        // The clock moves forward a second before the first headroom request. The second request,
        // made without moving the clock, falls within 500 ms of the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Robolectric's thermal service: no headroom used", 0f, (float) game.call("CGSdkUtilsWrapper.requestThermalHeadroom 10"), 0f);
        assertTrue("asked again within 500 ms, Android answers NaN", Float.isNaN((float) game.call("CGSdkUtilsWrapper.requestThermalHeadroom 10")));
        // NaN and values below 1.0 map to status 0, while headroom 1.0 maps to 3, the SEVERE level
        // that a headroom of 1.0 corresponds to on Android.
        assertEquals(0, game.call("CGSdkUtilsWrapper.requestThermalHeadroomStatus NaN"));
        assertEquals(0, game.call("CGSdkUtilsWrapper.requestThermalHeadroomStatus 0.99"));
        assertEquals(3, game.call("CGSdkUtilsWrapper.requestThermalHeadroomStatus 1.0"));
    }
}
