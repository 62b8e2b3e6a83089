/*
 * Drives the SDK's startup and lifecycle from one static entry point. preInit runs once: it reads
 * bundled and manifest settings, registers a connectivity receiver and starts optional
 * integrations. install then decrypts the bundled game settings, picks the online, media or
 * offline path, and hands the loaded configuration to modulesInitFromConfig, which turns it into
 * enabled or pending modules. The static flags sdkInstalled and sdkProInstalled gate runOrQueue,
 * which runs lifecycle work at once or parks it in pendingJobs until a successful install posts it
 * to the UI thread. The network check sets networkReady and calls onNetWorkChange, which resumes a
 * deferred install or upgrades an offline install once connectivity returns.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.media.CGCnMediaCoreManager;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.CheckDDCommonJsonParamsUtil;
import com.caltanix.sdk.utils.ConfigUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LibIOUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.PrivacyPolicyUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SplashUtils;
import com.caltanix.sdk.utils.SuperDialog;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.caltanix.sdk.utils.anrwatchdog.ANRWatchDog;
import com.caltanix.sdk.utils.view.UIUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only facade for the SDK. Callers are expected to call onCreate from the launch activity
 * and then install. Before install succeeds, lifecycle events reach CGDataControl only through the
 * job queue.
 */
public class CGSdk {
    /**
     * Result callback for install. modulesInitFromConfig calls onSuccess on the UI thread; some
     * config-loading failures call onError from whatever thread the loader reports on.
     */
    public interface OnInstallSdkListener extends Proguard {
        void onSuccess();

        void onError(CGError error);
    }
    private static final String TAG = "CGSdk";
    /**
     * Set after a full install from an online configuration. Once a full install has succeeded,
     * modulesInitFromConfig does not report success again.
     */
    private static boolean sdkInstalled;
    /**
     * Set instead of sdkInstalled when an offline install succeeds. It is cleared again when the
     * online configuration later completes a full install, so after modulesInitFromConfig at most
     * one of the two flags is true.
     */
    private static boolean sdkProInstalled;
    /**
     * Runtime permissions requested at the start of installOnline and installMedia.
     * setExtraPermission stores them only on API 23 or later with a target of at least 23.
     */
    private static ArrayList<String> extraPermissions;
    /**
     * Holds lifecycle and activity-result work that arrives before either install flag is set.
     * drainJobQueue empties it once install succeeds.
     */
    private static final JobQueue pendingJobs = new JobQueue();
    /**
     * Saved by install only while networkReady is false, so that onNetWorkChange can call install
     * again with the same arguments after a deferred offline install.
     */
    private static CGSettings installSettings;
    private static OnInstallSdkListener installListener;
    private static CGLogUtil logger = new CGLogUtil("core", "CGSdk");
    private PrivacyPolicyUtil privacyPolicyUtil = new PrivacyPolicyUtil();
    private static NetWorkCallBackImp networkReceiver;
    /**
     * True while an offline install waits for the first network check. onNetWorkChange clears it
     * before calling install again, so the retry happens once per pending request.
     */
    private static boolean installPending;
    /**
     * Offline configuration text taken from the decrypted per-environment secret. installOnline
     * passes it to ConfigUtils.loadConfig when offline mode is on and no network is available.
     */
    private static String offlineConfig;

    /**
     * Main-looper handler. Its message 0 broadcasts ACTION_NETWORK_CHECK, and
     * registerNetworkReceiver registers the receiver for that action. onNetWorkChange schedules
     * the message to re-check later, and onActivityDestroyed cancels it.
     */
    private static Handler networkHandler;
    private static IntentFilter networkFilter;
    /**
     * Volatile because it can be set from the ping callback as well as the calling thread. install
     * and installOffline read it to decide whether to proceed now or wait for onNetWorkChange.
     */
    private static volatile boolean networkReady; // set once the first network check has finished

    /**
     * Class name of the launch activity, recorded in onCreate. Every lifecycle callback below
     * compares the activity against it and ignores other activities.
     */
    private static String launchActivityName;
    /**
     * Listener from the offline install. onNetWorkChange reuses it to report the later online
     * configuration load when the SDK is in the offline-installed state.
     */
    private static OnInstallSdkListener proInstallListener;

    /**
     * Starts true. preInit clears it on the first call, so its body runs only once per process.
     */
    private static AtomicBoolean preInitPending = new AtomicBoolean(true);

    /**
     * Lifecycle callbacks registered on the Application in onCreate. Each callback forwards to the
     * media manager directly, but reaches CGDataControl through runOrQueue, so events that happen
     * before install are replayed in order after install.
     */
    private static Application.ActivityLifecycleCallbacks mActLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityCreated()").build());
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityDestroyed(Activity activity) {
            // Runs only for the launch activity. It dumps and clears the collected log map, tears
            // down the receiver and handler, and unregisters these callbacks, so a later onCreate
            // can register them again.
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityDestroyed()：" + (activity!=null?activity.getClass().getName():"null")).build());

            // The name comparison means secondary activities that share the Application never
            // trigger SDK teardown or pause handling.
            if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityDestroyed()：return").build());
                return;
            }

            CGCnMediaCoreManager.onDestroy();

