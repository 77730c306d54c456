/*
 * Carries the fixed identity of one slice of work: its own ID, the app, flow, step and node it
 * belongs to, the process IDs, its kind and its name. Its document parent is the node when there
 * is one, and otherwise the step.
 */
package driven.management.cascading.info;

import cascading.stats.CascadingStats;

public class FlowSliceInfo extends ProcessInfo
  {
  protected final String parentID;
  protected final String id;
  protected final String appID;
  protected final String flowID;
  protected final String stepID;
  protected final String nodeID;
  /**
   * Package-private and not final; this class never sets it, so getStatus returns null until code
   * in the same package assigns it.
   */
  CascadingStats.Status status;
  protected final String parentProcessID;
  protected final String processID;
  protected final Enum kind;
  protected final String name;

  public FlowSliceInfo( InfoFactory infoFactory, String id, String appID, String flowID, String stepID, String nodeID, String parentProcessID, String processID, Enum kind, String name )
    {
    super( infoFactory );
    this.id = id;
    this.appID = appID;
    this.flowID = flowID;
    this.nodeID = nodeID;
    this.stepID = stepID;
    // For example, nodeID n1 and stepID s1 give parent n1, while a null nodeID gives s1; if both
    // are null, the parent is null.
    this.parentID = nodeID != null ? nodeID : stepID;
    this.parentProcessID = parentProcessID;
    this.processID = processID;
    this.kind = kind;
    this.name = name;
    }

  /**
   * Short form that fills only the ID fields: the factory, process IDs, kind and name are null, so
   * Info uses InfoFactory.NULL.
   */
  public FlowSliceInfo( String appID, String flowID, String stepID, String nodeID, String id )
    {
    this( null, id, appID, flowID, stepID, nodeID, null, null, null, null );
    }

  public CascadingStats.Status getStatus()
    {
    return status;
    }

  public String getID()
    {
    return id;
    }

  @Override
  public String getDocumentParentID()
    {
    return parentID;
    }

  public String getParentProcessID()
    {
    return parentProcessID;
    }

  public String getProcessID()
    {
    return processID;
    }

  public Enum getKind()
    {
    return kind;
    }

  public String getName()
    {
    return name;
    }

  public String getAppID()
    {
    return appID;
    }

  public String getStepID()
    {
    return stepID;
    }

  public String getFlowID()
    {
    return flowID;
    }

  public String getNodeID()
    {
    return nodeID;
    }
  }
