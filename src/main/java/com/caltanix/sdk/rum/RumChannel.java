package com.caltanix.sdk.rum;

import com.caltanix.sdk.rumproxy.CGRumImpl;

/**
 * The RUM channel an event action is sent on: its event name and the RUM type its queue entry carries.
 */
public enum RumChannel {
    Payment("payment_log", CGRumImpl.RumType.RUM_PAYMENT);

    final String eventName;
    final CGRumImpl.RumType rumType;

    RumChannel(String eventName, CGRumImpl.RumType rumType) {
        this.eventName = eventName;
        this.rumType = rumType;
    }
}
