/*
 * Writes an ElementGraphInfo as two JSON arrays, vertices and edges, into the object the generator
 * already has open, since serialize opens no object of its own. Vertices come first: one per flow
 * step, then one per flow element, carrying its graph type and step IDs plus either tap details or
 * the pipe written through the generator. Edges follow in three groups: step-to-step edges,
 * element edges (with extra logical edges that skip over temporary taps), and edges into or out of
 * sub-assemblies. Every element-level edge goes through writeScope, which adds resolved fields
 * and, when the target is a splice, its input ordinal and streaming or blocking kind.
 */
package driven.management.cascading.json.info;

import cascading.flow.FlowElement;
import cascading.flow.FlowStep;
import cascading.flow.planner.Scope;
import cascading.pipe.HashJoin;
import cascading.pipe.Pipe;
import cascading.pipe.Splice;
import cascading.pipe.SubAssembly;
import cascading.tap.Tap;
import cascading.tuple.Fields;
import cascading.util.Util;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.TapInfo;
import driven.management.info.TapRole;
import driven.management.json.CascadingSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.GraphType;
import driven.management.schema.EdgeSchema;
import driven.management.schema.ElementGraphSchema;
import driven.management.schema.VertexSchema;
import driven.management.util.CascadingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ElementGraphInfoSerializer extends CascadingSerializer<ElementGraphInfo>
  {
  @Override
  public Class<ElementGraphInfo> handledType()
    {
    return ElementGraphInfo.class;
    }

  @Override
  public void serialize( ElementGraphInfo elementGraphInfo, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    // The same ElementGraphInfo is passed as both the graph and the flow info. Vertices must be
    // written before edges because both are fields of the caller's open object.
    writeVertexInfo( elementGraphInfo, generator, elementGraphInfo );

    writeEdgeInfo( generator, elementGraphInfo );
    }

  private void writeVertexInfo( ElementGraphInfo elementGraphInfo, JsonGenerator generator, ElementGraphInfo flowInfo ) throws IOException
    {
    generator.writeArrayFieldStart( ElementGraphSchema.ElementGraph.vertices );

    // All step vertices are written before any element vertex.
    Iterator<FlowStep> stepIterator = flowInfo.getStepIterator();

    while( stepIterator.hasNext() )
      writeStepInfo( generator, stepIterator.next() );

    Iterator<FlowElement> elementIterator = flowInfo.getElementIterator();

    while( elementIterator.hasNext() )
      writeElementInfo( generator, elementGraphInfo, elementIterator.next() );

    generator.writeEndArray();
    }

  private void writeStepInfo( JsonGenerator generator, FlowStep flowStep ) throws IOException
    {
    generator.writeStartObject();

    generator.writeStringField( VertexSchema.Vertex.graphType, GraphType.step.toString() );
    generator.writeStringField( VertexSchema.Vertex.id, flowStep.getID() );
    generator.writeStringField( VertexSchema.Vertex.name, flowStep.getName() );

    generator.writeEndObject();
    }

  private void writeElementInfo( JsonGenerator generator, ElementGraphInfo elementGraphInfo, FlowElement flowElement ) throws IOException
    {
    generator.writeStartObject();

    // getType may return null, in which case the graphType field is simply left out.
    GraphType graphType = GraphType.getType( flowElement );

    if( graphType != null )
      generator.writeStringField( VertexSchema.Vertex.graphType, graphType.toString() );

    writeStepIDs( generator, elementGraphInfo, flowElement );

    // Taps and pipes are mutually exclusive here. Any other element type gets only its graph type
    // and step IDs.
    if( flowElement instanceof Tap )
      writeTap( generator, elementGraphInfo, (Tap) flowElement );
    else if( flowElement instanceof Pipe )
      writePipe( generator, (Pipe) flowElement );

    generator.writeEndObject();
    }

  private void writeStepIDs( JsonGenerator generator, ElementGraphInfo flowInfo, FlowElement flowElement ) throws IOException
    {
    generator.writeArrayFieldStart( VertexSchema.Vertex.stepID );

    // One element can belong to several steps, so step IDs are written as an array, which may be
    // empty.
    for( String id : flowInfo.getStepID( flowElement ) )
      generator.writeString( id );

    generator.writeEndArray();
    }

  private void writePipe( JsonGenerator generator, Pipe flowElement ) throws IOException
    {
    // An object is still open at this point and the stepID array was the last thing written.
    // Whatever serializer the generator uses for Pipe therefore has to write field name/value
    // pairs into that object rather than a standalone value.
    generator.writeObject( flowElement );
    }

  private void writeTap( JsonGenerator generator, ElementGraphInfo flowInfo, Tap flowElement ) throws IOException
    {
    TapInfo tapInfo = flowInfo.getTapInfo( flowElement );

    generator.writeStringField( VertexSchema.Vertex.id, tapInfo.getID() );
    generator.writeStringField( VertexSchema.Vertex.resourceType, tapInfo.getResourceType() );
    generator.writeStringField( VertexSchema.Vertex.type, tapInfo.getTapType() );
    generator.writeStringField( VertexSchema.Vertex.schemeType, tapInfo.getSchemeType() );
    generator.writeStringField( VertexSchema.Vertex.uri, tapInfo.getURI() );

    TapRole role = flowInfo.getTapRole( flowElement );
    generator.writeStringField( VertexSchema.Vertex.role, role.toString() );

    generator.writeBooleanField( VertexSchema.Vertex.isTemp, flowElement.isTemporary() );

    // The optional name field is built from checkpoint names for intermediate taps, or from the
    // names of the adjacent pipes for source and sink taps.
    List<String> tapNamesList = new ArrayList<>();

    if( role == TapRole.intermediate )
      {
      Map<String, Tap> checkpoints = flowInfo.getCheckpointsMap();

      // The containsValue check avoids scanning the map for taps that are not checkpoints. Several
      // names can map to the same tap, and all of them are collected.
      if( checkpoints != null && checkpoints.containsValue( flowElement ) )
        {
        for( Map.Entry<String, Tap> entry : checkpoints.entrySet() )
          {
          if( entry.getValue().equals( flowElement ) ) //only report checkpoints that exist in flow
            {
            tapNamesList.add( entry.getKey() );
            }
          }
        }

      // An anonymous checkpoint gets both flags. A user checkpoint gets only isCheckpoint, and a
      // tap can be both.
      if( flowInfo.isAnonymousCheckpoint( flowElement ) )
        {
        generator.writeBooleanField( VertexSchema.Vertex.isCheckpoint, true );
        generator.writeBooleanField( VertexSchema.Vertex.isAnonymousCheckpoint, true );
        }

      // we can have a tap that is both anonymous and annotated
      if( flowInfo.isUserCheckpoint( flowElement ) )
        {
        generator.writeBooleanField( VertexSchema.Vertex.isCheckpoint, true );
        }
      }
    else if( role == TapRole.source || role == TapRole.sink )
      {
      // Sources are named after the pipes that follow them, sinks after the pipes that precede
      // them, and non-pipe neighbours are ignored. For example, a source feeding pipes "lhs" and
      // "rhs" gets the name "lhs,rhs".
      List<FlowElement> elements = role == TapRole.source ? flowInfo.getSuccessors( flowElement ) : flowInfo.getPredecessors( flowElement );

      if( elements != null && elements.size() > 0 )
        {
        for( FlowElement element : elements )
          {
          if( element instanceof Pipe )
            tapNamesList.add( ( (Pipe) element ).getName() );
          }
        }
      }

    // When no names were collected, the name field is omitted.
    if( tapNamesList.size() > 0 )
      generator.writeStringField( VertexSchema.Vertex.name, Util.join( tapNamesList, "," ) );

    SerializerUtils.writeElementTrace( generator, tapInfo.getTrace() );
    }

  private void writeEdgeInfo( JsonGenerator generator, ElementGraphInfo flowInfo ) throws IOException
    {
    generator.writeArrayFieldStart( ElementGraphSchema.ElementGraph.edges );

    writeStepEdges( generator, flowInfo );

    if( flowInfo != null )
      {
      writeElementEdges( generator, flowInfo );

      writeAssemblyEdges( generator, flowInfo );
      }

    generator.writeEndArray();
    }

  private void writeAssemblyEdges( JsonGenerator generator, ElementGraphInfo graphInfo ) throws IOException
    {
    Map<Scope, SubAssembly> incomingAssemblyEdges = graphInfo.getIncomingAssemblyEdges();

    Map<Scope, SubAssembly> outgoingAssemblyEdges = graphInfo.getOutgoingAssemblyEdges();

    // An incoming edge is skipped when its source is null or a non-temporary tap, so only edges
    // from pipes or temporary taps reach an assembly.
    for( Map.Entry<Scope, SubAssembly> entry : incomingAssemblyEdges.entrySet() )
      {
      Scope scope = entry.getKey();
      SubAssembly assembly = entry.getValue();

      FlowElement edgeSource = graphInfo.getEdgeSource( scope );

      if( edgeSource == null || edgeSource instanceof Tap && !( (Tap) edgeSource ).isTemporary() )
        continue;

      // The parent check runs on the original source, before any replacement. If the assembly
      // already contains that source, the edge is internal to the assembly and is not written.
      boolean isSourceParent = graphInfo.addParents( new HashSet<>(), edgeSource ).contains( assembly );

      // check and replace source assembly if used within a nested sub-assembly context
      if( outgoingAssemblyEdges.containsKey( scope ) )
        edgeSource = outgoingAssemblyEdges.get( scope );

      if( !isSourceParent )
        writeScope( generator, scope, edgeSource, assembly, null, null );
      }

    // A scope that appears in both maps was already written by the first loop, so this loop
    // handles only edges leaving an assembly. The same temporary-tap and parent rules apply, this
    // time to the target.
    for( Map.Entry<Scope, SubAssembly> entry : outgoingAssemblyEdges.entrySet() )
      {
      Scope scope = entry.getKey();

      // if it is bound on both sides, just take one, this is when pipes are nested through a sub-assembly
      if( incomingAssemblyEdges.containsKey( scope ) )
        continue;

      SubAssembly assembly = entry.getValue();

      FlowElement edgeTarget = graphInfo.getEdgeTarget( scope );

      if( edgeTarget == null || edgeTarget instanceof Tap && !( (Tap) edgeTarget ).isTemporary() )
        continue;

      boolean isTargetParent = graphInfo.addParents( new HashSet<>(), edgeTarget ).contains( assembly );

      // check and replace target assembly if used within a nested sub-assembly context
      if( incomingAssemblyEdges.containsKey( scope ) )
        edgeTarget = incomingAssemblyEdges.get( scope );

      if( !isTargetParent )
        writeScope( generator, scope, assembly, edgeTarget, null, null );
      }
    }

  private void writeElementEdges( JsonGenerator generator, ElementGraphInfo elementGraphInfo ) throws IOException
    {
    // Each scope becomes one element edge, and its logicalEdge is null, so that field is left out.
    for( Scope scope : elementGraphInfo.getElementEdges() )
      {
      FlowElement edgeSource = elementGraphInfo.getEdgeSource( scope );
      FlowElement edgeTarget = elementGraphInfo.getEdgeTarget( scope );

      writeScope( generator, scope, edgeSource, edgeTarget, null, GraphType.element );

      // A temporary tap also yields extra edges running from the scope's source straight to each
      // of the tap's successors. These reuse the same scope and are flagged logicalEdge true.
      // Their IDs come from the source and the successor, so they do not clash with the edge into
      // the tap.
      if( edgeTarget instanceof Tap && ( (Tap) edgeTarget ).isTemporary() )
        {
        List<FlowElement> followingElements = elementGraphInfo.getSuccessors( edgeTarget );

        for( FlowElement flowElement : followingElements )
          writeScope( generator, scope, edgeSource, flowElement, true, GraphType.element );
        }
      }
    }

  private void writeStepEdges( JsonGenerator generator, ElementGraphInfo flowInfo ) throws IOException
    {
    // Keys are the step edge IDs. Each value is handed back to flowInfo to resolve its source and
    // target steps.
    Map<String, Object> edges = flowInfo.getStepEdges();

    for( Map.Entry<String, Object> entry : edges.entrySet() )
      {
      String id = entry.getKey();
      Object edge = entry.getValue();

      FlowStep edgeSource = flowInfo.getStepEdgeSource( edge );
      FlowStep edgeTarget = flowInfo.getStepEdgeTarget( edge );

      generator.writeStartObject();

      generator.writeStringField( EdgeSchema.Edge.id, id );
      generator.writeStringField( EdgeSchema.Edge.graphType, GraphType.step.toString() );
      generator.writeStringField( EdgeSchema.Edge.sourceID, edgeSource.getID() );
      generator.writeStringField( EdgeSchema.Edge.targetID, edgeTarget.getID() );

      generator.writeEndObject();
      }
    }

  protected void writeScope( JsonGenerator generator, Scope scope, FlowElement edgeSource, FlowElement edgeTarget, Boolean logicalEdge, GraphType scopeEdgeType ) throws IOException
    {
    // The arguments declarator is reported only when the scope has an arguments selector.
    Fields resolvedSourceArguments = scope.getArgumentsSelector() != null ? scope.getArgumentsDeclarator() : null;

    // the declared fields accessor is looked up by name, trying each candidate in turn
    Fields resolvedSourceDeclaration = (Fields) ReflectUtil.invokeInstanceMethodTillResult( scope, "getOperationDeclaredFields", "getDeclaredFields" );

    // Every scopes report their out grouping fields; all other scopes report their out values
    // fields.
    Fields resolvedSourceResults = scope.isEvery() ? scope.getOutGroupingFields() : scope.getOutValuesFields();

    String id = ElementGraphInfo.makeID( edgeSource, edgeTarget );

    generator.writeStartObject();

    generator.writeStringField( EdgeSchema.Edge.id, id );

    GraphType edgeSourceType = GraphType.getType( edgeSource );
    GraphType edgeTargetType = GraphType.getType( edgeTarget );
    GraphType edgeType = GraphType.getEdgeType( edgeSourceType, edgeTargetType );

    // Only element edges are reclassified: a computed tap edge becomes an element edge. Step and
    // assembly edges pass null and keep the type derived from their endpoints.
    if( scopeEdgeType != null && scopeEdgeType.equals( GraphType.element ) && edgeType.equals( GraphType.tap ) )
      edgeType = GraphType.element;

    generator.writeStringField( EdgeSchema.Edge.graphType, edgeType.toString() );

    generator.writeStringField( EdgeSchema.Edge.sourceID, CascadingUtil.getIDFor( edgeSource ) );
    generator.writeStringField( EdgeSchema.Edge.targetID, CascadingUtil.getIDFor( edgeTarget ) );

    // Each resolved value is written only when present, so an edge object can lack any of these
    // fields.
    if( logicalEdge != null )
      generator.writeBooleanField( EdgeSchema.Edge.logicalEdge, logicalEdge );

    if( resolvedSourceArguments != null )
      generator.writeObjectField( EdgeSchema.Edge.argumentResolved, resolvedSourceArguments );

    if( resolvedSourceDeclaration != null )
      generator.writeObjectField( EdgeSchema.Edge.declaredResolved, resolvedSourceDeclaration );

    if( resolvedSourceResults != null )
      generator.writeObjectField( EdgeSchema.Edge.resultResolved, resolvedSourceResults );

    // The ordinal comes from the splice's pipe positions keyed by scope name. When the name is
    // absent, the upstream pipes are searched, and the result is -1 if nothing matches.
    if( edgeTarget instanceof Splice )
      {
      Splice splice = (Splice) edgeTarget;
      Map<String, Integer> pipePos = splice.getPipePos();

      int spliceOrdinal;

      if( pipePos.containsKey( scope.getName() ) )
        spliceOrdinal = pipePos.get( scope.getName() );
      else
        spliceOrdinal = findSpliceOrdinalFromPrevious( pipePos, splice.getPrevious() );

      generator.writeNumberField( EdgeSchema.Edge.ordinal, spliceOrdinal );

      // For CoGroup and HashJoin, only ordinal 0 streams and every other ordinal, including -1, is
      // blocking. For example, a HashJoin with lhs at 0 and rhs at 1 gives streaming and blocking
      // respectively. Any other splice is always streaming.
      if( splice.isCoGroup() || splice instanceof HashJoin )
        {
        if( spliceOrdinal == 0 )
          generator.writeStringField( EdgeSchema.Edge.spliceInputType, "streaming" );
        else
          generator.writeStringField( EdgeSchema.Edge.spliceInputType, "blocking" );
        }
      else
        {
        generator.writeStringField( EdgeSchema.Edge.spliceInputType, "streaming" );
        }
      }

    generator.writeEndObject();
    }

  /**
   * Every path through the loop body returns, so only the first pipe of each previous array is
   * followed. An empty array gives -1. For example, if previous[0] is named "each1" and pipePos
   * maps "each1" to 1, the result is 1. Reaching a Splice first gives -1.
   */
  private int findSpliceOrdinalFromPrevious( Map<String, Integer> pipePos, Pipe[] previous )
    {
    for( Pipe pipe : previous )
      {
      // stop at the first splice found upstream
      if( pipe instanceof Splice )
        return -1;

      if( pipePos.containsKey( pipe.getName() ) )
        return pipePos.get( pipe.getName() );

      return findSpliceOrdinalFromPrevious( pipePos, pipe.getPrevious() );
      }

    return -1;
    }
  }
