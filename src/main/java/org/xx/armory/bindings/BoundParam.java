/*
 * Pairs a parameter name with its value in an immutable holder; the iterator of
 * BoundParamCollection creates one for each stored entry.
 */
package org.xx.armory.bindings;

/**
 * A parameter bound to its value.
 *
 */
public final class BoundParam {

    private final String name;
    private final Object value;

    public BoundParam(final String name, final Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

}
