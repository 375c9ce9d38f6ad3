// Stand-in for the host server's tunable constants: only the constants this library uses.
package org.talleto.common;

/**
 * Each constant has a default, overridable by a system property named after the constant.
 */
public enum ConstantValues {
    enableReplicatorUse("false"),
    artifactoryLocalPortForReplicator("8081"),
    supportBundleRetrievalTokenExpiryMinutes("30"),
    releaseBundleDistributeStreamingIntervalSecs("5"),
    gitRepositoriesWorkers("4");

    private final String defaultValue;

    ConstantValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getString() {
        String value = System.getProperty(name());
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    public int getInt() {
        return Integer.parseInt(getString());
    }

    public long getLong() {
        return Long.parseLong(getString());
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(getString());
    }
}
