/*
 * Supplies "oracle" session factories to AbstractTransactionDecorator, which asks for one on each
 * call to a DbContext target.
 */
package org.xx.armory.rpc.decorators;

import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.rpc.Decorator;

/**
 * <code>Oracle database</code> {@link Decorator}.
 *
 */
public class OracleTransactionDecorator extends AbstractTransactionDecorator implements Decorator {

    @Override
    protected SessionFactory createSessionFactory() {
        return SessionFactories.createFactory("oracle");
    }

}
