/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: traces of where elements were made, and stack trace text.
 */
package cascading.util;

import cascading.flow.FlowElement;

public class TraceUtil {

  /** The first caller outside the framework. */
  public static String captureDebugTrace(Object object) {
    for (StackTraceElement element : new Throwable().getStackTrace()) {
      if (!element.getClassName().startsWith("cascading.") && !element.getClassName().startsWith("java.")) {
        return element.toString();
      }
    }
    return null;
  }

  public static String formatTrace(FlowElement flowElement, String message) {
    String trace = flowElement instanceof Traceable ? ((Traceable) flowElement).getTrace() : null;
    return trace == null ? message : "[" + trace + "] " + message;
  }

  /** At most maxLines lines of the trace, joined by the separator, each trimmed if asked. */
  public static String stringifyStackTrace(Throwable throwable, String lineSeparator, boolean trimLines, int maxLines) {
    java.io.StringWriter writer = new java.io.StringWriter();
    throwable.printStackTrace(new java.io.PrintWriter(writer));
    String[] lines = writer.toString().split("\\r?\\n");
    StringBuilder buffer = new StringBuilder();
    for (int i = 0; i < lines.length && (maxLines < 0 || i < maxLines); i++) {
      if (i != 0) {
        buffer.append(lineSeparator);
      }
      buffer.append(trimLines ? lines[i].trim() : lines[i]);
    }
    return buffer.toString();
  }
}
