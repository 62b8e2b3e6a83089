// Plain stand-in for Facebook Audience Network's AdSettings (an ad service, not rebuilt): it keeps the data processing options set.
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];
    private static int dataProcessingCountry;
    private static int dataProcessingState;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }

    public static int getDataProcessingCountry() {
        return dataProcessingCountry;
    }

    public static int getDataProcessingState() {
        return dataProcessingState;
    }
}
