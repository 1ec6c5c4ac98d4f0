/*
 * Carries the state of one business-method call: an authentication token and a sorted map of named
 * objects, including reserved keys for the token id, the route and the bound request parameters.
 * getToken creates a guest token on first read, so callers always get a token. log writes a task
 * entry as one JSON line under the Task marker and appends the request parameters stored under
 * PARAMS_KEY to the detail text.
 */
package org.xx.armory.service;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.xx.armory.bindings.BoundParam;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;

/**
 * 业务方法调用的上下文对象
 *
 */
public final class ServiceContext
    extends AbstractLifeCycle
    implements LifeCycle
{

  /**
   * 鉴权key,用于获取{@link AuthenticationToken}
   */
  public static final String TOKEN_ID_KEY = "__token_id__";

  /**
   * rpc调用的路由器
   */
  public static final String ROUTE_KEY = "__route__";

  /**
   * rpc的请求参数
   */
  public static final String PARAMS_KEY = "__params__";

  private static final Marker TASK_LOGGER_MARKER = MarkerFactory.getMarker("Task");
  private static final String LOG_DETAIL_SEPARATOR = "\n\n";

  private final Logger logger = LoggerFactory.getLogger(ServiceContext.class);
  /**
   * TreeMap keeps keys sorted, so keySet returns them in natural string order; the map is not
   * synchronized.
   */
  private final Map<String, Object> data = new TreeMap<>();
  private AuthenticationToken token = null;

  /**
   * 获取用户鉴权的{@link AuthenticationToken}对象;
   *
   * @return 单次rpc请求的用户鉴权令牌;
   */
  public AuthenticationToken getToken()
  {
    assertInitialized();
    // The guest is created on first read and kept, so repeated calls return the same token until
    // setToken replaces it; after setToken(null) the next read creates a new guest.
    if (this.token == null) this.token = AuthenticationToken.guest();
    return this.token;
  }

  /**
   * 设置用于鉴权的 {@link AuthenticationToken}
   *
   * @param token 需要设置的用户认证数据对象;
   */
  public void setToken(AuthenticationToken token)
  {
    assertInitialized();
    this.token = token;
  }

  /**
   * 保存的所有对象的key值
   *
   * @return keys
   */
  public final Set<String> keySet()
  {
    // Returns a copy, so callers can iterate or change it without affecting the stored data.
    return new TreeSet<>(data.keySet());
  }

  /**
   * 保存或清除一个对象, {@code value} 为 {@code null} 时清除 {@code key} 对应的对象
   *
   * @param key   要保存的对象key;
   * @param value 需要保存的值;
   *
   * @return 原保存的key对应的值,没有则返回 null;
   */
  public final Object put(String key, Object value)
  {
    Validators.notBlank(key, "key");
    // A null value deletes the key, so the map never holds null and a null from get always means
    // the key is absent.
    if (value != null) return data.put(key, value);
    return data.remove(key);
  }

  /**
   * 获取key对应的对象
   *
   * @param key 保存的key;
   */
  public final Object get(String key)
  {
    Validators.notBlank(key, "key");
    return data.get(key);
  }

  /**
   * 查询一个key对应的对象,如果不存在则调用supplier生成一个并返回数据
   *
   * @param key      要查询的对象key;
   * @param supplier 如果key对应的对象不存在,则调用此函数生成一个(注意函数结果不能为 {@code null} );
   *
   * @return key对应的对象,可以是从API返回的一个对寻,也可以是调用supplier生成的对象;
   */
  public final Object computeIfAbsent(String key, Supplier<?> supplier)
  {
    Validators.notBlank(key, "key");
    Object value = get(key);
    if (value == null)
    {
      // If the supplier returns null, put only removes, null is returned, nothing is cached, and
      // the supplier runs again on the next call.
      value = supplier.get();
      put(key, value);
    }
    return value;
  }

  /**
   * 记录任务日志
   *
   * @param stage    任务日志记录的阶段;
   * @param category 任务类型;
   * @param action   任务描述;
   * @param target   被操作目标的id/code;
   * @param detail   任务内容详情;
   */
  public void log(TaskLogStage stage, String category, String action, String target, String detail)
  {
    assertInitialized();
    Validators.notNull(stage, "stage");
    category = Validators.notBlank(category, "category").trim();
    action = Validators.notBlank(action, "action").trim();
    target = StringUtils.trimToEmpty(target);
    detail = StringUtils.trimToEmpty(detail);
    // Expects that whatever was put under PARAMS_KEY is a BoundParamCollection.
    final BoundParamCollection params = (BoundParamCollection) get(PARAMS_KEY);
    if (params != null && params.size() > 0)
    {
      final StringBuilder stringBuilder = new StringBuilder("---- parameters ----\n");
      for (final BoundParam param : params)
      {
        final String name = param.getName();
        final Object value = param.getValue();
        // Names starting with two underscores, like the reserved keys of this class, and null
        // values are left out of the dump.
        if (name.startsWith("__") || value == null) continue;
        stringBuilder.append(StringEscapeUtils.escapeEcmaScript(name)).append("=");
        if (value instanceof BigDecimal)
        {
          // Plain notation, so 1E+3 prints as 1000 instead of in scientific form.
          stringBuilder.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Date)
        {
          stringBuilder.append(DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss ZZZ"));
        } else if (value instanceof byte[])
        {
          // A byte array shows only its length, for example byte[16], never its content.
          stringBuilder.append("byte[").append(Array.getLength(value)).append("]");
        } else if (value.getClass().isArray())
        {
          // Other arrays print the component type's toString plus the length, so a String array of
          // two gives class java.lang.String[2] and an int array of three gives int[3].
          stringBuilder.append(value.getClass().getComponentType()).append("[").append(Array.getLength(value))
                       .append("]");
        } else if (value instanceof CharSequence)
        {
          // Text is quoted and escaped for JavaScript here, and the whole detail is escaped again
          // for JSON below.
          stringBuilder.append("\"").append(StringEscapeUtils.escapeEcmaScript(value.toString())).append("\"");
        } else
        {
          stringBuilder.append(value.toString());
        }

        stringBuilder.append("\n");
      }
      stringBuilder.append("------------");
      detail += LOG_DETAIL_SEPARATOR + stringBuilder.toString();
    }
    final Date now = new Date();
    // The outer braces of the JSON are literal because SLF4J replaces only {} pairs, which are
    // filled in order by the seven arguments. The timestamp is in UTC, and getToken supplies an
    // empty user for a guest.
    logger.info(TASK_LOGGER_MARKER, //
        "{\"timestamp\":\"{}\",\"stage\":\"{}\",\"category\":\"{}\",\"action\":\"{}\",\"user\":\"{}\",\"target\":\"{}\",\"detail\":\"{}\"}", //
        DateFormatUtils.formatUTC(now, "yyyy-MM-dd'T'HH:mm:ssZZ"), //
        stage, //
        StringEscapeUtils.escapeJson(category), //
        StringEscapeUtils.escapeJson(action), //
        StringEscapeUtils.escapeJson(getToken().getUserId()), //
        StringEscapeUtils.escapeJson(target), //
        StringEscapeUtils.escapeJson(detail)//
    );
  }

}
