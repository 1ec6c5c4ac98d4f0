/*
 * Describes one decorator element: its class name, an optional factory method name and its
 * property values by name, in the order they were read.
 */
package org.xx.armory.config;

import java.util.Map;

/**
 * A decorator: its class, its factory method and its properties.
 *
 */
public final class DecoratorSection {

    private final String className;
    private final String factoryName;
    private final Map<String, String> properties;

    public DecoratorSection(final String className, final String factoryName, final Map<String, String> properties) {
        this.className = className;
        this.factoryName = factoryName;
        this.properties = properties;
    }

    public String getClassName() {
        return this.className;
    }

    public String getFactoryName() {
        return this.factoryName;
    }

    /**
     * The map is returned as given, without a copy, so changes to the caller's map show through.
     */
    public Map<String, String> properties() {
        return this.properties;
    }

}
