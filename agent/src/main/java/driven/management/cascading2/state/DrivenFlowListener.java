/*
 * Reports a flow's end to DrivenClientState.processFlowEnd on stopping, on a throwable, or on
 * completion; onCompleted skips the call when a stop or throwable was already reported.
 */
package driven.management.cascading2.state;

import cascading.flow.Flow;
import cascading.flow.FlowListener;

public class DrivenFlowListener implements FlowListener {
  final private DrivenClientState drivenClientState;
  public DrivenFlowListener(DrivenClientState drivenClientState) {
    this.drivenClientState = drivenClientState;
  }

  /**
   * Set by onStopping and onThrowable so onCompleted does not report the same flow again.
   */
  public boolean stoppedFlow = false;
  public boolean hasError = false;

  @Override
  public void onStarting(Flow flow) {
  }

  @Override
  public void onStopping(Flow flow) {
    stoppedFlow = true;
    drivenClientState.processFlowEnd(flow);
  }

  @Override
  public void onCompleted(Flow flow) {
    if (!stoppedFlow && !hasError) {
      drivenClientState.processFlowEnd(flow);
    }
  }

  @Override
  public boolean onThrowable(Flow flow, Throwable throwable) {
    drivenClientState.processFlowEnd(flow);
    hasError = true;
    // Returning false leaves the throwable unhandled by this listener.
    return false;
  }
}
