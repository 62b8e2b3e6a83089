package com.caltanix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives connectivity changes and the SDK's own re-check broadcast, and lets CGSdk check the network again.
 */
public class NetWorkCallBackImp extends BroadcastReceiver {
    public static final String ACTION_NETWORK_CHECK = "com.caltanix.sdk.ACTION_NETWORK_CHECK";

    @Override
    public void onReceive(Context context, Intent intent) {
        CGSdk.handleNetworkChange(context);
    }
}
