/*
 * Manages the account-deletion flow for a logged-in user: reading the deletion status from the
 * server, choosing which bound social accounts can re-verify identity, verifying that identity,
 * submitting the deletion, and revoking a pending deletion. Server responses are parsed into the
 * static removeStatusCode, removeStatusCodeGeneral and detailInfo fields, and the two status codes
 * are also written to local storage. removeAccount and revokeAccountRemoval check the stored
 * general code, not the in-memory one. Most global results go to the registered
 * CGRemoveAccountDelegate on the main looper, while the China-specific methods report through a
 * RemovalCallBack or the CN interface. Each step also logs a RUM event through reportToRum.
 */
package com.caltanix.sdk.account.removal.global;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.removal.AccountRemovalBean;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGAccountRemovalInterface;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.CGRemoveAccountDelegate;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcessData;
import com.caltanix.sdk.account.removal.cn.OnClickUserCenterDeleteAction;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A single shared instance, reached through getInstance, carries the global deletion API of
 * CGAccountRemovalInterface, plus China-specific entry points that either forward to an injected
 * CGAccountRemovalCNInterface or answer through RemovalCallBack.
 */
public class CGRemoveAccountManager implements CGAccountRemovalInterface
{
    private static final String LOG_TAG = CGRemoveAccountManager.class.getSimpleName();

