/*
 * Connects the host SDK's lifecycle callbacks to a ThinkingAnalyticsSDK tracker. initialize builds
 * the tracker from a JSON config, identifies the device and can turn on auto-tracked events. After
 * that, the login, logout, new-user, session and user-info callbacks become track, login and
 * user-property calls. Every tracked event goes through getBaseParamsJson, which lays device,
 * account and game-role fields over the caller's properties. The tracker, the auto-track list and
 * the last seen level and VIP level are static; the current user id and the two config flags
 * belong to the single instance that getInstance returns. Each track and user-property call first
 * checks that the tracker exists, and otherwise only logs, so calls made before initialize
 * succeeds are dropped.
 */
package com.caltanix.sdk.marketing.thinkinggame;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置项：
 * debug 为true时打印诊断日志
 * ta_app_id 为TA项目的app id
 * ta_server_url 数据上报的URL
 * mobile_enable_chinese_time_zone 默认为false使用UTC，为true且在国内时使用GMT+8
 * is_roleId_cover_accountId 为true时使用角色id登录
 * ta_typelist 自动采集事件列表，包含"all"时全部采集
 */

public class CGThinkinggameHelper extends BaseMarketingHelper {
    private static final String LOG_TAG = "CGThinkinggameHelper";
    /**
     * Used only in the initialization log line, where it appears with an extra trailing zero
     * segment.
     */
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "7.0.58.0", Integer.valueOf(0));
    /**
     * Created by initialize and null until sharedInstance returns; each reporting path tests it
     * for null before use.
     */
    private static ThinkingAnalyticsSDK taInstance;
    /**
     * Last level seen by traceLevelUp. -1 means no level has been seen yet, so the first update
     * only records a baseline and sends no event. The field is static, so the value survives
     * onUserLogout, which does not reset it.
     */
    private static AtomicInteger level = new AtomicInteger(-1);
    /**
     * Works the same way as level, but for the VIP level and the viplevel_up event.
     */
    private static AtomicInteger viplevel = new AtomicInteger(-1);
    /**
     * Filled by getInstance and read by initialize when ta_typelist asks for "all". The field is
     * null until getInstance has run, so that path relies on getInstance being called first.
     */
    private static List<ThinkingAnalyticsSDK.AutoTrackEventType> allEventTypeList;//全部自动采集事件类型
    /**
     * Set from the debug config key. It only decides whether traceRum forwards full report logs.
     */
    private boolean misDebug = false;
    /**
     * Account id from the latest login or new-user callback, cleared on logout; getBaseParamsJson
     * adds it as fpid when it is non-empty.
     */
    private String mUid = null;
    /**
     * Set from is_roleId_cover_accountId. When true, the account-level callbacks skip
     * taInstance.login and onUserInfoUpdate logs in with the game role id instead.
     */
    private boolean mIsRoleIdMainKey = false;

    /**
     * Rebuilds the full six-type auto-track list on every call before returning the single
     * instance, so each caller, TGUserSetFromInt included, resets the list to the same contents.
     */
    public static CGThinkinggameHelper getInstance() {
        allEventTypeList = new ArrayList<>();
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
        allEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
        return instance;
    }

    /**
     * Created when the class loads and reached from outside through getInstance.
     */
    private static final CGThinkinggameHelper instance = new CGThinkinggameHelper();

    /**
     * ta_app_id and ta_server_url are required: if either is missing, getString throws before the
     * tracker is built and taInstance keeps its previous value. The steps run in a fixed order.
     * First the flags are read, then TDConfig is built with the chosen time zone, then the tracker
     * is created, log verbosity is set and the device distinct id is identified. Auto-track is
     * enabled last, so identify always runs before it.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        String thinkinggameModuleConfig = config.toString();
        CGNormalReportLog logInit = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(),
                        "%s\n\n%s\n\n%s\n\n", LogUtil.getJsonFormate(thinkinggameModuleConfig, "[century game] thinking game init:"), "thinking game library version = 3.0.4-beta.1", String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))).build();
        LogUtil.terminal(logInit);
        final String taAppId = config.getString("ta_app_id");
        String taServerUr = config.getString("ta_server_url");
        if (config.has("debug")) {
            misDebug = config.getBoolean("debug");
        }
        if (config.has("is_roleId_cover_accountId")) {
            mIsRoleIdMainKey = config.getBoolean("is_roleId_cover_accountId");
        }
        // Defaults to UTC. GMT+8 is chosen only when ContextConstantUtils.IS_CHINA is true and the
        // flag is true; with IS_CHINA true but the flag absent or false, UTC is still used.
        boolean enableChineseTimeZone = false;
        if (config.has("mobile_enable_chinese_time_zone")) {
            enableChineseTimeZone = config.getBoolean("mobile_enable_chinese_time_zone");
        }
        CGNormalReportLog encryptStorageLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs("tga encryptLocalStorage").build();
        LogUtil.terminal(encryptStorageLog);
        // The default time zone is set on this config before sharedInstance creates the tracker
        // from it.
        TDConfig tdConfig = TDConfig.getInstance(ContextConstantUtils.getActiveContext(), taAppId, taServerUr);
        String timeZoneId = "UTC";
        if (ContextConstantUtils.IS_CHINA && enableChineseTimeZone) {
            timeZoneId = "GMT+8";
        }
        CGNormalReportLog timeZoneLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .className(LOG_TAG)
                .logs("tga timeZone:" + timeZoneId).build();
        LogUtil.terminal(timeZoneLog);
        tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(timeZoneId));
        taInstance = ThinkingAnalyticsSDK.sharedInstance(tdConfig);
        // Library track logging is on while SDK verification is running or when the runtime is not
        // production, and off otherwise.
        ThinkingAnalyticsSDK.enableTrackLog(VerificationUtils.isSdkVerifyCheckStart() || !RuntimeConstantsUtils.isProduction());
        // The same id that getDistinctId returns is reported in the rum log and then passed to
        // identify.
        String guid = DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
        CGNormalReportLog identifyLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.m)
                .methodName("initialize")
                .eTag("tga-initialize")
                .className(LOG_TAG)
                .logs("guid:" + guid).build();
        LogUtil.terminal(identifyLog);
        taInstance.identify(guid);
        if (config.has("ta_typelist")) {
            JSONArray typeList = config.getJSONArray("ta_typelist");
            // Custom auto-track properties come from local storage written by
            // setAutoTrackCustomParams, so only values saved before this call apply. A missing or
            // malformed stored value leaves an empty object.
            String customEventStr = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "TA_AUTO_TRACK_CUSTOM_TAG", null);
            JSONObject custom = new JSONObject();
            if (!TextUtils.isEmpty(customEventStr)) {
                try {
                    custom = new JSONObject(customEventStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The check runs on the lowercased serialized array, so an element "all" or "ALL"
            // enables all six types, and every other entry is then ignored.
            if (typeList.toString().toLowerCase(Locale.getDefault()).contains("\"all\"")) {
                taInstance.enableAutoTrack(allEventTypeList, custom);
            } else {
                // Names are matched case-sensitively: unknown names are skipped and duplicates are
                // added again. If nothing matches, auto-track is not enabled. For example,
                // ["APP_START","app_end","FOO"] enables only APP_START.
                List<ThinkingAnalyticsSDK.AutoTrackEventType> autoTrackEventTypeList = new ArrayList<>();
                int len = typeList.length();
                for (int i = 0; i < len; i++) {
                    switch (typeList.getString(i)) {
                        case "APP_INSTALL":
                            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                            break;
                        case "APP_START":
                            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                            break;
                        case "APP_END":
                            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                            break;
                        case "APP_VIEW_SCREEN":
                            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
                            break;
                        case "APP_CLICK":
                            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
                            break;
                        case "APP_CRASH":
                            autoTrackEventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
                            break;
                    }
                }
                if (autoTrackEventTypeList.size() > 0) {
                    taInstance.enableAutoTrack(autoTrackEventTypeList, custom);
                }
            }
        }

    }

    /**
     * Stores uid even when the tracker is missing, so later base params still carry it as fpid.
     * With a tracker, it logs in by account id unless role ids are the main key, then writes the
     * Google ad id as the cg_faid user property through USER_SET.
     */
    @Override
    public void onUserLogin(String uid) {
        mUid = uid;
        if (taInstance != null) {
            CGNormalReportLog loginLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game onUserLogin:" + uid).build();
            LogUtil.terminal(loginLog);
            if (!mIsRoleIdMainKey) {
                taInstance.login(uid);
            }
            // An empty ad id skips the profile write; a JSONException from put is printed and does
            // not stop the callback.
            String gadId = CGSPrivacyDataManager.getInstance().getGoogleAdId();
            if (!TextUtils.isEmpty(gadId)) {
                JSONObject object = new JSONObject();
                try {
                    object.put("cg_faid", gadId);
                    TGUserSet(object, SetUserType.USER_SET);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            CGNormalReportLog loginNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build();
            LogUtil.terminal(loginNotInitLog);
        }
    }

    /**
     * Clears the stored uid before checking the tracker, so fpid drops out of later events either
     * way. The static level baselines are left unchanged.
     */
    @Override
    public void onUserLogout() {
        mUid = null;
        if (taInstance != null) {
            CGNormalReportLog logoutLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game onUserLogout").build();
            LogUtil.terminal(logoutLog);
            taInstance.logout();
        } else {
            CGNormalReportLog logoutNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build();
            LogUtil.terminal(logoutNotInitLog);
        }
    }

    /**
     * 新用户时，告诉SDK新用户的ID
     */
    @Override
    public void onNewUser(String uid) {
        // Without a tracker, nothing is stored (unlike onUserLogin) and only an error report is
        // logged. With a tracker, it builds install profile fields, logs in, writes those fields
        // once merged with base params, and tracks new_user.
        if (taInstance != null) {
            Context context = ContextConstantUtils.getActiveContext();
            mUid = uid;
            CGNormalReportLog newUserLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game onNewUser:" + uid).build();
            LogUtil.terminal(newUserLog);
            // The email comes from local storage and is added only when it is non-empty.
            String email = LocalStorageUtils.retrieve(context, "account_email", null);
            JSONObject jsonParams = new JSONObject();
            try {
                if (!TextUtils.isEmpty(email)) {
                    jsonParams.put("email", email);
                }
                jsonParams.put("install_os", DeviceUtils.getOsName());
                jsonParams.put("install_device", CGSPrivacyDataManager.getInstance().getDeviceName());
                // social_type is the account type name of the current session; it is left out when
                // there is no session or the name is empty.
                CGSessionBase session = CGAccount.getInstance().getSession();
                if (session != null) {
                    String type = session.getAccountType().name();
                    if (!TextUtils.isEmpty(type)) {
                        jsonParams.put("social_type", type);
                    }
                }
                // install_ts uses the stored creation record only when its fpid equals this uid;
                // otherwise, or when no record exists, the first-launch time is used. In offline
                // mode the record's time is capped at the first launch, so created 5000 and first
                // launch 3000 give 3000.
                long firstLaunchTs = LocalStorageUtils.getFirstLaunchTs(context);
                String userIdCreateTs = LocalStorageUtils.retrieve(context, "created_ts", "");
                if (!TextUtils.isEmpty(userIdCreateTs)) {
                    // A JSONException here, for example a record without fpid, skips the rest of
                    // this block including install_ts, but login and reporting below still run.
                    JSONObject object = new JSONObject(userIdCreateTs);
                    long ts = Long.parseLong(object.getString("created_ts"));
                    if (ContextConstantUtils.isOffLineMode()) {
                        ts = Math.min(ts, LocalStorageUtils.getFirstLaunchTs(context));
                    }
                    if (mUid != null && mUid.equals(object.getString("fpid"))) {
                        CGNormalReportLog createTsLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("userIdCreateTs:" + ts).build();
                        LogUtil.terminal(createTsLog);
                        jsonParams.put("install_ts", getUtcDate(ts));
                    } else {
                        jsonParams.put("install_ts", getUtcDate(firstLaunchTs));
                    }
                } else {
                    jsonParams.put("install_ts", getUtcDate(firstLaunchTs));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //默认是该字段不设置
            if (!mIsRoleIdMainKey) {
                taInstance.login(uid);
            }
            // Kept in its own try, so a failure while reading the channel id does not stop the
            // profile write and event that follow.
            try {
                //添加渠道id
                Object channelIdObj = ContextConstantUtils.getNormalKV("install_channelid");
                if (channelIdObj != null) {
                    jsonParams.put("install_channelid", String.valueOf(channelIdObj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The profile write uses this merged copy, and TGTrace merges jsonParams with base
            // params again on its own, so both carry the install fields plus base fields.
            JSONObject params = getBaseParamsJson(jsonParams);
            taInstance.user_setOnce(params);
            TGTrace("new_user", jsonParams);
            CGNormalReportLog newUserEventLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("onNewUser")
                    .eTag("tga-user-login")
                    .eventParams(params.toString())
                    .currentState("success")
                    .logs("event new_user:" + params.toString()).build();
            LogUtil.terminal(newUserEventLog);
        } else {
            CGNormalReportLog newUserNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("onNewUser")
                    .eTag("tga-user-login")
                    .eventParams(uid)
                    .logs("[century game] thinking game module not init or init fail：new_user:" + uid).build();
            LogUtil.terminal(newUserNotInitLog);
        }
    }

    /**
     * whichDataChannel 为 -1 或包含 THINKINGGAME 通道(2) 时上报事件
     */
    @Override
    public void onTraceData(String eventName, JSONObject paramsJson, int whichDataChannel) {
        // Reports only when the channel mask has bit 2 set, or is -1 for all channels. For
        // example, 6 (binary 110) is reported and 5 (binary 101) is skipped. Null properties go to
        // the no-properties overload.
        CGNormalReportLog traceDataLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format(Locale.getDefault(), "[century game] thinking game onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.THINKINGGAME:%d", whichDataChannel, whichDataChannel & 2)).build();
        LogUtil.terminal(traceDataLog);
        if ((whichDataChannel == -1 || (whichDataChannel & 2) != 0)) {
            if (paramsJson == null) {
                TGTrace(eventName);
            } else {
                TGTrace(eventName, paramsJson);
            }
        }
    }

    /**
     * 发送重要的角色信息给SDK
     */
    @Override
    public void onUserInfoUpdate(UserInfo userinfo) {
        // Clears super properties on every update, then writes base params plus
        // notification_status once and feeds the level and VIP level to traceLevelUp. Any
        // exception is caught and logged below, and every step after the failing one is skipped.
        CGNormalReportLog userInfoLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[century game] thinking game onUserInfoUpdate:" + userinfo.toString()).build();
        LogUtil.terminal(userInfoLog);
        if (taInstance != null) {
            taInstance.clearSuperProperties();
            try {
                String gameUserId = userinfo.getGameUserId();
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("notification_status", DeviceUtils.isNotificationEnabled(ContextConstantUtils.getActiveContext()));
                // Taken only when role ids are the main key and the role id is non-empty.
                // Otherwise no login happens here and last_login_time is not added to the second
                // write.
                if (mIsRoleIdMainKey && !TextUtils.isEmpty(gameUserId)) {
                    taInstance.login(gameUserId);
                    JSONObject baseParamsJson = getBaseParamsJson(null);
                    taInstance.user_setOnce(baseParamsJson);
                    jsonParams.put("last_login_time", getUtcDate(SystemUtil.getAppLiveTime()));
                }
                JSONObject baseParamsJson = getBaseParamsJson(jsonParams);
                taInstance.user_setOnce(baseParamsJson);
                // Parsed with Integer.parseInt, not parseLevelOrZero, so a non-numeric level
                // throws here and the VIP step is skipped as well.
                String lv = userinfo.getLevel();
                if (!TextUtils.isEmpty(lv)) {
                    traceLevelUp("level_up", "level", Integer.parseInt(lv), level);
                }
                String vipLv = userinfo.getVipLevel();
                if (!TextUtils.isEmpty(vipLv)) {
                    traceLevelUp("viplevel_up", "vip_level", Integer.parseInt(vipLv), viplevel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CGNormalReportLog userInfoErrorLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .logs("[century game] thinking game onUserInfoUpdate JSONException:" + e.getMessage()).build();
                LogUtil.terminal(userInfoErrorLog);
            }
        } else {
            CGNormalReportLog userInfoNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build();
            LogUtil.terminal(userInfoNotInitLog);
        }
    }

    /**
     * Sends eventName only when the level rises above the stored value. Starting from -1, an
     * update to 5 stores 5 silently; 7 then sends level_up with {"level":7} and stores 7; a later
     * 6 or 7 does nothing. TGTrace lays base fields over these params, including its own level and
     * vip_level keys.
     */
    private void traceLevelUp(String eventName, String type, int lv, AtomicInteger id) throws JSONException {
        JSONObject params = new JSONObject();
        CGNormalReportLog levelUpLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("[century game] thinking game traceLevelUp:" + id.get()).build();
        LogUtil.terminal(levelUpLog);
        if (id.get() == -1) {
            CGNormalReportLog firstLevelLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game un traceLevelUp").build();
            LogUtil.terminal(firstLevelLog);
            id.set(lv);
        } else if (id.get() < lv) {
            CGNormalReportLog levelUpTracedLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game traceLevelUp").build();
            LogUtil.terminal(levelUpTracedLog);
            id.set(lv);
            params.put(type, lv);
            TGTrace(eventName, params);
        }
    }

    /**
     * SDK自动调用 用于上报session_start事件
     */
    @Override
    public void onSessionStart() {
        // Tracks session_start with last_login_time and the channel id first. It then adds device
        // details to the same object and writes it with USER_SET, so the device fields reach the
        // user profile but not the event, because getBaseParamsJson already copied the object. A
        // JSONException skips every later step.
        CGNormalReportLog sessionStartLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("[century game] thinking game onSessionStart").build();
        LogUtil.terminal(sessionStartLog);
        JSONObject jsonParams = new JSONObject();
        try {
            long curTime = SystemUtil.getAppLiveTime();
            jsonParams.put("last_login_time", getUtcDate(curTime));
            //添加渠道id
            Object channelIdObj = ContextConstantUtils.getNormalKV("install_channelid");
            if (channelIdObj != null) {
                jsonParams.put("install_channelid", String.valueOf(channelIdObj));
            }
            TGTrace("session_start", jsonParams);
            mergeDeviceInfo(jsonParams);
            TGUserSet(jsonParams, SetUserType.USER_SET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK自动调用 用于上报session_end事件
     */
    @Override
    public void onSesseionEnd() {
        // Reports session_end with the BI session length as duration. The event is sent even if
        // adding a field fails, carrying whatever fields were added before the failure.
        CGNormalReportLog sessionEndLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logs("[century game] thinking game onSesseionEnd").build();
        LogUtil.terminal(sessionEndLog);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("duration", CGSDKBiSession.getSessionLength());
            //添加渠道id
            Object channelIdObj = ContextConstantUtils.getNormalKV("install_channelid");
            if (channelIdObj != null) {
                jsonParams.put("install_channelid", String.valueOf(channelIdObj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TGTrace("session_end", jsonParams);
    }

    /**
     * Adds device and environment fields to the given object in place. Any exception, such as a
     * non-numeric boot time, stops the remaining puts but keeps the fields already added, so the
     * caller may receive a partial object.
     */
    private void mergeDeviceInfo(JSONObject object) {
        Context context = ContextConstantUtils.getActiveContext();
        try {
            long bootTime = Long.parseLong(SystemUtil.getBootTime());
            object.put("elapsed_time", bootTime);
            String carrier = CGSPrivacyDataManager.getInstance().getCarrier();
            object.put("carrier", carrier);
            //屏幕宽
            if (SystemUtil.getDisplay() != null) {
                // Only reached when getDisplay is not null; index 0 is written as the width and
                // index 1 as the height, both as strings.
                object.put("screen_width", String.valueOf(SystemUtil.getDisplay()[0]));
                //屏幕高
                object.put("screen_height", String.valueOf(SystemUtil.getDisplay()[1]));
            }
            object.put("manufacturer", Build.MANUFACTURER);
            String networkType;
            //0 无网络，1 wifi，其余为移动网络
            switch (SystemUtil.getNetworkState(context)) {
                case SystemUtil.NETWORN_NONE:
                    networkType = "none";
                    break;
                case SystemUtil.NETWORN_WIFI:
                    networkType = "wifi";
                    break;
                default:
                    networkType = "mobile";
                    break;
            }
            object.put("network_type", networkType);

            //用户音量
            object.put("volume_level", String.valueOf(SystemUtil.getCurrentVolume(1)));
            //耳机是否插入
            object.put("is_earphone", String.valueOf(SystemUtil.isEarphonePlugin() ? 1 : 0));
            //电池状态
            object.put("battery_level", String.valueOf(SystemUtil.getBatteryStatus()));
            //屏幕亮度
            object.put("screen_luminance", String.valueOf(SystemUtil.getScreenBrightness()));
            //是否在充电
            object.put("is_charging", String.valueOf(SystemUtil.isCharging() ? 1 : 0));
            // Each storage figure is the sum of two DeviceUtils calls, one with true and one with
            // false, sent as a decimal string.
            long freeStorage = DeviceUtils.getFreeDiskSpaceBytes(context, true);
            freeStorage += DeviceUtils.getFreeDiskSpaceBytes(context, false);
            long totalStorage = DeviceUtils.getTotalDiskSpaceBytes(context, true);
            totalStorage += DeviceUtils.getTotalDiskSpaceBytes(context, false);
            object.put("total_storage", String.valueOf(totalStorage));
            object.put("free_storage", String.valueOf(freeStorage));
            object.put("total_memory", DeviceUtils.getTotalMemory(context));
            object.put("available_memory", DeviceUtils.getAvailableMemory(context));
            object.put("network_type", networkType);
            object.put("webview_useragent", CGSPrivacyDataManager.getInstance().getUserAgent());
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for any text that is not an int: "12" gives 12, while "abc" or "3.5" give 0.
     */
    private static int parseLevelOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns a new object. Caller keys are copied first and base keys are put over them, so a
     * caller's level, vip_level, os and similar keys are replaced. Optional base keys such as
     * fpid, google_adid, server_id, role_id and time_zone are skipped when empty, and then the
     * caller's value for that key survives. Returns null if a put throws.
     */
    private JSONObject getBaseParamsJson(JSONObject objectToMerge) {
        Context context = ContextConstantUtils.getActiveContext();
        try {
            JSONObject params;
            if (objectToMerge != null) {
                params = new JSONObject();
                Iterator<String> iterator = objectToMerge.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    params.put(key, objectToMerge.get(key));
                }
            } else {
                params = new JSONObject();
            }
            if (!TextUtils.isEmpty(mUid)) {
                params.put("fpid", mUid);
            }
            String gadid = CGSPrivacyDataManager.getInstance().getGoogleAdId();
            if (!TextUtils.isEmpty(gadid)) {
                params.put("google_adid", gadid);
            }

            params.put("app_version", DeviceUtils.getGameVersionName(context));
            // Falls back to the runtime language code when no game language is set, in which case
            // game_lang equals lang.
            String gameLang = LanguageResourceUtils.getGameLanguageCode();
            if (gameLang != null) {
                params.put("game_lang", gameLang);
            } else {
                params.put("game_lang", RuntimeConstantsUtils.getLanguageCode());
            }
            params.put("lang", RuntimeConstantsUtils.getLanguageCode());
            params.put("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            params.put("os", DeviceUtils.getOsName());
            params.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            params.put("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            // With no current user, server_id and role_id are left out, vip_level and level become
            // 0, and ispaiduser is false.
            UserInfo userInfo = ContextConstantUtils.getCurrentUser();
            String gameServerId = userInfo == null ? null : userInfo.getGameServerId();
            if (!TextUtils.isEmpty(gameServerId)) {
                params.put("server_id", gameServerId);
            }
            params.put("sdk_version", ContextConstantUtils.getSdkVersion());

            //是否是服务器时间
            if (SystemUtil.isObtainServerTs()) {
                // The key is written only when the flag is true; otherwise it is absent rather
                // than false.
                params.put("cg_sdk_utctime_set", true);
            }
            //前端事件
            params.put("cg_sdk_event_from_frontend", "android_frontend");
            String playerId = userInfo == null ? null : userInfo.getGameUserId();
            if (!TextUtils.isEmpty(playerId)) {
                params.put("role_id", playerId);
            }
            // A null, empty or non-numeric VIP level all produce 0; the level below follows the
            // same rule.
            String vipLv = userInfo == null ? "0" : userInfo.getVipLevel();
            if (!TextUtils.isEmpty(vipLv)) {
                params.put("vip_level", parseLevelOrZero(vipLv));
            } else {
                params.put("vip_level", 0);
            }

            params.put("ispaiduser", userInfo == null ? false : userInfo.isPaidUser());
            String lv = userInfo == null ? "0" : userInfo.getLevel();
            if (!TextUtils.isEmpty(lv)) {
                params.put("level", parseLevelOrZero(lv));
            } else {
                params.put("level", 0);
            }

            params.put("app_id", CGBi.getAppTag());
            params.put("session_id", CGSDKBiSession.getSessionId());
            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (!TextUtils.isEmpty(timeZone)) {
                params.put("time_zone", timeZone);
            }
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 上报事件
     */
    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGTrace(String eventName) {
        // Tracks the event with base params only. The rum log goes through traceRum, which sends
        // the full log only in debug mode.
        CGNormalReportLog traceLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format(Locale.getDefault(), "[century game] thinking game TGTrace eventname:%s", eventName))
                .methodName("TGTrace").build();
        traceRum(traceLog);
        if (taInstance != null) {
            taInstance.track(eventName, getBaseParamsJson(null));
        } else {
            CGNormalReportLog traceNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("[century game] thinking game module not init or init fail").build();
            LogUtil.terminal(traceNotInitLog);
        }
    }

    /**
     * 上报带属性的事件
     */
    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGTrace(String eventName, JSONObject properties) {
        // Null properties are treated like an empty object. Caller properties are copied into a
        // new object with base fields laid over them before tracking.
        CGNormalReportLog traceLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format(Locale.getDefault(), "[century game] thinking game TGTrace eventname:%s,properties:%s:", eventName, properties == null ? "" : properties.toString()))
                .methodName("TGTrace").build();
        traceRum(traceLog);

        if (taInstance != null) {
            if (properties == null) {
                taInstance.track(eventName, getBaseParamsJson(null));
            } else {
                taInstance.track(eventName, getBaseParamsJson(properties));
            }
        } else {
            CGNormalReportLog traceNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("TGTrace")
                    .eTag("tga-user-login")
                    .eventParams(eventName)
                    .logs("[century game] thinking game module not init or init fail").build();
            LogUtil.terminal(traceNotInitLog);
        }

    }

    /**
     * Maps "0", "1" and "2" to set, set-once and add; any other string keeps the USER_SET default.
     * A null setType makes the string switch throw NullPointerException, which is caught and
     * printed, so nothing is written. The call goes through getInstance, which also rebuilds the
     * auto-track list.
     */
    public void TGUserSetFromInt(JSONObject jsonObject, String setType) {
        try {
            SetUserType userType = SetUserType.USER_SET;
            switch (setType) {
                case "0":
                    userType = SetUserType.USER_SET;
                    break;
                case "1":
                    userType = SetUserType.USER_SETONCE;
                    break;
                case "2":
                    userType = (SetUserType.USER_ADD);
                    break;
            }
            CGThinkinggameHelper.getInstance().TGUserSet(jsonObject, userType);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * 设置用户属性
     */
    @ApiAnnotation(clazz = "CGThinkinggameHelper")
    public void TGUserSet(JSONObject properties, SetUserType type) {
        // Calls user_set, user_setOnce or user_add to match type. Unlike TGTrace, no base params
        // are merged into the properties.
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format("type:%s,jsonStr:%s", type.name(), properties == null ? "" : properties.toString()))
                .methodName("TGUserSet").build());
        CGNormalReportLog userSetLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("TGTrace")
                .eTag("tga-session-start")
                .eventParams(String.format(Locale.getDefault(), "SetUserType:%s,properties:%s:", type.name(), properties.toString()))
                .logs(String.format(Locale.getDefault(), "[century game] thinking game TGUserSet ,SetUserType:%s,properties:%s:", type.name(), properties.toString()))
                .build();
        LogUtil.terminal(userSetLog);
        if (taInstance != null) {
            switch (type) {
                case USER_SET:
                    taInstance.user_set(properties);
                    break;
                case USER_SETONCE:
                    taInstance.user_setOnce(properties);
                    break;
                case USER_ADD:
                    taInstance.user_add(properties);
                    break;
            }
        } else {
            CGNormalReportLog userSetNotInitLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("TGTrace")
                    .eTag("tga-session-start")
                    .eventParams(String.format(Locale.getDefault(), "SetUserType:%s,properties:%s:", type.name(), properties.toString()))
                    .logs("[century game] thinking game module not init or init fail").build();
            LogUtil.terminal(userSetNotInitLog);
        }
    }

    /**
     * 设置用户属性
     */
  @ApiAnnotation(clazz = "CGThinkinggameHelper")
  public void TGUserSet(String jsonStr, int setType) {
    // A null or empty jsonStr is logged and ignored, and malformed JSON is logged without
    // throwing. Only 0, 1 and 2 map to set, set-once and add; any other number parses the string
    // but writes nothing. For example, ("{"coins":5}", 2) goes to user_add.
    CGNormalReportLog userSetRumLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logType(CGLog.LogType.rum)
        .logs(String.format(Locale.getDefault(), "type:%d,jsonStr:%s", setType, TextUtils.isEmpty(jsonStr) ? "" : jsonStr))
        .methodName("TGUserSet").build();
    traceRum(userSetRumLog);
    if (TextUtils.isEmpty(jsonStr)) {
      CGNormalReportLog emptyJsonLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logs("[century game] thinking game TGUserSet get null jsonStr").build();
      LogUtil.terminal(emptyJsonLog);
      return;
    }
    CGNormalReportLog userSetJsonLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs(String.format(Locale.getDefault(), "[century game] thinking game TGUserSet jsonStr:%s,type:%d", jsonStr, setType)).build();
    LogUtil.terminal(userSetJsonLog);
    try {
      JSONObject jsonObject = new JSONObject(jsonStr);
      switch (setType) {
        case 0:
          TGUserSet(jsonObject, SetUserType.USER_SET);
          break;
        case 1:
          TGUserSet(jsonObject, SetUserType.USER_SETONCE);
          break;
        case 2:
          TGUserSet(jsonObject, SetUserType.USER_ADD);
          break;
      }
    } catch (JSONException e) {
      CGNormalReportLog userSetFailLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logs("[century game] thinking game TGUserSet fail:" + e.getMessage()).build();
      LogUtil.terminal(userSetFailLog);
    }
  }
    /**
     * Saves only non-null, non-empty objects, as a string under the key that initialize reads. It
     * therefore affects auto-track only at a later initialize, and null or empty input leaves the
     * stored value unchanged.
     */
    public void setAutoTrackCustomParams(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.length() > 0) {
            CGNormalReportLog autoTrackParamsLog = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("[century game] thinking game setAutoTrackCustomParams:" + jsonObject.toString()).build();
            LogUtil.terminal(autoTrackParamsLog);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "TA_AUTO_TRACK_CUSTOM_TAG", jsonObject.toString());
        }
    }

    /**
     * Formats the millisecond time with a pattern precise to milliseconds and parses it back with
     * the same default locale and time zone, returning a Date built from that text. If anything
     * throws, the current time is returned instead.
     */
    private Date getUtcDate(long locate) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Date date = new Date(locate);
            String formattedDate = simpleDateFormat.format(date);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).parse(formattedDate);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return new Date();
    }


    /**
     * 调节游戏客户端与服务器时间一致
     */
    public static void calibrateTime(long serverTime) {
        // Static, so it can be called before any instance or tracker exists; the server time goes
        // straight to the library's static calibrateTime.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "calibrateTime:" + serverTime);
        ThinkingAnalyticsSDK.calibrateTime(serverTime);
    }

    /**
     * 获取设备ID
     */
    public String getDistinctId() {
        // Returns the same device id that initialize passes to identify.
        return DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext());
    }

    /**
     * Always prints the log text at debug level; the full report log is passed to LogUtil.terminal
     * only when the debug config flag is set.
     */
    @Override
    public void traceRum(CGNormalReportLog log) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, log.getLogs());
        if (misDebug && log != null) {
            LogUtil.terminal(log);
        }
    }

    /**
     * Chooses the profile call in TGUserSet; the string and int overloads map 0, 1 and 2 to these
     * values in declaration order.
     */
    public enum SetUserType {USER_SET, USER_SETONCE, USER_ADD}
}
