/*
 * Carries which server environment, sandbox or production, the SDK runs against. The private
 * constructor and final field make the two factory methods the only way to get one, and the value
 * never changes.
 */
package com.caltanix.sdk;

public class CGSettings {
    public enum EnviromentType {
        Sandbox,
        Production
    }

    private final EnviromentType enviromentType;

    private CGSettings(EnviromentType enviromentType) {
        this.enviromentType = enviromentType;
    }

    public static CGSettings sandboxFactory() {
        return new CGSettings(EnviromentType.Sandbox);
    }

    public static CGSettings productionFactory() {
        return new CGSettings(EnviromentType.Production);
    }

    public EnviromentType getEnviromentType() {
        return enviromentType;
    }

    @Override
    public String toString() {
        return "CGSettings{enviromentType=" + enviromentType + "}";
    }
}
