/*
 * Wraps a service call in a database transaction when the target object is a DbContext. initialize
 * opens the named data source and creates one transaction manager over it. before builds a
 * SessionFactory from the subclass, binds it to that manager, hands it to the target and stores it
 * in the ServiceContext. done commits only when that factory is present, and always closes both
 * the factory and the current transaction, so a call that throws skips the commit and only reaches
 * the close.
 */
package org.xx.armory.rpc.decorators;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * Abstract {@link Decorator} with <code>SessionFactory</code> and <code>DbContext</code> created.
 *
 */
public abstract class AbstractTransactionDecorator extends AbstractDecorator implements Decorator {

    /**
     * before leaves the per-call SessionFactory in the ServiceContext under this key, and done and
     * always use its presence to tell whether this call opened a transaction.
     */
    private static final String SESSION_FACTORY_KEY = "__sessionFactory__";

    private final Logger logger = LoggerFactory.getLogger(AbstractTransactionDecorator.class);
    private DataSource dataSource;
    private TransactionManager transactionManager;
    private String dataSourceName;

    public final String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * initialize reads this name, so it must be set before then. Blank names are rejected and the
     * value is trimmed.
     */
    public final void setDataSourceName(final String dataSourceName) {
        this.dataSourceName = Validators.notBlank(dataSourceName, "dataSourceName").trim();
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        dataSource = DataSourceStorage.getDataSource(dataSourceName);
        transactionManager = new ThreadContextTransactionManager();
        transactionManager.setDataSource(dataSource);
    }

    @Override
    public void dispose() throws Exception {
        // The transaction manager is closed before the data source it uses.
        if (transactionManager instanceof AutoCloseable) {
            try {
                ((AutoCloseable) transactionManager).close();
            } catch (Exception ex) {
                logger.warn("cannot close transaction manager", ex);
            }
        }
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            } catch (Exception ex) {
                logger.warn("cannot close data source", ex);
            }
        }
        super.dispose();
    }

    @Override
    protected void before(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext) throws Exception {
        // Only DbContext targets get a factory; for any other target nothing is stored, so done
        // and always do nothing.
        if (invocation.getObject() instanceof DbContext) {
            // Each call gets a fresh factory, bound to the shared transaction manager before it is
            // initialized.
            final SessionFactory sessionFactory = createSessionFactory();
            sessionFactory.setTransactionManager(transactionManager);
            sessionFactory.initialize();
            serviceContext.put(SESSION_FACTORY_KEY, sessionFactory);
            ((DbContext) invocation.getObject()).setSessionFactory(sessionFactory);
        }
    }

    @Override
    protected Object done(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext, final Object result) {
        final SessionFactory sessionFactory = (SessionFactory) serviceContext.get(SESSION_FACTORY_KEY);
        if (sessionFactory != null) {
            // The manager is null only when initialize has not run.
            if (transactionManager != null) {
                // The commit only happens on a normal return, because AbstractDecorator.execute
                // skips done when the invocation throws.
                transactionManager.current().commit();
            }
        }
        return result;
    }

    @Override
    protected void always(final Invocation invocation, final BoundParamCollection params, final ServiceContext serviceContext) throws Exception {
        final SessionFactory sessionFactory = (SessionFactory) serviceContext.get(SESSION_FACTORY_KEY);
        if (sessionFactory != null) {
            // The factory is closed first, then the current transaction, whether or not done
            // committed.
            sessionFactory.close();
            if (transactionManager != null) {
                transactionManager.current().close();
            }
        }
    }

    /**
     * Create <code>SessionFactory</code> instance.
     *
     * @return <code>SessionFactory</code> instance.
     */
    protected abstract SessionFactory createSessionFactory();

}
