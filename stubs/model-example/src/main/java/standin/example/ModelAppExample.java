/*
 * Example application for the Cascading stand-in: a caller of the plug-in's model API
 * (driven.model.ModelApp), as an integration for another data framework is. It does the caller's
 * part only: it describes each job as a model flow of one step with a mapper and a reducer node,
 * made through ModelApp's factories, and moves it through its lifecycle; a listener prints each
 * state it is told of. The first flow succeeds, the second fails in its mapper. The flows report to
 * whatever management services the properties (or a cascading-service.properties on the
 * classpath) name.
 *
 *   java -cp <model example jar>:<agent classes>:<stubs jar> standin.example.ModelAppExample
 */
package standin.example;

import java.util.Properties;

import cascading.flow.FlowElement;
import cascading.flow.FlowNode;
import cascading.flow.planner.Scope;
import cascading.flow.planner.process.FlowNodeGraph;
import cascading.flow.planner.process.FlowStepGraph;
import cascading.pipe.Pipe;
import driven.model.AppProps;
import driven.model.ModelApp;
import driven.model.ModelElementGraph;
import driven.model.ModelFlowElementGraph;
import driven.model.ModelOperation;
import driven.model.ModelResource;
import driven.model.ModelState;

public class ModelAppExample {

  public static void main(String[] args) {
    AppProps appProps = AppProps.appProps();
    appProps.setName("modelapp");
    appProps.addDefaultProperties(System.getProperties());

    ModelApp modelApp = new ModelApp(appProps);
    modelApp.addModelListener(state -> System.out.println(state.getProcessType() + " " + state.getProcessID() + " " + state.getStatus()));

    ModelState flow = createFlowState(modelApp, "1");
    ModelState step = flow.getChildren().iterator().next();
    for (ModelState node : step.getChildren()) {
      run(modelApp, node);
      modelApp.markSuccessful(node);
    }
    modelApp.markSuccessful(step);
    modelApp.markSuccessful(flow);

    ModelState failing = createFlowState(modelApp, "2");
    ModelState failingStep = failing.getChildren().iterator().next();
    ModelState mapper = failingStep.getChildren().iterator().next();
    run(modelApp, mapper);
    RuntimeException failure = new RuntimeException("mapper-2 failed");
    modelApp.markFailed(mapper, failure);
    modelApp.markFailed(failingStep, failure);
    modelApp.markFailed(failing, failure);

    System.out.println("completed " + modelApp.getTotalCompletedFlows() + " flows, " + modelApp.getTotalCompletedSteps() + " steps, " + modelApp.getTotalCompletedNodes() + " nodes");
  }

  /** A node and, the first time, its step and flow: started, submitted, running. */
  private static void run(ModelApp modelApp, ModelState node) {
    modelApp.markStarted(node);
    modelApp.markSubmitted(node);
    modelApp.markRunning(node);
  }

  /** input -> map -> reduce -> output, planned as one step of a mapper node and a reducer node. */
  private static ModelState createFlowState(ModelApp modelApp, String id) {
    ModelResource input = new ModelResource("input-" + id, "file", "input-" + id + ".txt", null);
    ModelOperation map = new ModelOperation("map-" + id, "Map", "tokenize");
    ModelOperation reduce = new ModelOperation("reduce-" + id, "Reduce", "count");
    ModelResource output = new ModelResource("output-" + id, "file", "output-" + id + ".txt", null);

    ModelElementGraph flowGraph = chain(new ModelElementGraph("flow-" + id), input, map, reduce, output);
    FlowNode mapper = modelApp.getModelFlowNodeFactory().createFlowNode(null, chain(new ModelElementGraph("mapper-" + id), input, map), null);
    FlowNode reducer = modelApp.getModelFlowNodeFactory().createFlowNode(null, chain(new ModelElementGraph("reducer-" + id), reduce, output), null);

    FlowNodeGraph nodeGraph = new FlowNodeGraph();
    nodeGraph.addVertex(mapper);
    nodeGraph.addVertex(reducer);
    nodeGraph.addEdge(mapper, reducer);

    FlowStepGraph stepGraph = new FlowStepGraph();
    stepGraph.addVertex(modelApp.getModelFlowStepFactory().createFlowStep(new ModelElementGraph("step-" + id, flowGraph), nodeGraph));

    return modelApp.createFlowState("flow-" + id, "modelapp-" + id, new Properties(), new ModelFlowElementGraph("flow-" + id, flowGraph), stepGraph);
  }

  /** The elements one after another, between the graph's head and tail; each edge is named after its pipe. */
  private static ModelElementGraph chain(ModelElementGraph graph, FlowElement... elements) {
    for (FlowElement element : elements) {
      graph.addVertex(element);
    }
    for (int i = 1; i < elements.length; i++) {
      Pipe pipe = (Pipe) (elements[i] instanceof Pipe ? elements[i] : elements[i - 1]);
      graph.addEdge(elements[i - 1], elements[i], new Scope(pipe.getName()));
    }
    return graph.bindExtents();
  }
}
