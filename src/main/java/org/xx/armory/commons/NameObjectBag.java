/*
 * Holds string values under non-blank keys in insertion order. Iteration yields the keys only, and
 * getString gives null for an absent key. All accessors are final, so subclasses cannot change how
 * values are stored.
 */
package org.xx.armory.commons;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, iterable over their names.
 *
 */
public class NameObjectBag implements Serializable, Iterable<String> {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<>();

    public final String getString(final String key) {
        return this.values.get(key);
    }

    public final void putString(final String key, final String value) {
        // A blank key is rejected but a null value is stored, so getString cannot tell a null
        // value from an absent key.
        this.values.put(Validators.notBlank(key, "key"), value);
    }

    public final void remove(final String key) {
        this.values.remove(key);
    }

    public final int size() {
        return this.values.size();
    }

    @Override
    public final Iterator<String> iterator() {
        return this.values.keySet().iterator();
    }

}
