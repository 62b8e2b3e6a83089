// Plain stand-in for AppLovin's AppLovinSdkConfiguration (the MAX ad service, not rebuilt): what initializeSdk hands back.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
