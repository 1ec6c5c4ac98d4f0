package org.xx.armory.db;

import javax.sql.DataSource;

/**
 * Hands out transactions on a data source.
 *
 */
public interface TransactionManager {

    /**
     * This must be set before the first call to current, which uses it to open connections.
     */
    void setDataSource(final DataSource dataSource);

    DataSource getDataSource();

    /**
     * @return the transaction of the calling thread, opened on first use and again after it is
     * closed.
     */
    Transaction current();

}
