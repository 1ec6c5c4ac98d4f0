/*
 * Holds a key's algorithm name and its Base64 text exactly as passed in; nothing here decodes the
 * value or checks either field.
 */
package org.xx.armory.config.security;

/**
 * A key: its algorithm and its Base64 value.
 *
 */
public final class KeySection {

    private final String algorithm;
    private final String value;

    public KeySection(final String algorithm, final String value) {
        this.algorithm = algorithm;
        this.value = value;
    }

    public String getAlgorithm() {
        return this.algorithm;
    }

    public String getValue() {
        return this.value;
    }

}
