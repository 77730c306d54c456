/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: what a flow reports its state through; the base hands each record to the document service.
 */
package cascading.management.state;

import java.util.Map;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.DocumentService;
import cascading.stats.CascadingStats;

public abstract class ClientState {

  private DocumentService documentService;

  public ClientState() {
  }

  public void setDocumentService(DocumentService documentService) {
    this.documentService = documentService;
  }

  public void setProperties(Map<Object, Object> properties) {
  }

  public void recordFlow(Flow flow) {
    record(flow.getID(), flow);
  }

  public void recordFlowStep(FlowStep flowStep) {
    record(flowStep.getID(), flowStep);
  }

  public void recordCascade(Cascade cascade) {
    record(cascade.getID(), cascade);
  }

  public void recordStats(CascadingStats stats) {
    record(stats.getID(), stats);
  }

  public void record(String id, Object object) {
    if (documentService != null) {
      documentService.put(id, object);
    }
  }
}
