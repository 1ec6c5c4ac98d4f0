package org.xx.armory.commons;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Verifies SHA256withRSA signatures.
 *
 */
public final class SignHelper {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Holds no state; a new Signature is made on each call, because a Signature keeps state during
     * verification.
     */
    private static final SignHelper INSTANCE = new SignHelper();

    private SignHelper() {
    }

    public static SignHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param text            the signed text, as UTF-8.
     * @param signatureBase64 Base64 of the signature.
     * @param publicKey       the public key of the signer.
     * @return whether the signature is valid; false for a malformed signature.
     */
    public boolean verifyBase64(final String text, final String signatureBase64, final PublicKey publicKey) {
        Validators.notNull(text, "text");
        Validators.notNull(publicKey, "publicKey");
        try {
            final Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            // A null signature becomes the text "null" and never verifies.
            return signature.verify(Base64.getDecoder().decode(String.valueOf(signatureBase64).trim()));
        } catch (final GeneralSecurityException | IllegalArgumentException ex) {
            return false;
        }
    }

}
