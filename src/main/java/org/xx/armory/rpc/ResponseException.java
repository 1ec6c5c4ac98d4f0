package org.xx.armory.rpc;

import org.xx.armory.commons.ArmoryGenericException;

/**
 * Abnormal response.
 *
 */
public class ResponseException extends ArmoryGenericException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs response exception.
     *
     * @param cause root cause
     */
    public ResponseException(final Throwable cause) {
        // The message is fixed; the specific failure is carried only by the cause.
        super("cannot write data to response", cause);
    }

}
