/*
 * Singleton that authorizes a user for the VIP mall by posting the user id, game id, country code
 * and a stored session to a configured endpoint. setVipMallPayload must run first: it pulls the
 * session out of a JSON payload and asks the delegate to start authorization. authorizeVipMallUser
 * then lets only one request run at a time. An atomic flag guards this, and every finished path
 * clears it through onAuthorizeVipMallUserCallback before the delegate hears the result.
 */
package com.caltanix.sdk.account.vipmall;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CGVipMallManager {
    private static final String LOG_TAG = "CGVipMallManager";

    /**
     * Empty until setVipMallPayload reads one; authorizeVipMallUser refuses to send while it is
     * empty.
     */
    public String session = "";
    //是否处理中（处理中时，不接受新的请求）
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private CGVipMallManager() {
    }

    public static CGVipMallManager getInstance() {
        return CGVipMallManager.SingletonHolder.INSTANCE;
    }

    public void authorizeVipMallUser(AuthorizeVipMallUserBean bean) {
        // A second call while one is running gets CGFunctionExecuting straight from the delegate
        // and leaves the flag set, because the running call still owns it.
        if (!isRunning.compareAndSet(false, true)) {
            if (CGAccountGlobalPresenter.getInstance().getDelegate() != null) {
                CGAccountGlobalPresenter.getInstance().getDelegate().onAuthorizeVipMallUserCallback(CGError.CGFunctionExecuting);
            }
            return;
        }
        // The validation failures below go through onAuthorizeVipMallUserCallback so that the flag
        // set above is cleared again.
        if (bean == null || TextUtils.isEmpty(bean.userId)) {
            onAuthorizeVipMallUserCallback(CGError.CGParamsError);
            return;
        }
        if (TextUtils.isEmpty(session)) {
            onAuthorizeVipMallUserCallback(CGAccountError.CGVipMallSetSessionError());
            return;
        }
        if (TextUtils.isEmpty(CGAccountGlobalPresenter.getInstance().vipMallDomain) || TextUtils.isEmpty(CGAccountGlobalPresenter.getInstance().vipMallSetSessionInfoPath)) {
            onAuthorizeVipMallUserCallback(CGError.CGUnConfiguredFPCS);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user_id", bean.userId);
        params.put("game_id", ContextConstantUtils.gameId);
        // The billing country code wins; when it is empty, the device locale's country is used,
        // for example US for en_US.
        String countryCode = (String) ContextConstantUtils.getNormalKV("country_code_billing");
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        params.put("country_code", countryCode);
        params.put("session", session);
        // The URL is the configured domain with the session-info path appended directly, so any
        // separator between them must be part of those values.
        RequestHelper.requestUrl(params, CGAccountGlobalPresenter.getInstance().vipMallDomain + CGAccountGlobalPresenter.getInstance().vipMallSetSessionInfoPath, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                onAuthorizeVipMallUserCallback(null);
            }

            @Override
            public void onError(CGError error) {
                onAuthorizeVipMallUserCallback(error);
            }
        });
    }

    private void onAuthorizeVipMallUserCallback(CGError error) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("setVipMallParams")
                        .logs("onAuthorizeVipMallUserCallback error:" + (error != null ? error.toJsonString() : ""))
                        .build()
        );
        // The flag is cleared before the delegate is called, so the delegate may start a new
        // authorization from inside its callback.
        isRunning.set(false);
        if (CGAccountGlobalPresenter.getInstance().getDelegate() != null) {
            CGAccountGlobalPresenter.getInstance().getDelegate().onAuthorizeVipMallUserCallback(error);
        }
    }

    public void setVipMallPayload(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // optString returns an empty string when the key is absent, which wipes any earlier
            // session; a payload that fails to parse throws before this line and keeps the old
            // session.
            session = jsonObject.optString("session");
            if (!TextUtils.isEmpty(session)) {
                //通知会员商城授权
                if (CGAccountGlobalPresenter.getInstance().getDelegate() != null) {
                    CGAccountGlobalPresenter.getInstance().getDelegate().onNeedVIPMAllAuthorization();
                }
            }
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .methodName("setVipMallPayload")
                            .logs("setVipMallPayload session:" + session)
                            .build()
            );
        } catch (Exception e) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("setVipMallPayload")
                            .logs("setVipMallPayload:" + e.getMessage())
                            .build()
            );
        }
    }


    //静态内部类
    private static class SingletonHolder {
        private static final CGVipMallManager INSTANCE = new CGVipMallManager();
    }
}
