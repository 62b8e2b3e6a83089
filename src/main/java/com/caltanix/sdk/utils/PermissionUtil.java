/*
 * Checks and requests Android runtime permissions for an Activity and passes results to one
 * registered listener. requestPermission has findRequestPermission confirm that each permission is
 * declared in the manifest and collect the ones not yet granted, then invokes
 * Activity.requestPermissions through reflection with REQUEST_CODE. At most three such requests
 * are made per process. Results that arrive through onRequestPermissionsResult go to the last
 * listener registered.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PermissionUtil {

    /**
     * Single slot: registering again replaces the previous listener, and registering null stops
     * forwarding.
     */
    private static OnRequestPermissionListener permissionListener;
    private static String TAG = "PermissionUtil";

    /**
     * The request code sent with each reflective requestPermissions call.
     */
    public static int REQUEST_CODE = 2001;
    public static int REQUEST_JS_CODE = 2002;

    /**
     * Remaining request attempts; it is decremented before each reflective call, even one that
     * then fails, and nothing here resets it.
     */
    private static int requestCount = 3;
    private static int REQUEST_PERMISSION_COUNT = 3;


    public static void registerRequestPermissionListener(OnRequestPermissionListener listener) {
        permissionListener = listener;
    }



    public interface OnRequestPermissionListener extends Proguard {
        void onRequestPermissionResult(HashMap<String, Integer> permissions);
    }

    public static void onRequestPermissionsResult(HashMap<String, Integer> permissions) {
        if (permissionListener != null) {
            permissionListener.onRequestPermissionResult(permissions);
        }

    }

    /**
     * @param activity       当前 activity
     * @param permissionName 权限名称
     * @return boolean
     * desc: 检查权限
     */
    public static boolean checkPermission(Activity activity, String permissionName) {

        // Returns false for a null activity and also for an empty permission name.
        if (null == activity || TextUtils.isEmpty(permissionName)) {

            Log.e(TAG, "checkpermission error : activity is null");
            return false;
        }
        // Checks against this process's own pid and uid, so the result says whether the app itself
        // holds the permission.
        int permissionResult =
                activity.checkPermission(
                        permissionName, android.os.Process.myPid(), android.os.Process.myUid());

        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param activity       当前 activity
     * @param permissionName 权限名称
     * @return boolean
     * desc: 获取权限是否拒绝的状态
     */
    public static boolean shouldShowRequestPermissionRationale(
            Activity activity, String permissionName) {
        if (activity == null || TextUtils.isEmpty(permissionName)) {
            Log.e(TAG, "shouldShowRequestPermissionRationale error : activity is null");
            return false;
        }
        // The platform returns true when the user has denied the permission before without
        // choosing not to be asked again, and false on the first request.
        return activity.shouldShowRequestPermissionRationale(permissionName);
    }

    /**
     * @param context           上下文
     * @param requestPermission 请求的权限列表
     * desc: 请求权限
     */
    public static void requestPermission(Context context, List<String> requestPermission) {
        if (context == null) {
            Log.e(TAG, "[requestPermission] context was null");
            return;
        }
        if (context instanceof Activity == false) {
            Log.e(TAG, "[requestPermission] context must instanceof Activity");
            return;
        }
        Log.e(TAG, "[requestPermission]");

        // Both the device API level and the app's target SDK must be 23 or higher for runtime
        // prompts; otherwise only a log line is written.
        if (Build.VERSION.SDK_INT >= 23 && context.getApplicationInfo().targetSdkVersion >= 23) {

            try {
                /* 拿到了要申请的所有权限 */
                List<String> permissions = new ArrayList<>();
                if (requestPermission != null && requestPermission.size() > 0) {
                    permissions.addAll(requestPermission);
                }
                // An undeclared permission throws here, and the outer catch logs it, so nothing is
                // requested, not even for the declared permissions.
                List<String> lackPermissions = findRequestPermission(context, permissions);
                //  检测是否有权限未授予
                if (lackPermissions != null && !lackPermissions.isEmpty()) {
                    Log.e(TAG, "lackPermissions:" + lackPermissions);

                    // After three attempts, missing permissions are no longer requested; for
                    // example, the fourth call that finds a missing permission returns here.
                    if (requestCount <= 0) {
                        return;
                    }

                    requestCount--;
                    String[] tmp = new String[lackPermissions.size()];

                    // 通过反射发起权限请求
                    try {
                        // Looks up requestPermissions(String[], int) on Activity and invokes it on
                        // context with the missing permissions; any failure, including one wrapped
                        // by Method.invoke, is logged and dropped.
                        Class<?> aClass = Class.forName("android.app.Activity");
                        Method mb = aClass.getDeclaredMethod("requestPermissions",String[].class,int.class);
                        Object arg1 = lackPermissions.toArray(tmp);
                        mb.invoke(context , arg1, REQUEST_CODE);
                    }catch (Exception e){
                        Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
            }
        } else {
            Log.e(
                    TAG,
                    "Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
        }
    }

    /**
     * @param context           上下文
     * @param permissions       当前 权限列表
     * @return lackPermissions
     * desc: 检测是否有权限未授予
     */
    public static List<String> findRequestPermission(Context context, List<String> permissions)
            throws PackageManager.NameNotFoundException {
        // 用于存放未授予的权限
        List<String> lackPermissions = new ArrayList<>();
        // 拿到了AndroidManifest 里面声明的所有权限
        List<String> reqPermission = new ArrayList<>();
        // Reads the permissions the manifest requests. Each entry of permissions must appear there
        // or a RuntimeException is thrown, and each declared entry that is not granted is added to
        // the result. context must be an Activity, because it is cast when checkPermission is
        // called.
        String pkName = context.getPackageName();
        PackageInfo packageInfo;
        // 获取packageinfo
        packageInfo = context
                .getPackageManager().getPackageInfo(pkName, PackageManager.GET_PERMISSIONS);

        if (null != packageInfo) {
            String[] reqPermissions = packageInfo.requestedPermissions;

            if (null != reqPermissions) {
                for (String permission : reqPermissions) {
                    Log.e(TAG, "reqPermission:" + permission);
                }
            }
            Log.e(TAG, packageInfo.packageName);
            // When the manifest declares no permissions, the input is not checked at all and an
            // empty list is returned.
            if (null != reqPermissions && reqPermissions.length > 0) {
                Collections.addAll(reqPermission, reqPermissions);
                for (String permission : permissions) {
                    Log.e(TAG, "permission:" + permission);
                    if (!reqPermission.contains(permission)) {
                        throw new RuntimeException(permission + " permission not register in AndroidManifest");

                    }
                    if (!PermissionUtil.checkPermission((Activity) context, permission)) {
                        lackPermissions.add(permission);
                    }
                }
            }
        } else {
            Log.e(TAG, "packageinfo ==null");
        }
        return lackPermissions;
    }
}
