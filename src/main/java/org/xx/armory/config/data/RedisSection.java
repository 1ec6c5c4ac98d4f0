package org.xx.armory.config.data;

/**
 * A Redis server.
 *
 */
public final class RedisSection {

    private final String uri;
    private final int timeout;

    /**
     * Neither value is checked. A zero or negative timeout is kept as given.
     */
    public RedisSection(final String uri, final int timeout) {
        this.uri = uri;
        this.timeout = timeout;
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * @return the connection and socket timeout, in milliseconds.
     */
    public int getTimeout() {
        return this.timeout;
    }

}
