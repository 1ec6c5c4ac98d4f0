/*
 * Answers permission checks by asking an OracleUserPermProvider about the token's user id. The
 * provider runs over a fresh "oracle" SessionFactory that is bound to the transaction manager
 * supplied by the base class.
 */
package org.xx.armory.rpc.decorators;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.service.security.impl.OracleUserPermProvider;

/**
 * Oracle database used {@link org.xx.armory.security.AuthenticationToken} decorator.
 *
 */
public class OracleAuthorizationDecorator extends AbstractDbContextAuthorizationDecorator implements Decorator {

    @Override
    protected boolean isPermitted(final AuthenticationToken token, final int[] permissions,
                                  final TransactionManager transactionManager) throws Exception {
        Validators.notNull(token, "token");
        Validators.notEmpty(permissions, "permissions");
        Validators.notNull(transactionManager, "transactionManager");
        // User permission provider.
        try (final SessionFactory sessionFactory = SessionFactories.createFactory("oracle")) {
            sessionFactory.setTransactionManager(transactionManager);
            sessionFactory.initialize();
            final OracleUserPermProvider userPermProvider = new OracleUserPermProvider();
            userPermProvider.setSessionFactory(sessionFactory);
            return userPermProvider.isPermitted(token.getUserId(), permissions);
        }
    }

}
