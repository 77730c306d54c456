/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: Hadoop helpers.
 */
package cascading.flow.hadoop.util;

import cascading.flow.planner.PlatformInfo;

public class HadoopUtil {

  /** The platform named by the given class's package, with the vendor and version given. */
  public static PlatformInfo createPlatformInfo(Class<?> type, String vendor, String version) {
    String name = type == null ? "hadoop" : type.getPackage() == null ? type.getSimpleName() : type.getPackage().getName();
    return new PlatformInfo(name, vendor, version);
  }
}
