package org.xx.armory.config.data;

import java.util.Map;

/**
 * The data sources and Redis servers, by name.
 *
 */
public final class DataSection {

    private final Map<String, DataSourceSection> dataSources;
    private final Map<String, RedisSection> redis;

    public DataSection(final Map<String, DataSourceSection> dataSources, final Map<String, RedisSection> redis) {
        // Map.copyOf keeps an unmodifiable copy, so later changes to the given maps do not show
        // here. A null map, key or value throws NullPointerException.
        this.dataSources = Map.copyOf(dataSources);
        this.redis = Map.copyOf(redis);
    }

    /**
     * @return the data source of that name, or {@code null}.
     */
    public DataSourceSection getDataSource(final String name) {
        // The copied map throws NullPointerException on a null key, so null is answered here.
        return name == null ? null : this.dataSources.get(name);
    }

    /**
     * @return the Redis server of that name, or {@code null}.
     */
    public RedisSection getRedis(final String name) {
        return name == null ? null : this.redis.get(name);
    }

}
