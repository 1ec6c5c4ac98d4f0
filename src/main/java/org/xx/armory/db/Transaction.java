package org.xx.armory.db;

import java.sql.Connection;

/**
 * A database transaction on its own connection, with auto-commit off.
 *
 */
public interface Transaction extends AutoCloseable {

    /**
     * @return the connection of this transaction.
     */
    Connection getConnection();

    /**
     * Commits what was done so far.
     */
    void commit();

    /**
     * Rolls back what was not committed and releases the connection.
     */
    @Override
    void close();

}
