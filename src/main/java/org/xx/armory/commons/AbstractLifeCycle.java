package org.xx.armory.commons;

/**
 * Base of {@link LifeCycle} objects, which keeps whether the object is initialized.
 *
 */
public abstract class AbstractLifeCycle implements LifeCycle {

    /**
     * Volatile, so a flag set by initialize on one thread is seen by the assert methods on others.
     */
    private volatile boolean initialized = false;

    @Override
    public void initialize() throws Exception {
        // Subclasses that override this must call super, or assertInitialized keeps failing.
        this.initialized = true;
    }

    @Override
    public void dispose() throws Exception {
        this.initialized = false;
    }

    /**
     * @throws IllegalStateException this object is not initialized.
     */
    protected final void assertInitialized() {
        if (!this.initialized) {
            throw new IllegalStateException(getClass().getName() + " is not initialized");
        }
    }

    /**
     * @throws IllegalStateException this object is initialized.
     */
    protected final void assertNotInitialized() {
        if (this.initialized) {
            throw new IllegalStateException(getClass().getName() + " is already initialized");
        }
    }

}
