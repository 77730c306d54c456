/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: hooks run at JVM exit in priority order, with cascading.jvm.shutdown.executing set while they run.
 */
package cascading.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ShutdownUtil {

  public static final String SHUTDOWN_EXECUTING = "cascading.jvm.shutdown.executing";

  public abstract static class Hook {

    public enum Priority {
      FIRST, WORK_PARENT, WORK_CHILD, SERVICE_CONSUMER, SERVICE_PROVIDER, LAST
    }

    public abstract Priority priority();

    public abstract void execute();
  }

  private static final List<Hook> hooks = new ArrayList<>();
  private static Thread shutdownThread;

  public static synchronized void addHook(Hook hook) {
    hooks.add(hook);

    if (shutdownThread == null) {
      shutdownThread = new Thread(ShutdownUtil::runHooks, "cascading shutdown hooks");
      Runtime.getRuntime().addShutdownHook(shutdownThread);
    }
  }

  static void runHooks() {
    System.setProperty(SHUTDOWN_EXECUTING, "true");
    List<Hook> ordered;

    synchronized (ShutdownUtil.class) {
      ordered = new ArrayList<>(hooks);
    }

    ordered.sort(Comparator.comparing(Hook::priority));

    for (Hook hook : ordered) {
      try {
        hook.execute();
      } catch (Throwable throwable) {
        System.err.println("shutdown hook failed: " + throwable);
      }
    }
  }
}
