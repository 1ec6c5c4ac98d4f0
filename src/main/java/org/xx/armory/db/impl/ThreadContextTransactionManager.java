/*
 * Hands each thread its own transaction, kept in a ThreadLocal. The first current call on a thread
 * takes a connection from the data source and turns auto-commit off; later calls return the same
 * transaction. Closing that transaction removes it from the ThreadLocal, rolls back uncommitted
 * work and closes the connection, so the next current call opens a fresh one. The data source must
 * be set before the first current call on any thread.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionManager;

/**
 * {@link TransactionManager} that keeps one transaction per thread.
 *
 */
public final class ThreadContextTransactionManager implements TransactionManager {

    /**
     * Not static, so each manager instance keeps its own set of per-thread transactions.
     */
    private final ThreadLocal<Transaction> transactions = new ThreadLocal<>();
    private DataSource dataSource;

    @Override
    public void setDataSource(final DataSource dataSource) {
        this.dataSource = Validators.notNull(dataSource, "dataSource");
    }

    @Override
    public DataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public Transaction current() {
        Transaction transaction = this.transactions.get();
        if (transaction == null) {
            Validators.notNull(this.dataSource, "dataSource");
            try {
                final Connection connection = this.dataSource.getConnection();
                // With auto-commit off, statements stay uncommitted until commit, and close rolls
                // back whatever is left.
                connection.setAutoCommit(false);
                transaction = new ThreadTransaction(connection);
            } catch (final SQLException ex) {
                throw new IllegalStateException("cannot open transaction", ex);
            }
            // Stored only after the connection is set up, so a failure leaves no entry and the
            // next call tries again.
            this.transactions.set(transaction);
        }
        return transaction;
    }

    private final class ThreadTransaction implements Transaction {

        private final Connection connection;

        private ThreadTransaction(final Connection connection) {
            this.connection = connection;
        }

        @Override
        public Connection getConnection() {
            return this.connection;
        }

        @Override
        public void commit() {
            try {
                this.connection.commit();
            } catch (final SQLException ex) {
                throw new IllegalStateException("cannot commit transaction", ex);
            }
        }

        @Override
        public void close() {
            // Removed first, so the thread gets a new transaction next time even if the rollback
            // or the close throws. remove acts on the calling thread only, so close must run on
            // the thread that opened the transaction.
            transactions.remove();
            // try-with-resources closes the connection after the rollback, and also when the
            // rollback throws.
            try (Connection c = this.connection) {
                c.rollback();
            } catch (final SQLException ex) {
                throw new IllegalStateException("cannot close transaction", ex);
            }
        }

    }

}
