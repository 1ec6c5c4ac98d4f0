package org.xx.armory.service.security.impl;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.security.AuthenticationSection;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.security.UserPermProvider;

/**
 * Abstract super class of any {@link UserPermProvider} implementation class.
 *
 *
 */
public abstract class AbstractUserPermProvider extends AbstractService implements UserPermProvider {

    protected static final int PROP_STRING_TYPE = 0;
    protected static final int PROP_NUMBER_TYPE = 1;

    /**
     * Generates hash code of specific string.
     *
     * @param str string to generates hash code.
     *
     * @return hash code string.
     */
    protected static String hashString(String str) {
        // A missing salt is treated as an empty string, so hashes stay stable whether the salt is
        // absent or blank.
        String salt = StringUtils.trimToEmpty(configuration().getHashSalt());
        // The salted hash bytes are Base64 encoded so the result can be stored and compared as
        // text.
        return Base64.getEncoder().encodeToString(
                CryptographicUtils.hash(CryptographicUtils.disturb(str, salt)));
    }

    private static String defaultPassword() {
        return configuration().getDefaultPassword();
    }

    private static AuthenticationSection configuration() {
        return ConfigurationManager.getConfiguration().getSecurity().getAuthentication();
    }

    /**
     * Generates new password.
     *
     * @return new password.
     */
    protected String newPassword() {
        // Every new password equals the configured default; subclasses may override to generate
        // one.
        return defaultPassword();
    }

}
