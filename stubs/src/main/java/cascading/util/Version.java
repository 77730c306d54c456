/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the framework's release.
 */
package cascading.util;

public class Version {

  /**
   * Fixed text here, while Cascading reads its release from a version properties file on the class
   * path.
   */
  public static String getRelease() {
    return "stand-in";
  }

  public static String getReleaseFull() {
    return "stand-in";
  }

  public static String getVersionString() {
    return "Cascading " + getReleaseFull();
  }
}
