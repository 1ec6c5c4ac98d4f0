package org.xx.armory.commons;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;

/**
 * Encryption and hash helpers.
 *
 */
public final class CryptographicUtils {

    private static final String HASH_ALGORITHM = "SHA-256";

    private CryptographicUtils() {
    }

    /**
     * Shared by encrypt and decrypt; mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     */
    private static byte[] crypt(final int mode, final byte[] input, final Key key) {
        Validators.notNull(key, "key");
        try {
            // Block ciphers such as DES run in ECB mode with PKCS5 padding.
            final Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/ECB/PKCS5Padding");
            cipher.init(mode, key);
            // The whole input goes through in one call, so padding is added or removed here.
            return cipher.doFinal(input);
        } catch (final GeneralSecurityException ex) {
            // Any mode other than encrypt is reported as decrypt.
            throw new CryptographicException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " with "
                + key.getAlgorithm(), ex);
        }
    }

    public static String encryptWithBase64(final String plainText, final Key key) {
        return encryptWithBase64(plainText, StandardCharsets.UTF_8, key);
    }

    /**
     * @param plainText the text to encrypt.
     * @param charset   charset of the text.
     * @param key       the key.
     * @return Base64 of the encrypted text, "" for a blank text.
     * @throws CryptographicException cannot encrypt.
     */
    public static String encryptWithBase64(final String plainText, final Charset charset, final Key key) {
        // Blank includes whitespace-only text, so "  " also encrypts to "".
        if (StringUtils.isBlank(plainText)) {
            return "";
        }
        // Uses the standard Base64 alphabet with padding.
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, plainText.getBytes(charset), key));
    }

    public static String decryptWithBase64(final String cipherText, final Key key) {
        return decryptWithBase64(cipherText, StandardCharsets.UTF_8, key);
    }

    /**
     * @param cipherText Base64 of the encrypted text.
     * @param charset    charset of the text.
     * @param key        the key.
     * @return the decrypted text, "" for a blank cipher text.
     * @throws CryptographicException cannot decrypt.
     */
    public static String decryptWithBase64(final String cipherText, final Charset charset, final Key key) {
        // Blank cipher text decrypts to "", matching the blank case in encryption.
        if (StringUtils.isBlank(cipherText)) {
            return "";
        }
        final byte[] bytes;
        try {
            // Surrounding whitespace is trimmed. Inner whitespace or line breaks still fail the
            // basic decoder.
            bytes = Base64.getDecoder().decode(cipherText.trim());
        } catch (final IllegalArgumentException ex) {
            // Bad Base64 is wrapped, so callers see a single exception type.
            throw new CryptographicException("illegal base64 text", ex);
        }
        // Decode with the charset used to encrypt, or the text comes back garbled.
        return new String(crypt(Cipher.DECRYPT_MODE, bytes, key), charset);
    }

    /**
     * @param text a text.
     * @return the SHA-256 hash of the UTF-8 text.
     */
    public static byte[] hash(final String text) {
        try {
            // Null hashes as the empty text, and the result is always 32 bytes.
            return MessageDigest.getInstance(HASH_ALGORITHM).digest(StringUtils.defaultString(text).getBytes(StandardCharsets.UTF_8));
        } catch (final GeneralSecurityException ex) {
            throw new CryptographicException("cannot hash with " + HASH_ALGORITHM, ex);
        }
    }

    /**
     * Mixes a salt into a text: their characters are interleaved.
     *
     * @param text a text, null is taken as empty.
     * @param salt the salt, null is taken as empty.
     * @return the text with the salt mixed in.
     */
    public static String disturb(final String text, final String salt) {
        final String t = StringUtils.defaultString(text);
        final String s = StringUtils.defaultString(salt);
        // The capacity is exact, since every character of both inputs is appended once.
        final StringBuilder result = new StringBuilder(t.length() + s.length());
        // disturb("abc", "12") gives "a1b2c"; the tail of the longer input is appended as is.
        for (int i = 0; i < Math.max(t.length(), s.length()); i++) {
            if (i < t.length()) {
                result.append(t.charAt(i));
            }
            if (i < s.length()) {
                result.append(s.charAt(i));
            }
        }
        return result.toString();
    }

}
