/*
 * Registers and drives the social login adapters listed in the module config. initialize reads the
 * adapter names, finds each adapter's own config object, loads its helper singleton by reflection
 * and initializes it, then keeps the helper in socialHelpers and publishes the UI, verifiable and
 * recommended type lists to CGDataControl. After that, login, logout and isUserLoggedIn pick one
 * helper by the lowercased "social_type" value in a Bundle. Lifecycle, user-login and trace events
 * go to every registered helper. initialize must run first, since the other methods only find
 * helpers that it registered.
 */
package com.caltanix.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSocial extends BaseModule{

    private static final String LOG_TAG = CGSocial.class.getSimpleName();
    /**
     * Only written to the init log line, as the release string followed by ".0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.58.0", 0);

    public static final String SOCIAL_MODULE = "social";
    public static final String SHOW_UI = "enable_show_ui";
    /**
     * Created eagerly, so every caller shares one helper map and one initialized flag.
     */
    private static final CGSocial instance = new CGSocial();

    public static CGSocial getInstance() {
        return instance;
    }


    /**
     * Keys are lowercased adapter names. Entries are added only in initialize, and only for
     * helpers whose lookup and initialize did not throw.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    @Override
    public void initialize(JSONObject configJsonObject) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "social").logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        List<String>  helperList = new ArrayList<>();
        List<String>  verifyList = new ArrayList<>();
        String adapterKey = "adapters";

        // When both arrays are present, "adapters_v2" wins and "adapters" is ignored entirely.
        if(configJsonObject.has("adapters_v2")){
            adapterKey = "adapters_v2";
        }

        // Throws if neither array exists, so initialize fails before moduleInitialized is set.
        JSONArray jsonArray = configJsonObject.getJSONArray(adapterKey);
        int i = 0, len = jsonArray.length();
        while (i < len){
            // Lowercasing makes the same key find the adapter's config object, the map entry and
            // the reflected class name.
            String key = jsonArray.getString(i++).toLowerCase(Locale.getDefault());

            try {
                JSONObject jsonObject = configJsonObject.getJSONObject(key);

                // SHOW_UI defaults to true. The key is added before the helper is loaded, so it
                // stays in the UI list even if getHelper or the helper's initialize throws below.
                if(jsonObject.optBoolean(SHOW_UI, true)){
                    helperList.add(key);
                }


                // Any exception here, such as no config object, no class or a failing helper
                // initialize, is caught for this key only. That key is left out of socialHelpers
                // and verifyList while the loop goes on.
                BaseSocialHelper helper = getHelper(key);
                helper.initialize(jsonObject);
                this.socialHelpers.put(key, helper);
                verifyList.add(key);
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "social").logLevel(CGLog.LogLevel.d).logs(key + " module init fail，check config again" +
                " - Exception:" + e.getMessage()).build());
            }

        }

        /*
            确定支持的平台之后，把平台列表设置给规则
         */
        CGDataControl.setVerifiableSocialTypeList(verifyList);

        // Names in "adapters_unloading" reach the UI list without any helper being loaded for
        // them.
        if(configJsonObject.has("adapters_unloading")){
            JSONArray arr = configJsonObject.getJSONArray("adapters_unloading");
            for(i = 0, len = arr.length(); i < len; ++i){
                helperList.add(arr.getString(i).toLowerCase(Locale.getDefault()));
            }
        }

        // When the list is empty, setTypeList is skipped and CGDataControl keeps whatever list it
        // already had.
        if (helperList.size() > 0) {
            CGDataControl.setTypeList(helperList);
        }


        List<String> recommendList = new ArrayList<>();
        if (configJsonObject.has("recommend_adapters"))
        {JSONArray recommendArray = configJsonObject.getJSONArray("recommend_adapters");
            for (i = 0, len = recommendArray.length(); i < len; ++i)
            {
                recommendList.add(recommendArray.getString(i).toLowerCase());
            }
            // As with the type list, an empty recommend array leaves the stored recommend list
            // unchanged.
            if(recommendList.size()>0){
                CGDataControl.setRecommendList(recommendList);
            }
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "social").logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + socialHelpers.keySet()).build());
        // Set last, so isHelperEnabled reports false for every key until all adapters have been
        // processed.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String key) {
        // Keys are compared exactly, so callers must pass the lowercased name. A registered helper
        // whose own initialize left it uninitialized still counts as disabled.
        return isModuleInitialized() && socialHelpers.containsKey(key) && socialHelpers.get(key).isHelperInitialized();
    }

    public void login(Bundle bundle, CGCallback cgCallback) {
        // The bundle must carry "social_type", or toLowerCase throws on null. An unknown type does
        // nothing and never calls cgCallback.
        String type = bundle.getString("social_type").toLowerCase(Locale.getDefault());

        BaseSocialHelper helper = socialHelpers.get(type);

        if (helper != null) {
            helper.login(cgCallback);
        }

	}

    public void logout(Bundle bundle) {
        String type = bundle.getString("social_type").toLowerCase(Locale.getDefault());

        BaseSocialHelper helper = socialHelpers.get(type);

        if (helper != null) {
            helper.logout();
        }
    }

    public boolean isUserLoggedIn(Bundle bundle) {
        String type = bundle.getString("social_type").toLowerCase(Locale.getDefault());

        BaseSocialHelper helper = socialHelpers.get(type);

        if (helper != null) {
            return helper.isUserLoggedIn();
        }

        return false;
    }

    private BaseSocialHelper getHelper(String key) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String lkey = key.toLowerCase(Locale.getDefault());
        // For key "facebook", this builds a class name ending in ".facebook.CGFacebookHelper". An
        // empty key makes charAt(0) throw, which initialize catches.
        String path = String.format("com.caltanix.sdk.social.%s.CG%c%sHelper", lkey,
                Character.toUpperCase(lkey.charAt(0)), lkey.substring(1));
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(path, "getInstance", null);
    }

    @Override
    public void onResume() {
		// HashMap iteration order is unspecified, so helpers must not depend on being notified in
		// any order.
		for(String key : socialHelpers.keySet()) {
			BaseSocialHelper helper = socialHelpers.get(key);
			if(helper != null) {
				helper.onResume();
			}
		}

    }

    @Override
    public void onDestroy() {
		for(String key : socialHelpers.keySet()) {
			BaseSocialHelper helper = socialHelpers.get(key);
			if(helper != null) {
				helper.onDestroy();
			}
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(String key : socialHelpers.keySet()) {
			BaseSocialHelper helper = socialHelpers.get(key);
			if(helper != null) {
				helper.onActivityResult(requestCode, resultCode, data);
			}
		}
    }

    @Override
    public void onUserLogin(String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "social").logLevel(CGLog.LogLevel.d).logs("social onUserLogin: " + uid).build());
        for(String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if(helper != null) {
                helper.onUserLogin(uid);
            }
        }
    }

    @Override
    public void onTraceData(String event, JSONObject para, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "social").logLevel(CGLog.LogLevel.d).logs(String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d", event, para != null ? para.toString() : "null", whichDataChannel)).build());
        // Every helper gets every event, and each one decides from whichDataChannel whether to act
        // on it.
        for(String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if(helper != null) {
                helper.onTraceData(event, para, whichDataChannel);
            }
        }
    }

    @Override
    public void onSocialLogin(String key, CGCallback cgCallback) {
        // Unlike login, the key is used as given and is not lowercased.
        BaseSocialHelper helper = socialHelpers.get(key);
        if (helper != null) {
            helper.login(cgCallback);
        }
    }

    @Override
    public void onSocialUserUpdate(String key, CGCallback cgCallback) {
        BaseSocialHelper helper = socialHelpers.get(key);
        if (helper != null) {
            helper.userUpdate(cgCallback);
        }
    }
}
