/*
 * Runs a custom consent screen from a versioned rule config. setupCustomCMP takes the rules for
 * one version from a cached copy in shared preferences, or downloads them with Volley and caches
 * them. getUIJson merges those rules with the last committed selections into a map of purpose and
 * vendor entries, then hands the caller a status and a UI description. updateElement changes one
 * entry and recomputes the entries it affects. commitCustomCMPConsent applies the final action,
 * saves the result, reports it through reflection and clears the shared map, como rules and
 * version, so setup must succeed again before further updates or commits.
 */
package com.caltanix.sdk.consent;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.CountryInfo;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the three instance fields below are filled by getUIJson and emptied by
 * clear().
 */
public class CGCustomCMPManager {
    private static final String LOG_TAG = "CGCustomCMPManager";
    private static CGCustomCMPManager instance;
    /**
     * Rule version loaded by the last successful getUIJson; written into the committed record so
     * the next setup can compare versions.
     */
    private String mVersion = null;
    /**
     * Category name to array of element ids, taken from the rule config and evaluated at commit
     * time.
     */
    private JSONObject comoJson = null;
    /**
     * Purposes and vendors keyed by their id; null or empty means setup has not succeeded or a
     * commit has already cleared it.
     */
    private HashMap<String, CMPData> mCMPDataMap = null;

    private CGCustomCMPManager() {
    }

    public static CGCustomCMPManager getInstance() {
        if (instance == null) {
            instance = new CGCustomCMPManager();
        }
        return instance;
    }

    /**
     * setup custom cmp
     *
     * @param version
     */
    public void setupCustomCMP(String version, CGCustomCMPInitializeCallback callback) {
        // The feature is refused when a code id is stored or the China flag is set; a callback
        // then receives Error with CGMethodNotImplemented.
        String cmp_code_id = String.valueOf(ContextConstantUtils.getNormalKV("cmp_code_id"));
        if (!TextUtils.isEmpty(cmp_code_id) || ContextConstantUtils.IS_CHINA) {
            if (callback != null) {
                CGError error = CGError.CGMethodNotImplemented;
                LogUtil.terminal(LogUtil.LogType.e,
                        null, LOG_TAG, "[Custom-CMP-FUNC] custom cmp api is not supported: " + error.toJsonString());
                callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, error);
            }
            return;
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[Custom-CMP-FUNC] custom cmp api is supported");
        if (TextUtils.isEmpty(version)) {
            if (callback != null) {
                CGError error = CGError.CGParamsMissing;
                LogUtil.terminal(LogUtil.LogType.e,
                        null, LOG_TAG, "[Custom-CMP-FUNC] custom CMP init failed , missing param: " + error.toJsonString());
                callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, error);
            }
            return;
        }

