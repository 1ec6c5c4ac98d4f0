package org.xx.armory.commons;

/**
 * An object that is initialized before use and disposed after.
 *
 */
public interface LifeCycle {

    /**
     * Initializes this object.
     *
     * @throws Exception initialization error.
     */
    void initialize() throws Exception;

    /**
     * Disposes this object.
     *
     * @throws Exception dispose error.
     */
    void dispose() throws Exception;

}
