/*
 * Tests the document model without a server: a Key written to JSON with Jackson and read back
 * keeps its ids and types; Binding ids come from XOR on hex ids; schema constants hold their
 * stored field names; terms and graph types are looked up; AppMeta.validate rejects nulls, wrong
 * types and unknown attributes; and Vertex lists are built from maps.
 */
package driven.management;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cascading.pipe.Pipe;
import driven.DrivenException;
import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.management.entity.Binding;
import driven.management.entity.Entity;
import driven.management.entity.Key;
import driven.management.entity.Team;
import driven.management.graph.Vertex;
import driven.management.meta.GraphType;
import driven.management.meta.ProcessStatus;
import driven.management.meta.ScopeTerms;
import driven.management.schema.VertexSchema;
import driven.management.scope.AppMeta;
import driven.model.ModelResource;
import org.junit.Test;

import static driven.management.schema.ProcessSchema.Process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The document model servers use: entities, schema names, terms, graph types, validators and
 * vertices.
 */
public class DocumentModelTest
  {
  @Test
  public void entityRoundTripsThroughItsCreatorAndBindingIdsAreTheXorOfTheirParts() throws Exception
    {
    Team team = Team.newTeam( "analysts" );
    Key key = Key.createKey( team );
    ObjectMapper mapper = new ObjectMapper();

    // Round trip: written as a JSON string, then read back as a Key.
    Key read = mapper.readValue( mapper.writeValueAsString( key ), Key.class );

    assertEquals( key.getId(), read.getId() );
    assertEquals( team.getId(), read.getEntityId() );
    assertEquals( Entity.Type.team, read.getEntityType() );
    assertEquals( Entity.Type.key, read.getType() );
    assertFalse( read.isEmpty() );
    assertTrue( Key.EMPTY.isEmpty() );

    Binding binding = Binding.create( "0F", team.getId(), Entity.Type.team, null );
    // The id is the team id read as hex, XORed with 0x0F and written in upper-case hex: a team id
    // "1A" would give 0x1A ^ 0x0F = 0x15, so "15".
    assertEquals( new java.math.BigInteger( team.getId(), 16 ).xor( java.math.BigInteger.valueOf( 15 ) ).toString( 16 ).toUpperCase(), binding.getId() );
    // Binding a team to itself XORs an id with itself, which gives zero, written as "0".
    assertEquals( "0", Binding.create( team.getId(), team, null ).getId() );
    }

  @Test
  public void schemaFieldsHoldTheirStoredNames()
    {
    assertEquals( "tuplesRead", Process.tuplesRead );
    // Nested names are joined with a colon.
    assertEquals( "runTime:finishedTime", Process.runTimeFinishedTime );
    assertEquals( "graphType", VertexSchema.Vertex.graphType );
    }

  @Test
  public void termsAndGraphTypesAreLookedUp()
    {
    assertTrue( ScopeTerms.KNOWN_TERMS.contains( Process.tuplesRead ) );
    // Arrays.toString gives "[A, B]", and the regex strips brackets and spaces to "A,B", which
    // must end the status description.
    assertTrue( ScopeTerms.STATS_DESC.get( Process.status ).endsWith( Arrays.toString( ProcessStatus.values() ).replaceAll( "[\\[\\] ]", "" ) ) );

    // A Pipe maps to pipe, a ModelResource to tap, and anything else to null.
    assertEquals( GraphType.pipe, GraphType.getType( new Pipe( "p" ) ) );
    assertEquals( GraphType.tap, GraphType.getType( new ModelResource( "table", "hive", "db.table", null ) ) );
    assertNull( GraphType.getType( "not a flow element" ) );
    }

  @Test
  public void metadataValidationChecksNullsAndTypes()
    {
    AppMeta meta = new AppMeta();

    // validate returns the value when it passes; version accepts null, command doesn't.
    assertEquals( "java -cp app.jar Main", meta.validate( "command", "java -cp app.jar Main" ) );
    assertNull( meta.validate( "version", null ) );

    for( Object[] invalid : new Object[][]{{"command", null}, {"command", 42}, {"noSuchAttribute", "x"}} )
      {
      try
        {
        meta.validate( (String) invalid[ 0 ], invalid[ 1 ] );
        // fail throws AssertionError, not DrivenException, so a value that passes escapes the
        // catch and fails the test.
        fail( "validated: " + Arrays.toString( invalid ) );
        }
      catch( DrivenException exception )
        {
        assertTrue( exception.getMessage(), exception.getMessage().startsWith( "Metadata validation failure" ) );
        }
      }
    }

  @Test
  public void vertexIsBuiltFromRequestParameters()
    {
    Map<String, Object> tap = new HashMap<String, Object>();
    tap.put( VertexSchema.Vertex.id, "t1" );
    tap.put( "role", "source" );
    // addGraphType and addStepIds write their entries into the given map.
    Vertex.addGraphType( tap, GraphType.tap );
    Vertex.addStepIds( tap, Collections.singletonList( "s1" ) );

    Map<String, Object> pipe = new HashMap<String, Object>();
    pipe.put( VertexSchema.Vertex.id, "p1" );
    Vertex.addGraphType( pipe, GraphType.pipe );

    List<Vertex> vertices = Vertex.fromMapList( Arrays.asList( tap, pipe ) );

    assertEquals( "t1", vertices.get( 0 ).getId() );
    // A tap with the role source counts as an edge tap.
    assertTrue( vertices.get( 0 ).isEdgeTap() );
    assertEquals( Collections.singletonList( "s1" ), vertices.get( 0 ).getStepIds() );
    assertFalse( vertices.get( 1 ).isTap() );
    // The pipe map has no name entry, so its name is null.
    assertSame( null, vertices.get( 1 ).getName() );
    }
  }
