package org.xx.armory.security;

/**
 * 鉴权数据加解密工具接口
 *
 */
public interface AuthenticationCrypto
{

  /**
   * 加密字符串
   *
   * @param s 待加密的原文
   *
   * @return 加密后的密文
   */
  String encrypt(String s);

  /**
   * 解密字符串
   *
   * @param s 待解密的密文
   *
   * @return 原文
   */
  String decrypt(String s);

}
