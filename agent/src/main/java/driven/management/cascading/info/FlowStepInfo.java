/*
 * Base description of one flow step, with subclasses supplying the source and sink taps. Tap
 * descriptions are built through the factory from the step's config, the taps of one kind, the
 * step ID with ProcessType.step, the owning flow's tags and the app ID. The step's flow ID is its
 * document parent. Child node and slice collections are empty unless overridden.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.stats.FlowStepStats;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public abstract class FlowStepInfo extends ProcessInfo
  {
  protected FlowStep flowStep;
  protected String appId;

  public FlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory );

    // Rejected up front, so every getter can dereference flowStep without checks.
    if( flowStep == null )
      throw new IllegalArgumentException( "flowStep may not be null" );

    this.flowStep = flowStep;
    this.appId = appId;
    }

  public String getID()
    {
    return flowStep.getID();
    }

  public String getName()
    {
    return flowStep.getName();
    }

  public String getFlowID()
    {
    return getFlow().getID();
    }

  public String getProcessID()
    {
    return null;
    }

  public Flow getFlow()
    {
    return flowStep.getFlow();
    }

  public String getAppId()
    {
    return appId;
    }

  public String getDocumentParentID()
    {
    // Read from the step directly, whereas getFlowID goes through getFlow().
    return flowStep.getFlowID();
    }

  public TapsInfo getSourceTapInfo()
    {
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), getSourceTaps(), TapKind.SOURCE, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  public TapsInfo getSinkTapInfo()
    {
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), getSinkTaps(), TapKind.SINK, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  protected abstract Collection<Tap> getSourceTaps();

  protected abstract Collection<Tap> getSinkTaps();

  public TapsInfo getTrapTapInfo()
    {
    // Traps come straight from the step rather than from an abstract hook, as sources and sinks
    // do.
    return getInfoFactory().createTapsInfo( flowStep.getConfig(), flowStep.getTraps(), TapKind.TRAP, getID(), ProcessType.step, flowStep.getFlow().getTags(), appId );
    }

  public Collection<FlowNodeInfo> getChildNodeInfo()
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfo()
    {
    return Collections.emptySet();
    }

  public Collection<FlowSliceInfo> getChildSliceInfoFromStats( FlowStepStats stats )
    {
    return Collections.emptySet();
    }

  public Object getConfig()
    {
    return flowStep.getConfig();
    }

  public String getStatusURL()
    {
    return null;
    }

  public Map<String, String> getFlowStepDescriptor()
    {
    // A null result from the reflective lookup is replaced with an empty immutable map.
    Map<String, String> flowStepDescriptor = (Map<String, String>) ReflectUtil.invokeInstanceMethodIfExists( flowStep, "getFlowStepDescriptor" );

    if ( flowStepDescriptor == null )
      {
      flowStepDescriptor = Collections.emptyMap();
      }

    return flowStepDescriptor;
    }
  }
