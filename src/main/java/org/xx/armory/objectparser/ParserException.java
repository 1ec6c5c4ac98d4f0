/*
 * Unchecked failure for a file that cannot be located, read or parsed, optionally with its
 * underlying cause.
 */
package org.xx.armory.objectparser;

/**
 * A file cannot be parsed.
 *
 */
public class ParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserException(final String message) {
        super(message);
    }

    public ParserException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
