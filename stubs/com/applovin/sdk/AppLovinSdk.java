// Plain stand-in for AppLovin's AppLovinSdk (the MAX ad service, not rebuilt): initializes at once, keeps its settings; tests mark ad units whose loads fail.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AppLovinSdk {
    public static final String VERSION = "standin-1.0";

    private static AppLovinSdk instance;
    private static final Set<String> failingAdUnits = new HashSet<>();

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private String mediationProvider;
    private String userIdentifier;
    private boolean mediationDebuggerShown;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /**
     * The listener gets an empty configuration on the next main-looper pass, with no network setup
     * as the real SDK does.
     */
    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        getInstance(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration());
                }
            }
        });
    }

    public static synchronized void markAdUnitFailing(String adUnitId, boolean failing) {
        if (failing) {
            failingAdUnits.add(adUnitId);
        } else {
            failingAdUnits.remove(adUnitId);
        }
    }

    public static synchronized boolean isAdUnitFailing(String adUnitId) {
        return failingAdUnits.contains(adUnitId);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * Only a flag is set and a log line written, whereas the real SDK opens the debugger screen.
     */
    public void showMediationDebugger() {
        mediationDebuggerShown = true;
        Log.d("AppLovinSdk", "mediation debugger shown");
    }

    public boolean isMediationDebuggerShown() {
        return mediationDebuggerShown;
    }
}
