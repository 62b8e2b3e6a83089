package com.caltanix.sdk.bi.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * an event named by the game (or the SDK), its properties added to the base properties
 */
public class BiCustomEvent extends BiBaseEvent {

    public BiCustomEvent(String eventName, JsonObject customProperties) {
        this(eventName, EventTag.Custom, customProperties);
    }

    public BiCustomEvent(String eventName, EventTag eventTag, JsonObject customProperties) {
        super(eventName, eventTag);
        for (Map.Entry<String, JsonElement> entry : customProperties.entrySet()) {
            properties.add(entry.getKey(), entry.getValue());
        }
    }
}
