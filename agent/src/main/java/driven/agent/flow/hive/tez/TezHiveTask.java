/*
 * Turns a Hive Tez task into model flow nodes, one per DAG vertex. The DAG and its client are read
 * from fields injected into the TezTask, and the vertices are ordered starting from the sources
 * and numbered in that order. Each node gets either timeline-based slice statistics or task-level
 * counters, depending on whether the YARN timeline service is enabled in the session. Tasks that
 * are not Tez tasks use the base behaviour.
 */
package driven.agent.flow.hive.tez;

import cascading.stats.tez.TezNodeStats;
import cascading.stats.tez.util.TezStatsUtil;

import driven.agent.flow.hive.HiveTask;
import driven.agent.flow.hive.stats.tez.HiveTezSliceStrategy;
import driven.agent.instrument.hive.TezTaskClassFileTransformer;
import driven.agent.util.AgentLogger;
import driven.agent.util.ReflectUtil;
import driven.agent.util.StringUtil;
import driven.model.ModelFlowNode;
import driven.model.stats.CounterStrategy;
import driven.model.stats.SliceStatsStrategy;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.exec.tez.TezTask;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.tez.dag.api.DAG;
import org.apache.tez.dag.api.Vertex;
import org.apache.tez.dag.api.client.DAGClient;

public class TezHiveTask extends HiveTask
  {
  public TezHiveTask( Task<?> task )
    {
    super( task );
    }

  @Override
  protected void defineModelNodes()
    {
    Task<?> task = getTask();

    if( task instanceof TezTask )
      {
      TezTask tezTask = ( TezTask ) task;

      // read the dag and its client from fields injected into the task
      DAG dag = ReflectUtil.returnInstanceFieldIfExistsSafe( tezTask, TezTaskClassFileTransformer.DAG_FIELD_NAME );
      DAGClient dagClient = ReflectUtil.returnInstanceFieldIfExistsSafe( tezTask, TezTaskClassFileTransformer.DAG_CLIENT_FIELD_NAME );

      // The client is replaced by the result of createTimelineClient, which is the client
      // HiveTezSliceStrategy casts to TimelineClient.
      dagClient = TezStatsUtil.createTimelineClient( dagClient );

      int ordinal = 0;

      for( Vertex vertex : orderVertices( dag.getVertices() ) )
        {
        SliceStatsStrategy<?> statsStrategy = SliceStatsStrategy.NULL;
        CounterStrategy counterStrategy = this;

        // With the timeline service on, slices come from the timeline server and counters are not
        // taken from this task. Otherwise this task supplies the counters and the node has no
        // slice stats.
        if( SessionState.get().getConf().getBoolean( "yarn.timeline-service.enabled", false ) )
          {
          statsStrategy = new HiveTezSliceStrategy( dagClient, vertex, getKindForWork( vertex ) );
          counterStrategy = CounterStrategy.NULL;
          }

        Map<String, String> flowNodeDescriptor = new HashMap<>();

        // Ordinals follow the computed vertex order, starting at 0.
        ModelFlowNode flowNode = new ModelFlowNode( vertex.getName(), ordinal++, getStep(), Collections.emptyList(), Collections.emptyList(), flowNodeDescriptor, counterStrategy, statsStrategy );

        flowNode.getFlowNodeStats().markStartedThenRunning();
        }
      }
    else
      {
      super.defineModelNodes();
      }
    }

  private LinkedHashSet<Vertex> orderVertices( Set<Vertex> vertices )
    {
    LinkedHashSet<Vertex> ordered = new LinkedHashSet<>();
    Deque<Vertex> verticesToVisit = new ArrayDeque<>();

    // push source vertices
    for( Vertex vertex : vertices )
      {
      // push puts each source at the head of the deque, so sources are visited in reverse of the
      // set's iteration order.
      if( vertex.getInputVertices().isEmpty() )
        verticesToVisit.push( vertex );
      }

    // visit starting with source verticies
    while( !verticesToVisit.isEmpty() )
      {
      Vertex currentVertex = verticesToVisit.pop();

      // A vertex with several inputs is queued once per input, and only its first visit places it.
      // With A→C, B→C and C→D, and sources iterated A then B, the order comes out B, A, C, D.
      if( !ordered.contains( currentVertex ) )
        ordered.add( currentVertex );

      for( Vertex connected : currentVertex.getOutputVertices() )
        verticesToVisit.addLast( connected );
      }

    // Vertices that no source reaches, such as the members of a cycle with no source, are left out
    // and the mismatch is only logged.
    if( vertices.size() != ordered.size() )
      AgentLogger.LOG.error( "could not determine correct vertex order." );

    return ordered;
    }

  private TezNodeStats.Kind getKindForWork( Vertex vertex )
    {
    String vertexName = vertex.getName();

    if( StringUtil.isEmpty( vertexName ) )
      return TezNodeStats.Kind.UNKNOWN;

    // The name prefix picks the kind: "Map 1" gives SPLIT, "Reducer 2" gives PARTITIONED, and any
    // other name gives UNKNOWN.
    if( vertexName.startsWith( "Map" ) )
      return TezNodeStats.Kind.SPLIT;
    else if( vertexName.startsWith( "Reducer" ) )
      return TezNodeStats.Kind.PARTITIONED;
    else
      return TezNodeStats.Kind.UNKNOWN;
    }
  }
