/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the name, vendor and version of the platform a flow runs on.
 */
package cascading.flow.planner;

public class PlatformInfo {

  public final String name;
  public final String vendor;
  public final String version;

  public PlatformInfo(String name, String vendor, String version) {
    this.name = name;
    this.vendor = vendor;
    this.version = version;
  }

  @Override
  public String toString() {
    return name + ":" + version + ":" + vendor;
  }
}
