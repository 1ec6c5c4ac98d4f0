/*
 * Creates OracleSession objects that all share one transaction manager, with the life-cycle checks
 * inherited from AbstractLifeCycle. The manager is set first, initialize then checks it is
 * present, and newSession may be called only after that. close disposes of the factory.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;

/**
 * {@link SessionFactory} of Oracle sessions.
 *
 */
public final class OracleSessionFactory extends AbstractLifeCycle implements SessionFactory {

    private TransactionManager transactionManager;

    @Override
    public void setTransactionManager(final TransactionManager transactionManager) {
        // The manager cannot be swapped once the factory is initialized.
        assertNotInitialized();
        this.transactionManager = Validators.notNull(transactionManager, "transactionManager");
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this.transactionManager;
    }

    @Override
    public void initialize() throws Exception {
        // Checked before the inherited initialization runs, so a factory without a manager fails
        // here instead of being initialized.
        Validators.notNull(this.transactionManager, "transactionManager");
        super.initialize();
    }

    @Override
    public Session newSession() {
        assertInitialized();
        return new OracleSession(this.transactionManager);
    }

    @Override
    public void close() {
        try {
            // dispose may throw a checked Exception, which close cannot declare, so it is wrapped
            // in IllegalStateException.
            dispose();
        } catch (final Exception ex) {
            throw new IllegalStateException("cannot close session factory", ex);
        }
    }

}
