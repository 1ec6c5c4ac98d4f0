package org.xx.armory.db;

/**
 * Opens {@link Session}s that run on the transactions of a {@link TransactionManager}.
 *
 */
public interface SessionFactory extends AutoCloseable {

    /**
     * OracleSessionFactory accepts this only before initialize, and initialize fails without it.
     */
    void setTransactionManager(final TransactionManager transactionManager);

    TransactionManager getTransactionManager();

    /**
     * Makes this factory ready to open sessions.
     *
     * @throws Exception initialization error.
     */
    void initialize() throws Exception;

    /**
     * @return a new session on the current transaction.
     */
    Session newSession();

    @Override
    void close();

}
