/*
 * Core session_start BI event, adding no properties of its own.
 */
package com.caltanix.sdk.bi.events;

public class BiKpiSessionStartEvent extends BiBaseEvent {

    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
