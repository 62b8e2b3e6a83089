package com.caltanix.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.notch.DisplayMarginSize;
import com.caltanix.sdk.utils.notch.NotchUtils;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemUtil {

    /**
     * Used as the log tag, and passed as both name arguments when gotoGooglePlay builds a
     * CGNormalReportLog.
     */
    private static String TAG = "SystemUtil";

    /**
     * Codes returned by getNetworkState: 0 for no usable network, 1 for Wi-Fi, 2 to 5 for a
     * recognized mobile generation, and 99 for a mobile link whose generation is not recognized.
     */
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_2G = 2;
    public static final int NETWORN_3G = 3;
    public static final int NETWORN_4G = 4;
    public static final int NETWORN_5G = 5;
    public static final int NETWORN_MOBILE = 99;
    /**
     * Read by the no-argument isNetworkConnected; nothing in this class writes it, so it stays
     * true unless a caller outside this class changes it.
     */
    public static boolean isNetWorkAvailable = true;

    /**
     * Boot-clock mark (elapsedRealtime) taken with the server time, so changes to the device wall
     * clock do not shift the estimate in getAppLiveTime.
     */
    private static long apkOpenTime;
    /**
     * Server timestamp in milliseconds; a value of 0 or below means none has been saved and
     * getAppLiveTime falls back to the device clock.
     */
    private static long mServerTime;
    /**
     * Carrier name kept by setCarryName; it is separate from the live value that getCarrierName
     * queries.
     */
    private static String carry;
    private static CGLogUtil mLogUtil = new CGLogUtil("utils", "SystemUtil");
    /**
     * The listener and the manager it was registered on are set together in listenSignalStrength
     * and cleared together in cancelListenSignal, and both being non-null means a registration is
     * active.
     */
    private static MyPhoneStateListener myPhoneStateListener;
    private static TelephonyManager telephonyManager;

    /**
     * Returns the install time of the running package in epoch milliseconds, or 0 when the package
     * lookup fails; the formatted string built by getTimeFromTs is discarded.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            getTimeFromTs(firstInstallTime);
            return firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Formats epoch milliseconds in the default time zone; a new SimpleDateFormat is made per call
     * because that class is not thread-safe. For example 0 in a UTC zone gives "1970-01-01
     * 00:00:00".
     */
    public static String getTimeFromTs(long ts) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(ts);
    }

    /**
     * Estimates current server time as the saved server time plus boot-clock time elapsed since
     * saveApkOpenTime. Example: saved 1,000,000 when elapsedRealtime was 50,000; now
     * elapsedRealtime is 80,000, so the result is 1,030,000.
     */
    public static long getAppLiveTime() {

        long currentTimes = SystemClock.elapsedRealtime();
        return mServerTime > 0 ? (mServerTime + (currentTimes - apkOpenTime)) : System.currentTimeMillis();
    }

    /**
     * Both values are stored in one call so the elapsed interval in getAppLiveTime is measured
     * from the moment the server time was received.
     */
    public static void saveApkOpenTime(long serverTime) {
        apkOpenTime = SystemClock.elapsedRealtime();
        mServerTime = serverTime;
    }

    /**
     * True once saveApkOpenTime has stored a positive server time.
     */
    public static boolean isObtainServerTs() {
        return mServerTime > 0;
    }

    /**
     * Reads the file with this name from the "crash" folder under the current activity's files
     * directory, returns its text and then deletes it; returns null for an empty name and an empty
     * string when there is no activity or the file cannot be read.
     */
    public static String getFileContent(String filename) {
        if (TextUtils.isEmpty(filename)) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("error :file path is empty")
                    .build());
            return null;
        }

        Activity context = ContextConstantUtils.getCurrentActivity();

        StringBuffer sb = new StringBuffer();

        if (null != context) {
            try {
                File file = new File(context.getFilesDir().getAbsolutePath() + "/crash/" + filename);
                FileInputStream is = new FileInputStream(file);
                int len = 0;
                // Reads up to 1024 bytes per pass; only the first len bytes of each pass are
                // decoded, so leftovers from an earlier pass are never appended.
                byte[] buf = new byte[1024];//用于每次读取的字节数组
                while ((len = is.read(buf)) != -1) {
                    String str = new String(buf, 0, len);//每次读取都覆盖上一次字节数组的内容
                    sb.append(str);
                }
                // The delete runs only after a full read; if reading throws, the catch blocks skip
                // it and the file is left on disk.
                file.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Reports root when either of the two su paths exists and its ls -l permission string shows
     * the owner execute slot as 'x' or 's'.
     */
    public static boolean isRoot() {
        File file = new File("/system/bin/su");
        if (file.exists() && isExecutable("/system/bin/su")) {
            return true;
        }
        file = new File("/system/xbin/su");
        if (file.exists() && isExecutable("/system/xbin/su")) {
            return true;
        }
        return false;
    }


    /**
     * Runs "ls -l" on the path and reads only the first line of output, which starts with the
     * permission string.
     */
    private static boolean isExecutable(String filePath) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            // get the output line
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs(str)
                    .build());
            // The permission string looks like "-rwxr-xr-x"; index 3 is the owner execute slot, so
            // 'x' means executable and 's' means setuid plus executable. Null or lines shorter
            // than 4 characters give false.
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The shell process is destroyed in finally so it is released on the exception path as
            // well as after a normal read.
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    /**
     * Returns the SIM operator name only while the active network is of mobile type; Wi-Fi, no
     * active network or a null context give null.
     */
    public static String getCarrierName(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            // 取出移动网络信息
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                return telManager.getSimOperatorName();
            }
        }
        return null;
    }

    public static String getCarryName() {
        return carry;
    }

    public static void setCarryName(String carry) {
        SystemUtil.carry = carry;
    }


    /**
     * Classifies the connection. An active, available network is required; Wi-Fi is tested first,
     * so it wins when both Wi-Fi and mobile are up, and a CONNECTING state counts the same as
     * CONNECTED.
     */
    public static int getNetworkState(Context context) {

        if (context == null) {

            return NETWORN_NONE;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return NETWORN_NONE;
        }
        // Wifi
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable()) {
            // Despite the variable name, this first lookup fetches the Wi-Fi NetworkInfo; the same
            // variable is reused for the mobile lookup below.
            NetworkInfo mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (mobNetInfo != null) {
                NetworkInfo.State state = mobNetInfo.getState();

                if ((state != null) && ((state == NetworkInfo.State.CONNECTED) || (state == NetworkInfo.State.CONNECTING))) {
                    return NETWORN_WIFI;
                }
            }

            // 2,3,4G
            mobNetInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobNetInfo != null) {
                NetworkInfo.State state = mobNetInfo.getState();
                String subTypeName = mobNetInfo.getSubtypeName();

                if ((state != null) && ((state == NetworkInfo.State.CONNECTED) || (state == NetworkInfo.State.CONNECTING))) {
                    // The generation comes from the subtype of the active network, not from the
                    // mobile NetworkInfo; by this point a connected Wi-Fi has already returned, so
                    // the active network is the mobile one.
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS: // 2G ~ 0-50 kbps
                        case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 100-400 kbps
                        case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps
                        case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_IDEN: // ~ 25 kbps
                            return NETWORN_2G;

                        case TelephonyManager.NETWORK_TYPE_UMTS: // 3G ~ 400-7000 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                        case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: //  ~ 5 Mbps
                        case TelephonyManager.NETWORK_TYPE_EHRPD: //  ~ 1-2 Mbps
                            return NETWORN_3G;

                        case TelephonyManager.NETWORK_TYPE_LTE: // 4G ~ 10+ Mbps
                            // On API 29 and later an LTE subtype may still be carrying 5G, so
                            // adaptNetworkType inspects the service state and returns 5 or 4, the
                            // same values as NETWORN_5G and NETWORN_4G.
                            if (Build.VERSION.SDK_INT >= 29) {
                                return adaptNetworkType(context);
                            } else {
                                return NETWORN_4G;
                            }

                        case TelephonyManager.NETWORK_TYPE_NR: // 5G
                            return NETWORN_5G;

                        // Unknown
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        // Unrecognized subtypes fall back to the subtype name: for example "WCDMA"
                        // gives NETWORN_3G, while any other name gives NETWORN_MOBILE (99).
                        default:
                            // fall back to the subtype name

                            if (subTypeName.equalsIgnoreCase("TD-SCDMA") ||
                                    subTypeName.equalsIgnoreCase("WCDMA") ||
                                    subTypeName.equalsIgnoreCase("CDMA2000")) {
                                return NETWORN_3G;
                            } else {
                                return NETWORN_MOBILE;
                            }
                    }
                }
            }
        }
        return NETWORN_NONE;
    }

    /**
     * True when the package manager of the current activity finds the package; a
     * NullPointerException, such as when no activity is current, is swallowed and yields false.
     * From Android 11 the lookup only sees packages visible to this app under package visibility
     * rules.
     */
    public static boolean isAppInstall(String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = ContextConstantUtils.getCurrentActivity().getPackageManager().getPackageInfo(packagename, 0);
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("packageInfo:" + packageInfo.packageName)
                    .build());
        } catch (PackageManager.NameNotFoundException e) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("packageInfo is not")
                    .build());

        } catch (NullPointerException e2) {

        }

        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the versionName of any installed package through the active context, or null for an
     * empty name or a package that is not found.
     */
    public static String getAppVersion(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        PackageInfo packageInfo;
        Context context = ContextConstantUtils.getActiveContext();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("app(%s) version name is %s", packageName, versionName));
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取入口app的activity 名字
     */
    public static String getLaunchActivityName(Context context) {
        // The manifest meta-data key "launcher_activity" is preferred; any exception there,
        // including a missing meta-data bundle, is caught and the launcher-intent query below is
        // used instead.
        String launchActivityName = null;
        try {
            String packageName = context.getPackageName();
            launchActivityName = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString("launcher_activity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(launchActivityName)){
            Log.d(TAG,"Manifest launchActivityName:"+launchActivityName);
            return launchActivityName;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries launcher activities restricted to this package and takes the first entry, so if
        // several exist the order returned by the package manager decides.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
        ResolveInfo activity = resolveInfo.iterator().next();
        if(activity != null){
            launchActivityName = activity.activityInfo.name;
            Log.d(TAG,"packageManager launchActivityName:"+launchActivityName);
            return launchActivityName;
        }

        return null;
    }

    /**
     * Receives the reachability result from ping; it is called on the worker thread, not the main
     * thread.
     */
    public interface pingCallBack{
        void connect(boolean connect);
    }

    //domain 删除http跟https（比如www.google.com）
    public static void ping(final pingCallBack pb,final String target_name){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connect = true;

                try {
                    Socket socket = new Socket();
                    SocketAddress socketAddress = RuntimeConstantsUtils.routeAddress(target_name, 443);
                    socket.connect(socketAddress,3500);
                    socket.close();
                } catch (IOException e) {
                    connect = false;
                }

                pb.connect(connect);
            }
        }).start();
    }

    //domain 删除http跟https（比如www.google.com)
    public static boolean checkDomainConnectivity(String domain, int port, int timeoutMillis) {
        boolean isConnected = true;

        try {
            Socket socket = new Socket();
            SocketAddress socketAddress = RuntimeConstantsUtils.routeAddress(domain, port);
            socket.connect(socketAddress, timeoutMillis);
            socket.close();
        } catch (IOException e) {
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Get language code for the current device
     */
    public static String getLanguageCode(){
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());

        if (supportedLanguages.containsKey(languageCode)) {
            return languageCode;
        } else {
            return "en";
        }
    }

    /**
     * Get language tag for the current device
     */
    public static String getLanguageTag() {
        // Returns the English display name of the device language. For "zh" the full locale picks
        // the key: zh_CN and zh_SG become "zh_CN", every other Chinese locale becomes "zh_TW"; for
        // example zh_HK gives "Traditional Chinese". Codes with no entry give "English".
        String languageCode = DeviceUtils.getLanguage(Locale.getDefault());
        if (languageCode.equals("zh")) {
            String languageTag = Locale.getDefault().toString();
            /*
             *   Simplified Chinese is used in Singapore, and Mainland China
             *   Traditional Chinese is used in Taiwan, Hong Kong, and Macao
             */
            if (languageTag.equals("zh_CN") || languageTag.equals("zh_SG")) {
                languageCode = "zh_CN";
            } else {
                languageCode = "zh_TW";
            }
        }

        if (supportedLanguages.containsKey(languageCode)) {
            return supportedLanguages.get(languageCode);
        }

        return "English";
    }

    /**
     * Get language code for the given SDK language
     */
    public static String getLanguageCode(CGLanguage lang) {
        switch (lang) {
            case English: return "en";
            case German: return "de";
            case French: return "fr";
            case Italian: return "it";
            case Spanish: return "es";
            case Portuguese: return "pt";
            case Russian: return "ru";
            case Turkish: return "tr";
            case Arabic: return "ar";
            case SimplifiedChinese: return "zh_CN";
            case TraditionalChinese: return "zh_TW";
            case Korean: return "ko";
            case Japanese: return "ja";
            case Norwegian: return "nb";
            case Dutch: return "nl";
            case Polish: return "pl";
            case Indonesian: return "in";
            case Vietnamese: return "vi";
            case Malay: return "ms";
            case Thai: return "th";
            case Swedish: return "sv";
            default: return null;
        }
    }

    /**
     * Supported game languages, keyed by language code
     */
    private static final Map<String, String> supportedLanguages = new HashMap<>();
    static {
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
        supportedLanguages.put("vi", "Vietnamese");
        supportedLanguages.put("ms", "Malay");
    }


    /**
     * Languages an SDK caller can choose; getLanguageCode(CGLanguage) turns each one into a code
     * string.
     */
    public enum CGLanguage implements Proguard {
        Arabic,
        Dutch,
        English,
        French,
        German,
        Indonesian,
        Italian,
        Japanese,
        Korean,
        Norwegian,
        Polish,
        Portuguese,
        Russian,
        SimplifiedChinese,
        Spanish,
        Swedish,
        Thai,
        TraditionalChinese,
        Turkish,
        Vietnamese,
        Malay;
    }

    /**
     * Returns the static flag without asking the system; the overload taking a Context does a live
     * check instead.
     */
    public static boolean isNetworkConnected(){
       return isNetWorkAvailable;
    }

    // * @ return return an transport state of current internet connection
    public static String getNetworkType(Context context) {
        if(context ==null){
            return "UNKNOWN";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null){
            return "NONE";
        }
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                try {
                    TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = telephoneManager.getNetworkType();
                    return getCurrentTelephonyNetworkType(networkType);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "MOBILE";
                }
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_DUMMY:
                return "DUMMY";
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Maps a TelephonyManager network type to a display label, for example NETWORK_TYPE_HSPAP to
     * "HSPA+" and NETWORK_TYPE_NR to "5G"; unlisted types give "UNKNOWN".
     */
    private static String getCurrentTelephonyNetworkType(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";

            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";

            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVD0 rev. 0";

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVD0 rev. A";

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";

            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";

            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";

            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDen";

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVD0 rev. B";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    // * @ return return an bool state of current internet connection
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Milliseconds since boot, counting deep sleep, as a string; for example 5,250,000,000 ns
     * gives "5250".
     */
    public static String getBootTime() {
        return String.valueOf(SystemClock.elapsedRealtimeNanos() / 1000000);
    }

    /**
     * Returns {widthPixels, heightPixels} of the current activity's default display, or null with
     * no activity; if the window manager or display is null the metrics keep the default 0 values
     * of a new DisplayMetrics.
     */
    public static int[] getDisplay() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            final WindowManager windowManager = activity.getWindowManager();
            if (windowManager != null) {
                final Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    display.getMetrics(dm);
                }
            }
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            return new int[]{width, height};
        }
        return null;
    }

    /**
     * Volume index of the given stream type, such as AudioManager.STREAM_MUSIC, on that stream's
     * own scale; -1 when there is no activity or no audio service.
     */
    public static int getCurrentVolume(int streamType) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return -1;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null ? audioManager.getStreamVolume(streamType) : -1;
    }

    /**
     * On API 23 and later, scans output devices for wired headphones or headset or a Bluetooth
     * A2DP or SCO device; older versions fall back to the deprecated per-route boolean queries.
     */
    public static boolean isEarphonePlugin() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
        return audioManager.isWiredHeadsetOn() ||
                audioManager.isBluetoothScoOn() ||
                audioManager.isBluetoothA2dpOn();
    }

    /**
     * Battery percentage, or -1 with no activity. API 21 and later read BatteryManager's capacity
     * property; older versions read the sticky battery broadcast and scale level by scale, for
     * example level 45 of scale 50 gives 90.
     */
    public static int getBatteryStatus() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return -1;
        }
        BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without registering anything, so nothing needs to be unregistered.
            Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int scale = -1;
            int level = -1;
            if (intent != null) {
                level = intent.getIntExtra("level", -1);
                scale = intent.getIntExtra("scale", -1);
            }
            return (int) (level / (double) scale * 100);
        }
    }

    /**
     * Reads the system brightness setting (0 to 255) and scales it to 0..1, for example 128 gives
     * about 0.502; a missing setting leaves 0, and no activity gives -1.
     */
    public static float getScreenBrightness() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return -1;
        }
        float brightness = 0;
        try {
            final int screenBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightness = screenBrightness / 255f;
        } catch (Settings.SettingNotFoundException | ArithmeticException e) {
            e.printStackTrace();
        }
        return brightness;
    }

    /**
     * Takes brightness in 0..1. Returns early, changing nothing, when there is no activity or, on
     * API 23 and later, when the app may not write system settings; otherwise it changes the
     * current window's brightness and the system setting.
     */
    public static void setScreenBritness(final float brightness) {
        final Activity current_activity = ContextConstantUtils.getCurrentActivity();
        if (current_activity == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "setScreenBritness fail: activity ==null");
            return;
        }
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(current_activity)) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "setScreenBritness fail: has not permission WRITE_SETTINGS, 请到设置去勾选对应权限");
            return;
        }
        // 修改当前 Activity brightness
        current_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams attributes = current_activity.getWindow().getAttributes();
                // The window attribute is changed on the UI thread because window attributes
                // belong to the activity's view hierarchy; a negative value there tells the window
                // to follow the system setting.
                attributes.screenBrightness = brightness;
                current_activity.getWindow().setAttributes(attributes);
            }
        });

        // Runs on the calling thread, so it may finish before the posted window update; the cast
        // truncates, for example 0.5 becomes 127.
        Settings.System.putInt(
                current_activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                (int) (brightness * 255)
        );
    }

    /**
     * Reads the sticky battery broadcast; a non-zero "plugged" extra means a power source (AC, USB
     * or wireless) is attached.
     */
    public static boolean isCharging() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra("plugged", 0);
        return chargePlug != 0;
    }

    /**
     * Cached user agent; empty until the posted task below has stored a value.
     */
    private static String innerWebAgent = "";
    public static String getWebAgent() {
        if (!TextUtils.isEmpty(innerWebAgent)) {
            return innerWebAgent;
        }
        // The lookup runs on the main thread because a WebView may only be created there.
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When IS_CHINA is set, the full browser user agent is read from a throwaway
                    // WebView; otherwise the VM's http.agent system property is used.
                    if (ContextConstantUtils.IS_CHINA) {
                        Activity activity = ContextConstantUtils.getCurrentActivity();
                        if (activity != null) {
                            WebView webView = new WebView(activity);
                            innerWebAgent = webView.getSettings().getUserAgentString();
                            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "getWebAgent getUserAgentString: " + innerWebAgent);
                        }
                    } else if (Build.VERSION.SDK_INT >= 7) {
                        innerWebAgent = System.getProperty("http.agent");
                        LogUtil.terminal(LogUtil.LogType.e, null, TAG, "getWebAgent getProperty(\"http.agent\"): " + innerWebAgent);
                    }
                } catch (Exception e) {
                    if (Build.VERSION.SDK_INT >= 7) {
                        innerWebAgent = System.getProperty("http.agent");
                        LogUtil.terminal(LogUtil.LogType.e, null, TAG, "getWebAgent Exception getProperty(\"http.agent\"): " + innerWebAgent);
                    }
                }
            }
        });
        // Returns the cache as it stands at this moment; whether the posted task has already run
        // depends on CGMainThreadUtils.runOnUiThread, so a caller may get the earlier value and a
        // later call the filled one.
        return innerWebAgent;
    }

    /**
     * 设置隐藏底部虚拟键
     */
    public static void hideBottomUIMenu(Activity activity) {
        // Changes the decor view, so this needs the activity's main thread; API 19 and later use
        // immersive sticky mode, where swiping brings the navigation bar back briefly and layout
        // stays as if bars were hidden.
        if (activity == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "hideBottomUIMenu fail: activity ==null");
            return ;
        }

        Window _window = activity.getWindow();
        if ((Build.VERSION.SDK_INT > 11) && (Build.VERSION.SDK_INT < 19)) {
            _window.getDecorView().setSystemUiVisibility(View.GONE);

        } else if (Build.VERSION.SDK_INT >= 19) {
            _window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            _window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Single listener slot: a new registration replaces the old one, and it must be set before
     * levels can be delivered by either signal source.
     */
    public static void registerSignalListener(SignalStatusListener listener){
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("registerSignalListener").build());
        signalStatusListener = listener;
    }

    /**
     * Chooses the signal source by the current network type: Wi-Fi registers a broadcast receiver
     * for RSSI and state changes, any other connected type starts a phone-state listener for
     * signal strength, and no network registers nothing. The null checks stop a second
     * registration of the same kind.
     */
    public static void listenSignalStrength(Context context){
        if (context == null){
            return ;
        }

        int networorkStatus = SystemUtil.getNetworkState(context);

        if (networorkStatus == SystemUtil.NETWORN_WIFI){
            if (myWifiStateListener == null){
                myWifiStateListener = new MyWifiStateListener();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                context.registerReceiver(myWifiStateListener, intentFilter);
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("register myWifiStateListener").build());
            }
        } else if(networorkStatus != SystemUtil.NETWORN_NONE) {
            if (telephonyManager == null && myPhoneStateListener == null){
                telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                myPhoneStateListener = new MyPhoneStateListener();
                telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("register myPhoneStateListener").build());
            }
        }
    }

    /**
     * Re-reads the network type and removes only the listener matching it; if the type changed
     * since listenSignalStrength, the other kind stays registered, and with no network nothing is
     * removed.
     */
    public static void cancelListenSignal(Context context){
        if (context == null){
            return ;
        }

        int networorkStatus = SystemUtil.getNetworkState(context);
        if (networorkStatus == SystemUtil.NETWORN_WIFI){
            if (myWifiStateListener != null){
                // unregisterReceiver must be called on the same Context that was used for
                // registerReceiver in listenSignalStrength.
                context.unregisterReceiver(myWifiStateListener);
                myWifiStateListener = null;
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("cancel myWifiStateListener").build());
            }
        } else if (networorkStatus != SystemUtil.NETWORN_NONE) {
            if (telephonyManager != null && myPhoneStateListener != null){
                // LISTEN_NONE stops all callbacks for this listener before both references are
                // cleared so a later listenSignalStrength can register again.
                telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                myPhoneStateListener = null;
                telephonyManager = null;
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("cancel myPhoneStateListener").build());
            }
        }
    }

    /**
     * Non-null exactly while the Wi-Fi receiver is registered by this class.
     */
    private static MyWifiStateListener myWifiStateListener;
    private static SignalStatusListener signalStatusListener;

    /**
     * Receives a level: 0 to 4 from Wi-Fi, 0 to 4 from SignalStrength.getLevel on API 23 and
     * later, 1 to 5 from getDbmLevel on older mobile devices, and 0 if the reflective read fails.
     */
    public interface SignalStatusListener{
       void onSignalStatus(int level);
    }

    /*
     * wifi signal strength, range 0~4
     */
    static class MyWifiStateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check repeats the receiver's filter; the level is recomputed from the
            // current connection rather than taken from the intent extras, and nothing is sent
            // when no listener is registered.
            String action = intent.getAction();
            if(action.equals(WifiManager.RSSI_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if (signalStatusListener != null){
                    signalStatusListener.onSignalStatus(calculateWifiStrength(context));
                }
            }
        }
    }

    /*
     * phone signal strength, range 0~5
     */
    static class MyPhoneStateListener extends PhoneStateListener{
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int level = 0;
            // API 23 and later use the platform level; older versions call the hidden getDbm
            // method by reflection and bucket it with getDbmLevel, and if reflection throws the
            // level stays 0 but is still reported.
            if (Build.VERSION.SDK_INT >= 23){
                level = signalStrength.getLevel();
            }else{
                try {
                    Method method = signalStrength.getClass().getDeclaredMethod("getDbm", new Class[0]);
                    method.setAccessible(true);
                    final Integer dbmNum = (Integer) method.invoke(signalStrength, new Object[0]);
                    level = getDbmLevel(dbmNum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (signalStatusListener != null){
                signalStatusListener.onSignalStatus(level);
            }

            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("phone signal level: "+level).build());
        }
    }

    /**
     * Takes the RSSI of the current Wi-Fi connection and buckets it into five levels with
     * WifiManager.calculateSignalLevel, where 0 is weakest and 4 strongest.
     */
    private static int calculateWifiStrength(Context context){
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        int level = WifiManager.calculateSignalLevel(rssi, 5);
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("wifi signal level: "+level).build());
        return level;
    }

    /**
     * Starts from 4 and returns 5 only when READ_PHONE_STATE is granted and the service state text
     * shows an NR state; any exception keeps 4. It is called only on API 29 and later, so
     * checkSelfPermission is available.
     */
    private static int adaptNetworkType(Context context) {
        int curType = SystemUtil.NETWORN_4G;
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // SubscriptionManager reports -1 when no default data subscription is set; then
                // the manager's own service state is used.
                int subId = getSubId();
                ServiceState serviceState;
                if (subId == -1) {
                    serviceState = telephonyManager.getServiceState();
                } else {
                    serviceState = null;
                    try {
                        // A hidden per-subscription method is tried by reflection for the default
                        // data subscription; if it is absent, throws or returns null, the plain
                        // getServiceState result is used.
                        Method method = TelephonyManager.class.getDeclaredMethod("getServiceStateForSubscriber", int.class);
                        method.setAccessible(true);
                        serviceState = (ServiceState) method.invoke(telephonyManager, subId);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                    if (serviceState == null) {
                        serviceState = telephonyManager.getServiceState();
                    }
                }
                if (null != serviceState) {
                    // The decision rests on the platform's ServiceState text format rather than a
                    // public field.
                    String state = serviceState.toString();
                    curType = isServiceStateFiveGAvailable(state) ? 5 : 4;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "just obtain 5g fail: has not permission READ_PHONE_STATE, 请到设置去勾选对应权限");
        }
        return curType;
    }

    private static int getSubId() {
        int defaultDataSubId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return defaultDataSubId;
    }

    private static boolean isServiceStateFiveGAvailable(String state) {
        if (!TextUtils.isEmpty(state)) {
            // Example: text containing "nrState=CONNECTED" or "nrState=NOT_RESTRICTED" gives true;
            // "nrState=NONE" gives false.
            return (state.contains("nrState=NOT_RESTRICTED") || state.contains("nrState=CONNECTED"));
        } else {
            return false;
        }
    }

    /*
     * Maps a dBm value to a signal level of 1~5
     */
    private static int getDbmLevel(int mDbm) {
        int dbmLevel;
        // Thresholds are strict: -80 gives 5, exactly -85 gives 4, -97 gives 2, and -100 or lower
        // gives 1.
        if (mDbm > -85) {
            dbmLevel = 5;
        } else if (mDbm > -90) {
            dbmLevel = 4;
        } else if (mDbm > -95) {
            dbmLevel = 3;
        } else if (mDbm > -100) {
            dbmLevel = 2;
        } else {
            dbmLevel = 1;
        }
        return dbmLevel;
    }

    /**
     * Finishes the current activity and then kills the process; killProcess on the own pid ends
     * the process at once, so lifecycle callbacks scheduled by finish may not run and System.exit
     * is normally not reached. Nothing happens when no activity is current.
     */
    public static void exitGame(){
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null)
            return;

        try {
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads a string meta-data value from the application's manifest entry; a missing key, a
     * missing meta-data bundle (caught) or a non-string value gives null.
     */
    public static String getMetaData(String metaName) {
        Context context = ContextConstantUtils.getApplication();
        String metaValue = null;
        try {
            String packageName = context.getPackageName();
            metaValue = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData.getString(metaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaValue;
    }

    /**
     * Opens the store details page for this package; FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start it, and when no app resolves the intent an error is logged instead.
     */
    public static void gotoGooglePlay() {
        Context context = ContextConstantUtils.getActiveContext();
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        if (mIntent.resolveActivity(context.getPackageManager()) != null) {
            SystemUtil.startActivitySafely(context, mIntent);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, TAG).logLevel(CGLog.LogLevel.e).logs("You don't have an app market installed, not even a browser!").build());
        }
    }

    /**
     * Builds but does not show a non-cancelable dialog; the caller shows it, and the buttons only
     * run the given runnables (which must be non-null) without dismissing, so those runnables must
     * dismiss the dialog themselves. Content is parsed as HTML and textSize is in sp.
     */
    public static Dialog buildDialog(final Activity activity, String title, String content, String postiveText,
                                     final Runnable postiveRunable, String negativeText, final Runnable negativeRunable, final int textSize) {
        if (activity == null) {
            return null;
        }

        // Style, layout, view ids and strings are looked up by name through ResourceUtils at run
        // time.
        Dialog quit_dialog = new Dialog(activity, ResourceUtils.getStyleId(activity, "fp__dialog_fullscreen"));
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "dd_id_warn_dialog"), null);
        TextView cancel = view.findViewById(ResourceUtils.getId(activity, "cancel"));
        TextView enter = view.findViewById(ResourceUtils.getId(activity, "quick_login"));
        TextView conntent = view.findViewById(ResourceUtils.getId(activity, "warning_tx"));
        LinearLayout protocol_ly = view.findViewById(ResourceUtils.getId(activity, "protocol_ly"));
        TextView titleTv = view.findViewById(ResourceUtils.getId(activity, "title_tx"));
        if(!TextUtils.isEmpty(title)){
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(title);
            // The two agreement links appear only when the title equals the localized string
            // "fp__core_protocol_title"; each opens its URL in showWebViewDialog.
            if (title.equals(ResourceUtils.getString(activity, "fp__core_protocol_title"))) {
                protocol_ly.setVisibility(View.VISIBLE);
                TextView user_server_pro = view.findViewById(ResourceUtils.getId(activity, "user_server_pro"));
                TextView privacy_pro = view.findViewById(ResourceUtils.getId(activity, "privacy_pro"));
                user_server_pro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      showWebViewDialog(activity, ContextConstantUtils.USER_SERVER_PROTOCOL_URL);
                    }
                });
                privacy_pro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWebViewDialog(activity, ContextConstantUtils.USER_PRIVACY_PROTOCOL_URL);
                    }
                });
            }
        }

        cancel.setText(negativeText);
        enter.setText(postiveText);
        // Example: content "<b>Warning</b>" is shown in bold.
        Spanned spanned = Html.fromHtml(content);
        conntent.setText(spanned);
        conntent.setTextSize(textSize);
        Window window = quit_dialog.getWindow();
        window.setWindowAnimations(ResourceUtils.getStyleId(activity, "popwin_anim"));
        quit_dialog.setContentView(view);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                negativeRunable.run();
            }
        });

        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postiveRunable.run();
            }
        });
        quit_dialog.setCancelable(false);
        quit_dialog.setCanceledOnTouchOutside(false);
        return quit_dialog;
    }

    /**
     * Posts to the activity's UI thread a full-screen dialog with a WebView that loads url with
     * JavaScript enabled, a refresh button that spins while a page loads and a button that
     * dismisses the dialog; a null activity does nothing.
     */
    public static void showWebViewDialog(final Activity activity, final String url) {

      if(activity!=null) {
          activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  final Activity current_activity = ContextConstantUtils.getCurrentActivity();
                  // The layout is inflated with the activity from ContextConstantUtils, while
                  // resource ids and the dialog builder use the activity argument.
                  View view = LayoutInflater.from(current_activity).inflate(ResourceUtils.getLayoutId(activity, "dd_webview_dialog"), null);
                  AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                  WebView webView = view.findViewById(ResourceUtils.getId(activity, "web_view"));
                  Button refresh_button = view.findViewById(ResourceUtils.getId(activity, "refresh"));
                  Button returnGame = view.findViewById(ResourceUtils.getId(activity, "return_game"));
                  final AlertDialog alertDialog = builder.create();

                  // Window setup waits until the dialog is showing, when its window exists: it
                  // sets the content, removes decor padding, goes full screen and hides the status
                  // and navigation bars.
                  alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                      @Override
                      public void onShow(DialogInterface dialog) {
                          Window window = alertDialog.getWindow();
                          window.setContentView(view);

                          if (window != null) {
                              window.getDecorView().setPadding(0, 0, 0, 0);
                              window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                              WindowManager.LayoutParams layoutParams = window.getAttributes();
                              layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                              layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                              layoutParams.gravity = Gravity.CENTER;
                              layoutParams.horizontalMargin = 0f;
                              layoutParams.verticalMargin = 0f;

                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                  // On API 28 and later the window may draw into the display
                                  // cutout along the short edges.
                                  layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                              }
                              window.setAttributes(layoutParams);
                              window.setBackgroundDrawable(null);
                              window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //隐藏状态栏
                                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//隐藏底部虚拟键盘也会一起隐藏
                                      | View.SYSTEM_UI_FLAG_FULLSCREEN
                                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                          }
                      }
                  });

                  alertDialog.setCancelable(false);
                  alertDialog.setCanceledOnTouchOutside(false);
                  returnGame.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          LogUtil.terminal(LogUtil.LogType.d, null, TAG, "showWebViewDialog returnGame = onClick");
                          if (alertDialog != null) {
                              alertDialog.dismiss();
                              LogUtil.terminal(LogUtil.LogType.d, null, TAG, "showWebViewDialog returnGame = dismiss");
                          } else {
                              LogUtil.terminal(LogUtil.LogType.d, null, TAG, "showWebViewDialog returnGame = null");
                          }
                      }
                  });

                  //加载旋转的动画
                  final Animation btnAnim = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "dd_anim"));
                  //加入值插入器
                  LinearInterpolator linearInterpolator = new LinearInterpolator();
                  // A linear interpolator keeps the spin at a constant speed.
                  btnAnim.setInterpolator(linearInterpolator);

                  webView.loadUrl(url);
                  // The spin starts with the first load; onPageFinished clears it, and
                  // shouldOverrideUrlLoading sets it again on each navigation.
                  refresh_button.setAnimation(btnAnim);
                  webView.setWebViewClient(new WebViewClient() {
                      @Override
                      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                          refresh_button.setAnimation(btnAnim);

                          // The superclass returns false, so the WebView loads the link itself
                          // rather than handing it to another app.
                          return super.shouldOverrideUrlLoading(view, request);
                      }

                      @Override
                      public void onPageFinished(WebView view, String url) {
                          super.onPageFinished(view, url);
                          refresh_button.clearAnimation();
                      }
                  });
                  webView.getSettings().setJavaScriptEnabled(true);
                  refresh_button.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // Restarts the spin before reloading; onPageFinished stops it when the
                          // reload completes.
                          refresh_button.setAnimation(btnAnim);
                          webView.reload();
                      }
                  });

                  // isShowing guards against calling show on a dialog that is already on screen.
                  if (alertDialog != null && !alertDialog.isShowing()) {
                      LogUtil.terminal(LogUtil.LogType.d, null, TAG, "showWebViewDialog alertDialog.show");
                      alertDialog.show();
                  }
              }
          });
      }
    }

    /**
     * Opens the URL with ACTION_VIEW; no FLAG_ACTIVITY_NEW_TASK is added, so on recent Android
     * versions the context must be an Activity, and no resolve check is done first.
     */
    public static void gotoWeb(Context context, String url) {
        Uri uri = Uri.parse(url);
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Builds JSON with the left, right, top and bottom unsafe margins from NotchUtils; when it
     * returns null, a new DisplayMarginSize supplies the values.
     */
    public static JSONObject getNotchParams(Activity activity){
        DisplayMarginSize displayMarginSize = NotchUtils.getDisplayMargin(activity);

        JSONObject parmas = new JSONObject();
        try {
            if(displayMarginSize == null){
                displayMarginSize = new DisplayMarginSize();
            }
            parmas.put("width_unsafe_left_distance",displayMarginSize.getLeft());
            parmas.put("width_unsafe_right_distance",displayMarginSize.getRight());
            parmas.put("height_unsafe_top_distance",displayMarginSize.getTop());
            parmas.put("height_unsafe_bottom_distance",displayMarginSize.getBootom());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parmas;
    }

    // 获取webview SDK的版本信息
    public static JSONObject getWebViewVersion () {
        // Throws NullPointerException when no activity is current; returns the name and code of
        // the system WebView package, or null when that package is not found.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        Objects.requireNonNull(activity);
        PackageManager packageManager = activity.getPackageManager();
        String packageName = "com.google.android.webview";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            Log.d("AppVersion", "Version Name: " + versionName + ", Version Code: " + versionCode);

            JSONObject versionInfo = new JSONObject();
            versionInfo.put("versionName", versionName);
            versionInfo.put("versionCode", versionCode);
            return versionInfo;
        } catch (Exception e) {
            Log.e("AppVersion", "Package not found: " + packageName, e);
        }
        return null;
    }

    /**
     * Runs getprop for the name, collects all stdout bytes and trims the trailing newline, for
     * example output "34\n" gives "34"; an IOException gives null.
     */
    public static String getAdbProperty(String propertyName) {
        String value = null;
        InputStream inputStream = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            inputStream = process.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            value = byteArrayOutputStream.toString().trim();
            inputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Shares the file through a chooser as an EXTRA_STREAM content URI from FileUtil.getFileUri
     * with the given MIME type, for example "image/png"; on API 24 and later the grant flags let
     * the receiving app open that URI.
     */
    public static void systemShare(Context context, File file, String type){
        Uri contentUri = FileUtil.getFileUri(context, file);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(type);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        sharingIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivitySafely(context,
                Intent.createChooser(sharingIntent, "Share Image"));
    }

    /**
     * Logs a fixed marker line, ignores a null intent and otherwise starts the activity directly;
     * an ActivityNotFoundException is not caught here.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }

}
