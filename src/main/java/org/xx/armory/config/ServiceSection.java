/*
 * Holds the service port and the decorators of the service section, outermost first.
 */
package org.xx.armory.config;

import java.util.List;

/**
 * The service: its port and its decorators, outermost first.
 *
 */
public final class ServiceSection {

    private final int port;
    private final List<DecoratorSection> decorators;

    public ServiceSection(final int port, final List<DecoratorSection> decorators) {
        this.port = port;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element, so callers of getDecorators cannot change it.
        this.decorators = List.copyOf(decorators);
    }

    public int getPort() {
        return this.port;
    }

    public List<DecoratorSection> getDecorators() {
        return this.decorators;
    }

}