            JSONObject logMap = LogUtil.getLogMap();
            if (logMap!=null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("send api process test broadcast apiTestPrint mapcount123:" + logMap.length()).build());
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("apiTestPrint:" + logMap.toString()).build());
                LogUtil.clearLogSet();
            }

            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onDestroy();
                }
            });

            try {
                if(networkReceiver != null){
                    // Unregistered against the activity although registerNetworkReceiver
                    // registered it on the Application. Any exception thrown here is swallowed, so
                    // teardown continues with the steps below.
                    activity.unregisterReceiver(networkReceiver);
                }
            }catch (Exception e){}
            // Clearing the current activity lets the next onCreate pass its early-return check, so
            // the launch flow can start over.
            ContextConstantUtils.setCurrentActivity(null);
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActLifecycleCallbacks);
            // Removes a pending five-minute network re-check so that the handler does not
            // broadcast after the launch activity is gone.
            if (networkHandler != null && networkHandler.hasMessages(0)) {
                networkHandler.removeMessages(0);
            }
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityPaused(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityPaused()").build());

            // Only the launch activity marks the app as backgrounded. Pausing any other activity
            // leaves the foreground flag unchanged.
            if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityPaused()：return").build());
                return;
            }
            CGCnMediaCoreManager.onPause();
            ContextConstantUtils.setIsAppInForeground(false);
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onPause();
                }
            });
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityResumed(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResumed()").build());
            // Non-launch activities return before the deep-link handling and before the current
            // activity is set, so ContextConstantUtils keeps pointing at the launch activity.
            if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResumed()：return").build());
                return;
            }

            CGCnMediaCoreManager.onResume();
            Intent intent = activity.getIntent();
            String action = intent.getAction();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("onActivityResumed URI action:%s", action));
            // Only ACTION_VIEW intents are inspected. The webcode query parameter is read here for
            // logging only.
            if (Intent.ACTION_VIEW.equals(action)) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "Intent.ACTION_VIEW.equals(action)");

                Uri uri = intent.getData();
                if (uri!=null) {
                    // keep the intent of a cgweb:// link for later handling
                    if (uri.getScheme().equals("cgweb")) {
                        // A clone is stored so that later changes to the activity's own intent do
                        // not alter the saved link.
                        ContextConstantUtils.onNewIntent = (Intent) intent.clone();
                    }
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("onActivityResumed URI scheme:%s,host:%s,", uri.getScheme(), uri.getHost()));
                    String payload = uri.getQueryParameter("webcode");
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("onActivityResumed URI payload:%s,", payload));
                } else {
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "uri == null");
                }
            }

            // Set on each resume of the launch activity, because queued jobs and runOnUiThread
            // calls elsewhere depend on a non-null current activity.
            ContextConstantUtils.setCurrentActivity(activity);
            ContextConstantUtils.setIsAppInForeground(true);
            // The short-link manager is called by reflection, so a build that does not include
            // that class still runs CGDataControl.onResume.
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onResume();
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.shortlink.CGShortLinkManager", "onResume", null);
                }
            });
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivitySaveInstanceState()").build());
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityStarted(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityStarted()").build());

            if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResumed()：return").build());
                return;
            }
            // A BI session id is created on each start of the launch activity. The matching clear
            // runs inside the queued onStop job, so the two stay paired even before install.
            CGSDKBiSession.createSessionId("");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk onStart intent action =  " + activity.getIntent().getAction()).build());
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onStart();
                }
            });
        }

        @Override
        @ApiAnnotation(clazz = "CGSdk")
        public void onActivityStopped(Activity activity) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityStopped()：" + (activity!=null?activity.getClass().getName():"null")).build());
            if (TextUtils.isEmpty(launchActivityName) || !launchActivityName.equals(activity.getClass().getName())) {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityStopped()：return").build());
                return;
            }
            CGCnMediaCoreManager.onStop();

            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onStop()").build());
            // Both steps are queued together, so the session id is cleared only after
            // CGDataControl has handled the stop.
            runOrQueue(new JobQueue.Job() {
                @Override
                public void run() {
                    CGDataControl.onStop();
                    CGSDKBiSession.clearSessionId();
                }
            });
        }
    };

    /**
     * Marks the launch as coming from a push message: if the intent extras contain the
     * google.sent_time key, it stores push_reback_open as true. modulesInitFromConfig later reads
     * this flag and resets it to false.
     */
    private static void recordGooglePushOpen(Activity activity){
        Intent data = activity.getIntent();
        if (data!=null) {
            Bundle bundle = data.getExtras();
            if (bundle!=null) {
                if (bundle.keySet().contains("google.sent_time")) {
                    LocalStorageUtils.save(activity, "push_reback_open", Boolean.TRUE);
                }else{
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("not google push").build());
                }
            }
        }
    }


    /**
     * Online install path. It requests any extra permissions, returns early on a repeat call,
     * stores the game identity and settings, then loads a configuration. The configuration comes
     * either through the China media core first, from the stored offline text when offline with no
     * network, or from the remote endpoint. Each route ends in modulesInitFromConfig or
     * listener.onError.
     */
    private static void installOnline(final Activity activity, final String gameId, final String gameKey,
                       final CGSettings settings, final OnInstallSdkListener listener) {
        if (listener == null)
            throw new RuntimeException("exception:caltanix listener is null");

        if(extraPermissions != null && extraPermissions.size() > 0){
            PermissionUtil.requestPermission(activity,extraPermissions);
        }

        // A second call after a full install reports success immediately and skips
        // reinitialisation. An offline-installed state does not count here and goes through the
        // normal load.
        if (isSdkInstalled()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk.install() is called more than once, please check your codes.").build());
            listener.onSuccess();
            return;
        }
        // Must run before any config load, because the loaders and later modules read game id, key
        // and settings from these shared holders.
        ContextConstantUtils.initialize(activity, gameId, gameKey);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed(activity);

        Log.d(TAG,"netWorkChange isOffLineMode()"+ ContextConstantUtils.isOffLineMode()+"SystemUtil.isNetWorkAvailable in："+SystemUtil.isNetWorkAvailable);
        if (ContextConstantUtils.IS_MEDIA_CN) {
            Log.d(TAG,"IsMediaCN : true");
            CGCnMediaCoreManager.initialize(new CGCallback() {
                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, "CGCnMediaCore initialize fail:" + error.toJsonString());
                    listener.onError(error);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, String.format("CGCnMediaCore.initialize success channelid:%d,channelname:%s", CGCnMediaCoreManager.getChannelId(), CGCnMediaCoreManager.getChannelName())
                    );
                    ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                        @Override
                        public void onError(CGError error) {
                            VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK："+ error.toJsonString(),0);
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                            listener.onError(error);
                        }

                        @Override
                        public void onSuccess(JSONObject config) {
                            modulesInitFromConfig(config,listener,false);
                        }
                    });

                }
            });
        } else {

            // Reached from installOffline when the first network check found no connection. The
            // stored offline configuration is loaded instead of the remote one.
            if(ContextConstantUtils.isOffLineMode()&& !SystemUtil.isNetWorkAvailable){
                Log.d(TAG,"netWorkChange isOffLineMode() && !SystemUtil.isNetWorkAvailable in");
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("network_change!!!NetworkUtils.isNetWorkAvailable").build());
                SystemUtil.isNetWorkAvailable= false;
                ConfigUtils.loadConfig(offlineConfig, new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(CGError error) {
                        VerificationUtils.FunctionSendToPc("result", "offline Failed to install CaltaNix SDK:"+ error.toJsonString(),0);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                        // This failure is posted to the UI thread through the current activity.
                        // The other error paths call the listener on the loader's thread.
                        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(error);
                            }
                        });
                    }
                    @Override
                    public void onSuccess(JSONObject config) {
                        VerificationUtils.FunctionSendToPc("result", "offline Success to Pro Install CaltaNix SDK",1);
                        // Defaults to an offline (pro) install. Example: with "sdk_inited": true
                        // the flag becomes false and the offline config completes a full install;
                        // if the key is missing or unreadable it stays true.
                        boolean isproInstall = true;
                        if (config.has("sdk_inited")){
                            try {
                                isproInstall = !config.getBoolean("sdk_inited");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        modulesInitFromConfig(config,listener,isproInstall);
                    }
                });
            }else {
                Log.d(TAG,"netWorkChange out");
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(CGError error) {
                        VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK："+ error.toJsonString(),0);
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                        listener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject config) {
                        modulesInitFromConfig(config,listener,false);
                    }
                });
            }

        }

    }

    /**
     * Offline install path. It turns on offline mode and keeps the offline configuration text and
     * listener. It then either continues to installOnline at once or waits for the first network
     * check. An empty configuration fails with ProConfigEmptyError before anything is stored.
     */
    private static void installOffline(final Activity activity, final String gameId, final String gameKey,
            final CGSettings settings, final OnInstallSdkListener listener,final String vConfig) {
        // Offline mode is set before the empty-config check, so it stays on even when this method
        // fails.
        ContextConstantUtils.setIsOffLineMode(true);//isOffLineMode
        if(TextUtils.isEmpty(vConfig)){
            listener.onError(CGError.ProConfigEmptyError);
            return;
        }
        proInstallListener =listener;
        offlineConfig = vConfig;
        // If the network check has not finished, installOnline cannot yet tell whether to use the
        // offline text. onNetWorkChange sees installPending and calls install again with the saved
        // settings.
        if(networkReady){
            installOnline(activity, gameId, gameKey, settings, listener);
        }else {
            installPending = true;
        }

    }

    /**
     * Creates the re-check handler once. It then registers a receiver on the Application for both
     * system connectivity changes and the SDK's own re-check action, so a delayed handler message
     * leads back to the network handling.
     */
    private static void registerNetworkReceiver(Application app){

        if(networkHandler ==null){
            networkHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Intent sendIntent = new Intent(NetWorkCallBackImp.ACTION_NETWORK_CHECK);
                    if(app!=null){
                        app.sendBroadcast(sendIntent);
                    }
                }
            };
        }
        networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addAction(NetWorkCallBackImp.ACTION_NETWORK_CHECK);
        networkReceiver = new NetWorkCallBackImp();
        // On API 33 and later the three-argument overload is used with RECEIVER_EXPORTED. Earlier
        // versions use the two-argument form, which has no export flag.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(networkReceiver,networkFilter,Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(networkReceiver,networkFilter);
        }
        Log.e(TAG,"registerReceiver");
    }


    /**
     * Decides whether the network is usable. With no active or available network it reports
     * offline immediately. Otherwise it records the carrier name and pings the host of the current
     * config endpoint, reporting the ping result. Both outcomes set networkReady and call
     * onNetWorkChange.
     */
    protected static void handleNetworkChange(Context context){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // networkReady is set here as well, so a device that starts offline still unblocks a
        // deferred install straight away.
        if (info == null || !info.isAvailable()) {
            SystemUtil.isNetWorkAvailable = false;
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("network_change:Lost").build());
            networkReady = true;
            onNetWorkChange(false);
            return;
        }

        // Prefers the network operator name and falls back to the SIM operator name when that is
        // empty.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String tmpSim = tm.getNetworkOperatorName();
            if (!TextUtils.isEmpty(tmpSim)){
                SystemUtil.setCarryName(tmpSim);
            }else {
                tmpSim = tm.getSimOperatorName();
                SystemUtil.setCarryName(tmpSim);
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("network_change:onAvailed").build());

        // The endpoint is the backup URL when backup is in use, otherwise the per-environment URL.
        // The ${env} placeholder becomes -prod or -sandbox.
        String url = (RuntimeConstantsUtils.isUseBackup() ?
                RuntimeConstantsUtils.getConfigEndpointBackup() :
                RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment())
        ).replace("${env}",RuntimeConstantsUtils.isProduction()?"-prod":"-sandbox");
        String[] strings = url.split("/");
        // ping the host part of the config endpoint
         SystemUtil.ping(new SystemUtil.pingCallBack() {
            @Override
            public void connect(boolean status) {
                Log.e(TAG,"network_change:"+status);
                // networkReady is set before onNetWorkChange, so any install started from inside
                // that call sees the check as finished and does not defer again.
                networkReady = true;
                onNetWorkChange(status);
            }
        },strings[2]);
    }

    /**
     * Copies the dd_sdk_unity_version manifest metadata into ContextConstantUtils. A missing key
     * stores null.
     */
    private static void loadUnitySdkVersion(ApplicationInfo appInfo) {
        Bundle appMetaData = appInfo.metaData;
        String unitySdkVersion = appMetaData.getString("dd_sdk_unity_version");
        ContextConstantUtils.setUnitySdkVersion(unitySdkVersion);
    }

    /**
     * Shows a warning dialog naming the part that failed the production version check. Nothing
     * happens when there is no current activity, and the dialog's click listener does nothing.
     */
    private static void showVersionAlert(final String s) {
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        if(activity !=null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final SuperDialog.onDialogClickListener onDialogClick = new SuperDialog.onDialogClickListener(){

                        @Override
                        public void click(boolean isOk, int which) {

                        }
                    };
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CaltaNix SDK showVersionAlter!!!! ").build());
                    SuperDialog superDialog = new SuperDialog(ContextConstantUtils.getCurrentActivity());
                    String content ="[caltanix] "+ s +
                            " current version is under development. please contact the platform group to modify the status after the test is passed.";
                    superDialog.setTitle("warning").setContent(content).setListener(onDialogClick).show();
                }
            });
        }
    }

    //adjust自动化反射接入
    private static void initAdjust(final String pakName,String configStr){
        // Starts the Adjust helper by reflection. The adjust entry under marketing in the cached
        // config is used when marketing.adapters mentions adjust. Otherwise the bundled option is
        // decrypted with the package name plus two dots as key, for example com.example.game
        // becomes com.example.game... An empty or {} result skips initialisation, and every
        // exception is logged, not thrown.
        try{
            final String adjust = CGOptions.getInstance().getAdjust();
            if(!TextUtils.isEmpty(adjust)){
                String adjustString = null;
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject configJson = new JSONObject(configStr);
                    if(configJson.has("marketing")){
                        JSONObject marketingJson = configJson.getJSONObject("marketing");
                        // adapters is compared as text, so any adapters value containing the word
                        // adjust selects the config entry.
                        if(marketingJson.has("adapters")&&marketingJson.getString("adapters").contains("adjust")){
                            adjustString = marketingJson.getString("adjust");
                        }
                    }
                }
                if(TextUtils.isEmpty(adjustString)){
                    adjustString = DeviceUtils.decryptAES(adjust,String.format("%s..",pakName));
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, LogUtil.getJsonFormate(adjustString, "adjustString is :"+adjustString));
                // The {} check lets a configuration disable the integration without removing the
                // key.
                if("{}".equals(adjustString)||TextUtils.isEmpty(adjustString)) return;
                //反射初始化
                Object adjustHelper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper","getInstance",null);
                // The helper is obtained through a static getInstance call and then initialised
                // with the parsed JSON. If that call returns null, initialize is not invoked.
                if(adjustHelper!=null){
                    ReflectionUtils.invokeInstanceMethod(adjustHelper,"initialize",new Class[]{JSONObject.class},new JSONObject(adjustString));
                }
            }else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("adjustString is null").build());
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("adjustString install exception:"+e.getMessage()).build());
        }
    }

    /**
     * Starts the verification tool only when the launch intent's data string begins with
     * sdk_check_settings. A null data string or any other data returns at once.
     */
    private static void checkVerificationIntent(Activity activity) {
        String datastr = activity.getIntent().getDataString();
        LogUtil.terminal(LogUtil.LogType.e, null, TAG, "datastr:" + datastr);
        if (datastr == null || (!datastr.startsWith("sdk_check_settings"))) {
            return;
        }
        VerificationUtils.staticCheckStart(datastr, activity);
    }

    /**
     * Install path for the China media build. It repeats installOnline's permission, repeat-call
     * and identity steps, then always initialises the media core before loading the remote
     * configuration. A failure in either step goes to listener.onError.
     */
    private static void installMedia(final Activity activity, final String gameId, final String gameKey,
                                      final CGSettings settings, final OnInstallSdkListener listener){
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk.installMedia() is called.").build());
        if (listener == null)
            throw new RuntimeException("exception:caltanix listener is null");

        if(extraPermissions != null && extraPermissions.size() > 0){
            PermissionUtil.requestPermission(activity,extraPermissions);
        }

        if (isSdkInstalled()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("CGSdk.install() is called more than once, please check your codes.").build());
            listener.onSuccess();
            return;
        }
        ContextConstantUtils.initialize(activity, gameId, gameKey);
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed(activity);

        Log.d(TAG,"netWorkChange isOffLineMode()"+ ContextConstantUtils.isOffLineMode()+"SystemUtil.isNetWorkAvailable in："+SystemUtil.isNetWorkAvailable);
        {
            CGCnMediaCoreManager.initialize(new CGCallback() {
                @Override
                public void onError(CGError error) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, "CGCnMediaCore initialize fail:" + error.toJsonString());
                    listener.onError(error);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    LogUtil.terminal(LogUtil.LogType.e, null, TAG, String.format("CGCnMediaCore.initialize success channelid:%d,channelname:%s", CGCnMediaCoreManager.getChannelId(), CGCnMediaCoreManager.getChannelName())
                    );
                    ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                        @Override
                        public void onError(CGError error) {
                            VerificationUtils.FunctionSendToPc("result", "Failed to install CaltaNix SDK："+ error.toJsonString(),0);
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                            listener.onError(error);
                        }

                        @Override
                        public void onSuccess(JSONObject config) {
                            modulesInitFromConfig(config,listener,false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Initialises Firebase and the analytics helper through reflection, so the Firebase classes
     * need not be present at compile time. initConfigModules calls it only outside China.
     */
    private static void initFirebase(Context context){
        ReflectionUtils.invokeStaticMethod("com.google.firebase.FirebaseApp","initializeApp",new Class[]{Context.class},context);
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper","inited",new Class[]{Context.class},new Object[]{context});
    }

    /**
     * A missing dd_sdk_environment_production key reads as false, which selects sandbox. Only an
     * explicit true selects production.
     */
    private static void loadEnvironment(ApplicationInfo appInfo) {
        Bundle appMetaData = appInfo.metaData;
        boolean flag = appMetaData.getBoolean("dd_sdk_environment_production");

        String environment = flag ? "production" : "sandbox";
        RuntimeConstantsUtils.setProduction(flag);
        RuntimeConstantsUtils.setEnvironment(environment);
    }

    /**
     * A null job is ignored. Otherwise the job runs on the caller's thread when either install
     * flag is set, or waits in pendingJobs until drainJobQueue posts it to the UI thread.
     */
    private static void runOrQueue(JobQueue.Job job) {

        if (job != null) {
            if (isSdkInstalled() || isSdkProInstalled()) {
                job.run();
            } else {
                pendingJobs.add(job);
            }
        }
    }

    /**
     * Same selection as initAdjust, for Helpshift: support.helpshift is used when support.adapters
     * mentions helpshift, otherwise the bundled option is decrypted with the package-based key.
     * Empty or {} skips initialisation, and exceptions are only logged.
     */
    private static void initHelpshift(String pakName,String configStr){
        try{
            final String helpshiftOptions = CGOptions.getInstance().getHelpshift();
            if(!TextUtils.isEmpty(helpshiftOptions)){
                String helpshiftConfig = null;
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject configJson = new JSONObject(configStr);
                    if(configJson.has("support")){
                        JSONObject supportJson = configJson.getJSONObject("support");
                        if(supportJson.has("adapters")&&supportJson.getString("adapters").contains("helpshift")){
                            helpshiftConfig = supportJson.getString("helpshift");
                        }
                    }
                }
                if(TextUtils.isEmpty(helpshiftConfig)){
                    helpshiftConfig = DeviceUtils.decryptAES(helpshiftOptions,String.format("%s..",pakName));
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, LogUtil.getJsonFormate(helpshiftConfig, "HsString is :"+helpshiftConfig));
                if("{}".equals(helpshiftConfig)||TextUtils.isEmpty(helpshiftConfig)) return;
                //反射初始化
                Object helpshiftHelper = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.support.helpshift.CGHelpshiftHelper","getInstance",null);
                if(helpshiftHelper!=null) {
                    ReflectionUtils.invokeInstanceMethod(helpshiftHelper, "initialize", new Class[]{JSONObject.class}, new JSONObject(helpshiftConfig));
                }
            }else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("HsString is null").build());
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("HS install exception:"+e.getMessage()).build());
        }
    }

    /**
     * Checks the loaded configuration against the running SDK and game versions and warns with a
     * dialog. Outside production it only runs the common-parameter check with the unverified flag
     * set. In production it stops at the first failing check: SDK version first, then a missing
     * game-version list, then the game version itself.
     */
    private static void checkGameVersion(JSONObject vconfig) {
        // The environment string is compared with the lower-cased enum name. An environment other
        // than production therefore takes the early branch.
        if (!RuntimeConstantsUtils.getEnvironment().equals(
                CGSettings.EnviromentType.Production.name().toLowerCase(Locale.getDefault()))) {
            // not production
            CheckDDCommonJsonParamsUtil.checkDDCommonParams(vconfig, true);
            return;
        }

        try {
            String tempversion = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
            String dversion = ContextConstantUtils.getSdkVersion();
            JSONObject currentGameConfigDict = vconfig.getJSONObject("config");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkGameVersion").eTag("checkGameVersion").eventParams(currentGameConfigDict.toString()).logs(String.format("Game versionName: %s\nCaltaNix SDK version: %s\nCaltaNix SDK configDict: %s", tempversion, dversion, currentGameConfigDict.toString())).build());
            boolean isOffVerified = true;
            // verified_sdk_version is matched against the array's JSON text. Example:
            // ["1.2.0","1.3.0"] with SDK version 1.3.0 contains "1.3.0" in quotes, so the SDK
            // counts as verified. A missing array leaves an empty string, so the SDK counts as
            // unverified.
            JSONArray sdkVersionArray = currentGameConfigDict.optJSONArray("verified_sdk_version");
            String sdkversionstring = "";
            if (sdkVersionArray!=null) {
                sdkversionstring = sdkVersionArray.toString();
            }
            if (sdkversionstring.contains("\"all\"") || sdkversionstring.contains(String.format("\"%s\"", dversion))) {
                isOffVerified = false;
            }

            // The common-parameter check receives the SDK result before the dialog decision, so it
            // runs whether or not a warning follows.
            CheckDDCommonJsonParamsUtil.checkDDCommonParams(vconfig, isOffVerified);
            if (isOffVerified) {
                showVersionAlert("CaltaNix SDK");
                return ;
            }

            if (!currentGameConfigDict.has("verified_version")) {
                showVersionAlert("Game");
                return ;
            }

            JSONArray dversionsJsonArray = currentGameConfigDict.getJSONArray("verified_version");
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Game Version:" + String.format("\"%s\"", tempversion)).build());
            // The game version is matched in quotes, but "all" is matched as bare text anywhere in
            // the array's JSON. Example: ["all"] or ["2.0"] with game version 2.0 both pass.
            if (!(dversionsJsonArray.toString().contains("all") || dversionsJsonArray.toString().contains(String.format("\"%s\"", tempversion)))) {
                showVersionAlert("Game");
                return ;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("The configuration error" + e.getMessage()).build());
        }
    }

    /**
     * Applies a loaded configuration. It reads CMP, logging, ANR, privacy and publishing settings,
     * initialises or defers each module listed under modules, consumes the push-open flag, and
     * then, on the UI thread, sets the install flags, notifies the listener and drains queued
     * jobs. Any exception before the UI post reports SdkNotInstall to the listener. ispInstall
     * true marks an offline (pro) install.
     */
    private static void modulesInitFromConfig(JSONObject config, OnInstallSdkListener listener,final boolean ispInstall){
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("modulesInitFormConfig start").build());
        try {
            if (config.has("cmp")){
                JSONObject cmp = config.getJSONObject("cmp");
                String path = cmp.optString("cmp_config_path");
                RuntimeConstantsUtils.setCmpConfigPath(path);
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("setCmpConfigPath:"+path).build());
            }
            if (config.has("config")) {
                JSONObject projectConfig = config.getJSONObject("config");
                // White-list membership is reset to false before matching, so a configuration that
                // no longer lists this device turns extra logging off.
                if(projectConfig.has("log_white_list")){
                    JSONArray jsonArray = projectConfig.getJSONArray("log_white_list");
                    String deviceID = DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
                    String vname = DeviceUtils.getGameVersionName(ContextConstantUtils.getCurrentActivity());
                    LogUtil.setInWhileList(false);
                    String str = jsonArray.toString();
                    // The device counts as listed when the array's JSON text contains "all" or
                    // "ALL", the quoted Android id, or the quoted game version name. Example:
                    // ["3.1.0"] matches a game versionName of 3.1.0.
                    if(str.contains("\"all\"")||str.contains("\"ALL\"")||(!TextUtils.isEmpty(deviceID)&&str.contains(String.format("\"%s\"",deviceID)))||(!TextUtils.isEmpty(vname)&&str.contains(String.format("\"%s\"",vname)))){
                        LogUtil.setInWhileList(true);
                    }
                }
                /**
                 * anr_duration  anr监测时长
                 * anr_timeout_interval  超时间隔
                 * is_open_anr_watchdog  是否开启
                 */
                if(projectConfig.has("is_open_anr_watchdog")){
                    // The on/off flag is stored every time. Duration and timeout interval are
                    // stored only when the watchdog is on, so turning it off keeps the previously
                    // stored values.
                    boolean isOpenAnr = projectConfig.getBoolean("is_open_anr_watchdog");
                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),ANRWatchDog.KEY_ISOPENANRWATCHDOG,isOpenAnr);
                    if(isOpenAnr){
                        if(projectConfig.has("anr_duration")){
                            int duration = projectConfig.getInt("anr_duration");
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),ANRWatchDog.KEY_DURATION,duration);
                        }
                        if(projectConfig.has("anr_timeout_interval")){
                            int interval = projectConfig.getInt("anr_timeout_interval");
                            LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(),ANRWatchDog.KEY_TIMEOUTINTERVAL,interval);
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                            .logLevel(CGLog.LogLevel.w)
                            .methodName("anrWatchDogConfig")
                            .eTag("install-call")
                            .logs(projectConfig.toString())
                            .build());
                }
                // An empty URL leaves the existing value, so the configuration can only replace
                // the privacy and terms URLs, never clear them.
                if (projectConfig.has("privacy_policy_url")) {
                    String privacyPolicyUrl = projectConfig.getString("privacy_policy_url");
                    if (!TextUtils.isEmpty(privacyPolicyUrl)) {
                        ContextConstantUtils.USER_PRIVACY_PROTOCOL_URL = privacyPolicyUrl;
                    }
                }

                if(projectConfig.has("publishing_mode")){
                    ContextConstantUtils.IS_VERSION_SIGNATURE = projectConfig.getBoolean("publishing_mode");
                }

                if (projectConfig.has("terms_of_service_url")) {
                    String userServerProtocol = projectConfig.getString("terms_of_service_url");
                    if (!TextUtils.isEmpty(userServerProtocol)) {
                        ContextConstantUtils.USER_SERVER_PROTOCOL_URL = userServerProtocol;
                    }
                }
                if(projectConfig.has("show_privacypolicy")){
                    ContextConstantUtils.isShowPrivacyWindow = projectConfig.getBoolean("show_privacypolicy");
                }
            }

            // modules is required. If it is missing, getJSONArray throws and the whole install
            // fails with SdkNotInstall.
            JSONArray module_array = config.getJSONArray("modules");
            VerificationUtils.FunctionSendToPc("modules_list", module_array.toString(),0);//send to pc
            for (int i = 0; i < module_array.length(); i++) {
                final String module_name = module_array.getString(i);
                // Each module's settings sit under a top-level key with the module's own name. A
                // listed name without a matching object throws outside the inner try and fails the
                // whole install.
                final JSONObject module_config_jsonobject = config.getJSONObject(module_name);

                try {
                    final BaseModule module = CGDataControl.getModuleByName(module_name);
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(module.getModuleName()+"mode has config").build());

                    // Modules that do not need a logged-in user are initialised on the UI thread
                    // and registered as enabled only if initialize returns without throwing.
                    // Modules that need a user are stored with their configuration for later
                    // initialisation.
                    if (!module.isUserLoginRequired()) {
                        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    module.initialize(module_config_jsonobject);
                                    CGDataControl.putEnabledModule(module_name,module);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        CGDataControl.putPendingModules(module_name, module_config_jsonobject);
                    }
                } catch (Exception e) {
                    // Any failure to look up or read a module is logged under this message and
                    // skipped, so one bad module does not block the others.
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(module_name + " module init fail，check config again - ClassNotFoundException").build());
                }

            }

            // The flag saved by recordGooglePushOpen is read once here and reset to false, so the
            // push-open launch is logged only on this install.
            boolean pushOpen = LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(), "push_reback_open", false);
            if (pushOpen) {
                //push回流启动
                try{
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("modulesInitFormConfig").eTag("install-call").logs("pushOpen:" + pushOpen).build());
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("push back open").build());
                    LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "push_reback_open");
                    LocalStorageUtils.save(ContextConstantUtils.getCurrentActivity(), "push_reback_open", Boolean.FALSE);

                    LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getCurrentActivity(), "push_reback_open",false);
                }catch (Exception e){
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("modulesInitFormConfig").eTag("sdk-exception").logs(String.format("tag:%s,%s",TAG,e.getMessage())).build());
                }
            }

            // The current connectivity state is passed to CGDataControl before the listener is
            // called, so modules enabled above start with the right network state.
            CGDataControl.onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.w)
                    .methodName("install-success")
                    .eTag("install-success"+ContextConstantUtils.IS_CHINA)
                    .logs("install-success")
                    .build());

            // Flag changes and listener calls happen on the UI thread after all module
            // initialisations posted above, because runOnUiThread from a background thread queues
            // them in order.
            ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Offline success: the pro flag is set, sdkInstalled is cleared, the listener
                    // is told first and then queued jobs are drained. The version check is not run
                    // on this path.
                    if(ispInstall){
                        CGSdk.sdkProInstalled=true;
                        CGSdk.sdkInstalled=false;
                        VerificationUtils.FunctionSendToPc( "result","Success to Install CaltaNix SDK",1);
                        listener.onSuccess();
                        runPendingJobs();
                        if(ContextConstantUtils.IS_CHINA)
                            CGBi.getInstance().sdkInnerEventReport("game_start", BiSingleEventName.self_attribution_event,new JSONObject().toString());
                        return;
                    }

                    // Full install happens only once. In this branch runPendingJobs comes before
                    // onSuccess, so on the UI thread the queued lifecycle jobs run before the
                    // listener is called. A repeat online load after a full install only logs the
                    // summary below.
                    if(!CGSdk.isSdkInstalled()){
                        CGSdk.sdkProInstalled=false;
                        CGSdk.sdkInstalled=true;
                        runPendingJobs();
                        VerificationUtils.FunctionSendToPc("result","Success to Install CaltaNix SDK",1);
                        listener.onSuccess();
                        checkGameVersion(config);
                        if(ContextConstantUtils.IS_CHINA)
                            CGBi.getInstance().sdkInnerEventReport("game_start", BiSingleEventName.self_attribution_event,new JSONObject().toString());
                    }

                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.w)
                            .methodName("modulesInitFormConfig")
                            .eTag("install-success")
                            .currentState(SystemUtil.isNetWorkAvailable ?"online":"offline")
                            .logs(String.format("CaltaNix SDK version:%s Enabled modules: %s Pending modules: %s", ContextConstantUtils.getSdkVersion(),
                                    CGDataControl.getEnabledModules().keySet(),
                                    CGDataControl.getPendingModules().keySet()))
                            .build());

                }
            });

    }catch (Exception e) {
        // Reached for any exception while reading the configuration or registering modules,
        // including a missing modules array.
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("The configuration document is not in a well format.").build());
        e.printStackTrace();
        listener.onError(CGError.SdkNotInstall);
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum)
                .errorCode(CGError.SdkNotInstall.getErrCode())
                .logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin")
                .logs("The configuration error， sdk-exception:" + CGError.SdkNotInstall.toJsonString()).build());
    }

    }

    /**
     * Starts integrations that are needed before install, using the configuration cached under
     * config_set by an earlier run, which may be absent on first launch. Each init prefers its
     * section of the cached config and otherwise decrypts the bundled option with the
     * package-based key.
     */
    private static void initConfigModules(final Context context){
        String pakName = context.getPackageName();
        String configStr = LocalStorageUtils.retrieve(context,"config_set",null);
        preInitMinorPrivacy( pakName, configStr);
        setIPList(pakName,configStr);
        preInitRum(pakName,configStr);
        preInitTga( pakName, configStr);
        initHelpshift( pakName, configStr);
        initSmarthelp(pakName, configStr);
        initAdjust( pakName, configStr);
        // Firebase is started only outside China. Bugly is handled separately in preInit and only
        // inside China.
        if(!ContextConstantUtils.IS_CHINA){
            initFirebase(context);
        }
    }

    //smarthelp接入
    private static void initSmarthelp(String pakName,String configStr){
        // Smarthelp differs from the other adapters in its fallback: the bundled option is JSON
        // keyed by environment name, for example production or sandbox, and only that
        // environment's value is decrypted. Empty or {} skips initialisation, and exceptions are
        // only logged.
        try{
            final String SmarthelpString = CGOptions.getInstance().getSmarthelp();
            if(!TextUtils.isEmpty(SmarthelpString)){
                String smarthelpString = null;
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject configJson = new JSONObject(configStr);
                    if(configJson.has("support")){
                        JSONObject supportJson = configJson.optJSONObject("support");
                        if(supportJson != null && supportJson.has("adapters")&&supportJson.getString("adapters").contains("smarthelp")){
                            smarthelpString = supportJson.optString("smarthelp");
                        }

                    }
                }
                if(TextUtils.isEmpty(smarthelpString)){
                    JSONObject jsonObject = new JSONObject(SmarthelpString);

                    smarthelpString = DeviceUtils.decryptAES(jsonObject.getString(RuntimeConstantsUtils.getEnvironment()),String.format("%s..",pakName));
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, LogUtil.getJsonFormate(smarthelpString, "smarthelp config is :"+smarthelpString));
                if("{}".equals(smarthelpString)||TextUtils.isEmpty(smarthelpString)) return;
                //反射初始化
                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.support.smarthelp.CGSmarthelpHelper","initialize",new Class[]{JSONObject.class},new Object[]{new JSONObject(smarthelpString)});
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("smarthelp install exception:"+e.getMessage()).build());
        }
    }

    /**
     * Called from modulesInitFromConfig after the install flags change. It only forwards to
     * drainJobQueue.
     */
    static void runPendingJobs() {
        drainJobQueue();
    }
    /**
     * Forwards the exit-UI request and callback to the China media core manager.
     */
    public static void callMediaExitUI(CGCallback cbObject) {
        CGCnMediaCoreManager.callMediaExitUI(cbObject);
    }
    /**
     * Receives the result of each network check. Offline schedules a re-check and resumes a
     * deferred install. Online either re-loads the remote configuration to upgrade an offline
     * install or resumes a deferred install, then cancels the re-check and starts the domain
     * connectivity switch. CGDataControl is told the new state in both cases.
     */
    protected static void onNetWorkChange(boolean flag){
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("netWorkChange").build());
        if(!flag){
            SystemUtil.isNetWorkAvailable= false;
            // re-check the network in 5 minutes
            networkHandler.sendEmptyMessageDelayed(0,300000);
            // With no network, the retried install reaches installOffline, sees networkReady true,
            // and installOnline then takes the offline-config branch.
            if(installPending){
                installPending = false;
                install(installSettings,installListener);
            }
        }else {
            SystemUtil.isNetWorkAvailable= true;
            // Offline-installed and now online: loading the remote configuration with ispInstall
            // false makes modulesInitFromConfig switch the flags to a full install and report
            // through the saved offline listener.
            if(flag && isSdkProInstalled()){
                ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                    @Override
                    public void onError(CGError error) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to install CaltaNix SDK, error: " + error.toJsonString()).build());
                        proInstallListener.onError(error);
                    }

                    @Override
                    public void onSuccess(JSONObject config) {
                        modulesInitFromConfig(config,proInstallListener,false);
                    }
                });
            }else if(installPending){
                    // The offline-upgrade branch takes priority. A pending install is only resumed
                    // here when no offline install is active.
                    installPending = false;
                    install(installSettings,installListener);
            }

            if(networkHandler !=null && networkHandler.hasMessages(0)) {
                networkHandler.removeMessages(0);
            }
            CGDomainConnectivityChecker.getInstance().networkSwitchingDomainConnectivity();
        }

        CGDataControl.onNetWorkConnect(flag);
    }

    /**
     * Posts each queued job to the UI thread of the current activity in queue order. If there is
     * no current activity, nothing is removed and the jobs stay queued for the next drain.
     */
    private static void drainJobQueue() {
        Activity act = ContextConstantUtils.getCurrentActivity();
        while (act != null) {
            JobQueue.Job job = pendingJobs.poll();
            if (job == null)
                break;
            act.runOnUiThread(job);
        }
    }

    /**
     * Starts crash reporting only for China builds. The install source channel from ChannelUtil is
     * also passed to BI, and debug mode for the helper is on whenever the environment is not
     * production.
     */
    public static void initBugly(final Context context){
        if(!ContextConstantUtils.IS_CHINA){
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("start initBugly: "+ContextConstantUtils.IS_CHINA).build());
        final String buglyId = CGOptions.getInstance().getBugly_id();
        String channel = ChannelUtil.getChannel(context,"funplus");
        CGBi.getInstance().setInstallSource(channel);

        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bugly.CGBuglyHelper","initialize",
                new Class[]{Context.class,String.class,String.class,boolean.class},context,buglyId,channel,!RuntimeConstantsUtils.isProduction());

    }

    /**
     * Public entry point. For China builds it first requires the stored privacy agreement. It then
     * runs preInit once, decrypts the bundled game settings to get game id and key, and chooses a
     * path: an empty per-environment offline config leads to installMedia or installOnline,
     * otherwise installOffline. Setup failures are mapped to a CGError and sent to
     * listener.onError.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void install(final CGSettings settings, final OnInstallSdkListener listener) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "start sdk install ");

        final Activity activity = ContextConstantUtils.getCurrentActivity();

        // Checked before preInit, so nothing is initialised or registered until a China user has
        // agreed to the privacy policy.
        boolean privacyNotAgreed = ContextConstantUtils.IS_CHINA && !LocalStorageUtils.getPrivacyAgreementStatus(activity);
        if (privacyNotAgreed) {
            listener.onError(CGError.CGNotAgreeingUserPrivacy);//The user has not agreed to the SDK private policy
            return;
        }

            preInit(activity.getApplication());
            try{

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.w).methodName("install-start").eTag("install-start-"+ContextConstantUtils.IS_CHINA).logs("start sdk install").build());
                // Saved only while the first network check is unfinished, because only then can
                // installOffline defer and onNetWorkChange need these to call install again.
                if(!networkReady){
                    installListener  = listener;
                    installSettings = settings;
                }
                String pkName = activity.getPackageName();
                // Media builds can override the package name from options. The override changes
                // the decryption key used for both secrets below.
                if (ContextConstantUtils.IS_MEDIA_CN) {
                    String channelPackTemp = CGOptions.getInstance().getPackageName();
                    if (!TextUtils.isEmpty(channelPackTemp)) {
                        if(!pkName.equals(channelPackTemp)){
                            pkName =channelPackTemp;
                        }
                    }
                }
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "finally packagename : "+ pkName);

                // The key is the package name followed by two dots. A wrong package name or secret
                // throws and is mapped in the catch below.
                String secretString = CGOptions.getInstance().getSecret_android_game();
                String  configJson = DeviceUtils.decryptAES(secretString, String.format("%s..", pkName));

                JSONObject configDict = new JSONObject(configJson);

                String gameId = configDict.getString("game_id");
                String gameKey = configDict.getString("game_key");

                // The offline configuration is looked up in the production or sandbox secret under
                // proConfig_android_ plus the environment, for example proConfig_android_sandbox.
                // A missing key throws JSONException.
                String configEndStr = RuntimeConstantsUtils.isProduction() ? CGOptions.getInstance().getSecret_android_production() : CGOptions.getInstance().getSecret_android_sandbox();
                String proJson = DeviceUtils.decryptAES(configEndStr, String.format("%s..", pkName));
                JSONObject proConfigDict = new JSONObject(proJson);
                String proConfig =  proConfigDict.getString(String.format("proConfig_android_%s",RuntimeConstantsUtils.getEnvironment()));

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).methodName("install").eTag("install-call").currentState(TextUtils.isEmpty(proConfig)?"online":"offline").logs("gameType:"+(TextUtils.isEmpty(proConfig)?"online":"offline")).build());

                // An empty offline config means an online game. A non-empty value means an offline
                // game, which must go through the network-aware installOffline.
                if(TextUtils.isEmpty(proConfig)){
                    if (ContextConstantUtils.IS_MEDIA_CN) {
                        LogUtil.terminal(LogUtil.LogType.d, null, TAG,"IsMediaCN : true");
                        installMedia(activity,gameId,gameKey,settings,listener);
                    }else {
                        installOnline(activity, gameId, gameKey, settings,listener);
                    }
                }else {
                    installOffline(activity,gameId,gameKey,settings,listener,proConfig);
                }

            } catch (Exception e) {
                CGError error = CGError.ErrorUnspecific;
                CGNormalReportLog.Builder builder;
                String logs;
                // IOException maps to ConfigFileNotExistError. The listed crypto and encoding
                // exceptions map to ConfigFileParsingfailure. Anything else, such as a
                // JSONException from a bad secret, stays ErrorUnspecific with the exception
                // message attached.
                if (e instanceof IOException) {
                    error = CGError.ConfigFileNotExistError;
                    builder = new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d);
                    logs = error.toJsonString();
                } else {
                    if (e instanceof UnsupportedEncodingException || e instanceof NoSuchAlgorithmException || e instanceof NoSuchPaddingException || e instanceof InvalidKeyException || e instanceof BadPaddingException || e instanceof IllegalBlockSizeException) {
                        error = CGError.ConfigFileParsingfailure;
                        error.setExtra(e.getLocalizedMessage());
                    }else{
                        error.setExtra(e.getLocalizedMessage());
                    }
                    builder = new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE)
                            .logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m)
                            .methodName("install").eTag("sdk-exception")
                            .eventParams(settings.toString())
                            .errorCode(error.getErrCode());
                    logs = e.toString();
                }
                LogUtil.terminal(builder.logs(logs).build());

                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logType(CGLog.LogType.rum)
                        .errorCode(error.getErrCode()).logLevel(CGLog.LogLevel.e).methodName("tryBindElseLogin")
                        .logs("install sdk-exception:"+error.toJsonString()).build());
                listener.onError(error);

            }

    }

    /**
     * True only after modulesInitFromConfig finishes a full install from an online configuration.
     */
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * True only while the SDK runs from an offline configuration that has not yet been replaced by
     * an online one.
     */
    public static boolean isSdkProInstalled() {
        return sdkProInstalled;
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logNewUser(String userId) {
        CGDataControl.logNewUser(userId);
    }

    /**
     * For China media builds the user info also goes to the media core before the common data
     * layer records it.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserInfoUpdate(final UserInfo userInfo) {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            CGCnMediaCoreManager.updateUserInfo(userInfo);
        }
        CGDataControl.logUserInfoUpdate(userInfo);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogin(final String userId) {
        CGDataControl.logUserLogin(userId);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void logUserLogout() {
        CGDataControl.logUserLogout();
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onActivityResult()").build());
        // The current activity is set before forwarding, so queued work and later UI posts use the
        // activity that received the result.
        ContextConstantUtils.setCurrentActivity(activity);

        CGCnMediaCoreManager.onActivityResult(requestCode, resultCode, intent);
        // The data-layer and photo handling are queued, so a result that arrives before install is
        // processed after install. The media core receives it immediately.
        runOrQueue(new JobQueue.Job() {
            @Override
            public void run() {
                CGDataControl.onActivityResult(requestCode, resultCode, intent);
                PhotoUtil.getInstance().reqeustPhoto(requestCode,intent);
            }
        });
    }

    /**
     * Must be called from the launch activity's onCreate. Only the first call while no current
     * activity is set takes effect: it records the launch activity name, registers the lifecycle
     * callbacks and handles splash, verification, web agent and push-open checks.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        if(ContextConstantUtils.getCurrentActivity()!=null){
            return;
        }
        ContextConstantUtils.setCurrentActivity(activity);
        // The recorded name is what every lifecycle callback compares against, so it must be set
        // before the callbacks are registered on the next line.
        launchActivityName = SystemUtil.getLaunchActivityName(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(mActLifecycleCallbacks);

        SplashUtils.tryFlash();
        checkVerificationIntent(activity);
        SystemUtil.getWebAgent();
        recordGooglePushOpen(activity);
    }

    /**
     * Queued so that install-referrer data reaching the SDK before install is handled once modules
     * exist.
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent) {
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("onInstallReferrerReceiver()").build());
        runOrQueue(new JobQueue.Job() {
            @Override
            public void run() {
                CGDataControl.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    /**
     * The permissions and grantResults arrays are paired by index and must have the same length.
     * Only results for PermissionUtil's request code are turned into a permission-to-result map
     * and passed back to PermissionUtil.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CGDataControl.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtil.REQUEST_CODE) {
            HashMap<String, Integer> maps = new HashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                maps.put(permissions[i], grantResults[i]);
            }
            PermissionUtil.onRequestPermissionsResult(maps);
        }
    }

    /**
     * One-time setup, safe to call from both Application.onCreate and install because
     * preInitPending limits it to one run. Order matters: base flags and game identity first, then
     * environment and logging, then the network receiver before the first network check, then
     * crash reporting and config-driven integrations.
     */
    public static void preInit(final Application application) {

        if (preInitPending.get()) {
            // preInits
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("preInitInApplication").build());

            setBaseParam();
            UIUtils.setScaleFactor(application);
            // The flag is cleared after the first two steps. A call that starts while those two
            // steps are still running also enters this block.
            preInitPending.set(false);

            preSetRuntimeParam(application);

            registerNetworkReceiver(application);
            // The first check runs right after registration, so networkReady is set as soon as the
            // result is known without waiting for a connectivity broadcast.
            handleNetworkChange(application);

            ConfigUtils.handleCalibrate();

            initBugly(application);

            initConfigModules(application);

            // The OAID library is loaded only for China builds whose user has already agreed to
            // the privacy policy.
            boolean status = LocalStorageUtils.getPrivacyAgreementStatus(application);
            if (status && ContextConstantUtils.IS_CHINA) {
                LogUtil.terminal(LogUtil.LogType.e, null, "CGSDKChinaApplication", "invoke loadOsLibrary start");
                ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.cn.oaid.CGOaidMge", "loadOsLibrary", new Class[]{Context.class}, application);
                LogUtil.terminal(LogUtil.LogType.e, null, "CGSDKChinaApplication", "invoke loadOsLibrary end");
            }
        }
    }

    /**
     * Starts the minor-privacy helper by reflection when the bundled option is non-empty. It
     * prefers the compliancesuite.minor_privacy object from the cached config. Otherwise it
     * decrypts the bundled option's entry for the current environment with the package-based key.
     * Exceptions are logged, not thrown.
     */
    public static void preInitMinorPrivacy(String pakName, String configStr) {
        try {
            final String minor_privacy = CGOptions.getInstance().getMinorPrivacy();
            if (!TextUtils.isEmpty(minor_privacy)) {
                JSONObject configJson = null;
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject c = new JSONObject(configStr);
                    JSONObject compliancesuite = c.optJSONObject("compliancesuite");
                    if(compliancesuite!=null){
                        configJson = compliancesuite.optJSONObject("minor_privacy");
                        //配置文件解析
                    }
                }
                // The fallback uses optString, so a missing environment entry gives an empty
                // string to decrypt rather than throwing at lookup.
                if(configJson == null){
                    JSONObject jsonObject = new JSONObject(minor_privacy);
                    String encryptedConfig = jsonObject.optString(RuntimeConstantsUtils.getEnvironment());//配置文件解析
                    configJson = new JSONObject(DeviceUtils.decryptAES(encryptedConfig, String.format("%s..", pakName)));

                }

                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "preInitMinorPrivacy is :" + configJson);

                ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.compliancesuite.CGMinorPrivacyHelper", "initialize", new Class[]{JSONObject.class}, new Object[]{configJson});

            } else {
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("preInitMinorPrivacy is null").build());
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("preInitMinorPrivacy exception:" + e.getMessage()).build());
        }
    }

    /**
     * Starts RUM when a bundled option exists, that is, when it is not null. A non-empty rum
     * string in the cached config is used directly. Otherwise the bundled option's entry for the
     * current environment is decrypted.
     */
    public static void preInitRum(String pakName, String configStr) {
        try {
            String rumObjectString = CGOptions.getInstance().getRum();
            if (rumObjectString != null) {
                boolean isFromConfig = false;
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject configJson = new JSONObject(configStr);
                    // An empty rum entry in the cached config replaces the bundled value with an
                    // empty string. Neither initialisation then runs, and the rumConfig is null
                    // branch is logged.
                    if(configJson.has("rum")){
                        rumObjectString = configJson.optString("rum","");
                        if(!TextUtils.isEmpty(rumObjectString)){
                            isFromConfig = true;
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("rumConfig is rumString:" + rumObjectString).build());
                            CGRum.getInstance().initialize(new JSONObject(rumObjectString));
                        }
                    }
                }
                if (!TextUtils.isEmpty(rumObjectString)) {
                    if(!isFromConfig){
                        JSONObject jsonObject = new JSONObject(rumObjectString);
                        String encryptedConfig = jsonObject.getString(RuntimeConstantsUtils.getEnvironment());
                        String rumConfig = DeviceUtils.decryptAES(encryptedConfig, String.format("%s..", pakName));
                        // A decrypted {} or empty configuration leaves RUM uninitialised but is
                        // still logged.
                        if (!TextUtils.isEmpty(rumConfig) && !"{}".equals(rumConfig)) {

                            CGRum.getInstance().initialize(new JSONObject(rumConfig));
                        }
                        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("rumConfig is :" + rumConfig).build());
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("rumConfig is null").build());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("RUM install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Starts the ThinkingGame helper when a bundled option exists. The cached
     * marketing.thinkinggame entry is used when marketing.adapters contains the quoted name
     * thinkinggame. Otherwise the bundled option is decrypted with the package-based key.
     */
    public static void preInitTga(String pakName, String configStr) {
        try {
            String tgaSencrectKey = CGOptions.getInstance().getTga();
            if (tgaSencrectKey != null) {
                boolean isFromConfig = false;
                String tgaString = tgaSencrectKey;
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject configJson = new JSONObject(configStr);
                    if(configJson.has("marketing")){
                        JSONObject marketingJson = configJson.getJSONObject("marketing");
                        if(marketingJson.has("adapters")&&marketingJson.getString("adapters").contains("\"thinkinggame\"")){
                            isFromConfig = true;
                            tgaString = marketingJson.getString("thinkinggame");
                        }
                    }
                }
                // On the fallback path this empty and {} test applies to the bundled text before
                // decryption. The decrypted result is not tested again before it is parsed.
                if (!TextUtils.isEmpty(tgaString)&&!"{}".equals(tgaString)) {
                    if(!isFromConfig){
                        tgaString = DeviceUtils.decryptAES(tgaSencrectKey, String.format("%s..", pakName));
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs(LogUtil.getJsonFormate(tgaString, "tgaString is :" + tgaString)).build());
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper", "initialize",
                            new Class[]{JSONObject.class}, new Object[]{new JSONObject(tgaString)});

                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("tgaConfig is null").build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("thinkinggame install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Prepares the China media core for launches where initialisation may happen outside install.
     * It sets base params, optionally runs preInit, reads the media channel settings from the
     * bundled asset and starts the media core. Every failure is only logged, so the caller gets no
     * error.
     */
    public static void preInitWithCNMedia(Application application, boolean isinit){
        setBaseParam();
        if(isinit){
            preInit(application);
        }

        //读取配置文件
        try {
            // Reads ddSetting.config from assets as UTF-8, Base64-decodes it and decrypts it with
            // the game key. setBaseParam above is what sets ContextConstantUtils.gameKey.
            String values = LibIOUtils.toString(application.getAssets().open("ddSetting.config"), "UTF-8");
            byte[] bytes = EncryptionUtils.base64Decode(values);
            String decodecontent = DeviceUtils.cnMediaDecryptAES(bytes,ContextConstantUtils.gameKey);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "decodecontent = " + decodecontent);
            JSONObject jsonObject = new JSONObject(decodecontent);
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "jsonObject = " + jsonObject.toString());
            // Only the init.channel object is kept, stored under the media settings key for the
            // media core to read.
            JSONObject mediaConfig = jsonObject.optJSONObject("init").optJSONObject("channel");
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "mediaConfig = " + mediaConfig.toString());
            ContextConstantUtils.setNormalKV(CGCnMediaCoreManager.MEDIA_SETTINGS_CONFIG, mediaConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CGCnMediaCoreManager.initialize(new CGCallback() {
            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, "CGCnMediaCore initialize fail:" + error.toJsonString());
            }

            @Override
            public void onSuccess(JSONObject json) {
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, String.format("CGCnMediaCore.initialize success channelid:%d,channelname:%s", CGCnMediaCoreManager.getChannelId(), CGCnMediaCoreManager.getChannelName())
                );
            }
        });
    }

    /**
     * Reads manifest metadata into runtime constants: environment, Unity SDK version and an
     * optional endpoint override. It turns verbose logging on outside production, and resets the
     * stored game version info.
     */
    public static void preSetRuntimeParam(Application application) {
        try {
            PackageManager packageManager = application.getPackageManager();

            ApplicationInfo appInfo = packageManager.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);

            loadEnvironment(appInfo);
            loadUnitySdkVersion(appInfo);
            RuntimeConstantsUtils.setEndpointOverride(appInfo.metaData.getString("dd_sdk_endpoint_override"));
            // Both loggers follow the environment: sandbox enables logs, production disables them.
            if(!RuntimeConstantsUtils.isProduction()){
                LogUtil.setLOG(true);
                logger.setLog(true);
            }else {
                LogUtil.setLOG(false);
                logger.setLog(false);
            }

            DeviceUtils.resetGameVersionInfo(application);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("setmEnvironment install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Looks up FirebaseCrashlytics by reflection and records the exception only when getInstance
     * returns an object. Failures while recording are printed, not rethrown.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void reportExceptionToCrashlytics(Exception exception) {
        Object crashlytics = ReflectionUtils.invokeStaticMethod("com.google.firebase.crashlytics.FirebaseCrashlytics", "getInstance", null);
        if(crashlytics!=null){
            try {
                ReflectionUtils.invokeInstanceMethod(crashlytics, "recordException", new Class[]{Exception.class}, exception);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fills static flags from the bundled options and manifest. Offline-game and China flags
     * become true only for the exact string true. It then decrypts the game secret into gameId and
     * gameKey, which preInitWithCNMedia and later steps need.
     */
    public static void setBaseParam(){
        //base param
        Context context = ContextConstantUtils.getActiveContext();
        {
            String offlineGames = CGOptions.getInstance().getIs_offline_games();
            ContextConstantUtils.IS_OFFLINE_GAMES = "true".equals(offlineGames);
        }
        {
            String isChina = CGOptions.getInstance().getIsChina();
            ContextConstantUtils.IS_CHINA = "true".equals(isChina);
        }
        {
            String secretKey = CGOptions.getInstance().getTgaSecretKey();
            ContextConstantUtils.TGA_SECRET_KEY = secretKey;
        }



        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing is_cn_media metadata key reads as false. A failure while reading the
            // package info leaves the flag as it was.
            ContextConstantUtils.IS_MEDIA_CN = appInfo.metaData.getBoolean("is_cn_media");
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("set IS_MEDIA_CN exception:" + e.getMessage()).build());
        }

        // The package name, including the media override, must match the one used in install,
        // because it forms the decryption key. Any failure here is only printed.
        try {
            String pakName = context.getPackageName();
            if(ContextConstantUtils.IS_MEDIA_CN) {
                String channelPackTemp = CGOptions.getInstance().getPackageName();
                if (!TextUtils.isEmpty(channelPackTemp)) {
                    if(!pakName.equals(channelPackTemp)){
                        pakName =channelPackTemp;
                    }
                }
            }
            String secretString = CGOptions.getInstance().getSecret_android_game();
            String configJson = DeviceUtils.decryptAES(secretString,String.format("%s..",pakName));
            JSONObject configDict =  new JSONObject(configJson);

            String gameId = configDict.getString("game_id");
            String gameKey = configDict.getString("game_key");
            ContextConstantUtils.gameId = gameId;
            ContextConstantUtils.gameKey = gameKey;
            // A missing CMP code id is stored as an empty string, so later reads of this key get a
            // value rather than null.
            final String cmp_code_id = CGOptions.getInstance().getCmpCodeId();
            ContextConstantUtils.setNormalKV("cmp_code_id",TextUtils.isEmpty(cmp_code_id)? "" : cmp_code_id);
            VerificationUtils.checkOpenDebug();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the backup config endpoint that handleNetworkChange uses to pick its ping target when
     * backup mode is on.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void setConfigEndpointBackup(String configEndpointBackup) {
        RuntimeConstantsUtils.setConfigEndpointBackup(configEndpointBackup);
    }

    @ApiAnnotation(clazz = "CGSdk")
    public static void setDebug(boolean isDebug) {
        LogUtil.setIsDebug(isDebug);
    }

    // 域名连通性检测开关
    public static void setDomainConnectivityParams(JSONObject configJson) throws JSONException {
        // Reads two switches under config for the domain connectivity checker. Each is applied
        // only when its key is present, with false as the fallback if the value is not a boolean.
        if (configJson.has("config")) {
            JSONObject configerSwitchJsonObject = configJson.getJSONObject("config");
            if (configerSwitchJsonObject.has("mobile_domain_checker_debug")) {
                boolean isAllPass = configerSwitchJsonObject.optBoolean("mobile_domain_checker_debug", false);
                CGDomainConnectivityChecker.getInstance().setMobileDomainCheckerDebug(isAllPass);
            }

            if (configerSwitchJsonObject.has("mobile_open_ip_check")) {
                boolean isOpen = configerSwitchJsonObject.optBoolean("mobile_open_ip_check",false);
                CGDomainConnectivityChecker.getInstance().setMobileOpenIpCheck(isOpen);
            }
        }
    }

    /**
     * Stores the extra permissions only when both the device and the app target API 23 or later.
     * On older combinations the call only logs.
     */
    public static void setExtraPermission(Context context, ArrayList<String> permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M){//6.0
            extraPermissions = permissions;
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("requestExtraPermission system version or targetsdkversion low 23").build());
        }
    }

    /**
     * Forwards the chosen game language to LanguageResourceUtils.
     */
    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        LanguageResourceUtils.setGameLanguage(language);
    }

    /**
     * Passes game user data straight to the China media core manager.
     */
    public static void setGameUserData(GameUserData userData) {
            CGCnMediaCoreManager.setCnMediaGameUserData(userData);
    }

    /**
     * Configures domain connectivity checking. The cached configuration's checker switches are
     * applied first. Then the bundled IP list is decrypted with the package-based key and
     * registered when it parses as a JSON object. Every exception is logged, not thrown.
     */
    public static void setIPList(String pakName, String configStr) {
        try {
            // IP 列表，用于域名连通性检测
            {
                if(!TextUtils.isEmpty(configStr)){
                    JSONObject configJson = new JSONObject(configStr);
                    setDomainConnectivityParams(configJson);
                }

                final String ipInfo = CGOptions.getInstance().getIPInfo();
                if (!TextUtils.isEmpty(ipInfo)) {
                    String ipInfoStr = DeviceUtils.decryptAES(ipInfo, String.format("%s..", pakName));
                    // A decrypted {} or empty value registers nothing but is still logged.
                    if (!TextUtils.isEmpty(ipInfoStr) && !"{}".equals(ipInfoStr)) {
                        JsonElement jsonElement =  JsonParser.parseString(ipInfoStr);
                        // The text is parsed with Gson because registerIPList takes a Gson
                        // JsonObject. A top-level array is rejected with an error log.
                        if (jsonElement.isJsonObject()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            CGDomainConnectivityChecker.getInstance().registerIPList(jsonObject);
                        } else {
                            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("setIPList JSONArray 格式错误！").build());
                        }
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("setIPList is :" + ipInfoStr).build());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.e).logs("IPList install exception:" + e.getMessage()).build());
        }
    }

    /**
     * Calls CGBi.startGameServer through reflection instead of a direct call.
     */
    @ApiAnnotation(clazz = "CGSdk")
    public static void startGameServer() {
        ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.CGBi", "startGameServer", null);
    }

    /**
     * Forwards the event name, parameters and popup setting to CGDataControl unchanged.
     */
    public static void traceData(final String eventName, final JSONObject eventParam, final int popupWindow) {
        CGDataControl.traceData(eventName,eventParam,popupWindow);
    }

    /**
     * China media builds return the media core's channel id. Other China builds return 8, and
     * non-China builds return 0.
     */
    public static int getCnMediaChannelId() {
        if (ContextConstantUtils.IS_CHINA) {
            if (ContextConstantUtils.IS_MEDIA_CN) {
                return CGCnMediaCoreManager.getChannelId();
            }
            return 8;
        }
        return 0;
    }

    /**
     * 获取 versionInfo。
     */
    public static String getVersionInfo(Context ctx) {
        // Looks up the string resource named fp_versionInfo at run time. If the name is not found,
        // getIdentifier returns 0, getString then throws, and the method returns null.
        try {
            Resources resources = ctx.getResources();
            int id = resources.getIdentifier("fp_versionInfo", "string", ctx.getPackageName());
            return ctx.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
