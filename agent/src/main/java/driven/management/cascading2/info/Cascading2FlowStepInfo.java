/*
 * Supplies the step's source and sink taps straight from the Cascading 2 FlowStep, with no
 * filtering.
 */
package driven.management.cascading2.info;

import cascading.flow.FlowStep;
import cascading.tap.Tap;

import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;

import java.util.Collection;

public class Cascading2FlowStepInfo extends FlowStepInfo
  {
  public Cascading2FlowStepInfo( InfoFactory infoFactory, String appId, FlowStep flowStep )
    {
    super( infoFactory, appId, flowStep );
    }

  @Override
  protected Collection<Tap> getSourceTaps()
    {
    return flowStep.getSources();
    }

  @Override
  protected Collection<Tap> getSinkTaps()
    {
    return flowStep.getSinks();
    }
  }
