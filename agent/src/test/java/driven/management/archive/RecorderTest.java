/*
 * Runs the Cascading 3 example with archive.dir and archive.only set and no hosts, then reads the
 * single log file. Each line is a JSON item whose value is itself a JSON document. The test passes
 * when an Info and a Stats item were recorded for each of app, flow, step, node and slice.
 */
package driven.management.archive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import driven.fasterxml.jackson.databind.ObjectMapper;
import driven.test.ExampleRun;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * With archive.only, what would be sent is recorded to <dir>/<appName>-<appId>.log, and no server
 * is needed.
 */
public class RecorderTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void archiveOnlyRecordsEveryItemWithoutAServer() throws Exception
    {
    File archive = new File( folder.getRoot(), "archive" );
    ExampleRun run = ExampleRun.run( folder.getRoot(), "standin.example.Cascading3Example",
      "-Ddriven.management.document.service.archive.dir=" + archive,
      "-Ddriven.management.document.service.archive.only=true" );
    assertEquals( run.output, 0, run.exitCode );

    File[] logs = archive.listFiles();
    assertEquals( 1, logs.length );
    // The name is the app name, wordcount, then 32 upper-case hex digits.
    assertTrue( logs[ 0 ].getName(), logs[ 0 ].getName().matches( "wordcount-[0-9A-F]{32}\\.log" ) );

    Set<String> items = new HashSet<String>();
    List<String> lines = Files.readAllLines( logs[ 0 ].toPath(), StandardCharsets.UTF_8 );
    for( String line : lines )
      {
      Map<String, Object> item = new ObjectMapper().readValue( line, Map.class );
      // The value is a JSON string, so it is parsed a second time; item type and document type
      // form keys such as "Stats:flow".
      Map<String, Object> document = new ObjectMapper().readValue( (String) item.get( "value" ), Map.class );
      items.add( item.get( "type" ) + ":" + document.get( "type" ) );
      }

    // Order and count are not checked, only that each pair is present.
    for( String process : new String[]{"app", "flow", "step", "node", "slice"} )
      {
      assertTrue( items.toString(), items.contains( "Info:" + process ) );
      assertTrue( items.toString(), items.contains( "Stats:" + process ) );
      }
    }
  }
