package org.xx.armory.rpc.decorators;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;

/**
 * Abstract {@link org.xx.armory.security.AuthenticationToken} based {@link org.xx.armory.rpc.Decorator}, which
 * uses {@link org.xx.armory.db.TransactionManager}.
 *
 */
public abstract class AbstractDbContextAuthorizationDecorator extends AbstractAuthorizationDecorator implements Decorator {

    private final Logger logger = LoggerFactory.getLogger(AbstractDbContextAuthorizationDecorator.class);
    private DataSource dataSource;
    private TransactionManager transactionManager;
    private String dataSourceName;

    public final String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * The name is trimmed, and a blank name is rejected.
     */
    public final void setDataSourceName(final String dataSourceName) {
        this.dataSourceName = Validators.notBlank(dataSourceName, "dataSourceName").trim();
    }

    /**
     * The data source is looked up by name here, so the name must be set before initialize().
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
        dataSource = DataSourceStorage.getDataSource(dataSourceName);
        transactionManager = new ThreadContextTransactionManager();
        transactionManager.setDataSource(dataSource);
    }

    /**
     * The transaction manager is closed before the data source it uses. Each close failure is only
     * logged, so the remaining resources and super.dispose() are still handled.
     */
    @Override
    public void dispose() throws Exception {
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

    /**
     * The current transaction is closed whether the check returns or throws, so the check never
     * leaves one open for the next caller on the manager.
     */
    @Override
    protected final boolean isPermitted(final AuthenticationToken token, final int[] permissions) throws Exception {
        // before() only calls this with a non-empty array, so these checks reject direct misuse.
        Validators.notNull(token, "token");
        Validators.notEmpty(permissions, "permissions");
        try {
            return isPermitted(token, permissions, transactionManager);
        } finally {
            transactionManager.current().close();
        }
    }

    /**
     * Whether specified {@link AuthenticationToken} can access code represented by specified
     * permission value(s).
     *
     * @param token              the {@link AuthenticationToken} to be checked.
     * @param permissions        the permission values.
     * @param transactionManager the {@link org.xx.armory.db.TransactionManager} instance.
     *
     * @return whether specified {@link AuthenticationToken} can access code represented by specified
     * permission value(s).
     *
     * @throws Exception if any exception occurs.
     */
    protected abstract boolean isPermitted(final AuthenticationToken token, final int[] permissions,
                                           final TransactionManager transactionManager) throws Exception;

}
