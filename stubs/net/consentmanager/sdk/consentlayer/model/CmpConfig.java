// Plain stand-in for consentmanager's CmpConfig (a consent service, not rebuilt): the code id and settings the layer is opened with.
package net.consentmanager.sdk.consentlayer.model;

public class CmpConfig {
    public static final CmpConfig INSTANCE = new CmpConfig();

    private String id;
    private String appName;
    private String domain;
    private String language;
    private boolean debugMode;

    private CmpConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public String toString() {
        return "CmpConfig{id='" + id + "', appName='" + appName + "', domain='" + domain + "', language='" + language
                + "', debugMode=" + debugMode + "}";
    }
}