    /**
     * These two names serve twice: as local storage keys for the status codes, and as top-level
     * keys read from cancelRemove and newRemoveUser responses in updateAccountRemovalStatus.
     */
    public static final String REMOVE_STATUS_CODE = "remove_status_code";
    public static final String REMOVE_STATUS_CODE_GENERAL = "remove_status_code_general";
    /**
     * Keys read inside the nested remove_user or remove_user_global object, not at the top level
     * of a response.
     */
    public static final String REMOVE_STATUS_KEY = "code";
    public static final String REMOVE_STATUS_GENERAL_KEY = "code_general";
    /**
     * Serves as the optInt fallback when a code is absent and as the value written to storage by
     * clearAccountStatus.
     */
    public static final int REMOVE_STATUS_UNKNOWN = -99;
    public static final String TIP_CHECK_FAIL = "身份校验失败，请重新验证";
    public static final String TIP_REMOVE_FAIL = "删除账号失败";
    /**
     * Static in-memory copies of the latest status; every update method that changes them also
     * saves the matching int to local storage, except the missing-object branch of
     * updateAccountRemovalUserStatus.
     */
    public static CGAccountRemoveGeneralStatus removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Unknown;
    public static int removeStatusCode = REMOVE_STATUS_UNKNOWN;
    /**
     * The update methods assign a new object here rather than filling the old one, so a caller
     * that kept an earlier reference from getAccountRemovalDetailInfo does not see later changes.
     */
    public static CGAccountRemovalDetailInfo detailInfo = new CGAccountRemovalDetailInfo();
    /**
     * Written by requestAvailableSocialList and read by verifyUserIdentity to decide which account
     * types may verify; logout sets it to null, which verifyUserIdentity treats the same as an
     * empty list.
     */
    private List<CGAccountType> mAvailableSocialList = new ArrayList<>();
    /**
     * Posts delegate callbacks onto the main thread; runInMain checks it for null because the
     * field is public and not final.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    public OnClickUserCenterDeleteAction onClickUserCenterDeleteAction;
    private CGSUserCenterConfig config = new CGSUserCenterConfig();
    private CGAccountRemovalCNInterface accountDeletionCNInterface; //中国版相关

    // region SingleTon
    private static class SingleTon
    {
        /**
         * The nested holder class is only initialized when getInstance first touches it, so the
         * JVM builds the instance lazily and exactly once.
         */
        private static final CGRemoveAccountManager instance = new CGRemoveAccountManager();
    }

    public static CGRemoveAccountManager getInstance()
    {
        return SingleTon.instance;
    }
    // endregion

    private CGRemoveAccountDelegate delegate;

    /**
     * The delegate can be replaced or cleared at any time, which is why every callback wrapper
     * reads it again inside the posted Runnable.
     */
    @Override
    public void setRemoveAccountDelegate(CGRemoveAccountDelegate delegate)
    {
        this.delegate = delegate;
    }

    public CGRemoveAccountDelegate getDelegate()
    {
        return this.delegate;
    }

    private CGRemoveAccountManager()
    {
    }
    //region CN

    /**
     * 设置中国版账号删除处理接口
     * @param accountDeletionCNInterface
     */
    public void setAccountDeletionCNInterface(CGAccountRemovalCNInterface accountDeletionCNInterface) {
        // Only the first non-null interface is kept; later calls are ignored once a value is set,
        // but a null passed first leaves the field open for a later call.
        if (this.accountDeletionCNInterface == null) {
            this.accountDeletionCNInterface = accountDeletionCNInterface;
        }
    }

    /**
     * 继续删除中国版账号
     * @param data
     */
    public void continueDeleteAccountProcess(CGSRemoveAccountProcessData data) {
        // Without a login it reports UserNotLoggedIn to the delegate and stops before the CN
        // interface is touched.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            reportToRum("continueDeleteAccountProcess error:" + err.toJsonString(), null, null);
            if (this.getDelegate() != null) {
                this.getDelegate().onUserAccountDeleteProcessUICallback(err,ContextConstantUtils.getUserId());
            }
            return;
        }
        // error stays null when the CN interface exists, so the delegate hears a null error right
        // after the forward returns; this callback runs on the caller's thread, not through
        // runInMain.
        CGError error = null;
        if (this.accountDeletionCNInterface != null) {
            this.accountDeletionCNInterface.continueDeleteAccountProcess(data);
        } else {
            error = CGError.CGMethodNotImplemented;
        }
        if (this.getDelegate() != null) {
            this.getDelegate().onUserAccountDeleteProcessUICallback(error,ContextConstantUtils.getUserId());
        }
    }

    /**
     * 中国版 重新加载 用户中心 页面
     */
    public void reloadDDUserCenter() {
        if (this.accountDeletionCNInterface != null) {
            this.accountDeletionCNInterface.reloadDDUserCenter();
        }
    }
    //endregion

    /**
     * 切换到UI线程
     * @param r
     */
    public static void runInMain(Runnable r) {
        // Posting queues r to run on the main looper even when the caller is already on the main
        // thread, so r never runs inline.
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * 账号删除的信息
     */
    private void updateAccountRemovalUserStatus(JSONObject response) {
        // Handles the global response shape, in which the status lives in a nested
        // remove_user_global object.
        JSONObject user = response.optJSONObject("remove_user_global");

        // When the object is missing, only the in-memory codes reset to unknown; stored codes and
        // detailInfo keep their previous values.
        if (user == null) {
            removeStatusCode = REMOVE_STATUS_UNKNOWN;
            removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Unknown;
            return;
        }

        int authStatus = user.optInt(REMOVE_STATUS_KEY,REMOVE_STATUS_UNKNOWN);
        removeStatusCode = authStatus;
        // Each code is saved right after it is parsed, so the stored value that removeAccount and
        // revokeAccountRemoval read later matches the in-memory field.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE,removeStatusCode);

        int authGeneralStatus = user.optInt(REMOVE_STATUS_GENERAL_KEY,REMOVE_STATUS_UNKNOWN);
        removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.getStatusFromInt(authGeneralStatus);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL,authGeneralStatus);
        // The detail fields come from the same nested object, so the status and the detail stay in
        // step for one response.
        updateGlobalAccountRemovalDetail(user);
    }

    private void updateAccountRemovalStatus(JSONObject response) {
        // Each key is applied only when present, so a response that carries just one code leaves
        // the other code, both in memory and in storage, as it was.
        if (response.has(REMOVE_STATUS_CODE)) {
            int code = response.optInt(REMOVE_STATUS_CODE,REMOVE_STATUS_UNKNOWN);
            removeStatusCode = code;
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE,code);
        }

        if (response.has(REMOVE_STATUS_CODE_GENERAL)) {
            int authGeneralStatus = response.optInt(REMOVE_STATUS_CODE_GENERAL,REMOVE_STATUS_UNKNOWN);
            removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.getStatusFromInt(authGeneralStatus);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL,authGeneralStatus);
        }
    }

    /**
     * Empties the existing object in place instead of replacing it, so references already handed
     * out also see the cleared state.
     */
    private void clearDetailInfo() {
        if (detailInfo != null) {
            detailInfo.clear();
        }
    }
    private static final String KEY_APPLICATION_TIME = "application_time";//申请删除账号的时间
    private static final String KEY_DELETE_TIME = "delete_time";//账号的被删除时间
    private static final String KEY_SURPLUS_TIME = "surplus_time";//剩余的删除天数
    private static final String KEY_DELAY_TIME = "delay_time";//延迟的天数

    /**
     * 更新详情信息
     */
    public void updateGlobalAccountRemovalDetail(JSONObject user) {
        // A null user clears the current detail; a non-null one replaces it completely, so fields
        // missing from the new JSON do not carry over.
        if (user == null) {
            clearDetailInfo();
            return;
        }

        detailInfo = new CGAccountRemovalDetailInfo();
        // Absent times default to the string "0" and absent day counts to 0 through optInt's
        // default; the times are copied as raw strings, unlike the CN path, which converts them
        // through utcToTime.
        detailInfo.applicationTime = user.optString(KEY_APPLICATION_TIME,"0");
        detailInfo.deleteTime = user.optString(KEY_DELETE_TIME,"0");
        detailInfo.surplusTime = user.optInt(KEY_SURPLUS_TIME);
        detailInfo.delayTime = user.optInt(KEY_DELAY_TIME);
    }

    /**
     * 更新中国账号的删除信息
     * @param removalUser
     */
    public void updateCNAccountRemovalStatus(JSONObject removalUser) {
        // A null object changes nothing, so the previous status stays in memory and in storage.
        if (removalUser == null) {
            return;
        }
        // Applied key by key, as in updateAccountRemovalStatus, so a missing key keeps its older
        // value.
        if (removalUser.has(REMOVE_STATUS_KEY)) {
            removeStatusCode = removalUser.optInt(REMOVE_STATUS_KEY,REMOVE_STATUS_UNKNOWN);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE,removeStatusCode);
        }

        if (removalUser.has(REMOVE_STATUS_GENERAL_KEY)) {
            int codeGeneral = removalUser.optInt(REMOVE_STATUS_GENERAL_KEY,REMOVE_STATUS_UNKNOWN);
            removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.getStatusFromInt(codeGeneral);
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL,codeGeneral);
        }
    }

    private static final String KEY_TS_DATE = "ts_date"; //申请删除账号的时间

    /**
     * 更新中国账号的删除详情信息
     * @param removalUser
     */
    public void updateCNAccountRemovalDetail(JSONObject removalUser) {
        if (removalUser == null) {
            return;
        }
        // The new object is assigned before parsing, so even when an exception stops the loop,
        // detailInfo holds whatever fields were filled before the failure.
        detailInfo = new CGAccountRemovalDetailInfo();
        try {
            // application_time wins over ts_date when both exist; ts_date is parsed with a
            // date-only pattern, while the other times use utcToTime's default date-and-time
            // pattern.
            if (removalUser.has(KEY_APPLICATION_TIME)) {
                detailInfo.applicationTime = utcToTime(removalUser.optString(KEY_APPLICATION_TIME),null);
            } else if (removalUser.has(KEY_TS_DATE)) {
                detailInfo.applicationTime = utcToTime(removalUser.optString(KEY_TS_DATE),"yyyy-MM-dd");
            }
            if (removalUser.has(KEY_DELETE_TIME)) {
                detailInfo.deleteTime = utcToTime(removalUser.optString(KEY_DELETE_TIME),null);
            }
            if (removalUser.has(KEY_SURPLUS_TIME)) {
                detailInfo.surplusTime = removalUser.optInt(KEY_SURPLUS_TIME);
            }
            if (removalUser.has(KEY_DELAY_TIME)) {
                detailInfo.delayTime = removalUser.optInt(KEY_DELAY_TIME);
            }
        } catch (Exception ex) {
            // A ParseException from utcToTime ends up here and is only logged, so callers never
            // see a failed conversion.
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGAccountRemovalDetailInfo createInfoFormString:%s",ex.getMessage()));
        }
    }

    /**
     * 获取账号删除详情信息
     * @return
     */
    public CGAccountRemovalDetailInfo getAccountRemovalDetailInfo() {
        return detailInfo;
    }

    /**
     * 设置账号删除流程的回调接口
     * @param onClickUserCenterDeleteAction
     */
    public void setRemoveProcessObserver(OnClickUserCenterDeleteAction onClickUserCenterDeleteAction) {
        this.onClickUserCenterDeleteAction = onClickUserCenterDeleteAction;
    }

    public interface RemovalCallBack {
        void callback(AccountRemovalBean accountRemovalBean);
    }

    /**
     * 请求账号删除状态的回调结果
     * @param callBack 账号删除结果回调
     */
    public void requestAccountRemovalStatusWithCallback(RemovalCallBack callBack) {
        // Unlike requestAccountRemovalStatus, this request sends no social_type or platform_name
        // and does not check the login state first.
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("method", "get_account_info");

        RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("get_account_info cn:"+response.toString()).build());
                JSONObject removalUser = response.optJSONObject("remove_user");
                // verify_idcard_status is saved as 0 whenever the response lacks it, which
                // overwrites any earlier stored value.
                int verifyIdcardStatus = 0;
                if (response.has("verify_idcard_status")) {
                    verifyIdcardStatus = response.optInt("verify_idcard_status");
                }
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"verify_idcard_status",verifyIdcardStatus);
                updateCNAccountRemovalStatus(removalUser);
                updateCNAccountRemovalDetail(removalUser);
                // The bean is filled from the shared static fields after both updates ran, so a
                // response without remove_user returns whatever status was already held; callBack
                // is called directly, not through runInMain.
                if (callBack != null) {
                    AccountRemovalBean bean = new AccountRemovalBean();
                    bean.accountRemoveGeneralStatus = CGRemoveAccountManager.removeStatusCodeGeneral;
                    bean.accountRemoveStatus = CGRemoveAccountManager.removeStatusCode;
                    callBack.callback(bean);
                }
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, "get_account_info", "bindSocialInfo onerror:" + error.toJsonString());
                // On error the bean carries only the error; its status fields keep the bean's
                // defaults.
                if (callBack != null) {
                    AccountRemovalBean bean = new AccountRemovalBean();
                    bean.error = error;
                    callBack.callback(bean);
                }
            }
        });

    }

    /**
     * Clears the social list, both status codes in memory and in storage, and the detail object,
     * so nothing from the previous user is left for the next login.
     */
    public void logout() {
        // SDK 登出时需处理数据
        mAvailableSocialList = null;
        clearAccountStatus();
        clearDetailInfo();
    }

    public void clearAccountStatus() {
        // Storage is written before the fields are reset; the general code is stored as the raw
        // unknown int, and getStatusFromInt converts it on the next read.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE,REMOVE_STATUS_UNKNOWN);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL,REMOVE_STATUS_UNKNOWN);
        removeStatusCode = REMOVE_STATUS_UNKNOWN;
        removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Unknown;
    }

    public void reportToRum(String logs) {
        reportToRum(logs, null, null);
    }

    /**
     * Works on a copy, so the map that is actually sent is untouched; only keys already present
     * are replaced, for example access_token=abc becomes access_token=*** while missing keys are
     * not added.
     */
    private static String maskParams(HashMap<String, String> params, String... keys) {
        HashMap<String, String> copy = new HashMap<>(params);
        for (String key : keys) {
            if (copy.containsKey(key)) {
                copy.put(key, "***");
            }
        }
        return copy.toString();
    }

    public void reportToRum(String logs, String eventParams, CGError error) {
        // Every RUM message carries the same prefix, so the deletion events can be filtered as one
        // group.
        logs = "[RemoveAccount-QA] " + logs;
        CGLog.LogLevel level = CGLog.LogLevel.d;
        CGNormalReportLog.Builder builder = new CGNormalReportLog.Builder(LOG_TAG,CGNormalReportLog.ACCOUNT_MODULE).logType(CGLog.LogType.rum);
        // The global sub-module is always set, and subModule is then called again with the CN
        // module when IS_CHINA is true.
        builder.subModule(CGNormalReportLog.GLOBAL_MODULE);
        if (ContextConstantUtils.IS_CHINA) {
            builder.subModule(CGNormalReportLog.CN_MODULE);
        }

        // A non-null error appends its JSON to the message, raises the level from d to e and
        // attaches the error code.
        if (error != null) {
            logs += ", error:"+ error.toJsonString();
            level = CGLog.LogLevel.e;
            builder.errorCode(error.getErrCode());
        }
        if (!TextUtils.isEmpty(eventParams)) {
            builder.eventParams(eventParams);
        }

        builder.logLevel(level).logs(logs);
        LogUtil.terminal(builder.build());
    }

    public void onRequestAccountRemovalStatusCallback(String fpid, CGAccountRemoveGeneralStatus accountRemoveGeneralStatus, int accountRemoveStatus, CGError error) {
        // The delegate is checked before posting, and again inside run(), because it may change
        // before the main looper runs the task.
        if (this.getDelegate() != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (CGRemoveAccountManager.this.getDelegate() != null) {
                        CGRemoveAccountManager.this.getDelegate().onRequestAccountRemovalStatusCallback(fpid, accountRemoveGeneralStatus, accountRemoveStatus, error);
                    }
                }
            });
        }
    }

    public void requestAccountRemovalStatus()
    {
        // The start event is logged before the login check, so an unauthenticated call still
        // leaves a start record.
        reportToRum("requestAccountRemovalStatus start request",null, null);

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            reportToRum("requestAccountRemovalStatus error:" + err.toJsonString(), null, null);
            this.onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, err);
            return;
        }

        // Uses the session's fpid rather than ContextConstantUtils.getUserId, and the same fpid
        // value is passed to the error callback.
        CGSessionBase session = CGAccount.getInstance().getSession();
        CGAccountType accountType = session.getAccountType();
        final String fpid = session.getFpid();

        final HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpid);
        params.put("method", "get_account_info");
        // 如果账号为社交账号类型，则传社交账号类型参数
        if (accountType != null) {
            // Only social accounts add social_type; the platform name "fb" is sent as
            // "fb-business", and any other name is sent unchanged.
            if (CGAccountType.Group.Social.equals(accountType.getGroup())) {
                String socialType = accountType.getSocialPlatform();
                if (socialType.equals("fb")) {
                    socialType = "fb-business";
                }
                params.put("social_type", socialType);

                // platform_name is added only for social accounts with a non-empty SNS name.
                String snsName = session.getSnsName();
                if (!TextUtils.isEmpty(snsName)) {
                    params.put("platform_name", snsName);
                }
            }
        }

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject response) {
                reportToRum("requestAccountRemovalStatus:" + response, params.toString(), null);
                // The success path hands the whole response to setAccountRemovalStatus, which
                // selects the CN or the global parsing.
                setAccountRemovalStatus(response);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                // On failure the delegate gets unknown codes, and the shared status fields are
                // left as they were.
                reportToRum("requestAccountRemovalStatus error:" + error.toJsonString(), params.toString(), error);
                CGRemoveAccountManager.this.onRequestAccountRemovalStatusCallback(fpid,
                        CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, error);
            }
        });
    }


    /**
     * CN responses keep the status in a nested remove_user object; a missing object leaves the
     * status and detail unchanged, because both update methods return early on null.
     */
    public void setCNAccountRemovalStatus(JSONObject response) {
        JSONObject removalUser = response.optJSONObject("remove_user");
        updateCNAccountRemovalStatus(removalUser);
        updateCNAccountRemovalDetail(removalUser);
    }

    public void setAccountRemovalStatus(final JSONObject response) {
        // The CN branch reports the codes read directly from remove_user, so when that object is
        // missing the delegate sees unknown even though the shared fields still hold older values.
        if (ContextConstantUtils.IS_CHINA) {
            int code = REMOVE_STATUS_UNKNOWN;
            int codeGeneral = REMOVE_STATUS_UNKNOWN;
            // The codes are read here for the log and the callback, and the two update methods
            // then store the same values.
            JSONObject removalUser = response.optJSONObject("remove_user");
            if (removalUser != null) {
                code = removalUser.optInt(REMOVE_STATUS_KEY,REMOVE_STATUS_UNKNOWN);
                codeGeneral = removalUser.optInt(REMOVE_STATUS_GENERAL_KEY,REMOVE_STATUS_UNKNOWN);
                updateCNAccountRemovalStatus(removalUser);
                updateCNAccountRemovalDetail(removalUser);
            }
            reportToRum(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s", ContextConstantUtils.IS_CHINA,code,codeGeneral), null, null);
            CGError error = null;
            this.onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.getStatusFromInt(codeGeneral), code, error);
        } else {
            // The global branch reports the shared fields just set by
            // updateAccountRemovalUserStatus, which are unknown when remove_user_global is
            // missing.
            updateAccountRemovalUserStatus(response);
            reportToRum(String.format("requestAccountRemovalStatus IS_CHINA：%s,userStatus:%s,accountStatus:%s", ContextConstantUtils.IS_CHINA,removeStatusCode,removeStatusCodeGeneral), null, null);
            CGError err = null;
            this.onRequestAccountRemovalStatusCallback(ContextConstantUtils.getUserId(),
                    removeStatusCodeGeneral, removeStatusCode, err);
        }
    }

    public void onRevokeAccountRemovalCallback(AccountRemovalBean bean) {
        // A null bean is dropped without any callback.
        if (this.getDelegate() != null && bean != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (CGRemoveAccountManager.this.getDelegate() != null) {
                        CGRemoveAccountManager.this.getDelegate().onRevokeAccountRemovalCallback(bean.fpid,
                                bean.accountRemoveGeneralStatus, bean.accountRemoveStatus, bean.error);
                    }
                }
            });
        }
    }

    public void revokeAccountRemoval()
    {
        // The China build gets a CGMethodNotImplemented result with no request made.
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("revokeAccountRemoval start Request ,But the Chinese version does not support it :"+ error.toJsonString(),null, CGError.ParamsError);
            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
            bean.error = error;
            this.onRevokeAccountRemovalCallback(bean);
            return;
        }
        reportToRum("revokeAccountRemoval: start request",null,null);
        // Sends the callback-style result on to the delegate, which onRevokeAccountRemovalCallback
        // posts to the main thread.
        this.revokeAccountRemoval(new RemovalCallBack() {
            @Override
            public void callback(AccountRemovalBean accountRemovalBean) {
                CGRemoveAccountManager.this.onRevokeAccountRemovalCallback(accountRemovalBean);
            }
        });
    }

    public void revokeAccountRemoval(RemovalCallBack removalCallBack)
    {
        reportToRum("revokeAccountRemoval RemovalCallBack start request",null,null);

        // This overload calls removalCallBack on the caller's or the request's thread; only the
        // no-argument overload routes through the delegate on the main looper.
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            reportToRum("revokeAccountRemoval error:" + err.toJsonString(),null,err);
            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
            bean.error = err;
            if (removalCallBack != null) {
                removalCallBack.callback(bean);
            }
            return;
        }

        // The stored general code is read, with 2 used when nothing has been stored yet;
        // revocation goes ahead only when that code converts to Removing.
        int accountRemoveGeneralStatusCode = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL, 2);
        CGAccountRemoveGeneralStatus accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(accountRemoveGeneralStatusCode);
        if (!CGAccountRemoveGeneralStatus.Removing.equals(accountRemoveGeneralStatus)) {
            CGError err = CGAccountError.CurrentAccountStatus();
            reportToRum("revokeAccountRemoval error:" + err.toJsonString(),null,err);
            AccountRemovalBean bean = new AccountRemovalBean();
            bean.fpid = ContextConstantUtils.getUserId();
            bean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
            bean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
            bean.error = err;
            if (removalCallBack != null) {
                removalCallBack.callback(bean);
            }
            return;
        }
        // The fpid is captured before the request, so both result callbacks report the account
        // that was asked about even if the session changes meanwhile.
        final String fpidTemp = CGAccount.getInstance().getSession().getFpid();
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "cancelRemove");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", fpidTemp);
        params.put("os", "android");

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject response) {
                reportToRum("revokeAccountRemoval:" + response, params.toString(), null);
                // cancelRemove returns its codes at the top level, so updateAccountRemovalStatus
                // is used here rather than the nested-object parser.
                CGRemoveAccountManager.this.updateAccountRemovalStatus(response);
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.fpid = fpidTemp;
                accountRemovalBean.accountRemoveGeneralStatus = CGRemoveAccountManager.removeStatusCodeGeneral;
                accountRemovalBean.accountRemoveStatus = CGRemoveAccountManager.removeStatusCode;
                // Detail is cleared after a successful revoke, since any pending deletion dates no
                // longer apply.
                clearDetailInfo();
                if (removalCallBack != null) {
                    removalCallBack.callback(accountRemovalBean);
                }
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                reportToRum("revokeAccountRemoval error:" + error.toJsonString(), params.toString(), error);

                // An error response can still carry status codes, and they are saved; the bean,
                // however, always reports unknown codes with the error.
                if (response != null) {
                    CGRemoveAccountManager.this.updateAccountRemovalStatus(response);
                }

                AccountRemovalBean removalBean = new AccountRemovalBean();
                removalBean.fpid = fpidTemp;
                removalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                removalBean.accountRemoveStatus = REMOVE_STATUS_UNKNOWN;
                removalBean.error = error;
                if (removalCallBack != null) {
                    removalCallBack.callback(removalBean);
                }
            }
        });
    }

    /**
     * Same pattern as the other delegate wrappers: a null delegate skips posting, and the delegate
     * is checked again on the main thread.
     */
    private void onRequestValidSocialListCallback(List<CGAccountType> typeList, CGError error) {
        if (this.getDelegate() != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (CGRemoveAccountManager.this.getDelegate() != null) {
                        CGRemoveAccountManager.this.getDelegate().onRequestValidSocialListCallback(typeList, error);
                    }
                }
            });
        }
    }

    public void requestAvailableSocialList(List<CGAccountType> list)
    {
        // The checks run in this order: China build, login state, then an empty or null input
        // list; each failure sends a null list with its error.
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("requestAvailableSocialList start Request ,But the Chinese version does not support it :"+ error.toJsonString(),null, CGError.ParamsError);
            onRequestValidSocialListCallback(null, error);
            return;
        }

        reportToRum("requestAvailableSocialList start Request :"+list,null,null);

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            reportToRum("requestAvailableSocialList error:" + err.toJsonString(), null, err);
            onRequestValidSocialListCallback(null, err);
            return;
        }

        if (list == null || list.size() == 0) {
            // 参数错误
            CGError err = CGAccountError.CGAccountTypeListIsNull();
            reportToRum("requestAvailableSocialList error:" + err.toJsonString(), null, err);
            onRequestValidSocialListCallback(null, err);
            return;
        }

        // 过滤掉无效的社交类型
        List<CGAccountType> resultList = new ArrayList<>(list);

        // The first intersection keeps only the requested types that the server lists as
        // verifiable, for example a requested A, B, C against a verifiable B, C leaves B, C; this
        // relies on CGAccountType equality.
        List<CGAccountType> verifyList = this.stringListToCGAccountTypeList(CGDataControl.getVerifiableSocialTypeList());
        resultList.retainAll(verifyList);

        // When none of the requested types is verifiable, UnmatchedSocialType is reported and the
        // stored list is left unchanged.
        if (resultList.size() == 0) {
            // 无匹配
            CGError err = CGAccountError.UnmatchedSocialType();
            reportToRum("requestAvailableSocialList error:" + err.toJsonString(), null, err);
            onRequestValidSocialListCallback(null, err);
            return;
        }

        List<CGAccountType> socialList = this.stringListToCGAccountTypeList(CGDataControl.getSocialBindList());
        // The second intersection keeps only types bound to the user; continuing the example, a
        // binding list holding only C leaves C. An empty result here is still delivered as a
        // success with no error.
        resultList.retainAll(socialList);
        // Stored so that verifyUserIdentity can accept only these types later; it is replaced on
        // each successful call.
        this.mAvailableSocialList = resultList;

        reportToRum("requestAvailableSocialList resultList:" +resultList,null,null);

        this.onRequestValidSocialListCallback(resultList, null);
    }

    /**
     * Blank strings and strings that CGAccountType.fromString cannot map are skipped, so the
     * result may be shorter than the input; null or empty input gives an empty list, never null.
     */
    private List<CGAccountType> stringListToCGAccountTypeList(List<String> list)
    {
        List<CGAccountType> resultList = new ArrayList<>();

        if (list == null || list.size() == 0) {
            return resultList;
        }

        for (String type : list) {
            if (!TextUtils.isEmpty(type)) {
                CGAccountType cgAccountType = CGAccountType.fromString(type);
                if (cgAccountType != null) {
                    resultList.add(cgAccountType);
                }
            }
        }

        return resultList;
    }

    /**
     * Posts the verification result to the delegate on the main looper, checking for a delegate
     * before and after posting.
     */
    private void onVerifyUserIdentityCallback(CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo, CGError err) {
        if (this.getDelegate() != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (CGRemoveAccountManager.this.getDelegate() != null) {
                        CGRemoveAccountManager.this.getDelegate().onVerifyUserIdentityCallback(cgBaseRemovalAccountInfo,err);
                    }
                }
            });
        }
    }

    public void verifyUserIdentity(final CGRemovalAccountVerifyData data)
    {
        // Checks run in a fixed order: China build, null data, login state, null account type,
        // then Express or social handling.
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("verifyUserIdentity start Request ,But the Chinese version does not support it :"+ error.toJsonString(), null,CGError.ParamsError);
            onVerifyUserIdentityCallback(null, error);
            return;
        }

        if (data == null) {
            CGError err = CGAccountError.CGErrorMissingParams();
            reportToRum("verifyUserIdentity error:" + err.toJsonString(),null,err);
            onVerifyUserIdentityCallback(null, err);
            return;
        }
        reportToRum("verifyUserIdentity start request,accountType is " + data.toJsonString(),null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            reportToRum("verifyUserIdentity error:" + err.toJsonString(),null, err);
            onVerifyUserIdentityCallback(null,  err);
            return;
        }

        // Every error path returns a null info object together with the error.
        if (data.getAccountType() == null) {
            CGError err = CGAccountError.AccountTypeError();
            reportToRum("verifyUserIdentity accountType is null",null, err);
            onVerifyUserIdentityCallback(null,  err);
            return;
        }

        // Express verification makes no network call and succeeds locally, but only when no
        // verifiable social list is held; a non-empty list sends AccountTypeError instead.
        if (CGAccountType.Express.equals(data.getAccountType())) {
            if (this.mAvailableSocialList != null && this.mAvailableSocialList.size() > 0) {
                // 代表逻辑异常
                CGError err = CGAccountError.AccountTypeError();
                reportToRum("verifyUserIdentity-AccountType is Express but mAvailableSocialList is not null",null, err);
                onVerifyUserIdentityCallback(null, err);
                return;
            }
            reportToRum("verifyUserIdentity accountType is Express",null, null);
            // The info is built from the current user id and the caller's region and account type.
            CGGlobalRemovalAccountInfo cgGlobalRemovalAccountInfo = new CGGlobalRemovalAccountInfo();
            cgGlobalRemovalAccountInfo.setFpid(ContextConstantUtils.getUserId());
            cgGlobalRemovalAccountInfo.setRegion(data.getRegion());
            cgGlobalRemovalAccountInfo.setAccountType(data.getAccountType());
            onVerifyUserIdentityCallback(cgGlobalRemovalAccountInfo, null);
            return;
        }

        // A social type must appear in the list from the last requestAvailableSocialList call; a
        // null or empty list rejects every social type.
        if (this.mAvailableSocialList != null    && this.mAvailableSocialList.contains(data.getAccountType())) {
            // The social login runs with the lower-cased social type name; on success its result
            // is passed to checkSnsToken for server confirmation.
            CGDataControl.loginSocial(data.getAccountType().getSocialType().toLowerCase(), new CGCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // 调用check接口校验（拿到 userprofile，需要再次调用 check 接口
                    reportToRum("verifyUserIdentity loginSocial, uid:" + result.optString("uid"), null, null);
                    CGRemoveAccountManager.this.checkSnsToken(data, result);
                }
                @Override
                public void onError(CGError e) {
                    reportToRum("verifyUserIdentity loginSocial fail,CGError:" + e.toJsonString(), null, e);
                    CGRemoveAccountManager.this.onVerifyUserIdentityCallback(null,  e);
                }
            });
            return;
        }

        // A type that is neither Express nor in the available list is rejected with
        // AccountTypeError.
        CGError err = CGAccountError.AccountTypeError();
        reportToRum("verifyUserIdentity mAvailableSocialList cannot contains " + data.getAccountType(),null, err);
        onVerifyUserIdentityCallback(null, err);
    }

    /**
     * Sends the social login credentials to checkSnsToken on the server, and succeeds only when
     * the server maps them to the currently logged-in fpid.
     */
    private void checkSnsToken(final CGRemovalAccountVerifyData data, JSONObject resultOfLoginSocial) {

        String  accessToken = resultOfLoginSocial.optString("access_token");
        String  uid = resultOfLoginSocial.optString("uid");
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "checkSnsToken");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("access_token", accessToken);
        // platform_id joins the social platform and uid with a colon, so platform fb and uid 123
        // give "fb:123"; a missing uid leaves the part after the colon empty through optString's
        // default.
        params.put("platform_id", String.format("%s:%s",data.getAccountType().getSocialPlatform(), uid));
        params.put("os", "android");
        // Optional credential and profile fields are sent only when the login result contains
        // them; email and name are renamed to platform_email and platform_name.
        if (resultOfLoginSocial.has("access_token_secret")) {
            params.put("access_token_secret", resultOfLoginSocial.optString("access_token_secret"));
        }

        if (resultOfLoginSocial.has("auth_code")) {
            params.put("auth_code", resultOfLoginSocial.optString("auth_code"));
        }

        if (resultOfLoginSocial.has("player_id")) {
            params.put("player_id", resultOfLoginSocial.optString("player_id"));
        }

        if (resultOfLoginSocial.has("email")) {
            params.put("platform_email", resultOfLoginSocial.optString("email"));
        }

        if (resultOfLoginSocial.has("name")) {
            params.put("platform_name", resultOfLoginSocial.optString("name"));
        }

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject response) {
                // The token, secret and auth code are masked in the logged parameters, while the
                // real map is sent unchanged.
                reportToRum("checkSnsToken:" + response, maskParams(params, "access_token", "access_token_secret", "auth_code"), null);
                CGError error = null;
                CGGlobalRemovalAccountInfo cgGlobalRemovalAccountInfo = null;
                String fpid = response.optString("fpid");
                // A missing fpid becomes an empty string, which fails this comparison and yields
                // AccountTypeError with the extra text about a different fpid.
                if (ContextConstantUtils.getUserId().equals(fpid)) {
                    cgGlobalRemovalAccountInfo = new CGGlobalRemovalAccountInfo();
                    cgGlobalRemovalAccountInfo.setFpid(response.optString("fpid"));
                    cgGlobalRemovalAccountInfo.setRegion(data.getRegion());
                    cgGlobalRemovalAccountInfo.setAccountType(data.getAccountType());
                } else {
                    error = CGAccountError.AccountTypeError();
                    error.setExtra("Login fpid is different from the current fpid");
                }
                CGRemoveAccountManager.this.onVerifyUserIdentityCallback(cgGlobalRemovalAccountInfo, error);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                reportToRum("checkSnsToken error:" + error.toJsonString(), maskParams(params, "access_token", "access_token_secret", "auth_code"), error);
                CGRemoveAccountManager.this.onVerifyUserIdentityCallback(null, error);
            }
        });
    }

    /**
     * Posts the deletion result to the delegate on the main looper, checking the delegate again
     * inside the Runnable.
     */
    public void onRemoveAccountCallback(String fpid, CGAccountRemoveGeneralStatus generalStatus, int statusCode, CGError error) {
        if (this.getDelegate() != null) {
            runInMain(new Runnable() {
                @Override
                public void run() {
                    if (CGRemoveAccountManager.this.getDelegate() != null) {
                        CGRemoveAccountManager.this.getDelegate().onRemoveAccountCallback(fpid,generalStatus,statusCode,error);
                    }
                }
            });
        }
    }

    /**
     * Validation runs in order: China build, login, null info, fpid and stored status, empty
     * email, email pattern; each failure reports unknown codes with its error.
     */
    public void removeAccount(CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo)
    {
        if (ContextConstantUtils.IS_CHINA) {
            CGError error = CGError.CGMethodNotImplemented;
            reportToRum("removeAccount start Request ,But the Chinese version does not support it :"+ error.toJsonString(),null, CGError.ParamsError);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, error);
            return;
        }
        reportToRum("RemoveAccount start request",null, null);

        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, err);
            return;
        }

        if (cgBaseRemovalAccountInfo == null) {
            // 参数错误
            CGError err = CGAccountError.CGErrorMissingParams();
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, err);
            return;
        }

        // The stored general code, falling back to 2, must convert to Normal, and the info's fpid
        // must match the current user; otherwise IncorrectDeletionProcess is reported.
        int accountRemoveGeneralStatusCode = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(),REMOVE_STATUS_CODE_GENERAL, 2);
        CGAccountRemoveGeneralStatus accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(accountRemoveGeneralStatusCode);
        if (!ContextConstantUtils.getUserId().equals(cgBaseRemovalAccountInfo.getFpid())
                || !CGAccountRemoveGeneralStatus.Normal.equals(accountRemoveGeneralStatus)) {
            CGError err = CGAccountError.IncorrectDeletionProcess();
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, err);
            return;
        }

        String email = cgBaseRemovalAccountInfo.getEmail();
        if (TextUtils.isEmpty(email)) {
            CGError err = CGAccountError.EmailIsNull();
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, err);
            return;
        }

        // The email is matched against the Android platform's EMAIL_ADDRESS pattern; a non-empty
        // but malformed address fails here.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // 邮箱格式不正确
            CGError err = CGAccountError.EmailFormatIncorrect();
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                    CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, err);
            return;
        }
        // The request carries the current user's id from ContextConstantUtils rather than the fpid
        // in the info, which the check above already required to be equal.
        final HashMap<String, String> params = getStringStringHashMap(cgBaseRemovalAccountInfo, email);

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject response) {
                reportToRum("RemoveAccount:" + response, params.toString(), null);
                // removeUser returns its status in remove_user_global, so the nested parser
                // updates the shared codes and the detail before they are reported.
                CGRemoveAccountManager.this.updateAccountRemovalUserStatus(response);
                String fpid = response.optString("fpid");
                CGRemoveAccountManager.this.onRemoveAccountCallback(fpid, removeStatusCodeGeneral, removeStatusCode, null);
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                reportToRum("RemoveAccount error:" + error.toJsonString(), params.toString(), error);
                // Status codes in an error response are still saved, but the delegate gets unknown
                // codes together with the error.
                if (response != null) {
                    CGRemoveAccountManager.this.updateAccountRemovalUserStatus(response);
                }
                CGRemoveAccountManager.this.onRemoveAccountCallback(ContextConstantUtils.getUserId(),
                        CGAccountRemoveGeneralStatus.Unknown, REMOVE_STATUS_UNKNOWN, error);
            }
        });
    }

    /**
     * Builds the removeUser parameters; a social account adds social_type, with "fb" sent as
     * "fb-business", while other groups add nothing more.
     */
    private HashMap<String, String> getStringStringHashMap(CGBaseRemovalAccountInfo cgBaseRemovalAccountInfo, String email) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "removeUser");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("email", email);

        CGAccountType accountType = cgBaseRemovalAccountInfo.getAccountType();
        // 如果账号为社交账号类型，则传社交账号类型参数
        if (accountType != null) {
            if (CGAccountType.Group.Social.equals(accountType.getGroup())) {
                String socialType = accountType.getSocialPlatform();
                if (socialType.equals("fb")) {
                    socialType = "fb-business";
                }
                params.put("social_type", socialType);
            }
        }
        return params;
    }

    /**
     * 中国版账号删除接口
     * @param data
     * @param callBack
     */
    public void removeCNAccount(CGBaseRemovalAccountInfo data, final RemovalCallBack callBack) {
        // CN deletion answers only through callBack and never through the delegate; every failure
        // bean carries just an error with the fixed failure text as extra.
        reportToRum("RemoveAccount start request",null, null);
        if (!CGAccount.getInstance().isUserLoggedIn()) {
            CGError err = CGError.UserNotLoggedIn;
            err.setExtra("删除账号失败");
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            if (callBack != null) {
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.error = err;
                callBack.callback(accountRemovalBean);
            }
            return;
        }
        if (data == null) {
            // 参数错误
            CGError err = CGAccountError.CGErrorMissingParams();
            err.setExtra("删除账号失败");
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            if (callBack != null) {
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.error = err;
                callBack.callback(accountRemovalBean);
            }
            return;
        }

        // Unlike removeAccount, this check reads the in-memory general status rather than local
        // storage, so it depends on a status request having filled that field first.
        if (!CGAccountRemoveGeneralStatus.Normal.equals(removeStatusCodeGeneral)) {
            CGError err = CGAccountError.IncorrectDeletionProcess();
            err.setExtra("删除账号失败");
            reportToRum("RemoveAccount error:" + err.toJsonString(),null, err);
            if (callBack != null) {
                AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                accountRemovalBean.error = err;
                callBack.callback(accountRemovalBean);
            }
            return;
        }

        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "newRemoveUser");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("name", data.getName());
        // name and id_card are always sent, even when null, while mobile is added only when
        // non-empty.
        params.put("id_card", data.getIdNumber());
        if (!TextUtils.isEmpty(data.getMobile())) {
            params.put("mobile", data.getMobile());
        }

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject response) {
                // Name, ID number and mobile are masked in the logged parameters.
                reportToRum("RemoveAccount:" + response, maskParams(params, "name", "id_card", "mobile"), null);
                // The bean's codes come from optInt with its default of 0 when a key is missing,
                // while updateAccountRemovalStatus leaves the shared fields unchanged in that
                // case, so the two can differ.
                int st = response.optInt(REMOVE_STATUS_CODE);
                int generalSt = response.optInt(REMOVE_STATUS_CODE_GENERAL);
                CGRemoveAccountManager.this.updateAccountRemovalStatus(response);
                // The whole top-level response is treated as the detail source, so its time fields
                // are converted through utcToTime.
                CGRemoveAccountManager.this.updateCNAccountRemovalDetail(response);
                if (callBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    accountRemovalBean.accountRemoveStatus = st;
                    accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.getStatusFromInt(generalSt);
                    callBack.callback(accountRemovalBean);
                }
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                reportToRum("RemoveAccount error:" + error.toJsonString(), maskParams(params, "name", "id_card", "mobile"), error);
                if (response != null) {
                    CGRemoveAccountManager.this.updateAccountRemovalStatus(response);
                }

                if (callBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    // The server error object is changed in place to carry the fixed failure text
                    // before it reaches the callback.
                    error.setExtra("删除账号失败");
                    accountRemovalBean.error = error;
                    callBack.callback(accountRemovalBean);
                }
            }
        });
    }

    /**
     * 将UTC时间转换为当前的时间
     * @param utcTime
     * @return
     * @throws ParseException
     */
    public static String utcToTime(String utcTime, String timeStr) throws ParseException {
        // Null or empty input is returned as it is, with no parsing.
        if (TextUtils.isEmpty(utcTime)) {
            return utcTime;
        }
        // Without a pattern, "yyyy-MM-dd HH:mm:ss" is used for both parsing and output, so the
        // result keeps the input's layout.
        if (TextUtils.isEmpty(timeStr)) {
            timeStr = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(timeStr, Locale.getDefault());
        // Only the parser is pinned to UTC; a parse failure throws ParseException to the caller.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = sdf.parse(utcTime);
        // This formatter has no zone set, so it writes in the device's default zone; for example
        // 10:00:00 UTC comes out as 18:00:00 on a device eight hours ahead, and a date-only
        // pattern drops the time part.
        SimpleDateFormat currentFormat = new SimpleDateFormat(timeStr, Locale.getDefault());
        return currentFormat.format(date);
    }

    /**
     * 校验实名信息
     * @param name 姓名
     * @param idNumber 身份证号码
     * @param callBack 校验结果的回调
     */
    public void checkIDCard(String name, String idNumber, final RemovalCallBack callBack) {
        // The ID check is sent without a login check; success returns an empty bean with no error,
        // and failure returns the server error with the fixed identity-check failure text attached
        // as extra.
        final HashMap<String, String> params = new HashMap<>();
        params.put("method", "checkIDCard");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", ContextConstantUtils.getUserId());
        params.put("os", "android");
        params.put("name", name);
        params.put("id_card", idNumber);

        RequestHelper.requestUrlErrorDataReceived(params, false, new RequestHelper.OnRequestListenerErrorDataReceived() {
            @Override
            public void onSuccess(JSONObject response) {
                if (callBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    callBack.callback(accountRemovalBean);
                }
            }

            @Override
            public void onErrorDataReceived(CGError error, JSONObject response) {
                if (callBack != null) {
                    AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                    error.setExtra("身份校验失败，请重新验证");
                    accountRemovalBean.error = error;
                    callBack.callback(accountRemovalBean);
                }
            }
        });
    }

    /**
     * 初始化配置信息
     * @param config 配置信息
     */
    public void setupUserCenterConfig(CGSUserCenterConfig config) {
        // The config is stored as given, and a null replaces the default instance created with the
        // field, so getConfig can then return null.
        this.config = config;
    }

    /**
     * 获取与初始化的配置信息的配置信息
     * @return 配置信息
     */
    public CGSUserCenterConfig getConfig() {
        return config;
    }
}
