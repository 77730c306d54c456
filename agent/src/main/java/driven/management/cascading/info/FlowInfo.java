/*
 * Wraps one flow for reporting, with a subclass supplying its step graph, pipe graph and element
 * graph. The constructor translates the flow's configuration into properties once. getAppInfo
 * builds a fresh AppInfo from those properties on each call, and that app's ID becomes the
 * document parent and is stamped on every tap description. Optional data the flow may lack is
 * fetched reflectively by method name.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.common.util.property.DrivenPropUtil;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class FlowInfo<SG, EG> extends ProcessInfo
  {
  protected Flow flow;
  protected Properties properties;

  public FlowInfo( Flow flow )
    {
    // Without a factory; Info substitutes InfoFactory.NULL.
    this( null, flow );
    }

  public FlowInfo( InfoFactory infoFactory, Flow flow )
    {
    super( infoFactory );
    this.flow = flow;
    this.properties = DrivenPropUtil.translate( flow.getConfigAsProperties() );
    }

  public String getID()
    {
    return flow.getID();
    }

  public String getName()
    {
    return flow.getName();
    }

  public String getTags()
    {
    return flow.getTags();
    }

  /**
   * Creates a new AppInfo from the translated properties on every call; the source, sink, trap and
   * single-tap methods each make one such call.
   */
  public AppInfo getAppInfo()
    {
    return getInfoFactory().createAppInfo( properties );
    }

  public Object getPlatformInfo()
    {
    return ReflectUtil.invokeInstanceMethodIfExists( flow, "getPlatformInfo" );
    }

  public String getCascadeID()
    {
    return flow.getCascadeID();
    }

  public Tap getSinkFor( String sinkName )
    {
    return flow.getSink( sinkName );
    }

  public Tap getSourceFor( String sourceName )
    {
    return flow.getSource( sourceName );
    }

  public TapsInfo getSourceInfo()
    {
    // Each tap description carries the flow's config, its taps of one kind, this flow's ID with
    // ProcessType.flow, the flow's tags and the app ID.
    return new TapsInfo( getInfoFactory(), flow.getConfig(), flow.getSources(), TapKind.SOURCE, getID(), ProcessType.flow, flow.getTags(), getAppInfo().getID() );
    }

  public TapsInfo getSinkInfo()
    {
    return new TapsInfo( getInfoFactory(), flow.getConfig(), flow.getSinks(), TapKind.SINK, getID(), ProcessType.flow, flow.getTags(), getAppInfo().getID() );
    }

  public TapsInfo getTrapInfo()
    {
    return new TapsInfo( getInfoFactory(), flow.getConfig(), flow.getTraps(), TapKind.TRAP, getID(), ProcessType.flow, flow.getTags(), getAppInfo().getID() );
    }

  @Override
  public String getDocumentParentID()
    {
    return getAppInfo().getID();
    }

  public Map<String, Tap> getTraps()
    {
    return flow.getTraps();
    }

  public Map<String, Tap> getCheckpoints()
    {
    return flow.getCheckpoints();
    }

  public TapInfo getTapInfo( Tap tap )
    {
    // Describes a single tap outside the source, sink and trap grouping, passing TapKind.NOKIND
    // and null for the second argument.
    return getInfoFactory().createTapInfo( getAppInfo().getID(), null, tap, flow.getConfig(), TapKind.NOKIND, getID(), ProcessType.flow, flow.getTags() );
    }

  public List<String> getStepIDs()
    {
    List<FlowStep> steps = flow.getFlowSteps();
    List<String> ids = new ArrayList<String>( steps.size() );

    for( FlowStep step : steps )
      ids.add( step.getID() );

    return ids;
    }

  public List<PropertyInstance> getPropertyInstances()
    {
    return AnnotationSerializerUtil.extractPropertyInstances( flow );
    }

  public Map<String, String> getFlowDescriptor()
    {
    // A null result from the reflective call becomes an empty immutable map, so callers need not
    // check for null.
    Map<String, String> flowDescriptor = (Map<String, String>) ReflectUtil.invokeInstanceMethodIfExists( flow, "getFlowDescriptor" );

    if ( flowDescriptor == null )
      {
      flowDescriptor = Collections.emptyMap();
      }

    return flowDescriptor;
    }

  public abstract SG getStepGraph();

  public abstract EG getPipeGraph();

  public boolean hasGraphInfo()
    {
    // True only if both graphs are present; the pipe graph is asked first, and the step graph is
    // not asked when the pipe graph is null.
    return getPipeGraph() != null && getStepGraph() != null;
    }

  public boolean getIsLocal()
    {
    return flow.stepsAreLocal();
    }

  public abstract ElementGraphInfo getElementGraphInfo();

  public String getCanonicalHash()
    {
    // The base class has no canonical hash and returns null.
    return null;
    }
  }