        String url = RuntimeConstantsUtils.getCmpConfigPath();
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                CGError error = CGError.CGUnConfiguredFPCS;
                callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, error);
                LogUtil.terminal(LogUtil.LogType.e,
                        null, LOG_TAG, "[Custom-CMP-FUNC] custom CMP CGUnConfiguredFPCS error:" +
                                error.toJsonString());
            }
            return;
        }

        // The cached config is one JSON object whose keys are rule versions; a matching version is
        // used directly and no request is made.
        String CmpConfig = CMPSharedPreferencesHelper.getData(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.config");
        if (!TextUtils.isEmpty(CmpConfig)) {
            try {
                JSONObject cmpConfigJson = new JSONObject(CmpConfig);
                if (cmpConfigJson.has(version)) {
                    getUIJson(version, cmpConfigJson.optJSONObject(version), callback);
                    return;
                }
            } catch (JSONException e) {
                LogUtil.terminal(LogUtil.LogType.e,
                        null, LOG_TAG, "[Custom-CMP-FUNC]  local cmp exception = " + e.getMessage());
            }
        }
        //local file ot Exsit or conatins no version
        LogUtil.terminal(LogUtil.LogType.d,
                null, LOG_TAG, "[Custom-CMP-FUNC] local cmp rule config file not exist。");

        // Reached when there is no cache, the cache lacks this version, or the cache failed to
        // parse.
        requestCMPConfig(url, version, callback);
    }


    private void getUIJson(String version, JSONObject json, CGCustomCMPInitializeCallback callback) {
        try {
            // The map is rebuilt on every call, so entries from any earlier setup are dropped.
            mCMPDataMap = new HashMap<>();

            JSONObject purposeJson = null;
            JSONObject vendorJson = null;
            String lastVersion = null;
            // This is the record written by commitCustomCMPConsent, and it holds the previous
            // purpose and vendor selections and the version they were made under.
            String savedString = CMPSharedPreferencesHelper.getData(
                    ContextConstantUtils.getActiveContext(), "ddsdk.cmp.como");
            if (!TextUtils.isEmpty(savedString)) {
                JSONObject savedJson = new JSONObject(savedString);
                purposeJson = savedJson.optJSONObject(ConfigKeys.PURPOSE);
                vendorJson = savedJson.optJSONObject(ConfigKeys.VENDOR);
                lastVersion = savedJson.optString(ConfigKeys.VERSION);
            }

            JSONObject confJson = json.getJSONObject(ConfigKeys.CONFIG);
            // update_display:
            // true表示版本变化时强制展示ui
            // false表示版本变化时视为已展示
            boolean isUpdate = confJson.getBoolean(ConfigKeys.UPDATE_DISPLAY);
            // Example: no saved version gives NotDisplayed; saved "2" against requested "3" gives
            // ForcedDisplay if update_display is true, else AlreadyDisplay; saved "3" against "3"
            // gives AlreadyDisplay.
            CustomCMPStatus status = null;
            if (TextUtils.isEmpty(lastVersion)) {
                status = CustomCMPStatus.NotDisplayed;
            } else if (!version.equals(lastVersion)) {
                if (isUpdate) {
                    status = CustomCMPStatus.ForcedDisplay;
                } else {
                    status = CustomCMPStatus.AlreadyDisplay;
                }
            } else {
                status = CustomCMPStatus.AlreadyDisplay;
            }

            //purposes
            JSONArray purposes = json.getJSONArray(ConfigKeys.PURPOSE);
            // Purposes and vendors share one map keyed by id, so a vendor whose id equals a
            // purpose id replaces that purpose entry.
            parsePurposes(purposes, purposeJson);

            //vendors
            JSONArray vendors = json.getJSONArray(ConfigKeys.VENDOR);
            parseVendors(vendors, vendorJson);

            //ui
            JSONObject uiJson = cmpDataToJSONObject();

            //como
            this.comoJson = json.getJSONObject(ConfigKeys.COMO);

            // Set only after every parse step has succeeded.
            this.mVersion = version;

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("[Custom-CMP-FUNC] local cmp rule config parse success! " +
                                            "status:%s;version:%s;countryCode:%s;cmpRegion:%s;uiJson:%s",
                                    status, version,
                                    CountryInfo.getInstance().getCountryCode(),
                                    CountryInfo.getInstance().getCmpRegion(), uiJson))
                            .build()
            );

            if (callback != null) {
                callback.onCustomCMPInitialize(status, uiJson, null);
            }
        } catch (Exception e) {
            // Catches JSON errors and also null pointers, for example a null json when the
            // versioned entry is not an object.
            CGError error = CGError.CGErrorCMPRuleParseFailed;
            error.setExtra(e.getMessage());
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                            .module(CGNormalReportLog.TOOLS_MODULE)
                            .logType(CGLog.LogType.rum)
                            .errorCode(error.getErrCode())
                            .logLevel(CGLog.LogLevel.e)
                            .logs("[Custom-CMP-FUNC] local cmp rule config file invalid format: " + error
                                    .toJsonString())
                            .build()
            );
            if (callback != null) {
                callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, error);
            }
        }
    }

    /**
     * Only entries with display true go into the output, in HashMap iteration order rather than
     * config order. The result has the shape
     * {"purpose":[{"purpose_id","purpose_name","value","vendors"}],"vendor":[{"vendor_id","vendor_name","value"}]},
     * with value set to "1" or "0".
     */
    private JSONObject cmpDataToJSONObject() throws JSONException, NullPointerException {
        JSONObject uiJson = new JSONObject();
        JSONArray purposeArr = new JSONArray();
        JSONArray vendorArr = new JSONArray();
        for (String key : mCMPDataMap.keySet()) {
            CMPData cmpData = mCMPDataMap.get(key);
            if (cmpData == null) {
                continue;
            }
            if (!cmpData.display) {
                continue;
            }
            JSONObject data = new JSONObject();
            boolean isPurpose = cmpData.elementType.equals(CustomCMPElementType.Purpose);
            String name = isPurpose ? ConfigKeys.PURPOSE_NAME : ConfigKeys.VENDOR_NAME;
            data.put(isPurpose ? ConfigKeys.PURPOSE_ID : ConfigKeys.VENDOR_ID, cmpData.id);
            data.put(name, cmpData.name);
            data.put(ConfigKeys.VALUE, cmpData.selectedType);
            if (isPurpose) {
                // A purpose carries its affect_vendor list so the UI can see which vendors it
                // drives.
                data.put(ConfigKeys.VENDOR_S, cmpData.affectArray);
                purposeArr.put(data);
            } else {
                vendorArr.put(data);
            }
        }

        uiJson.put(ConfigKeys.PURPOSE, purposeArr);
        uiJson.put(ConfigKeys.VENDOR, vendorArr);
        return uiJson;
    }

    /**
     * Adds one entry per purpose to mCMPDataMap. display, purpose_id, purpose_name, affect_vendor,
     * affected_vendor and initial_value are all required, and any missing one throws.
     */
    private void parsePurposes(JSONArray purposes, JSONObject purposeJson)
            throws JSONException, NullPointerException {
        for (int i = 0; i < purposes.length(); i++) {
            JSONObject purpose = purposes.getJSONObject(i);
            boolean displayBoolean = purpose.getBoolean(ConfigKeys.DISPLAY);
            String purposeID = purpose.getString(ConfigKeys.PURPOSE_ID);
            JSONArray affectArray = purpose.getJSONArray(ConfigKeys.AFFECT_VENDOR);
            JSONArray affectedArray = purpose.getJSONArray(ConfigKeys.AFFECTED_VENDOR);

            String saveselectedType = null;
            if (purposeJson != null) {
                // optString returns an empty string for an absent id, so a purpose that is new
                // since the last commit falls back to initial_value.
                saveselectedType = purposeJson.optString(purposeID);
            }
            if (TextUtils.isEmpty(saveselectedType)) {
                boolean initial = purpose.getBoolean(ConfigKeys.INITIAL_VALUE);
                // Selections are stored as the strings "1" (on) and "0" (off) throughout this
                // class.
                saveselectedType = initial ? "1" : "0";
            }

            CMPData data = new CMPData();
            data.elementType = CustomCMPElementType.Purpose;
            data.id = purposeID;
            data.name = purpose.getString(ConfigKeys.PURPOSE_NAME);
            data.display = displayBoolean;
            data.selectedType = saveselectedType;
            // affectArray lists the ids to recompute when this entry changes; affectedArray lists
            // the ids whose values decide this entry (see parseAffect and parseAffected).
            data.affectArray = affectArray;
            data.affectedArray = affectedArray;
            mCMPDataMap.put(data.id, data);
        }
    }

    /**
     * Mirror of parsePurposes for vendors, reading affect_purpose and affected_purpose instead and
     * tagging the entry as Vendor.
     */
    private void parseVendors(JSONArray vendors, JSONObject vendorJson) throws JSONException, NullPointerException {
        for (int i = 0; i < vendors.length(); i++) {
            JSONObject vendor = vendors.getJSONObject(i);
            boolean displayBoolean = vendor.getBoolean(ConfigKeys.DISPLAY);
            String vendorID = vendor.getString(ConfigKeys.VENDOR_ID);
            JSONArray affectArray = vendor.getJSONArray(ConfigKeys.AFFECT_PURPOSE);
            JSONArray affectedArray = vendor.getJSONArray(ConfigKeys.AFFECTED_PURPOSE);

            String saveselectedType = null;
            if (vendorJson != null) {
                saveselectedType = vendorJson.optString(vendorID);
            }
            if (TextUtils.isEmpty(saveselectedType)) {
                boolean initial = vendor.getBoolean(ConfigKeys.INITIAL_VALUE);
                saveselectedType = initial ? "1" : "0";
            }

            CMPData data = new CMPData();
            data.elementType = CustomCMPElementType.Vendor;
            data.id = vendorID;
            data.name = vendor.getString(ConfigKeys.VENDOR_NAME);
            data.display = displayBoolean;
            data.selectedType = saveselectedType;
            data.affectArray = affectArray;
            data.affectedArray = affectedArray;
            mCMPDataMap.put(data.id, data);
        }
    }

    /**
     * Downloads the whole multi-version config. The version asked for is then passed to getUIJson,
     * or the caller gets an Error.
     */
    private void requestCMPConfig(String url, String version, CGCustomCMPInitializeCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                " [Custom-CMP-FUNC] parse rule from local rule failed, try network download");
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cmp_cdn_request");
        CGJsonRequest request = new CGJsonRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    if (callback != null) {
                        CGError errData = CGError.CGErrorUpdateFileFailed;
                        callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, errData);
                    }
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                    return;
                }

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[Custom-CMP-FUNC] update rule config success!");
                // The full response is cached before the version is checked, so a later setup with
                // another version can use it without a download.
                CMPSharedPreferencesHelper.saveData(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.config", response.toString());

                if (response.has(version)) {
                    JSONObject json = response.optJSONObject(version);
                    getUIJson(version, json, callback);
                } else {
                    if (callback != null) {
                        CGError errData = CGError.CGParamsError;
                        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[Custom-CMP-FUNC] update rule config failed. error:" + errData.toJsonString());
                        callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, errData);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    CGError errData = CGError.CGErrorUpdateFileFailed;
                    errData.setExtra(error.getMessage());
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                                    .module(CGNormalReportLog.TOOLS_MODULE)
                                    .logType(CGLog.LogType.rum)
                                    .errorCode(errData.getErrCode())
                                    .logLevel(CGLog.LogLevel.e)
                                    .logs("[Custom-CMP-FUNC] update rule config failed. error:" + errData.toJsonString())
                                    .build()
                    );
                    callback.onCustomCMPInitialize(CustomCMPStatus.Error, null, errData);
                }
                // The caller already got Error above; this second request only refreshes the cache
                // for a later setupCustomCMP and never reaches the callback.
                requestCMPConfigRetry();
            }
        });
        // Volley grows the timeout by timeout times multiplier on each retry, so this allows at
        // most three attempts with timeouts of 5s, 10s and 20s.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));
        NetworkUtils.add(request);
    }


    /**
     * Background attempt whose success only overwrites the cached config; the path is read again
     * instead of reusing the earlier url.
     */
    private void requestCMPConfigRetry() {
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[Custom-CMP-FUNC] download custom cmp config again!");
        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cmp_cdn_request");
        CGJsonRequest request = new CGJsonRequest(Request.Method.GET,
                RuntimeConstantsUtils.getCmpConfigPath(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                    return;
                }
                CMPSharedPreferencesHelper.saveData(ContextConstantUtils.getActiveContext(), "ddsdk.cmp.config", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE,
                        LOG_TAG).logLevel(CGLog.LogLevel.e).logs
                        ("setupCustomCMP error:" +
                                error.getMessage()).build());
            }
        });
        // At most three attempts here too, with timeouts of 30s, 60s and 120s.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1.0f));
        NetworkUtils.add(request);
    }


    /**
     * update
     *
     * @param elementID
     * @param changed
     */
    public JSONObject updateElement(String elementID, boolean changed) {
        // Returns null before setup and also after a commit, because clear() empties the map.
        if (mCMPDataMap == null || mCMPDataMap.isEmpty()) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[Custom-CMP-FUNC] " +
                    "update custom cmp ui failed : custom cmp is not initialized");
            return null;
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("[Custom-CMP-FUNC] updateElement elementID : %s, status : %s", elementID,
                        changed));
        // An unknown id is only logged, and the method still returns the current selections.
        CMPData cmpData = mCMPDataMap.get(elementID);
        if (cmpData != null) {
            cmpData.selectedType = changed ? "1" : "0";
            // Propagation goes one level deep: the affected entries are recomputed, but entries
            // they affect in turn are not.
            parseAffect(cmpData);//每个相关都需要被更新
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                    String.format("[Custom-CMP-FUNC] update cmp ui failed : invalid elementID : %s, status : %s",
                            elementID, changed));
        }
        try {
            // The caller gets id to "0"/"1" for displayed entries only; a JSON failure yields
            // null.
            JSONObject selectData = getSelectResult();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[Custom-CMP-FUNC] DD Cmp UpdateElement is:" + selectData);
            return selectData;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 提交
     *
     * @param actionType
     */
    public JSONObject commitCustomCMPConsent(CustomCMPCommitAction actionType) {
        JSONObject statusData = new JSONObject();
        if (mCMPDataMap == null || mCMPDataMap.isEmpty()) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG,
                    "[Custom-CMP-FUNC] commit custom cmp consent failed : custom cmp is not initialized");
            return statusData;
        }

        try {
            statusData.put(ConfigKeys.VERSION, mVersion);

            // purpose & vendor
            JSONObject purposeObj = new JSONObject();
            JSONObject venodrObj = new JSONObject();
            JSONObject statusJson = new JSONObject();

            Set<String> keySet = mCMPDataMap.keySet();
            Iterator<String> keyIterator = keySet.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                CMPData cmpData = mCMPDataMap.get(key);
                if (cmpData == null) {
                    continue;
                }
                // Hidden entries keep their current value; displayed ones are forced by AcceptAll
                // or RejectAll.
                String status = getSelectedTypeByAction(actionType, cmpData.selectedType, cmpData.display);
                if (CustomCMPElementType.Purpose.equals(cmpData.elementType)) {
                    // Hidden entries are left out of the saved and returned objects but still
                    // reported through statusJson.
                    if (cmpData.display) {
                        purposeObj.put(cmpData.id, status);
                    }
                    // statusJson gets a boolean for every entry, and como categories are added to
                    // it below; reportStatus reads the consent keys from it.
                    statusJson.put(cmpData.id, "1".equals(status));
                } else {
                    if (cmpData.display) {
                        venodrObj.put(cmpData.id, status);
                    }
                    statusJson.put(cmpData.id, "1".equals(status));
                }
                // The final value is written back before the como loop, so the categories see the
                // values after the action is applied.
                cmpData.selectedType = status;
            }
            statusData.put(ConfigKeys.PURPOSE, purposeObj);
            statusData.put(ConfigKeys.VENDOR, venodrObj);


            // como
            JSONObject comoObj = new JSONObject();
            if (comoJson != null) {
                Iterator<String> comoIterator = comoJson.keys();
                while (comoIterator.hasNext()) {
                    String category = comoIterator.next();
                    // Each category is "1" only if all of its listed ids are now "1". Example:
                    // ["p1","v2"] with p1 "1" and v2 "0" gives "0".
                    JSONArray comoArray = comoJson.getJSONArray(category);
                    String resultCategory = getSelectedIDArray(comoArray);
                    comoObj.put(category, resultCategory);
                    statusJson.put(category, "1".equals(resultCategory));
                }
            }
            statusData.put(ConfigKeys.COMO, comoObj);


            // This record becomes the saved selections and version that the next getUIJson reads.
            CMPSharedPreferencesHelper.saveData(ContextConstantUtils.getActiveContext(),
                    "ddsdk.cmp.como", statusData.toString());
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logs(String.format("[Custom-CMP-FUNC] commit custom cmp consent result %s:%s",
                                    actionType.name(), statusData))
                            .build()
            );
            //report
            reportStatus(statusJson);
            // Clearing makes later updateElement and commit calls act as not initialized until
            // setup runs again.
            clear();
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("[Custom-CMP-FUNC] " + "error:" + e.getMessage())
                            .build()
            );
        }
        return statusData;
    }

    /**
     * set affect
     *
     * @param data
     */
    private void parseAffect(CMPData data) {
        // Each id listed here is handed to parseAffected to be recomputed from its own dependency
        // list.
        JSONArray affectArray = data.affectArray;
        if (affectArray == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "parseAffect affectArray == null" + data.id);
            return;
        }

        for (int i = 0; i < affectArray.length(); i++) {
            String key = affectArray.optString(i);
            // Example: purpose P1 lists V1, and V1's affected list is ["P1","P2"]; after P1
            // becomes "1", V1 is "1" only if P2 is also "1".
            parseAffected(key);
        }
    }

    /**
     * set affected
     *
     * @param key
     */
    private void parseAffected(String key) {
        // Ids not in the map are skipped.
        CMPData data = mCMPDataMap.get(key);
        if (data == null) {
            return;
        }
        JSONArray affectedArray = data.affectedArray;
        if (affectedArray == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "parseAffected affectedArray == null" + data.id);
            return;
        }

        // The affected entry's value is replaced outright, even if the user set it directly
        // before.
        data.selectedType = getSelectedIDArray(affectedArray);
    }

    /**
     * Returns "1" only if every listed id exists in the map with value "1"; an unknown id gives
     * "0", and an empty array gives "1".
     */
    private String getSelectedIDArray(JSONArray array) {
        // @tip: affected 作用数组
        for (int i = 0; i < array.length(); i++) {
            String key = array.optString(i);
            CMPData data = mCMPDataMap.get(key);
            if (data == null) {
                return "0";
            }
            if (!"1".equals(data.selectedType)) {
                return "0";
            }
        }
        return "1";
    }

    /**
     * Builds a flat id to value object over displayed entries, the form updateElement returns to
     * the UI.
     */
    private JSONObject getSelectResult() throws JSONException {
        // @tip: 只需返回左侧列表的状态数据
        JSONObject statusData = new JSONObject();

        Set<String> keySet = mCMPDataMap.keySet();
        Iterator<String> keyIterator = keySet.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            CMPData cmpData = mCMPDataMap.get(key);
            if (cmpData == null) {
                continue;
            }
            //只记录改变后左侧列表（display为true）的状态数据
            if (!cmpData.display) {
                continue;
            }
            statusData.put(cmpData.id, cmpData.selectedType);
        }

        return statusData;
    }

    /**
     * Any action other than AcceptAll or RejectAll leaves the value unchanged.
     */
    private String getSelectedTypeByAction(CustomCMPCommitAction action, String selectedType, boolean display) {
        //如果左侧没有显示的选项，则按照已选的来，不覆盖
        if (!display) {
            return selectedType;
        }
        switch (action) {
            case AcceptAll:
                selectedType = "1";
                break;
            case RejectAll:
                selectedType = "0";
                break;
        }
        return selectedType;
    }

    /**
     * The map is emptied rather than nulled, so the isEmpty checks in updateElement and
     * commitCustomCMPConsent treat the manager as not initialized.
     */
    private void clear() {
        if (mCMPDataMap != null) {
            mCMPDataMap.clear();
        }
        if (comoJson != null) {
            comoJson = null;
        }
        mVersion = null;
    }

    /**
     * Sends the committed consent to the BI, Google Analytics and Adjust helpers by reflection;
     * any reflection or JSON exception goes up to commitCustomCMPConsent's catch.
     */
    private void reportStatus(JSONObject reportData) throws NoSuchMethodException, IllegalAccessException, JSONException, InvocationTargetException {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.TOOLS_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("[Custom-CMP-FUNC] report dict : %s", reportData))
                        .build()
        );
        // optBoolean gives false for an absent key, so a consent not named by any element id or
        // como category is reported as denied.
        boolean ad_storage = reportData.optBoolean(ConfigKeys.AD_STORAGE);
        boolean ad_user_data = reportData.optBoolean(ConfigKeys.AD_USER_DATA);
        boolean ad_personalization = reportData.optBoolean(ConfigKeys.AD_PERSONALIZATION);
        boolean analytics_storage = reportData.optBoolean(ConfigKeys.ANALYTICS_STORAGE);

        long ts = SystemUtil.getAppLiveTime();
        // Uses the app live time when it is positive, and the current wall clock otherwise.
        reportData.put("ts", ts <= 0 ? System.currentTimeMillis() : ts);

        reportData.put("sdk_distinct_id",
                DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext()));
        reportData.put("country_code", CountryInfo.getInstance().getCountryCode());

        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.bi.CGBi",
                "sendCMPData", new Class[]{String.class}, new Object[]{reportData.toString()});

        //set to GA-MP
        Object gaSDK = ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper",
                "getInstance", null);
        // The Google Analytics step is skipped when its helper instance cannot be obtained.
        if (gaSDK != null) {
            ReflectionUtils.invokeInstanceMethod(gaSDK,
                    "setConsentByInvoke",
                    new Class[]{boolean.class, boolean.class, boolean.class, boolean.class},
                    ad_storage,
                    ad_user_data,
                    ad_personalization,
                    analytics_storage);
        }
        //set to Adjust
        ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper",
                "cmpStatusReportAdjust",
                new Class[]{boolean.class, boolean.class, boolean.class},
                new Object[]{"1".equals(CountryInfo.getInstance().getCmpRegion()),
                        ad_personalization,
                        ad_user_data});
    }

    /**
     * On success rule is the UI JSON and error is null; on failure status is Error and rule is
     * null.
     */
    public interface CGCustomCMPInitializeCallback {
        void onCustomCMPInitialize(CustomCMPStatus status, JSONObject rule, CGError error);
    }

    /**
     * JSON key names used by the rule config, the saved commit record, the UI output and the
     * consent report.
     */
    public static class ConfigKeys {
        public static final String CONFIG = "config";
        public static final String UPDATE_DISPLAY = "update_display";
        public static final String ATT_REJECT_HIDE = "att_reject_hide";
        public static final String PURPOSE = "purpose";
        public static final String PURPOSE_ID = "purpose_id";
        public static final String PURPOSE_NAME = "purpose_name";
        public static final String AFFECT_VENDOR = "affect_vendor";
        public static final String AFFECTED_VENDOR = "affected_vendor";
        public static final String VENDOR = "vendor";
        public static final String VENDOR_S = "vendors";
        public static final String VENDOR_ID = "vendor_id";
        public static final String VENDOR_NAME = "vendor_name";
        public static final String AFFECT_PURPOSE = "affect_purpose";
        public static final String AFFECTED_PURPOSE = "affected_purpose";
        public static final String COMO = "como";
        public static final String VERSION = "version";
        public static final String AD_STORAGE = "ad_storage";
        public static final String AD_USER_DATA = "ad_user_data";
        public static final String AD_PERSONALIZATION = "ad_personalization";
        public static final String ANALYTICS_STORAGE = "analytics_storage";
        public static final String DISPLAY = "display";
        public static final String INITIAL_VALUE = "initial_value";
        public static final String VALUE = "value";
    }
}
