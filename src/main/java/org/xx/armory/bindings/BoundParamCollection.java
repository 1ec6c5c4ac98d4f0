/*
 * Stores bound parameter values by name in insertion order, so names(), values() and iteration
 * follow the order of the put calls. Putting an existing name again replaces its value but keeps
 * its first position.
 */
package org.xx.armory.bindings;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xx.armory.commons.Validators;

/**
 * Bound parameters in the order of the method's parameters.
 *
 */
public final class BoundParamCollection implements Iterable<BoundParam> {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public void put(final String name, final Object value) {
        this.params.put(Validators.notBlank(name, "name"), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final String name) {
        // The cast is unchecked, so a value of another type fails with ClassCastException only
        // where the caller uses it as T. An unknown name gives null.
        return (T) this.params.get(name);
    }

    public Collection<String> names() {
        return this.params.keySet();
    }

    public Collection<Object> values() {
        return this.params.values();
    }

    public int size() {
        return this.params.size();
    }

    @Override
    public Iterator<BoundParam> iterator() {
        // Each iteration creates new BoundParam objects from the current entries, so changing one
        // has no effect on the map.
        return this.params.entrySet().stream().map(e -> new BoundParam(e.getKey(), e.getValue())).iterator();
    }

}
