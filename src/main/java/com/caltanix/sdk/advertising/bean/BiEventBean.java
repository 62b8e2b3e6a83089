/*
 * Immutable holder of one ad impression's revenue fields, set once in the constructor and read
 * back through getters, with no logic of its own.
 */
package com.caltanix.sdk.advertising.bean;

/**
 * The revenue of one ad impression as the BI ad revenue event (ad_revdata) reports it.
 */
public class BiEventBean {
    private final String AdUnit_format;
    private final double publisher_revenue;
    private final String id;
    private final String currency;
    private final String network_name;
    private final String ad_source;

    /**
     * Arguments are stored exactly as given, with no null or range checks; publisher_revenue is a
     * plain double whose unit is whatever the currency field names.
     */
    public BiEventBean(String AdUnit_format, double publisher_revenue, String id, String currency, String network_name, String ad_source) {
        this.AdUnit_format = AdUnit_format;
        this.publisher_revenue = publisher_revenue;
        this.id = id;
        this.currency = currency;
        this.network_name = network_name;
        this.ad_source = ad_source;
    }

    public String getAdUnit_format() {
        return AdUnit_format;
    }

    public double getPublisher_revenue() {
        return publisher_revenue;
    }

    public String getId() {
        return id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getNetwork_name() {
        return network_name;
    }

    public String getAd_source() {
        return ad_source;
    }
}
