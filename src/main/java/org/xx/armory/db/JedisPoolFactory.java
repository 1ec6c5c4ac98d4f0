package org.xx.armory.db;

import java.net.URI;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.xx.armory.commons.Validators;

import redis.clients.jedis.JedisPool;

/**
 * Creates pools of Redis connections.
 *
 */
public final class JedisPoolFactory {

    private JedisPoolFactory() {
    }

    /**
     * @param uri     URI of the Redis server, such as {@code redis://localhost:6379}.
     * @param timeout connection and socket timeout, in milliseconds.
     * @return a new pool; the caller closes it.
     */
    public static JedisPool createPool(final String uri, final int timeout) {
        // The URI is trimmed before parsing. URI.create throws IllegalArgumentException on
        // malformed text. The pool uses default pool settings.
        return new JedisPool(new GenericObjectPoolConfig(), URI.create(Validators.notBlank(uri, "uri").trim()), timeout);
    }

}
