package org.xx.armory.config.security;

/**
 * The salt of password hashes and the password given to new users.
 *
 */
public final class AuthenticationSection {

    private final String hashSalt;
    private final String defaultPassword;

    /**
     * Both values are stored as given, without any check, null included.
     */
    public AuthenticationSection(final String hashSalt, final String defaultPassword) {
        this.hashSalt = hashSalt;
        this.defaultPassword = defaultPassword;
    }

    public String getHashSalt() {
        return this.hashSalt;
    }

    public String getDefaultPassword() {
        return this.defaultPassword;
    }

}
