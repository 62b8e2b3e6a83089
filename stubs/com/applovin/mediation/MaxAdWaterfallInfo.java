// Plain stand-in for AppLovin MAX's MaxAdWaterfallInfo (the MAX ad service, not rebuilt): the stand-in has no waterfalls.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final String name;
    private final String testName;

    public MaxAdWaterfallInfo(String name, String testName) {
        this.name = name;
        this.testName = testName;
    }

    public String getName() {
        return name;
    }

    public String getTestName() {
        return testName;
    }
}
