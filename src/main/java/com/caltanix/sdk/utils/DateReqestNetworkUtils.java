package com.caltanix.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;
import com.caltanix.sdk.internal.OkHttpStack;
import com.caltanix.sdk.internal.TimeoutDns;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * request queue of the data reports (BI, RUM), apart from the SDK's business requests:
 * one network thread, so the reports leave in the order they are added, and nothing cached
 */
public class DateReqestNetworkUtils {
    private static RequestQueue requestQueue;

    private static void init() {
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(new TimeoutDns(Dns.SYSTEM, NetworkUtils.DNS_TIME_OUT, TimeUnit.SECONDS))
                .build();
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new OkHttpStack(client)), 1);
        requestQueue.start();
    }

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            init();
        }
        requestQueue.add(request);
    }
}
