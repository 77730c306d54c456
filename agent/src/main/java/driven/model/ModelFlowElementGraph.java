/*
 * Copies an element graph into a FlowElementGraph with an optional processID. Its source and sink
 * maps are built from the edges that leave sources and enter sinks, and its trap map is left
 * empty. Both maps are computed from the given graph before copyFrom copies it in.
 */
package driven.model;

import cascading.flow.planner.Scope;
import cascading.flow.planner.graph.BaseElementGraph;
import cascading.flow.planner.graph.ElementGraph;
import cascading.flow.planner.graph.ElementGraphs;
import cascading.flow.planner.graph.FlowElementGraph;
import cascading.tap.Tap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModelFlowElementGraph extends FlowElementGraph implements ModelGraph
{
    /**
     * Null when built through the single-argument constructor.
     */
    String processID;

    public ModelFlowElementGraph( ElementGraph elementGraph )
    {
        this( null, elementGraph );
    }

    public ModelFlowElementGraph( String processID, ElementGraph elementGraph )
    {
        this.processID = processID;
        sources = makeSourceMap( elementGraph );
        sinks = makeSinkMap( elementGraph );
        // An empty map, so the model graph has no traps.
        traps = Collections.emptyMap();
        copyFrom( (BaseElementGraph) elementGraph );
    }

    @Override
    public String getProcessID()
    {
        return processID;
    }

    /**
     * Each sink is keyed by the scope name of every incoming edge, so a sink with two incoming
     * edges appears under both names; a name shared by two sinks keeps whichever was put last.
     */
    private Map<String, Tap> makeSinkMap( ElementGraph elementGraph )
    {
        Set<Tap> sinks = ElementGraphs.findSinks( elementGraph );

        Map<String, Tap> map = new HashMap<String, Tap>();

        for( Tap sink : sinks )
        {
            for( Scope scope : elementGraph.incomingEdgesOf( sink ) )
                map.put( scope.getName(), sink );
        }

        return map;
    }

    /**
     * Mirrors makeSinkMap, keying each source by the scope names of its outgoing edges.
     */
    private Map<String, Tap> makeSourceMap( ElementGraph elementGraph )
    {
        Set<Tap> sources = ElementGraphs.findSources( elementGraph );

        Map<String, Tap> map = new HashMap<String, Tap>();

        for( Tap source : sources )
        {
            for( Scope scope : elementGraph.outgoingEdgesOf( source ) )
                map.put( scope.getName(), source );
        }

        return map;
    }
}
