/*
 * Holds the SDK's environment and backend endpoints in static state shared across the process.
 * update() copies the environment from CGSettings, and the getters build urls from it: endpoints
 * with the env placeholder get a suffix chosen by the production flag, CDN host lists end in the
 * environment's json file, and the resource url embeds the environment string. Setters let the
 * config replace endpoints at runtime, and routeUrl and routeAddress redirect traffic to an
 * override server once setEndpointOverride has been called.
 */
package com.caltanix.sdk.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGSettings;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.biproxy.BIDataInfo;

import java.net.InetSocketAddress;
import java.util.Locale;

/**
 * The SDK's runtime constants: the environment and the backend endpoints.
 * "${env}" in an endpoint stands for the environment: "-prod" in production, "-sandbox" otherwise.
 */
public class RuntimeConstantsUtils {
    private static final String ENV_PLACEHOLDER = "${env}";
    /** Compared by reference in ConfigUtils: the config_set of this version comes encrypted with the game key. */
    private static final String CONFIG_VERSION = "4.0";

    private static final String CONFIG_ENDPOINT = "https://fpcs${env}.caltanix.com/config";
    private static final String CDN_URL = "https://sdk-cdn.caltanix.com/fpcs/";
    private static final String CDN_BACKUP_URL = "https://sdk-cdn-backup.caltanix.com/fpcs/";
    private static final String CHINA_CDN_URL = "https://sdk-cdn.campfiregames.cn/fpcs/";
    private static final String CHINA_CDN_BACKUP_URL = "https://sdk-cdn-backup.campfiregames.cn/fpcs/";
    private static final String RESOURCE_CDN_URL = "https://sdk-cdn.caltanix.com/resource/";
    private static final String CHINA_RESOURCE_CDN_URL = "https://sdk-cdn.campfiregames.cn/resource/";
    private static final String PASSPORT_DOMAIN = "https://passport.caltanix.com";
    private static final String CHINA_PASSPORT_DOMAIN = "https://passport.campfiregames.cn";

    public static final String chinaPassportVersion = "3";

    /**
     * Until update() runs, the environment is "sandbox" and production is false, so every getter
     * starts in sandbox.
     */
    private static String environment = "sandbox";
    private static boolean production;
    private static boolean useBackup;

    /**
     * Keeps the env placeholder, which is filled in only when the value is read through
     * getConfigEndpoint.
     */
    private static String configEndpoint = CONFIG_ENDPOINT;
    /**
     * Null until set, and in that case getConfigEndpointBackup also returns null.
     */
    private static String configEndpointBackup;
    private static String passportClientEndpoint = PASSPORT_DOMAIN + "/client_api.php?ver=3";
    private static String cmpConfigPath;
    private static BIDataInfo biDataInfo;
    private static Uri endpointOverride;

