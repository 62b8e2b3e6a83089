// Plain stand-in for Adjust's AdjustAdRevenue (an ad-attribution service, not rebuilt): an ad revenue of a source with its amount, network, unit, placement and callback parameters.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdjustAdRevenue {
    private final String source;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();
    private Double revenue;
    private String currency;
    private String adRevenueNetwork;
    private String adRevenueUnit;
    private String adRevenuePlacement;
    JSONObject payload;

    public AdjustAdRevenue(String source) {
        this.source = source;
    }

    public void setRevenue(Double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setAdRevenueNetwork(String adRevenueNetwork) {
        this.adRevenueNetwork = adRevenueNetwork;
    }

    public void setAdRevenueUnit(String adRevenueUnit) {
        this.adRevenueUnit = adRevenueUnit;
    }

    public void setAdRevenuePlacement(String adRevenuePlacement) {
        this.adRevenuePlacement = adRevenuePlacement;
    }

    public void addCallbackParameter(String key, String value) {
        // Only null keys or values are dropped here; the real SDK also drops empty ones.
        if (key != null && value != null) {
            callbackParameters.put(key, value);
        }
    }

    public String getSource() {
        return source;
    }

    public Double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAdRevenueNetwork() {
        return adRevenueNetwork;
    }

    public String getAdRevenueUnit() {
        return adRevenueUnit;
    }

    public String getAdRevenuePlacement() {
        return adRevenuePlacement;
    }

    public Map<String, String> getCallbackParameters() {
        return callbackParameters;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
