/*
 * Replaces whatever log4j2 setup is active with one built in code: a single console appender on
 * standard output with a fixed timestamped pattern, attached to the root logger at the level named
 * in the Configuration. newInstance rejects a null configuration, and configure rebuilds and
 * reapplies the whole setup each time it is called.
 */
package org.xx.armory.log4j2;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.Configuration;

/**
 * Sets up log4j2 in code: a console appender, with the root level of the configuration.
 *
 */
public final class Log4j2Configurator {

    private static final String APPENDER_NAME = "console";
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %logger{36} %marker - %msg%n";

    private final Configuration configuration;

    private Log4j2Configurator(final Configuration configuration) {
        this.configuration = configuration;
    }

    public static Log4j2Configurator newInstance(final Configuration configuration) {
        return new Log4j2Configurator(Validators.notNull(configuration, "configuration"));
    }

    /**
     * Replaces the current log4j2 configuration.
     */
    public void configure() {
        // Level.toLevel falls back to INFO when the configured name is null or unknown, so a typo
        // such as "DEBG" logs at INFO instead of failing.
        final Level level = Level.toLevel(this.configuration.getLoggingLevel(), Level.INFO);
        final ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.add(builder.newAppender(APPENDER_NAME, "Console")
            .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
            .add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
        // The root logger finds the appender by APPENDER_NAME, so both must use the same name.
        builder.add(builder.newRootLogger(level).add(builder.newAppenderRef(APPENDER_NAME)));
        Configurator.reconfigure(builder.build());
    }

}
