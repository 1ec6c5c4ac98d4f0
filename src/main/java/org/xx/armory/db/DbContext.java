package org.xx.armory.db;

/**
 * An object that works on the database through a {@link SessionFactory}.
 *
 */
public interface DbContext {

    /**
     * Gives the object the factory that it opens its sessions from.
     */
    void setSessionFactory(final SessionFactory sessionFactory);

}
