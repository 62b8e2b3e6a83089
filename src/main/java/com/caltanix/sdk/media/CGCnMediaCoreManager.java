/*
 * A static facade that loads a media-channel implementation at runtime and forwards SDK calls to
 * it. initialize loads a common jar, builds a class name from an app metadata value and
 * instantiates it as CGAbstractMediaChCore. It then caches that object's channel id and name in
 * the context key-value store and starts initMedia on the main thread. The exit UI, getters and
 * user-data submit check the shared static instance for null before use. The lifecycle hooks check
 * only ContextConstantUtils.IS_MEDIA_CN, so initialize must succeed before any other call has an
 * effect.
 */
package com.caltanix.sdk.media;

import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.GameUserData;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChCore;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import org.json.JSONObject;

public class CGCnMediaCoreManager {

    /**
     * Shared by every method here; null until initialize loads the class, and the getters then
     * return fallback values.
     */
    private static CGAbstractMediaChCore mediaChCore;

    // PUBLIC TAG

    public static String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-CGCnMediaCoreManager";
    /**
     * Key under which initialize stores the loaded channel id via setNormalKV.
     */
    public static String MEDIA_CHANNEL_ID = "media_channel_id";
    public static String MEDIA_CHANNEL_NAME = "media_channel_name";
    public static String MEDIA_SETTINGS_CONFIG = "MEDIA_SETTINGS_CONFIG";

    // PRIVATE SECTION

    private static GameUserData mGameUserData;

    /**
     * Simple class name appended to the metadata package; for example, package "a.b" yields
     * "a.b.CGMediaCore".
     */
    private static String CLASS_NAME = "CGMediaCore";
    /**
     * Manifest metadata key whose value names the package holding the implementation class.
     */
    private static String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";

    //显示媒体功能退出UI
    public static void callMediaExitUI(CGCallback callback) {
        if (mediaChCore != null) {
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                //run in main
                @Override
                public void run() {
                    mediaChCore.callMediaExitUI(callback);
                }
            });
        }
    }

    //获取渠道id
    public static int getChannelId(){
        if (mediaChCore != null) {
            return mediaChCore.channelId();
        }
        // 0 means no media module has been loaded yet.
        return 0;
    }

    //获取渠道name
    public static String getChannelName(){
        if (mediaChCore != null) {
            return mediaChCore.channelName();
        }
        // An empty name means no media module has been loaded yet.
        return "";
    }

    public static boolean hasInitializedMedia() {
        if (mediaChCore != null) {
            return mediaChCore.hasInitialized();
        } else{
            return false;
        }
    }

    public static void initialize(CGCallback callback) {
        // [1] report log
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("call initialize!")
                .build());
        // [2] check if initialized
        if (hasInitializedMedia()) {
            // A repeat call reports success with an empty JSON object and skips reloading the
            // class.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media already initialized!");
            callback.onSuccess(new JSONObject());
            return;
        }
        // [3] get class
        boolean isJarExist = com.caltanix.sdk.utils.ClassLoader.getInstance().loadCommonJar(ContextConstantUtils.getActiveContext());
        String classPath = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);
        // Both the jar and a non-empty class path are required; otherwise the callback gets
        // CGModuleNotInstall and mediaChCore keeps its previous value.
        if (isJarExist && !TextUtils.isEmpty(classPath)) {
            mediaChCore = com.caltanix.sdk.utils.ClassLoader.getInstance().loadClass(String.format("%s.%s", classPath, CLASS_NAME), CGAbstractMediaChCore.class);
            int channelId = mediaChCore.channelId();
            // Id and name are cached before initMedia runs, so they can be read while
            // initialisation is still pending.
            ContextConstantUtils.setNormalKV(MEDIA_CHANNEL_ID, channelId);
            String channelName = mediaChCore.channelName();
            ContextConstantUtils.setNormalKV(MEDIA_CHANNEL_NAME, channelName);
            // [4] init run on main
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                //run in main
                @Override
                public void run() {
                    // Posted to the UI thread, so the callback fires later and hasInitializedMedia
                    // can still be false right after initialize returns.
                    mediaChCore.initMedia(callback);
                }
            });
        } else {
            callback.onError(CGError.CGModuleNotInstall);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onActivityResult");
        // Gated by the IS_MEDIA_CN flag rather than by a null check on mediaChCore.
        if (ContextConstantUtils.IS_MEDIA_CN){
            mediaChCore.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onDestroy");
        if (ContextConstantUtils.IS_MEDIA_CN){
            mediaChCore.onDestroy();
        }
    }

    public static void onPause() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onPause");
        if (ContextConstantUtils.IS_MEDIA_CN){
            mediaChCore.onPause();
        }
    }

    public static void onResume() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onResume");
        if (ContextConstantUtils.IS_MEDIA_CN){
            mediaChCore.onResume();
        }
    }

    public static void onStop() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call onStop");
        if (ContextConstantUtils.IS_MEDIA_CN){
            mediaChCore.onStop();
        }
    }

    /**
     * 设置游戏用户数据。
     */
    public static void setCnMediaGameUserData(GameUserData gameUserData) {
        // Kept as the base object that updateUserInfo fills in; null is accepted and handled
        // there.
        mGameUserData = gameUserData;
    }

    public static void updateUserInfo(UserInfo user) {
        // user.toString() is called before any check, so user must not be null.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call updateUserInfo:" + user.toString());
        if (mediaChCore != null) {
            // a freshly created instance is not stored back into mGameUserData
            GameUserData gameUserData = mGameUserData;
            if (gameUserData == null) {
                gameUserData = new GameUserData();
            }
            gameUserData.setLv(user.getLevel());
            gameUserData.setRoleId(user.getGameUserId());
            gameUserData.setRoleName(user.getGameUserName());
            gameUserData.setVip(user.getVipLevel());
            gameUserData.setZoneId(user.getGameServerId());
            // Creation time is read from local storage key "user_create_ts"; when absent it
            // defaults to 0L and is sent as "0".
            gameUserData.setRoleCreateTime(String.valueOf(LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(), "user_create_ts", 0L)));
            // [4] submit run on main
            final GameUserData finalData = gameUserData;
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                //run in main
                @Override
                public void run() {
                    mediaChCore.submitGameUserData(finalData);
                }
            });
        }
    }
}
