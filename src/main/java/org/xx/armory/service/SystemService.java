/*
 * Diagnostic service calls. threads dumps every other live thread with its state and stack, info
 * gathers JVM, operating system, memory, clock, host and database details as string pairs sorted
 * by key, and exception always throws so clients can check error handling. The session factory
 * inherited from AbstractService is reported only when it has been set.
 */
package org.xx.armory.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;

/**
 * 一些简单的系统性API。
 *
 */
public final class SystemService
    extends AbstractService
{
  /**
   * 列出线程信息
   */
  public Map<String, String> threads(ServiceContext ctx)
  {
    final Map<String, String> ret = new LinkedHashMap<>();
    // A TreeSet ordered by thread id sorts the dump, and the LinkedHashMap above keeps that order.
    final Collection<Thread> threads = new TreeSet<>(Comparator.comparing(Thread::getId));
    final long currentThreadId = Thread.currentThread().getId();
    for (final Thread t : Thread.getAllStackTraces().keySet())
    {
      // The thread running this call is left out of the dump.
      if (t != null && t.getId() != currentThreadId) threads.add(t);
    }

    for (final Thread t : threads)
    {
      final StackTraceElement[] stackTrace = t.getStackTrace();
      // Keys look like [12] worker-1, so two threads with the same name still get separate
      // entries.
      final String key = "[" + t.getId() + "] " + t.getName();
      String value;
      if (stackTrace != null)
      {
        // The state, then a blank line, then one stack frame per line.
        value = t.getState() + "\n\n" + StringUtils.join(stackTrace, '\n');
      } else
      {
        value = t.getState().toString();
      }
      ret.put(key, value);
    }
    return ret;
  }

  /**
   * 系统状态信息
   */
  public final Map<String, String> info(ServiceContext ctx)
  {
    final Map<String, String> ret = new TreeMap<>();
    ret.put("java.version", System.getProperty("java.version"));
    ret.put("armory.version", "2.1");
    ret.put("user.dir", System.getProperty("user.dir"));
    ret.put("user.name", System.getProperty("user.name"));
    ret.put("user.language", System.getProperty("user.language"));
    final String osName = System.getProperty("os.name") + " " + System.getProperty("os.version");
    final String osArch = System.getProperty("os.arch");
    if (osArch.isEmpty()) ret.put("os", osName);
    else ret.put("os", osName + "(" + osArch + ")");

    ret.put("available-processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
    // Bytes are divided by 1048576 as a double, so 268435456 bytes prints as 256.00 MB.
    ret.put("max-memory", String.format("%.2f MB", (Runtime.getRuntime().maxMemory() / (1024 * 1024D))));
    ret.put("free-memory", String.format("%.2f MB", (Runtime.getRuntime().freeMemory() / (1024 * 1024D))));

    ret.put("context", ctx.toString());
    Calendar now = Calendar.getInstance();
    ret.put("datetime", DateFormatUtils.format(now, "yyyy-MM-dd HH:mm:ss"));
    ret.put("timezone", now.getTimeZone().getDisplayName());
    try
    {
      // InetAddress prints as host name, a slash, then the address; a host that cannot be resolved
      // is reported as <unknown>.
      ret.put("ip", String.valueOf(InetAddress.getLocalHost()));
    } catch (final UnknownHostException ex)
    {
      ret.put("ip", "<unknown>");
    }
    // Data source and transaction manager are added only when both the factory and its transaction
    // manager are set.
    final SessionFactory sessionFactory = getSessionFactory();
    if (sessionFactory != null)
    {
      final TransactionManager transactionManager = sessionFactory.getTransactionManager();
      if (transactionManager != null)
      {
        ret.put("data-source", String.valueOf(transactionManager.getDataSource()));
        ret.put("transaction-manager", String.valueOf(transactionManager));
      }
      ret.put("session-factory", String.valueOf(sessionFactory));
    }
    return ret;
  }

  /**
   * 强制抛出一个异常,用以响应客户端以进行异常检测
   *
   * @param ctx 上下文;
   */
  public final void exception(ServiceContext ctx)
  {
    throw new RuntimeException("an exception thrown!");
  }

}
