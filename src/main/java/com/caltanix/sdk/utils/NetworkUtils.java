/*
 * Lazily builds one process-wide Volley request queue backed by OkHttp with a DNS lookup timeout,
 * and submits requests to it with a fixed retry policy. The first add call runs init, which needs
 * an active Context or the current activity to locate the 1 MB disk cache directory.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.OkHttpStack;
import com.caltanix.sdk.internal.TimeoutDns;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class NetworkUtils implements Proguard {
    private static RequestQueue requestQueue;


    /**
     * Seconds, passed with TimeUnit.SECONDS to TimeoutDns.
     */
    public static final int DNS_TIME_OUT = 10;
    private static OkHttpClient client;

    private static void init() {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
             // If this is also null, getCacheDir throws a NullPointerException out of add and no
             // queue is created.
             context = ContextConstantUtils.getCurrentActivity();
        }
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);

        client = new OkHttpClient.Builder()
                .dns(new TimeoutDns(Dns.SYSTEM, DNS_TIME_OUT, TimeUnit.SECONDS))
                .build();

        OkHttpStack okHttpStack = new OkHttpStack(client);
        BasicNetwork basicNetwork = new BasicNetwork(okHttpStack);

        // The thread count is the processor count plus one, but at least 4: 2 cores give max(3, 4)
        // = 4, and 8 cores give 9.
        int cpuCount = Math.max(Runtime.getRuntime().availableProcessors() + 1, 4);
        LogUtil.terminal(LogUtil.LogType.d,null,"NetworkUtils","cpuCount:" + cpuCount);
            requestQueue = new RequestQueue(cache, basicNetwork,cpuCount);
        requestQueue.start();
    }

    public static void add(Request<?> request) {
        if (requestQueue == null) {
            init();
        }
        // 20 s timeout and 3 retries with the default backoff; this replaces any retry policy the
        // caller already set on the request.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }
}
