package org.xx.armory.config;

/**
 * Reads the {@link Configuration}.
 *
 */
public interface ConfigurationProvider {

    /**
     * @return the configuration.
     * @throws ConfigurationException the configuration cannot be read.
     */
    Configuration load();

}
