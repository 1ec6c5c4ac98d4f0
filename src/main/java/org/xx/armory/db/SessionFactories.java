package org.xx.armory.db;

import org.xx.armory.db.impl.OracleSessionFactory;

/**
 * Creates {@link SessionFactory}s by database name.
 *
 */
public final class SessionFactories {

    private SessionFactories() {
    }

    /**
     * @param name name of the database, "oracle".
     * @return a new factory for that database.
     * @throws IllegalArgumentException unknown database.
     */
    public static SessionFactory createFactory(final String name) {
        // Case is ignored, so "Oracle" works. A null name throws IllegalArgumentException, not
        // NullPointerException.
        if ("oracle".equalsIgnoreCase(name)) {
            return new OracleSessionFactory();
        }
        throw new IllegalArgumentException("unknown session factory: " + name);
    }

}
