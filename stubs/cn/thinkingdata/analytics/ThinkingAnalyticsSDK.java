// Plain stand-in for ThinkingData's ThinkingAnalyticsSDK (an analytics service, not rebuilt): it keeps the events (stamped with the time calibrated by calibrateTime) and the user property operations it takes, with the distinct and account ids, so a test can read them; one instance per app id.
package cn.thinkingdata.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ThinkingAnalyticsSDK {

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_END, APP_VIEW_SCREEN, APP_CLICK, APP_CRASH
    }

    public static class TrackedEvent {
        public final String eventName;
        public final JSONObject properties;
        public final Date time;

        TrackedEvent(String eventName, JSONObject properties, Date time) {
            this.eventName = eventName;
            this.properties = properties;
            this.time = time;
        }
    }

    public static class UserOperation {
        public final String type;
        public final JSONObject properties;

        UserOperation(String type, JSONObject properties) {
            this.type = type;
            this.properties = properties;
        }
    }

    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    private static volatile long timeOffset;
    private static volatile long calibratedTime;
    private static volatile boolean trackLogEnabled;

    private final TDConfig config;
    private final List<TrackedEvent> events = new ArrayList<>();
    private final List<UserOperation> userOperations = new ArrayList<>();
    private final List<AutoTrackEventType> autoTrackTypes = new ArrayList<>();
    private JSONObject autoTrackProperties;
    private String distinctId;
    private String accountId;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = instances.get(config.getAppId());
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            instances.put(config.getAppId(), instance);
        }
        return instance;
    }

    /**
     * In this stub, only the flag is stored; the ThinkingData SDK turns on printing of its
     * tracking logs.
     */
    public static void enableTrackLog(boolean enable) {
        trackLogEnabled = enable;
    }

    public static void calibrateTime(long timestamp) {
        calibratedTime = timestamp;
        timeOffset = timestamp - System.currentTimeMillis();
    }

    /** The server time the SDK last calibrated with (0 before any). */
    public static long getCalibratedTime() {
        return calibratedTime;
    }

    public static Date now() {
        return new Date(System.currentTimeMillis() + timeOffset);
    }

    public synchronized void identify(String identity) {
        distinctId = identity;
    }

    public synchronized void login(String loginId) {
        accountId = loginId;
    }

    public synchronized void logout() {
        accountId = null;
    }

    public synchronized void enableAutoTrack(List<AutoTrackEventType> eventTypes, JSONObject properties) {
        autoTrackTypes.clear();
        autoTrackTypes.addAll(eventTypes);
        autoTrackProperties = properties;
    }

    /**
     * In this stub, the event is only kept in memory for getTrackedEvents; the ThinkingData SDK
     * queues it for upload to its server.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        events.add(new TrackedEvent(eventName, properties, now()));
    }

    public synchronized void user_set(JSONObject properties) {
        userOperations.add(new UserOperation("user_set", properties));
    }

    public synchronized void user_setOnce(JSONObject properties) {
        userOperations.add(new UserOperation("user_setOnce", properties));
    }

    public synchronized void user_add(JSONObject properties) {
        userOperations.add(new UserOperation("user_add", properties));
    }

    /**
     * Empty in this stub, so nothing changes; the ThinkingData SDK removes every super property
     * set before.
     */
    public synchronized void clearSuperProperties() {
    }

    public TDConfig getConfig() {
        return config;
    }

    public synchronized List<TrackedEvent> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<UserOperation> getUserOperations() {
        return new ArrayList<>(userOperations);
    }

    public synchronized List<AutoTrackEventType> getAutoTrackTypes() {
        return new ArrayList<>(autoTrackTypes);
    }

    public synchronized JSONObject getAutoTrackProperties() {
        return autoTrackProperties;
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public static boolean isTrackLogEnabled() {
        return trackLogEnabled;
    }
}
