/*
 * Keeps the SDK's localized string table (a StringValuesBean) in static state and loads it from
 * the local database, from a network XML resource fetched with Volley and converted to JSON, or
 * from a bundled assets XML file. requestResourceMd5 fetches a config JSON, stores its resource
 * md5 in local storage, then calls requestResource with that md5 and the game language code.
 * setGameLanguage switches the app locale and calls requestResource with whatever md5 is already
 * stored. Before lookup, language codes are mapped to Android resource-qualifier form such as
 * "pt-rBR" or "zh-rTW". getStringBean never returns null, handing out an empty table until one is
 * set.
 */
package com.caltanix.sdk.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageResourceUtils implements Proguard {

    /**
     * Version tag given to the table that setDefaultResource builds from bundled assets.
     */
    public static final String RESOURCE_MD5 = "cb98cefe9edc12b878739a2b26546e1a";

    /**
     * Current string table; setStringBean only ever replaces it with a non-null value.
     */
    private static StringValuesBean           stringBean;
    /**
     * Filled lazily from RuntimeConstantsUtils by getGameLanguageCode whenever it is null or
     * empty.
     */
    private static String                     gameLanguageCode;

    private static final String LOG_TAG = "LanguageResourceUtils";

    public static void setGameLanguage(SystemUtil.CGLanguage language) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("setGameLanguage")
                .eTag("sdk-set-language")
                .eventParams("language :" + language)
                .logs("setGameLanguage language code = " + language)
                .build());
        // May be null; the stored code is then null too, so the next getGameLanguageCode call
        // refills it from RuntimeConstantsUtils.
        String languageCode = SystemUtil.getLanguageCode(language);
        setGameLanguageCode(languageCode);
        if (languageCode != null) {
            Resources resources = ContextConstantUtils.getActiveContext().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            // The two Chinese codes need the predefined locales because new Locale("zh_CN") would
            // take the whole string as a language with no country.
            if (languageCode.equals("zh_CN"))
                config.locale = Locale.SIMPLIFIED_CHINESE;
            else if (languageCode.equals("zh_TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = new Locale(languageCode);
            }
            // Changes the Resources of the active context in place.
            resources.updateConfiguration(config,dm);
        }
        // Null until requestResourceMd5 has saved an md5; it is passed on unchanged, so the cache
        // lookup and URL are built with null.
        String rMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
        requestResource(rMd5,languageCode);
    }

    public static void requestResource(final String md5, String g_lang) {
        // Empty or null code falls back to the device language, e.g. "fr".
        if (TextUtils.isEmpty(g_lang)) {
            g_lang = Locale.getDefault().getLanguage();
        }
        String languange = g_lang;

        // Maps codes to resource-qualifier names; bare "zh" is split by device country, so "zh"
        // with country "HK" becomes "zh-rTW" and only country "CN" gives "zh-rCN".
        if (languange.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))) {
            languange = "pt-rBR";  //brazil portuguese
        } else if (languange.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
            languange = "zh-rCN";
        } else if (languange.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
            languange = "zh-rTW";
        } else if (languange.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.equals("CN"))
                languange = "zh-rCN";
            else
                languange = "zh-rTW";
        }

        final String lang = languange;
        // The cache key is the pair (md5, mapped language), so a new md5 from requestResourceMd5
        // forces a fresh download.
        if (CGDBInstance.getInstance().languageStrHasExist(md5,lang)) { // 数据库有数据就直接使用，不用去网络拉取
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "requestResource hasExist md5:%s,langcode:%s", md5, g_lang));
            setStringBean(CGDBInstance.getInstance().getStringBean(md5, lang));
            return;
        }
        // Same md5 and mapped qualifier as the cache key, so one URL corresponds to one cache
        // entry.
        String url = RuntimeConstantsUtils.getResourceEndpoint(md5, languange);
        CGStringRequest stringRequest = new CGStringRequest(Request.Method.GET, url,"",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (null == response) {
                            return;
                        }
                        // The body is an Android string-resource XML; after conversion the entries
                        // sit under resources.string.
                        XmlToJson xmlToJson = new XmlToJson.Builder(response).build();
                        JSONObject json = xmlToJson.toJson();
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "json:" + LogUtil.getJsonFormate(json.toString(), ""));
                        try {
                            JSONObject jsonObject = json.getJSONObject("resources");
                            JSONArray strArray = jsonObject.getJSONArray("string");
                            StringValuesBean bean = new StringValuesBean(md5, lang, strArray);
                            // Stored before being made current so the next call with the same md5
                            // and language is served by the check above.
                            CGDBInstance.getInstance().addStringBean(bean);
                            setStringBean(bean);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:" + error.getMessage())
                        .build());
            }
        });

        // 2500 ms timeout, 2 retries and backoff multiplier 1.0, so up to three attempts of 2500
        // ms each.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        2500,
                        2,
                        1.0f));
        NetworkUtils.add(stringRequest);
    }

    public static void requestResourceMd5() {
        // CDN base plus environment name plus "/config.json".
        String url = RuntimeConstantsUtils.getResourceCdnUrl() + RuntimeConstantsUtils.getEnvironment() + "/config.json";

        HashMap<String, String> params = new HashMap<>();
        params.put("service_name", "cdn_request");

        CGJsonRequest jsonRequest = new CGJsonRequest(Request.Method.GET, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, response.toString());
                        if (null == response) {
                            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "response is null");
                            return;
                        }
                        try {
                            // Expected shape is {"resource":{"md5":"..."}}; other keys are ignored
                            // and, without "resource", nothing further happens.
                            if (response.has("resource")) {
                                JSONObject jsonObject = response.getJSONObject("resource");
                                if (jsonObject.has("md5")) {
                                    String resourceMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
                                    String md5 = jsonObject.getString("md5");
                                    // Writes only when the stored value is missing or differs,
                                    // keeping storage unchanged on repeat fetches.
                                    if (TextUtils.isEmpty(resourceMd5) || !resourceMd5.equals(md5)) {
                                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "resource_md5", md5);
                                    }
                                }
                                // Re-read from storage so that, when the config has no md5, a
                                // previously saved one still triggers the string download.
                                String md5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
                                if (!TextUtils.isEmpty(md5)) {
                                    String gLanguage = LanguageResourceUtils.getGameLanguageCode();
                                    requestResource(md5, gLanguage);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("requestProConfig error:" + error.getMessage())
                        .build());
            }
        });
        // Marks the request as belonging to the tools module for the network layer.
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.TOOLS_MODULE;
        jsonRequest.setNetworkExtendedParameters(extendedParameters);
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                2,
                1.0f));
        NetworkUtils.add(jsonRequest);

    }

    public static void setDefaultResource() {
        LogUtil.terminal(new CGNormalReportLog.Builder(CGNormalReportLog.CORE_MODULE, LOG_TAG)
                .logLevel(CGLog.LogLevel.d)
                .logs("setDefaultResource call")
                .build());
        try {
            // Language resolution and qualifier mapping match requestResource, e.g. Simplified
            // Chinese gives "res/values-zh-rCN/fp__strings.xml".
            String g_lang = LanguageResourceUtils.getGameLanguageCode();
            if (TextUtils.isEmpty(g_lang)) {
                g_lang = Locale.getDefault().getLanguage();
            }
            String languge = g_lang;

            if (languge.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Portuguese))) {
                languge = "pt-rBR";  //brazil portuguese
            } else if (languge.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.SimplifiedChinese))) {
                languge = "zh-rCN";
            } else if (languge.equals(SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese))) {
                languge = "zh-rTW";
            } else if (languge.equals("zh")) {
                String country = Locale.getDefault().getCountry();
                if (country.equals("CN"))
                    languge = "zh-rCN";
                else
                    languge = "zh-rTW";
            }

            String spec = String.format("res/values-%s/fp__strings.xml", languge);
            // Compared with the unmapped code, so only exactly "en" reads the unqualified values
            // folder.
            if ("en".equals(g_lang)) {
                spec = "res/values/fp__strings.xml";
            }
            // Reads from the app's assets, not from compiled resources; a missing file throws and
            // is caught below, leaving the table unchanged.
            InputStream is = ContextConstantUtils.getActiveContext().getAssets().open(spec);
            String values = LibIOUtils.toString(is, "UTF-8");
            XmlToJson xmlToJson = new XmlToJson.Builder(values).build();
            JSONObject json = xmlToJson.toJson();
            JSONObject jsonObject = json.getJSONObject("resources");
            JSONArray stringArray = jsonObject.getJSONArray("string");
            setStringBean(new StringValuesBean(RESOURCE_MD5, "en", stringArray));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When no table is set, a new empty placeholder tagged with the stored md5 and current
     * language is built on every call and not kept.
     */
    public static StringValuesBean getStringBean() {
        String resourceMd5 = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "resource_md5", null);
        if (null == stringBean) {
            return new StringValuesBean(resourceMd5, getGameLanguageCode(), new JSONArray());
        }
        return stringBean;
    }

    public static void setStringBean(StringValuesBean bean) {
        // Null is ignored so a failed database lookup cannot clear a table already in place.
        if (bean != null) {
            LanguageResourceUtils.stringBean = bean;
        }
    }

    public static String getGameLanguageCode() {
        if (TextUtils.isEmpty(gameLanguageCode)) {
            // Only the first call with an empty code, or the first call after a null or empty code
            // was set, consults RuntimeConstantsUtils.
            gameLanguageCode = RuntimeConstantsUtils.getLanguageCode();
        }
        return gameLanguageCode;
    }

    public static void setGameLanguageCode(String languageCode) {
        // No check; null or empty is accepted and makes the getter refill lazily.
        gameLanguageCode = languageCode;
    }

}
