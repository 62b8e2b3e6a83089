package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.google.gson.JsonObject;

/**
 * a normal RUM event: a name and its properties, completed with the RUM base fields by CGRum
 */
public class RumTraceNormalEvent {
    private final String eventName;
    private final JsonObject properties;

    public RumTraceNormalEvent(String eventName, JsonObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public void trace() {
        CGRum.getInstance().traceJosnEvent(eventName, properties, CGRumImpl.RumType.RUM_NORMAL);
    }
}
