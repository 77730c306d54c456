/*
 * Builds ModelFlow instances from an element graph and a step graph, supplying the platform info,
 * base properties and counter strategy factory that the factory holds. The ModelApp constructor
 * takes all three from the app. A flow can be given a name directly or have one generated by a
 * pluggable FlowNameFactory.
 */
package driven.model;

import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.process.FlowStepGraph;

import driven.model.stats.CounterStrategyFactory;

import java.util.Map;
import java.util.Properties;

public class ModelFlowFactory
{
    public interface FlowNameFactory
    {
        public String createName();
    }

    ModelApp modelApp;
    PlatformInfo platformInfo;
    Properties properties;
    CounterStrategyFactory counterStrategyFactory;

    FlowNameFactory flowNameFactory;

    /**
     * Here and in the Properties constructor, platformInfo and counterStrategyFactory stay null.
     */
    public ModelFlowFactory()
    {
        properties = new Properties();
    }

    public ModelFlowFactory(ModelApp modelApp)
    {
        this.modelApp = modelApp;
        platformInfo = modelApp.getPlatformInfo();
        properties = modelApp.getProperties();
        counterStrategyFactory = modelApp.getCounterStrategyFactory();
    }

    public ModelFlowFactory(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * Stores the app only; platformInfo, properties and counterStrategyFactory keep their current
     * values.
     */
    public void setModelApp(ModelApp modelApp)
    {
        this.modelApp = modelApp;
    }

    public FlowNameFactory getFlowNameFactory()
    {
        return flowNameFactory;
    }

    public void setFlowNameFactory(FlowNameFactory flowNameFactory)
    {
        this.flowNameFactory = flowNameFactory;
    }

    public ModelState createFlowState( String processID, Properties config, ModelFlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph, Map<String, String> flowDescriptor )
    {
        // The name overload is the only one that needs no name generator; without one, this form
        // throws IllegalStateException.
        if( flowNameFactory == null )
            throw new IllegalStateException( "flowNameFactory not set" );

        // createName is called once for each flow created.
        return createFlowState( processID, getFlowNameFactory().createName(), config, flowElementGraph, flowStepGraph, flowDescriptor );
    }

    public ModelState createFlowState( String processID, String name, Properties config, ModelFlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph, Map<String, String> flowDescriptor )
    {
        // The factory's properties become the flow's own entries and config becomes its parent
        // defaults, so for a key set in both, the factory's properties win.
        return new ModelFlow( platformInfo, processID, name, properties, config, flowElementGraph, flowStepGraph, flowDescriptor, counterStrategyFactory );
    }
}
