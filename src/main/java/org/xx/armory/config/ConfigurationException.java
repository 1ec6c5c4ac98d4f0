package org.xx.armory.config;

/**
 * The configuration is missing, malformed or lacks a named item.
 *
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so ConfigurationProvider.load can throw it without declaring it.
     */
    public ConfigurationException(final String message) {
        super(message);
    }

    public ConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
