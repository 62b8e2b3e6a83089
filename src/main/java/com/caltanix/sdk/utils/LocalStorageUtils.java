/*
 * Wraps one private SharedPreferences file as a static key-value store for SDK settings,
 * identifiers, launch timestamps and subscription data. Reads and writes go through getSPObject,
 * which opens the file from the first non-null Context it is given and caches that handle in spObj
 * for the rest of the process. Writes are queued with apply. Typed reads return the caller's
 * default when the key is absent or holds a value of another type. Objects are stored as Base64
 * text of their Java serialization. The first-launch helpers keep a one-time flag together with
 * the timestamp that was recorded when the flag was set.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalStorageUtils {

    /**
     * Install time in milliseconds set from outside; saveFirstLaunchIfNeed uses it only when it is
     * positive and earlier than now, so the default -1 means the current time is used instead.
     */
    public static long installTsFromGame = -1;

    public final static String KEY_LAST_REPORT_ANR_TS = "last_report_anr_ts";
    public final static String FIRST_DOMAIN_KEY_PAYMENT_SERVER_URL = "first_domain_key_payment_server_url";
    public final static String DOMAIN_KEY_PAYMENT_SERVER_URL = "domain_key_payment_server_url";

    /**
     * All keys, these prefixed ones included, share the same preferences file, so two constants
     * with equal text would overwrite each other's value.
     */
    public static class Key {
        public final static String PUSH_TOKEN = "CGSDK_push_token";
        public final static String AGE_TAG = "CGSDK_age_tag";
        public final static String PARENTS_AUTHORIZED = "CGSDK_parents_authorized";
    }

    /**
     * the TAG to save global variables inside shared preferences
     */
    private static final String CG_PREF_NAME = "com.cg.sdk";

    /**
     * Shared handle for every method; it is set once from the first non-null Context and never
     * reset, so Contexts passed later do not change which file is used.
     */
    private static SharedPreferences spObj;

    /**
     * Only String, Long, Integer, Boolean and Float values are written; any other type, or null,
     * still applies an empty edit and changes nothing. Boxing matters here: saving the literal 5
     * stores an Integer, and retrieveLong on that key then hits a ClassCastException and returns
     * its default.
     */
    public static void save(Context context, String key, Object data) {
        if (context == null) return;
        SharedPreferences sharedPreferences = getSPObject(context);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // retrieve right after this already sees the new value.
        editor.apply();
    }

    /**
     * A null context returns null, not defaultStr; otherwise the stored string is returned, and a
     * missing key or any exception, such as a non-String value under the key, yields defaultStr.
     */
    public static String retrieve(Context context, String key, String defaultStr) {
        if (context == null) return null;
        SharedPreferences spObject = getSPObject(context);
        String data = defaultStr;
        try {
            data = spObject.getString(key, defaultStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * With a null context this can only return the cached handle, which stays null until some
     * caller has passed a real Context; the first non-null context opens CG_PREF_NAME in
     * MODE_PRIVATE.
     */
    private static SharedPreferences getSPObject(Context context) {
        if (context == null) {
            return (spObj == null) ? null : spObj;
        }
        if (spObj != null) return spObj;
        spObj = context.getSharedPreferences(CG_PREF_NAME, Context.MODE_PRIVATE);
        return spObj;
    }

    /**
     * Unlike retrieve, a null context returns the caller's default; a value of another type under
     * key raises ClassCastException, which is caught, and the default is returned.
     */
    public static int retrieveInt(Context context, String key, int defaultInteger) {
        if (context == null) return defaultInteger;
        SharedPreferences spObject = getSPObject(context);
        int data = defaultInteger;
        try {
            data = spObject.getInt(key, defaultInteger);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same pattern as retrieveInt, for long values.
     */
    public static long retrieveLong(Context context, String key, long defaultLong) {
        if (context == null) return defaultLong;
        SharedPreferences spObject = getSPObject(context);
        long dataDefaultLong = defaultLong;
        try {
            dataDefaultLong = spObject.getLong(key, defaultLong);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return dataDefaultLong;
    }

    /**
     * Same pattern as retrieveInt, for float values.
     */
    public static float retrieveFloat(Context context, String key, float defaultInteger) {
        if (context == null) return defaultInteger;
        SharedPreferences spObject = getSPObject(context);
        float data = defaultInteger;
        try {
            data = spObject.getFloat(key, defaultInteger);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same pattern as retrieveInt, for boolean values.
     */
    public static boolean retrieveBoolean(Context context, String key, boolean defaultBool) {
        if (context == null) return defaultBool;
        SharedPreferences spObject = getSPObject(context);
        boolean data = defaultBool;
        try {
            data = spObject.getBoolean(key, defaultBool);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return data;
    }

    // the keys below are directly used
    public static final String KEY_UID_CREATE_TS = "created_ts";
    public final static String KEY_VERSION_NAME = "version_name";
    public final static String KEY_VERSION_CODE = "version_code";
    private final static String KEY_FIRST_LAUNCH = "first_launch";
    private final static String KEY_FIRST_LAUNCH_TS = "first_launch_ts";
    public final static String KEY_USER_PROTOCOL_AGREE = "user_protocol_agree";
    public final static String KEY_SURPLUS_INTERVAL_TIME = "surplus_interval_time";

    /**
     * Private, so the only writer is retrieveOrCreateGuid; once a guid is stored, later calls keep
     * returning it.
     */
    private final static String KEY_GUID = "guid";
    public final static String KEY_PAYMENT_SERVER_URL = "payment_server_url"; // 支付服务url地址
    public final static String KEY_LOTTIE_SPLASH_URL = "lottie_splash_url";// splash的lottie地址
    public final static String KEY_ADJUST_ATTRIBUTION_ALL = "adjust_attribution_all";// adjust三方归因信息（Webgate）
    public final static String KEY_ADJUST_ATTRIBUTION = "adjust_attribution";// adjust三方归因信息（SDK）；
    public final static String KEY_CG_FAID = "cg_faid";
    public final static String KEY_CG_SEID = "cg_seid";



    public final static String CG_RESOURCE_MD5 = "resource_md5";
    public final static String IS_ONLINE_MONITOR_BY_INTERNAL="online_monitor_by_internal";
    public final static String ID_CARD = "id_card";
    public final static String IDCARD_VERIFY_PI = "idcard_verify_PI";
    public final static String VERIFY_ID_CARD_STATUS = "verify_idcard_status";
    public final static String SMS_USER_SESSION = "sms_user_session";

    /**
     * Key for the saved bug collection platform information
     */
    public final static String BUG_PLATFORM = "save_bug_collection_platform";

    /**
     * Key for the account email
     */
    public final static String KEY_ACCOUNT_EMAIL = "account_email";

    /**
     * key for install source
     */
    public final static String KEY_INSTALL_SOURCE = "install_source";

    public final static String KEY_INSTALL_SOURCE_NETWORK = "install_source_network";

    /**
     * 本地保存用户协议同意结果
     */
    public static void setPrivacyAgreementStatus(Context context, boolean isAgreed) {
        // Uses a literal key instead of one of the constants; getPrivacyAgreementStatus reads back
        // the same string.
        save(context, "userAgreementResult", isAgreed);
    }

    /**
     * 查询本地保存的用户协议同意结果
     */
    public static boolean getPrivacyAgreementStatus(Context context) {
        // Defaults to false, so a device that never saved a choice counts as not agreed.
        return retrieveBoolean(context, "userAgreementResult", false);
    }

    // wipe the specified key from shared preferences
    public static void wipe(Context context, String key) {
        // Removes only this key; a later read of it returns the caller's default.
        if (context == null) return;
        SharedPreferences sharedPreferences = getSPObject(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * A null context returns androidId itself, unhashed and not stored. Otherwise the saved guid
     * is returned if there is one; if not, it is the MD5 of androidId, or a fresh UUID when
     * androidId is null, and it is saved so later calls return the same value.
     */
    public static String retrieveOrCreateGuid(Context context, String androidId) {
        if (context == null) return androidId;
        String guid = retrieve(context, KEY_GUID, null);
        if (guid == null) {
            if (androidId != null) {
                guid = DeviceUtils.md5(androidId);
            } else {
                guid = DeviceUtils.createUuid();
            }
            save(context, KEY_GUID, guid);
        }
        return guid;
    }

    /**
     * only could be used after get installTs
     */
    public static void saveFirstLaunchIfNeed(Context context) {
        if (context == null) return;
        if (isFirstLaunch(context)) {
            long curTime = System.currentTimeMillis();
            // Example: with installTsFromGame = 1000 and curTime = 5000, 1000 is stored; with the
            // default -1, or a value later than now, curTime is stored.
            long tmpTime = LocalStorageUtils.installTsFromGame > 0 && LocalStorageUtils.installTsFromGame < curTime ? LocalStorageUtils.installTsFromGame : curTime;
            save(context, KEY_FIRST_LAUNCH_TS, tmpTime);
            // The flag is queued after the timestamp; once it is false, later calls skip this
            // block and the first recorded timestamp is kept.
            save(context, KEY_FIRST_LAUNCH, false);
        }
    }

    public static boolean isFirstLaunch(Context context) {
        // A null context counts as a first launch because nothing can be read.
        if (context == null) return true;
        return retrieveBoolean(context, KEY_FIRST_LAUNCH, true);
    }

    public static long getFirstLaunchTs(Context context) {
        if (context == null) return 0L;
        // 0 means no first launch has been recorded yet.
        return retrieveLong(context, KEY_FIRST_LAUNCH_TS, 0L);
    }

    /**
     * Java-serializes object, Base64-encodes the bytes and saves the text through save under key.
     * A failure before save, such as a non-serializable object, is printed and leaves the key
     * unchanged.
     */
    public static void writeObject(Context context, String key, Object object) {
        if (context == null) return;
        try {
            // 创建字节输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 创建字节对象输出流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // 将对象从流中输出
            oos.writeObject(object);
            // 将byte数组转成base64编码
            byte[] bytes = baos.toByteArray();
            // 将base64的字节数组保存
            byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
            // 将字节数组保存成String
            String objectStr = new String(encode);
            save(context, key, objectStr);
            // 关闭对象输出流
            oos.close();
            // 关闭字节输出流
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses writeObject: it decodes the Base64 string under key and deserializes one object. It
     * returns null for a null context, a missing key, or any decode or deserialization error, so
     * callers cannot tell these cases apart and must cast the result themselves.
     */
    public static Object readObject(Context context, String key) {
        if (context == null) return null;
        try {
            Object object = null;
            String objectStr = retrieve(context, key, null);
            if (objectStr != null) {
                // 将字符串转换成byte数组
                byte[] bytes = objectStr.getBytes();
                // 将base64的byte数组解码
                byte[] decode = Base64.decode(bytes, Base64.DEFAULT);
                // 创建字节输入流
                ByteArrayInputStream bais = new ByteArrayInputStream(decode);
                // 创建对象字节输入流
                ObjectInputStream ois = new ObjectInputStream(bais);
                // 将对象从流中输出
                object = ois.readObject();
                // 关闭对象输入流
                ois.close();
                // 关闭字节输入流
                bais.close();
            }
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从本地取出订阅信息
     *
     * @param context mContext
     * @param key     订阅状态key
     * @return 订阅信息字符串
     */
    public static String getSubscriptionLocalSave(Context context, String key) {
        // Like retrieve with a null default, except that only ClassCastException is caught.
        if (context == null) return null;
        SharedPreferences spObject = getSPObject(context);
        String data = null;
        try {
            data = spObject.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return data;
    }


    /**
     * 订阅请求结果向本地保存一份
     *
     * @param context        mContext
     * @param subscriptionId 订阅状态key
     * @param timePoints     订阅结束时间点
     */
    public static void saveSubscriptionToLocal(Context context, String subscriptionId, String timePoints) {
        // The subscription id itself is the preference key, so each id gets its own entry, which
        // getSubscriptionLocalSave reads back with the same id.
        if (context == null) return;
        SharedPreferences sharedPreferences = getSPObject(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(subscriptionId, timePoints);
        editor.apply();
    }

    // 本地保存的与fpId配对的pgsId的key格式
    public final static String LOCAL_PGSID_WITH_FPID = "%s_pgs_id";
    // 本地pgsId与服务器下发的pgsId不一致时的冲突标记key
    public final static String LOCAL_CONFLICT_PGSID_WITH_FPID = "conflict_pgs_id";
}
