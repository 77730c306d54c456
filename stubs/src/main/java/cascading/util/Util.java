/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: general helpers.
 */
package cascading.util;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.UUID;

import cascading.pipe.Pipe;
import cascading.tap.Tap;

/**
 * Small helpers for IDs, string joining, duration text, trace text and reflective calls, as the
 * plug-in's callers use them.
 */
public class Util {

  public static String createUniqueID() {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  /** A 32 hex character id, the same for the same value. */
  public static String createID(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
      StringBuilder buffer = new StringBuilder();
      for (byte b : digest) {
        buffer.append(String.format("%02X", b));
      }
      return buffer.toString();
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }

  public static boolean isEmpty(String string) {
    return string == null || string.isEmpty();
  }

  public static String join(String delimiter, String... parts) {
    return String.join(delimiter, parts);
  }

  public static String join(Collection collection, String delimiter) {
    StringBuilder buffer = new StringBuilder();
    for (Object object : collection) {
      if (buffer.length() != 0) {
        buffer.append(delimiter);
      }
      buffer.append(object);
    }
    return buffer.toString();
  }

  public static String formatDurationFromMillis(long duration) {
    long seconds = duration / 1000;
    return String.format("%02d:%02d:%02d.%03d", seconds / 3600, (seconds % 3600) / 60, seconds % 60, duration % 1000);
  }

  public static String formatTrace(Pipe pipe, String message) {
    return pipe.getTrace() == null ? message : "[" + pipe.getTrace() + "] " + message;
  }

  public static String formatTrace(Tap tap, String message) {
    return tap.getTrace() == null ? message : "[" + tap.getTrace() + "] " + message;
  }

  public static String[] stringifyTrace(Throwable throwable) {
    return TraceUtil.stringifyStackTrace(throwable, "\n", false, -1).split("\n");
  }

  /** The method's result, or null when it is missing or fails. */
  public static Object invokeInstanceMethodSafe(Object target, String methodName, Object[] arguments, Class[] parameterTypes) {
    try {
      Method method = target.getClass().getMethod(methodName, parameterTypes == null ? new Class[0] : parameterTypes);
      return method.invoke(target, arguments == null ? new Object[0] : arguments);
    } catch (Exception exception) {
      return null;
    }
  }
}
