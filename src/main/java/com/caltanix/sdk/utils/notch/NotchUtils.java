/*
 * Measures how far a display notch cuts into the screen, and sets whether a window may draw into
 * it. getDisplayMargin is the entry point. On Android P and later it reads the cutout's safe
 * insets from the decor view. On O and O_MR1 it picks a detector and a size reader by Build.BRAND,
 * and below O it returns an empty margin. The brand-specific readers reach device-specific APIs
 * through reflection or system features and swallow failures, so an unsupported device gets false
 * or zero margins rather than an exception. Shared helpers convert dp to pixels, read boolean
 * manifest meta-data and report the screen width and height.
 */
package com.caltanix.sdk.utils.notch;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class NotchUtils {
    /**
     * On API 28 and later, true selects the short-edges cutout mode and false selects never. On
     * older versions the call does nothing. The change is written to the window's current
     * attribute object.
     */
    public static void useNotch(Activity activity, boolean use) {
        if (activity == null) return;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            if (use) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            } else {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
        }

    }

    /**
     * Gets the display margins caused by the notch.
     */
    public static DisplayMarginSize getDisplayMargin(Activity activity) {
        // Returns null only for a null activity. Every other path returns a margin object, with
        // zeros when no notch is found.
        if (activity == null) return null;
        DisplayMarginSize displayMargin = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            displayMargin = getNotchSizeAtAndroidP(activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String manufacturer = Build.BRAND;
            // Starts from an empty margin, so an unmatched brand, or a brand whose detector
            // reports no notch, still returns zeros.
            displayMargin = new DisplayMarginSize();
            // The brand is lowercased before matching, so the cases compare against lowercase
            // strings however the brand is capitalised.
            switch (manufacturer.toLowerCase()) {
                case "huawei":
                    if (hasNotchAtEMUI(activity)) {
                        displayMargin = getNotchSizeAtEMUI(activity);
                    }
                    break;
                case "xiaomi":
                    if (hasNotchAtMIUI(activity)) {
                        displayMargin = getNotchSizeAtMIUI(activity);
                    }
                    break;
                case "oppo":
                    if (hasNotchAtOPPO(activity)) {
                        displayMargin = getNotchSizeAtOPPO(activity);
                    }
                    break;
                case "vivo":
                    if (hasNotchAtVIVO(activity)) {
                        displayMargin = getNotchSizeAtVIVO(activity);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Below API 26 no detection is attempted.
            displayMargin = new DisplayMarginSize();
        }
        return displayMargin;
    }

    /**
     * Lets the window extend into the notch area on Huawei devices by adding the
     * Huawei notch support flag (0x00010000) to the window layout parameters.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Activity activity) {
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Each reflective step can throw on devices without the device-specific class. The catch
        // drops the error, so on those devices the call has no effect.
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view" +
                    ".LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(lp);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
        } catch (Exception e) {
        }
    }

    /**
     * Judge whether Huawei's EMUI system platform has notches.
     */
    public static boolean hasNotchAtEMUI(Context context) {
        try {
            ClassLoader cl = context.getClassLoader();
            Class hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method hasNotchInScreen = hwNotchSizeUtil.getMethod("hasNotchInScreen");
            // getMethod found a no-argument method and invoke is passed the Class object as
            // receiver. The boxed result is unboxed to boolean, and any failure, including a cast
            // failure, returns false.
            return (boolean) hasNotchInScreen.invoke(hwNotchSizeUtil);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Gets the notch size on Huawei's EMUI system platform.
     */
    public static DisplayMarginSize getNotchSizeAtEMUI(Activity activity) {
        DisplayMarginSize displayMargin = new DisplayMarginSize();
        // Starts as {0, 0} so the catch branches can still read ret[1] and report a top of 0.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);

        } catch (Exception e) {
            if (getMetaData(activity, "android.notch_support")) {
                displayMargin.setTop(ret[1]);
            }
            return displayMargin;
        } catch (Throwable throwable) {
            if (getMetaData(activity, "android.notch_support")) {
                displayMargin.setTop(ret[1]);
            }
            return displayMargin;
        }
        // Element 1 of the returned array becomes the top margin, but only when the app's manifest
        // meta-data sets android.notch_support to true. Otherwise top stays 0.
        if (getMetaData(activity, "android.notch_support")) {
            displayMargin.setTop(ret[1]);
        }
        return displayMargin;

    }

    /**
     * Determine whether or not the OPPO platform of OPPO system has notches.
     */
    public static boolean hasNotchAtOPPO(Activity activity) {
        boolean ret = false;
        try {
            // The named system feature being present is enough to count as a notch. No size is
            // queried here.
            ret = activity.getPackageManager().hasSystemFeature
                    ("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static DisplayMarginSize getNotchSizeAtOPPO(Activity activity){
        DisplayMarginSize displayMargin = new DisplayMarginSize();

        if (hasNotchAtOPPO(activity)) {
            // The top margin is a fixed 80 and is not scaled by density, unlike the dp-based value
            // in getNotchSizeAtVIVO.
            displayMargin.setTop(80);
        }
        return displayMargin;
    }

    /**
     * Judge whether or not the VIVO system platform has notches.
     */
    public static boolean hasNotchAtVIVO(Activity activity) {
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // The feature id is passed as an int argument. Any failure leaves ret false.
            ret = (boolean) get.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
        }
        return ret;
    }

    public static DisplayMarginSize getNotchSizeAtVIVO(Activity activity) {
        DisplayMarginSize displayMargin = new DisplayMarginSize();
        if (hasNotchAtVIVO(activity)) {
            // A fixed 27 dp, converted with dp2px. At density 2.75 this gives (int)(27 × 2.75 +
            // 0.5) = 74 pixels.
            displayMargin.setTop(dp2px(activity, 27));
        }
        return displayMargin;
    }

    /**
     * Judge whether or not the Xiaomi MIUI system platform has notches.
     */
    public static boolean hasNotchAtMIUI(Activity context) {
        int result = 0;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("getInt", String.class, int.class);
            // getInt is called with a default of 0, so a missing property reads as 0. Only a value
            // of exactly 1 counts as a notch.
            result = (int) get.invoke(null, "ro.miui.notch", 0);
        } catch (Throwable e) {
            e.printStackTrace();
            result = 0;
        }
        return result == 1;
    }

    public static DisplayMarginSize getNotchSizeAtMIUI(Activity context) {
        DisplayMarginSize displayMargin = new DisplayMarginSize();
        int resourceId = 0;
        try {
            // getIdentifier returns 0 when the resource does not exist, and the > 0 test skips
            // that case.
            resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (resourceId > 0) {
                // The height is applied only when the app's meta-data sets notch.config to true.
                // The width below is applied without that check.
                if (getMetaData(context, "notch.config")) {
                    int px = context.getResources().getDimensionPixelSize(resourceId);
                    displayMargin.setTop(px);
                }
            }
            resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
            if (resourceId > 0) {
                int px = context.getResources().getDimensionPixelSize(resourceId);
                // The notch width is stored as the left margin.
                displayMargin.setLeft(px);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return displayMargin;
    }

    private static DisplayMarginSize getNotchSizeAtAndroidP(Activity activity) {
        final DisplayMarginSize size = new DisplayMarginSize();
        final View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return size;
        }
        // getRootWindowInsets returns null until the view is attached to a window, so calling this
        // before attachment gives an empty margin.
        final WindowInsets insets = decorView.getRootWindowInsets();
        if(insets == null) {
            return size;
        }
        final DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return size;
        }
        // Safe insets are how far each edge must be kept clear. They stay 0 for edges the cutout
        // does not reach.
        size.setTop(cutout.getSafeInsetTop());
        size.setBootom(cutout.getSafeInsetBottom());
        size.setLeft(cutout.getSafeInsetLeft());
        size.setRight(cutout.getSafeInsetRight());
        // Status 0 is set only here, when a cutout object exists. The other paths never set it.
        size.setNotchStatus(0);

        return size;
    }

    /**
     * On P and later, only a non-null cutout from attached insets counts. On O and O_MR1 the three
     * device-specific checks are combined with OR, so any one positive answer reports a notch.
     */
    private static boolean hasNotchInScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final View decorView = activity.getWindow().getDecorView();
            if (decorView == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout displayCutout;
                if (insets == null) {
                    return false;
                }
                displayCutout = insets.getDisplayCutout();
                return displayCutout != null;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean ret = false;
            try {
                ret = activity.getPackageManager().hasSystemFeature
                        ("com.oppo.feature.screen.heteromorphism");
            } catch (Exception e) {
            }

            try {
                ClassLoader cl = activity.getClassLoader();
                Class ftFeature = cl.loadClass("android.util.FtFeature");
                Method get = ftFeature.getMethod("isFeatureSupport", int.class);
                ret |= (boolean) get.invoke(ftFeature, 0x00000020);
            } catch (Exception e) {
            }

            int result = 0;
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("getInt", String.class, int.class);
                result = (int) get.invoke(null, "ro.miui.notch", 0);
            } catch (Throwable e) {
                result = 0;
            }
            ret |= result == 1;

            return ret;
        }
        return false;
    }

    /**
     * API 30 and later read the current window bounds; older versions read the default display's
     * metrics. Both paths return pixels.
     */
    public static int getScreenWidth(Activity activity){
        int width = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            width = bounds.width();

        }else{
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
        }
        return width;
    }

    /**
     * Uses the same version split as getScreenWidth and returns the height in pixels.
     */
    public static int getScreenHight(Activity activity) {
        int hight =0;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            hight = bounds.height();
        }else{
            DisplayMetrics metrice = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrice);
            hight = metrice.heightPixels;

        }
        return hight;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素).
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5, not 4.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Gets the boolean value of the specified key in the application's meta-data.
     */
    public static boolean getMetaData(Activity mActivity, String key) {
        if (mActivity == null)
            return false;
        boolean result = false;
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                return false;
            }
            // Bundle.getBoolean returns false for an absent or non-boolean key, so only an
            // explicit true in the manifest gives true. A missing package or empty meta-data also
            // gives false.
            result = appInfo.metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }
}
