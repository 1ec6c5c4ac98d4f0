/*
 * Checks that AbstractService's sensitive-data helpers round-trip text and fail with a clear
 * message when no key named "sensitive" is configured.
 */
package org.xx.armory.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.config.ConfigurationException;

/**
 * Sensitive data encrypted and decrypted under the "sensitive" key.
 */
public class AbstractServiceTest {

    /**
     * Svc exists only to call encryptSensitive and decryptSensitive from the test.
     */
    static final class Svc extends AbstractService {
        String enc(final String s) {
            return encryptSensitive(s);
        }

        String dec(final String s) {
            return decryptSensitive(s);
        }
    }

    @Test
    public void encryptsAndDecryptsSensitive() {
        TestSupport.configure("", "", TestSupport.SECURITY);
        final Svc svc = new Svc();
        // The non-ASCII 'ü' makes the round trip cover characters beyond ASCII.
        final String cipher = svc.enc("card 4711 ü");
        assertNotEquals("card 4711 ü", cipher);
        assertEquals("card 4711 ü", svc.dec(cipher));
        // Input that is not a cipher gives a placeholder instead of an exception.
        assertEquals("*** hidden ***", svc.dec("not a cipher"));
        // Only a 'default' key is configured now, so enc must fail and name the missing
        // "sensitive" key.
        TestSupport.configure("", "", "<key name='default' algorithm='DES' value='reJPb+vyZDA='/>");
        assertTrue(assertThrows(ConfigurationException.class, () -> svc.enc("x")).getMessage().contains("sensitive"));
    }

}
