/*
 * Base bi event. The constructor snapshots the current user, device, privacy, install and session
 * state into two Gson objects: attributes for fields every event carries, and properties for the
 * rest. trace then logs the event, copies Core-tagged events to VerificationUtils.BiSendToPc, and
 * hands the object to CGBi.traceEvent. The sent form comes from toString, which nests properties
 * inside attributes under the key "properties". Building a new_user event also emits a
 * RumTraceNormalEvent carrying a created_ts and fpid pair.
 */
package com.caltanix.sdk.bi.events;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.biException.UnRunSessionStartExcption;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

public class BiBaseEvent {
    private final static String LOG_TAG = BiBaseEvent.class.getSimpleName()+" "+ "[BI_FUN_TAG]";
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);
    protected String eventName;
    private long eventTimestamp = 0L;
    //属性: 每个事件必须有的字段
    protected JsonObject attributes;

    //属性: 每个事件不一定有的字段
    protected JsonObject properties;

    //事件tag
    protected EventTag eventTag;

    public BiBaseEvent(final String eventName, final EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
        if (eventName == "session_end" && !CGBi.isIsSessionStarted()) throw new UnRunSessionStartExcption();

        Context context = ContextConstantUtils.getActiveContext();
        // With no current user, all five user fields stay null. Server id, level and vip level
        // later fall back to the values last saved in local storage, while user id and game user
        // id go out as empty strings.
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        String userId = userInfo == null ? null : userInfo.getUid();
        String serverId = userInfo == null ? null : userInfo.getGameServerId();
        String level = userInfo == null ? null : userInfo.getLevel();
        String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
        String gameUserId = userInfo == null ? null : userInfo.getGameUserId();
        String version = DeviceUtils.getGameVersionName(context) + "." + DeviceUtils
                .getGameVersionCode(context);

        attributes = new JsonObject();
        properties = new JsonObject();
        long createdTs = 0L;
        // A single try wraps all field filling, so an exception stops at that field and the event
        // keeps whatever was added up to that point. The new_user RUM trace below still runs
        // afterwards.
        try {
            //1. 事件名
            attributes.addProperty("event", eventName);

            //2. 游戏标识
            attributes.addProperty("app_id", CGBi.getAppTag());
            String dataVersion = CGBi.getDataVersion();
            attributes.addProperty("data_version", dataVersion);

            // The timestamp prefers the app live time. A value of zero or below is replaced by the
            // wall clock in milliseconds, and it is written to attributes as a string.
            long ts = SystemUtil.getAppLiveTime();

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("bi ts :" + ts).build());

            //3. 时间戳
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            attributes.addProperty("ts", String.valueOf(ts));
            eventTimestamp = ts;

            //5.session_id
            String sessionId = CGSDKBiSession.getSessionId();
            // A missing session id is sent as an empty string, so the key is always present once
            // this step runs.
            attributes.addProperty("session_id", StringUtils.convertNullToEmpty(sessionId));

            //6. 玩家标识
            attributes.addProperty("user_id", StringUtils.convertNullToEmpty(userId));

            properties.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            String accountEmail = LocalStorageUtils.retrieve(context, "account_email", null);
            properties.addProperty("email", StringUtils.convertNullToEmpty(accountEmail));
            /**
             * CHINA: device oaid
             * GLOBAL: huawei oaid && google advertising id
             */
            String oaidTag;
            if (ContextConstantUtils.IS_CHINA) {
                oaidTag = LocalStorageUtils.retrieve(context, "dd_oaid_tag", null);
            } else {
                oaidTag = LocalStorageUtils.retrieve(context, "huawei_oaid", null);
                String gaid = CGSPrivacyDataManager.getInstance().getGoogleAdId();
                properties.addProperty("gaid", StringUtils.convertNullToEmpty(gaid));
            }
            properties.addProperty("oaid", StringUtils.convertNullToEmpty(oaidTag));
            if (TextUtils.isEmpty(serverId))
                serverId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            properties.addProperty("gameserver_id", StringUtils.convertNullToEmpty(serverId));
            if (TextUtils.isEmpty(level))
                level = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_LEVEL", null);
            properties.addProperty("level", StringUtils.convertNullToEmpty(level));
            if (TextUtils.isEmpty(vipLevel))
                vipLevel = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
            properties.addProperty("vip_level", StringUtils.convertNullToEmpty(vipLevel));
            properties.addProperty("app_version", version);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            properties.addProperty("lang", DeviceUtils.getLanguage(Locale.getDefault()));
            String appInstallSource = CGBi.getInstance().getInstallSource();
            if (TextUtils.isEmpty(appInstallSource)) {
                //取不到安装来源时,使用本地保存的 install_source_network
                appInstallSource = LocalStorageUtils.retrieve(context, "install_source_network", null);
            }
            properties.addProperty("install_source", StringUtils.convertNullToEmpty(appInstallSource));

            properties.addProperty("game_user_id", StringUtils.convertNullToEmpty(gameUserId));
            properties.addProperty("app_install_ts",
                    SystemUtil.getFirstInstallTime(context));

            //应用首次安装时间
            long lastInstallTime = SystemUtil.getFirstInstallTime(context);

            String temp = LocalStorageUtils.retrieve(context, "created_ts", "");

            // Nothing saved under created_ts means install_ts becomes the first launch time.
            if (TextUtils.isEmpty(temp)) {
                //没有保存的 created_ts 时使用首次启动时间
                properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(context));
            } else {
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = jsonParser.parse(temp).getAsJsonObject();

                //如果当前 fpid 是 userId 则 取出 fpid 对应的 created_ts,否则使用首次安装时间
                if (userId != null && userId.equals(jsonObject.get("fpid").getAsString())) {
                    createdTs = jsonObject.get("created_ts").getAsLong();
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d)
                            .logs("userIdCreateTs:" + createdTs).build());

                    if (ContextConstantUtils.isOffLineMode()) {
                        if (eventName.equals("new_user")) {
                            //离线模式下新用户事件取 created_ts 与首次启动时间的较小值
                            createdTs = Math.min(createdTs, LocalStorageUtils.getFirstLaunchTs(context));
                        }
                    }

                    properties.addProperty("install_ts", String.valueOf(createdTs));
                } else {
                    if (lastInstallTime <= 0) {
                        lastInstallTime = System.currentTimeMillis();
                    }
                    properties.addProperty("install_ts", String.valueOf(lastInstallTime));
                }
            }

            String timeZone = DeviceUtils.getCurrentTimeZone();
            properties.addProperty("time_zone", timeZone);

            String adid;
            // getAdjustId is caught on its own, so its failure only sets adid to an empty string
            // and logs a rum line instead of aborting the remaining properties.
            try {
                adid = CGSPrivacyDataManager.getInstance().getAdjustId();
            } catch (Exception adjustException) {
                //没有集成 ADJUST 模块时 adid 为空
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("BiBaseEvent")
                        .eTag("bi-data-send-sucess")
                        .logs(String.format("ADJUST module not support(%s)", adjustException.getLocalizedMessage()))
                        .build());
                adid = "";
            }

            properties.addProperty("adid", StringUtils.convertNullToEmpty(adid));
            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);
            properties.addProperty("sha-1", DeviceUtils.getSHA1Signature(context));
            properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(context));
            // ip is always sent empty from the client.
            properties.addProperty("ip", "");
            properties.addProperty("ua", CGSPrivacyDataManager.getInstance().getUserAgent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For new_user, a RUM event is also traced with created_ts and fpid. created_ts is 0
        // unless the saved record matched the current user, and fpid is null when no user is
        // logged in.
        if (eventName.equals("new_user")) {
            //上报新用户创建事件
            JsonObject createdTsObj = new JsonObject();
            createdTsObj.addProperty("created_ts", createdTs);//创建日期
            createdTsObj.addProperty("fpid", userId);//userID
            RumTraceNormalEvent rumTraceNormalEvent = new RumTraceNormalEvent(eventName, createdTsObj);
            rumTraceNormalEvent.trace();
        }
    }

    //对外接口，向bi系统打点
    public void trace() {
        //打印日志
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(LogUtil.getJsonFormate(this.toString(), "BI Trace event")).build());
        if (eventTag.equals(EventTag.Core)) {
            //核心事件数据上传至pc端
            VerificationUtils
                    .BiSendToPc(eventName, this.toString(), 1);
        }

        //走bi线上sdk上报通道(将拼接参数后的msg上传)
        CGBi.getInstance().traceEvent(this);

    }

    /**
     * After toString has run, this object also holds the properties object under the key
     * "properties".
     */
    public JsonObject getAttributes() {
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    @Override
    public String toString() {
        // Serializing writes properties into attributes, changing attributes. Calling it again
        // replaces the same key, so repeated calls give the same text. On an exception it returns
        // an empty string.
        try {
            attributes.add("properties", properties);
            return attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
