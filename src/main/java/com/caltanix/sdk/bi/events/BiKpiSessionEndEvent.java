/*
 * Core session_end event carrying the session length CGSDKBiSession reports at construction.
 */
package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.bi.CGSDKBiSession;

public class BiKpiSessionEndEvent extends BiBaseEvent {

    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        properties.addProperty("session_length", CGSDKBiSession.getSessionLength());
    }
}
