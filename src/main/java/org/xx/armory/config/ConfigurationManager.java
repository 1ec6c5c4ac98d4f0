package org.xx.armory.config;

import org.xx.armory.commons.Validators;

/**
 * Holds the configuration of the application, read once from the registered provider.
 *
 */
public final class ConfigurationManager {

    private static ConfigurationProvider provider = null;
    private static Configuration configuration = null;

    private ConfigurationManager() {
    }

    /**
     * Registers the provider of the configuration; it replaces the one registered before.
     *
     * @param provider the provider.
     */
    public static synchronized void register(final ConfigurationProvider provider) {
        ConfigurationManager.provider = Validators.notNull(provider, "provider");
        // Clearing the cache makes the next getConfiguration load from the new provider.
        ConfigurationManager.configuration = null;
    }

    /**
     * @return the configuration.
     * @throws ConfigurationException no provider is registered, or it cannot read the configuration.
     */
    public static synchronized Configuration getConfiguration() {
        // Loaded once, on first use; later calls return the same object until register is called
        // again.
        if (configuration == null) {
            if (provider == null) {
                throw new ConfigurationException("no configuration provider registered");
            }
            // If load throws, nothing is cached, and the next call tries again.
            configuration = provider.load();
        }
        return configuration;
    }

}
