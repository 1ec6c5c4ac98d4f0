/*
 * Bundles the authentication settings with a map of named keys; the map is copied when the section
 * is built, so later changes to the caller's map are not seen.
 */
package org.xx.armory.config.security;

import java.util.Map;

/**
 * Authentication settings and keys.
 *
 */
public final class SecuritySection {

    private final AuthenticationSection authentication;
    private final Map<String, KeySection> keys;

    public SecuritySection(final AuthenticationSection authentication, final Map<String, KeySection> keys) {
        this.authentication = authentication;
        // Map.copyOf throws NullPointerException for a null map or for any null key or value.
        this.keys = Map.copyOf(keys);
    }

    public AuthenticationSection getAuthentication() {
        return this.authentication;
    }

    /**
     * @return the key of that name, or {@code null}.
     */
    public KeySection getKey(final String name) {
        // A null name is answered with null before the lookup, since the map built by Map.copyOf
        // throws on get(null).
        return name == null ? null : this.keys.get(name);
    }

}
