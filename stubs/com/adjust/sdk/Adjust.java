// Plain stand-in for Adjust's Adjust (an ad-attribution service, not rebuilt): it keeps the events, ad revenues, third-party sharing settings and opened deep links it takes, so a test can read them; the install is attributed to the config's default tracker (read as Adjust's "network::campaign::adgroup::creative" tracker name) or else organic, and the adid is made from the app token and package. Listeners are called on the main thread; in offline mode events wait until it ends.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Adjust {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static final List<AdjustEvent> pendingEvents = new ArrayList<>();
    private static final List<AdjustAdRevenue> adRevenues = new ArrayList<>();
    private static final List<AdjustThirdPartySharing> thirdPartySharings = new ArrayList<>();
    private static final List<Uri> openedUrls = new ArrayList<>();
    private static AdjustConfig config;
    private static AdjustAttribution attribution;
    private static String adid;
    private static String pushToken;
    private static boolean offline;

    public static String getSdkVersion() {
        return "android4.38.0";
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (TextUtils.isEmpty(adjustConfig.appToken)) {
            final AdjustSessionFailure failure = new AdjustSessionFailure(response("Missing App Token"));
            if (adjustConfig.sessionFailedListener != null) {
                mainHandler.post(() -> adjustConfig.sessionFailedListener.onFinishedSessionTrackingFailed(failure));
            }
            return;
        }
        String packageName = adjustConfig.context == null ? "" : adjustConfig.context.getPackageName();
        // The adid is derived here from the package name and app token, so it is fixed for an app;
        // the real SDK gets the adid from Adjust's servers.
        adid = UUID.nameUUIDFromBytes((packageName + ":" + adjustConfig.appToken).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        attribution = attributionOf(adjustConfig.defaultTracker, adid);
        final AdjustAttribution current = attribution;
        final AdjustSessionSuccess success = new AdjustSessionSuccess(response("Session tracked"));
        mainHandler.post(() -> {
            if (adjustConfig.sessionSucceededListener != null) {
                adjustConfig.sessionSucceededListener.onFinishedSessionTrackingSucceeded(success);
            }
            if (adjustConfig.attributionChangedListener != null) {
                adjustConfig.attributionChangedListener.onAttributionChanged(current);
            }
        });
    }

    private static AdjustAttribution attributionOf(String tracker, String adid) {
        AdjustAttribution result = new AdjustAttribution();
        result.adid = adid;
        if (TextUtils.isEmpty(tracker)) {
            result.trackerToken = "organic";
            result.trackerName = "Organic";
            result.network = "Organic";
            return result;
        }
        String[] parts = tracker.split("::", -1);
        result.trackerToken = tracker;
        result.trackerName = tracker;
        result.network = parts[0];
        result.campaign = parts.length > 1 ? parts[1] : null;
        result.adgroup = parts.length > 2 ? parts[2] : null;
        result.creative = parts.length > 3 ? parts[3] : null;
        return result;
    }

    private static JSONObject response(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("adid", adid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static synchronized AdjustAttribution getAttribution() {
        return attribution;
    }

    public static synchronized String getAdid() {
        return adid;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null || event == null) {
            return;
        }
        if (offline) {
            pendingEvents.add(event);
            return;
        }
        send(event);
    }

    private static void send(final AdjustEvent event) {
        final AdjustConfig current = config;
        if (TextUtils.isEmpty(event.getEventToken())) {
            final AdjustEventFailure failure = new AdjustEventFailure(response("Missing Event Token"));
            if (current.eventFailedListener != null) {
                mainHandler.post(() -> current.eventFailedListener.onFinishedEventTrackingFailed(failure));
            }
            return;
        }
        trackedEvents.add(event);
        JSONObject json = response("Event tracked");
        try {
            json.put("event_token", event.getEventToken());
            json.put("callback_params", new JSONObject(event.getCallbackParameters()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final AdjustEventSuccess success = new AdjustEventSuccess(json);
        if (current.eventSucceededListener != null) {
            mainHandler.post(() -> current.eventSucceededListener.onFinishedEventTrackingSucceeded(success));
        }
    }

    public static synchronized void setOfflineMode(boolean enabled) {
        offline = enabled;
        if (!enabled && config != null) {
            for (AdjustEvent event : pendingEvents) {
                send(event);
            }
            pendingEvents.clear();
        }
    }

    /**
     * Only kept in a list for tests; the real SDK sends ad revenue to Adjust's servers.
     */
    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        if (config != null && adRevenue != null) {
            adRevenues.add(adRevenue);
        }
    }

    public static synchronized void trackAdRevenue(String source, JSONObject payload) {
        if (config != null && source != null) {
            AdjustAdRevenue adRevenue = new AdjustAdRevenue(source);
            adRevenue.payload = payload;
            adRevenues.add(adRevenue);
        }
    }

    public static synchronized void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        if (sharing != null) {
            thirdPartySharings.add(sharing);
        }
    }

    /**
     * The token is only kept and the context is ignored; the real SDK sends the push token to
     * Adjust's servers.
     */
    public static synchronized void setPushToken(String token, Context context) {
        pushToken = token;
    }

    /**
     * Only records the link and ignores the context; the real SDK sends the deep link to Adjust
     * for reattribution.
     */
    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        if (url != null) {
            openedUrls.add(url);
        }
    }

    /**
     * Does nothing here; in the real SDK this call marks the app as in the foreground for session
     * tracking.
     */
    public static void onResume() {
    }

    /**
     * Does nothing here; in the real SDK this call marks the app as in the background and ends the
     * session's foreground time.
     */
    public static void onPause() {
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public static synchronized List<AdjustAdRevenue> getTrackedAdRevenues() {
        return new ArrayList<>(adRevenues);
    }

    public static synchronized List<AdjustThirdPartySharing> getThirdPartySharings() {
        return new ArrayList<>(thirdPartySharings);
    }

    public static synchronized List<Uri> getOpenedUrls() {
        return new ArrayList<>(openedUrls);
    }

    public static synchronized String getPushToken() {
        return pushToken;
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }
}
