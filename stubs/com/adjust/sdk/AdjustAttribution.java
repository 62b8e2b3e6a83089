// Plain stand-in for Adjust's AdjustAttribution (an ad-attribution service, not rebuilt): the attribution of the install.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public Double costAmount;
    public String costCurrency;
    public String fbInstallReferrer;

    @Override
    public String toString() {
        return String.format("tt:%s tn:%s net:%s cam:%s adg:%s cre:%s cl:%s adid:%s ct:%s ca:%s cc:%s fir:%s",
                trackerToken, trackerName, network, campaign, adgroup, creative, clickLabel, adid,
                costType, costAmount, costCurrency, fbInstallReferrer);
    }
}
