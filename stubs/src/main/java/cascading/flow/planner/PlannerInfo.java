/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: what the planner reports of its run.
 */
package cascading.flow.planner;

public class PlannerInfo {

  public String name;
  public String platform;
  public String registry;

  public PlannerInfo(String name, String platform, String registry) {
    this.name = name;
    this.platform = platform;
    this.registry = registry;
  }
}
