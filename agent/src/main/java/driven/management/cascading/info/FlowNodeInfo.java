/*
 * Base description of a node inside a flow step, generic over the node type. It keeps the app ID,
 * the owning step and the node, and reports the step's ID as its document parent. Its identity,
 * tap, slice and config getters return null or empty sets here for subclasses to override.
 */
package driven.management.cascading.info;

import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;

import java.util.Collection;
import java.util.Collections;

public abstract class FlowNodeInfo<T> extends ProcessInfo
  {
  private String appID;
  private FlowStep flowStep;
  protected T flowNode;
  /**
   * Starts null and changes only through setKind.
   */
  protected String kind;

  public FlowNodeInfo( InfoFactory infoFactory, String appID, FlowStep flowStep, T flowNode )
    {
    super( infoFactory );
    this.appID = appID;
    this.flowStep = flowStep;
    this.flowNode = flowNode;
    }

  public FlowStep getFlowStep()
    {
    return flowStep;
    }

  public String getDocumentParentID()
    {
    // Needs a non-null flowStep; otherwise this throws NullPointerException.
    return getFlowStep().getID();
    }

  public String getAppID()
    {
    return appID;
    }

  @Override
  public String getID()
    {
    return null;
    }

  public String getName()
    {
    return null;
    }

  public String getKind()
    {
    return kind;
    }

  public void setKind( String kind )
    {
    this.kind = kind;
    }

  public String getFlowID()
    {
    return null;
    }

  public String getProcessID()
    {
    return null;
    }

  public TapsInfo getSourceTapInfo()
    {
    return null;
    }

  public TapsInfo getSinkTapInfo()
    {
    return null;
    }

  public TapsInfo getTrapTapInfo()
    {
    return null;
    }

  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats stats )
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    return Collections.emptySet();
    }

  public Object getConfig()
    {
    return null;
    }
  }