    public static void update(CGSettings settings) {
        CGSettings.EnviromentType type = settings.getEnviromentType();
        setProduction(type == CGSettings.EnviromentType.Production);
        // The environment is the enum name in lower case, so Production becomes "production",
        // which is the string getConfigEndpoint compares against.
        setEnvironment(type.name().toLowerCase(Locale.getDefault()));
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setEnvironment(String environment) {
        RuntimeConstantsUtils.environment = environment;
    }

    public static boolean isProduction() {
        return production;
    }

    public static void setProduction(boolean production) {
        RuntimeConstantsUtils.production = production;
    }

    public static String getPlatform() {
        return ContextConstantUtils.PLATFORM;
    }

    public static String getConfigVersion() {
        return CONFIG_VERSION;
    }

    public static String getLanguageCode() {
        return SystemUtil.getLanguageCode();
    }

    public static String getConfigEndpoint(String environment) {
        // The suffix depends on the environment argument, not on the stored production flag:
        // passing "production" inserts "-prod", and any other string inserts "-sandbox".
        return withEnv(configEndpoint, "production".equals(environment));
    }

    public static void setConfigEndpoint(String configEndpoint) {
        RuntimeConstantsUtils.configEndpoint = configEndpoint;
    }

    public static String getConfigEndpointBackup() {
        // Unlike getConfigEndpoint, this uses the production flag set by update() or
        // setProduction().
        return configEndpointBackup == null ? null : withEnv(configEndpointBackup, production);
    }

    public static void setConfigEndpointBackup(String configEndpointBackup) {
        RuntimeConstantsUtils.configEndpointBackup = configEndpointBackup;
    }

    public static boolean isUseBackup() {
        return useBackup;
    }

    public static void setUseBackup(boolean useBackup) {
        RuntimeConstantsUtils.useBackup = useBackup;
    }

    /** The CDN file that lists the config server hosts. */
    public static String getCdnUrl(boolean isProduction) {
        // Picks the file by flag, so true gives the base url followed by "production.json".
        return CDN_URL + envName(isProduction) + ".json";
    }

    public static String getCdnbackUpUrl(boolean isProduction) {
        return CDN_BACKUP_URL + envName(isProduction) + ".json";
    }

    public static String getChinaCDNUrl(boolean isProduction) {
        return CHINA_CDN_URL + envName(isProduction) + ".json";
    }

    public static String getChinaCDNBackup(boolean isProduction) {
        return CHINA_CDN_BACKUP_URL + envName(isProduction) + ".json";
    }

    public static String getResourceCdnUrl() {
        return ContextConstantUtils.IS_CHINA ? CHINA_RESOURCE_CDN_URL : RESOURCE_CDN_URL;
    }

    /** The SDK's strings for a language, laid out like the res/values-xx/fp__strings.xml of the assets. */
    public static String getResourceEndpoint(String md5, String language) {
        // Uses the stored environment string rather than the flag: environment "sandbox", md5
        // "abc" and language "fr" give the resource CDN base followed by
        // "sandbox/abc/res/values-fr/fp__strings.xml".
        return String.format("%s%s/%s/res/values-%s/fp__strings.xml", getResourceCdnUrl(), environment, md5, language);
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static void setPassportClientEndpoint(String passportClientEndpoint) {
        RuntimeConstantsUtils.passportClientEndpoint = passportClientEndpoint;
    }

    public static String getPassportServerEndpoint() {
        return PASSPORT_DOMAIN + "/server_api.php";
    }

    public static String getChinaPassportClientEndpoint() {
        // The version parameter comes from chinaPassportVersion, while the other passport client
        // endpoint keeps its own value, which setPassportClientEndpoint may replace.
        return CHINA_PASSPORT_DOMAIN + "/client_api.php?ver=" + chinaPassportVersion;
    }

    public static String getChinaPassportServerEndpoint() {
        return CHINA_PASSPORT_DOMAIN + "/server_api.php";
    }

    public static String getCmpConfigPath() {
        return cmpConfigPath;
    }

    public static void setCmpConfigPath(String cmpConfigPath) {
        RuntimeConstantsUtils.cmpConfigPath = cmpConfigPath;
    }

    public static void setBiDataInfo(BIDataInfo biDataInfo) {
        RuntimeConstantsUtils.biDataInfo = biDataInfo;
    }

    /**
     * The app's meta-data "dd_sdk_endpoint_override" (e.g. http://127.0.0.1:8080): every request of the SDK and its
     * connectivity checks go to that one server in place of the hosts above, as to a test backend.
     */
    public static void setEndpointOverride(String endpoint) {
        // An empty or null value clears the override; Uri.parse does not validate, so a malformed
        // value is kept and used as it is.
        endpointOverride = TextUtils.isEmpty(endpoint) ? null : Uri.parse(endpoint);
    }

    /** The url a request is sent to: the same url on the override server when one is set. */
    public static String routeUrl(String url) {
        if (endpointOverride == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        // Only the scheme and the authority (host, port and any user info) are swapped; the path,
        // query and fragment of the original url are kept.
        return uri.buildUpon().scheme(endpointOverride.getScheme()).encodedAuthority(endpointOverride.getEncodedAuthority()).build().toString();
    }

    /** The address a connectivity check connects to: the override server when one is set. */
    public static InetSocketAddress routeAddress(String host, int port) {
        if (endpointOverride == null) {
            return new InetSocketAddress(host, port);
        }
        // The given host and port are ignored here, and the override must name a port, because
        // Uri.getPort() returns -1 without one and InetSocketAddress rejects a port outside 0 to
        // 65535.
        return new InetSocketAddress(endpointOverride.getHost(), endpointOverride.getPort());
    }

    private static String envName(boolean isProduction) {
        return isProduction ? "production" : "sandbox";
    }

    private static String withEnv(String url, boolean isProduction) {
        // Replaces every occurrence of the placeholder; a url without it comes back unchanged.
        return url.replace(ENV_PLACEHOLDER, isProduction ? "-prod" : "-sandbox");
    }
}
