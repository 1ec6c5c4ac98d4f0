package org.xx.armory.commons;

/**
 * Base of the framework's unchecked exceptions.
 *
 */
public class ArmoryGenericException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it; the cause is kept for the stack trace.
     */
    public ArmoryGenericException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
