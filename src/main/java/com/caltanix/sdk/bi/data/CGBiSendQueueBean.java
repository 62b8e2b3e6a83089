package com.caltanix.sdk.bi.data;

import java.io.Serializable;

/**
 * one queued BI message of CGBiManager, stored with the queue in the app's files
 */
public class CGBiSendQueueBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String timeStamp;
    /**
     * the event json, prefixed by its EventTag or BiSingleEventName name
     */
    public String element;
    public String uid;
}
