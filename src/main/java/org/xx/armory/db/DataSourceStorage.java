package org.xx.armory.db;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationException;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.data.DataSourceSection;

/**
 * Creates the data sources named in the configuration.
 *
 */
public final class DataSourceStorage {

    private DataSourceStorage() {
    }

    /**
     * @param name name of the data source.
     * @return a new connection pool on that data source; the caller closes it.
     * @throws ConfigurationException no data source of that name.
     */
    public static DataSource getDataSource(final String name) {
        Validators.notBlank(name, "name");
        // The name is trimmed only for the lookup, so " main " finds "main". The error message
        // shows the name as given.
        final DataSourceSection section = ConfigurationManager.getConfiguration().getData().getDataSource(name.trim());
        if (section == null) {
            throw new ConfigurationException("cannot find data source: " + name);
        }
        final HikariConfig config = new HikariConfig();
        config.setJdbcUrl(section.getUrl());
        config.setUsername(section.getUser());
        config.setPassword(section.getPassword());
        // Every call builds a separate pool, so two calls with the same name give two pools to
        // close.
        return new HikariDataSource(config);
    }

}
