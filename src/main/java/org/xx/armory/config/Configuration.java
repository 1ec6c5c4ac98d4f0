/*
 * Holds the four parts of the application configuration: the logging level and the service, data
 * and security sections. It only stores and returns the references it is given.
 * XmlFileConfigurationProvider supplies INFO when the file sets no logging level.
 */
package org.xx.armory.config;

import org.xx.armory.config.data.DataSection;
import org.xx.armory.config.security.SecuritySection;

/**
 * The configuration of the application, as conf/armory.xml holds it.
 *
 */
public final class Configuration {

    private final String loggingLevel;
    private final ServiceSection service;
    private final DataSection data;
    private final SecuritySection security;

    /**
     * No argument is checked, so null sections pass through unchanged.
     */
    public Configuration(final String loggingLevel, final ServiceSection service, final DataSection data,
                         final SecuritySection security) {
        this.loggingLevel = loggingLevel;
        this.service = service;
        this.data = data;
        this.security = security;
    }

    /**
     * @return the root level of logging.
     */
    public String getLoggingLevel() {
        return this.loggingLevel;
    }

    public ServiceSection getService() {
        return this.service;
    }

    public DataSection getData() {
        return this.data;
    }

    public SecuritySection getSecurity() {
        return this.security;
    }

}
