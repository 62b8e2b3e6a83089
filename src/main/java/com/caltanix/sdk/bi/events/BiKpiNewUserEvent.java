/*
 * Core BI event named new_user, adding no properties of its own.
 */
package com.caltanix.sdk.bi.events;

public class BiKpiNewUserEvent extends BiBaseEvent {

    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
