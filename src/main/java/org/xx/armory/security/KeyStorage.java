/*
 * Looks up named keys in the security section of the current configuration and turns their Base64
 * values into Java keys, either DES secret keys or RSA public keys. keyBytes does the shared
 * lookup, algorithm check and decoding, and each getter wraps the bytes. The configuration is read
 * again on every call.
 */
package org.xx.armory.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationException;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.security.KeySection;

/**
 * 从当前配置的 key 元素读取密钥
 *
 */
public final class KeyStorage
{

  private static final KeyStorage INSTANCE = new KeyStorage();

  private KeyStorage()
  {
  }

  public static KeyStorage getInstance()
  {
    return INSTANCE;
  }

  private byte[] keyBytes(String name, String algorithm)
  {
    Validators.notBlank(name, "name");
    // The name is trimmed for the lookup, so " default " finds the key named default; a blank name
    // is rejected before any lookup.
    final KeySection key = ConfigurationManager.getConfiguration().getSecurity().getKey(name.trim());
    if (key == null) throw new ConfigurationException("cannot find key: " + name);
    // Compared case-insensitively, so a key declared with algorithm "des" is accepted by
    // getDESKey.
    if (!algorithm.equalsIgnoreCase(key.getAlgorithm())) throw new ConfigurationException(
        "key " + name + " is not " + algorithm + ": " + key.getAlgorithm());
    try
    {
      return Base64.getDecoder().decode(key.getValue());
    } catch (final IllegalArgumentException ex)
    {
      throw new ConfigurationException("illegal value of key: " + name, ex);
    }
  }

  /**
   * 获取DES密钥
   *
   * @param name 密钥名;
   *
   * @return DES密钥;
   */
  public SecretKey getDESKey(String name)
  {
    // SecretKeySpec wraps the bytes without checking that their length suits DES.
    return new SecretKeySpec(keyBytes(name, "DES"), "DES");
  }

  /**
   * 获取RSA公钥
   *
   * @param name 密钥名;
   *
   * @return RSA公钥;
   */
  public PublicKey getRSAPublicKey(String name)
  {
    try
    {
      // The bytes must be an X.509 SubjectPublicKeyInfo encoding; anything else fails as a
      // ConfigurationException.
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes(name, "RSA")));
    } catch (final GeneralSecurityException ex)
    {
      throw new ConfigurationException("illegal RSA public key: " + name, ex);
    }
  }

}
