/*
 * Base for business services. It holds the SessionFactory injected through DbContext, creates and
 * caches helper objects per class, encrypts and decrypts sensitive strings with the DES key named
 * sensitive from KeyStorage, and sets fields by reflection. Objects built by getObject that are
 * themselves DbContext receive this service's current factory. The factory should therefore be set
 * before the first getObject for a class, because the cached instance keeps whatever factory it
 * was given.
 */
package org.xx.armory.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.security.KeyStorage;

/**
 * 业务层服务对象的基类,提供一些常用方法
 *
 */
@NotThreadSafe
public abstract class AbstractService
    implements DbContext
{

  private static final String SENSITIVE_KEY_NAME = "sensitive";
  private final Logger logger = LoggerFactory.getLogger(AbstractService.class);
  /**
   * Holds one instance per requested class for the life of this service.
   */
  private final ConcurrentMap<Class<?>, Object> objectCache = new ConcurrentHashMap<>();
  private SessionFactory sessionFactory;

  /**
   * ctor
   */
  protected AbstractService()
  {
    // do nothing;
  }

  public final SessionFactory getSessionFactory()
  {
    return sessionFactory;
  }

  @Override
  public final void setSessionFactory(SessionFactory sessionFactory)
  {
    // Rejects null, so once a service has a factory it cannot be set back to none.
    this.sessionFactory = Validators.notNull(sessionFactory, "sessionFactory");
  }

  /**
   * 获取指定类型的对象
   *
   * @param <T>   类型
   * @param clazz 对象的Class;
   *
   * @return 对象的clazz类型对象;
   */
  protected final <T> T getObject(Class<T> clazz)
  {
    Validators.notNull(clazz, "clazz");
    // computeIfAbsent stores at most one object per class, and later calls for the same class
    // return that cached instance.
    return clazz.cast(objectCache.computeIfAbsent(clazz, this::createObject));
  }

  private Object createObject(Class<?> clazz)
  {
    Validators.notNull(clazz, "clazz");
    try
    {
      // getConstructor finds only a public no-argument constructor; a class without one throws
      // NoSuchMethodException, which is wrapped below as IllegalArgumentException.
      final Constructor<?> constructor = clazz.getConstructor();
      if (constructor == null) throw new IllegalArgumentException(
          "cannot find default constructor " + clazz + ".<init>(V)");
      Object obj = constructor.newInstance();
      // Passes the factory current at creation time; setting a new factory later does not reach
      // objects already cached.
      if (obj instanceof DbContext) ((DbContext) obj).setSessionFactory(getSessionFactory());
      return obj;
    } catch (ReflectiveOperationException ex)
    {
      throw new IllegalArgumentException("cannot create object " + clazz, ex);
    }
  }

  /**
   * 对敏感数据进行加密
   *
   * @param plainText 待加密的敏感原文;
   *
   * @return 加密后的敏感密文;
   */
  protected final String encryptSensitive(String plainText)
  {
    // Null and empty input both give an empty string without touching the key store.
    if (plainText == null || plainText.isEmpty()) return "";
    return CryptographicUtils
        //
        .encryptWithBase64(plainText, //
            StandardCharsets.UTF_8, //
            KeyStorage.getInstance().getDESKey(SENSITIVE_KEY_NAME)//
        );
  }

  /**
   * 对数据进行解密
   *
   * @param cipherText 待解密的密文;
   *
   * @return 解密后的敏感原文;
   */
  protected final String decryptSensitive(String cipherText)
  {
    // Null or empty input returns an empty string, as in encryptSensitive, so a round trip keeps
    // empty values empty.
    if (cipherText == null || cipherText.isEmpty()) return "";
    try
    {
      return CryptographicUtils
          //
          .decryptWithBase64(cipherText, //
              StandardCharsets.UTF_8, //
              KeyStorage.getInstance().getDESKey(SENSITIVE_KEY_NAME)//
          );
    } catch (final Exception ex)
    {
      logger.warn("cannot decrypt sensitive data", ex);
      // Any decryption failure, such as text that encryptSensitive did not produce, is logged and
      // replaced by this fixed mask instead of being thrown.
      return "*** hidden ***";
    }
  }

  /**
   * 通过反射设置对象的字段值
   *
   * @param bean          需要设置属性的对象实例;
   * @param propertyName  属性名;
   * @param propertyValue 属性值;
   */
  protected final void setBeanProperty(Object bean, String propertyName, Object propertyValue)
  {
    // A null bean returns at once, before the property name is checked.
    if (bean == null) return;
    propertyName = Validators.notBlank(propertyName, "propertyName").trim();
    final Class<?> clazz = bean.getClass();
    try
    {
      logger.debug("set \"{}\" to {}@{}", //
          propertyValue, clazz.getSimpleName(), Integer.toHexString(System.identityHashCode(bean)));
      // FieldUtils searches the class and its superclasses, and forceAccess true lets it reach
      // private fields too.
      final Field field = FieldUtils.getField(clazz, propertyName, true);
      if (field == null) throw new NoSuchFieldException(propertyName);
      field.set(bean, propertyValue);
    } catch (final ReflectiveOperationException ex)
    {
      // NoSuchFieldException and IllegalAccessException are only logged, so the caller gets no
      // error and the field keeps its old value.
      logger.warn("cannot set property", ex);
    }
  }

}
