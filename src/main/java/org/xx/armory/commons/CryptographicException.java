package org.xx.armory.commons;

/**
 * A text cannot be encrypted or decrypted.
 *
 */
public class CryptographicException extends ArmoryGenericException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries the underlying security or Base64 error as its cause.
     */
    public CryptographicException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
