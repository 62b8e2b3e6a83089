package com.caltanix.sdk.marketing.reportdata;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;

/**
 * The provider order ids of the recent payments whose report data is still awaited: at most MAX_SIZE,
 * the oldest dropped first; sent to the server as a JSON array.
 */
public class ProviderIdContainer {
    private int MAX_SIZE = 5;
    private final LinkedHashSet<String> providerIds = new LinkedHashSet<>();

    public synchronized void setMAX_SIZE(int maxSize) {
        MAX_SIZE = maxSize;
        trim();
    }

    public synchronized void addProviderId(String providerId) {
        if (providerId == null || providerId.isEmpty()) {
            return;
        }
        providerIds.remove(providerId);
        providerIds.add(providerId);
        trim();
    }

    public synchronized void removeProviderId(String providerId) {
        providerIds.remove(providerId);
    }

    public synchronized int size() {
        return providerIds.size();
    }

    public synchronized void clear() {
        providerIds.clear();
    }

    public synchronized String toJsonArrayString() {
        return new JSONArray(providerIds).toString();
    }

    private void trim() {
        Iterator<String> iterator = providerIds.iterator();
        while (providerIds.size() > MAX_SIZE && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
}
