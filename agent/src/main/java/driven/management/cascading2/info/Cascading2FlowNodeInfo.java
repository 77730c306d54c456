/*
 * Describes a Cascading 2 node under a flow step, with an ID computed once in the constructor from
 * the app, flow, step and kind.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowStep;
import cascading.util.Util;

import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.InfoFactory;

public class Cascading2FlowNodeInfo extends FlowNodeInfo
  {
  final String id;

  public Cascading2FlowNodeInfo( InfoFactory infoFactory, String appID, FlowStep flowStep, String kind )
    {
    // Null is passed as the node, and the kind field is set after the super call.
    super( infoFactory, appID, flowStep, null );
    id = makeID( appID, getFlowID(), flowStep.getID(), kind );
    this.kind = kind;
    }

  public static String makeID( String appID, String flowID, String flowStepID, String kind )
    {
    // A null kind is replaced by "unknown", so nodes with no kind still get a stable ID.
    if( kind == null )
      kind = "unknown";

    // The parts are joined without separators before the ID is created.
    return Util.createID( appID + flowID + flowStepID + kind );
    }

  @Override
  public String getID()
    {
    return id;
    }

  @Override
  public String getFlowID()
    {
    return getFlowStep().getFlowID();
    }
  }
