package standin.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import driven.test.ExampleRun;
import driven.test.UploadServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The model API example, with the plug-in on its classpath: its listener hears each change, a
 * child's before its parent's, and its flows, steps and nodes report to the upload server.
 */
public class ModelAppExampleTest
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Rule
  public UploadServerRule upload = new UploadServerRule();

  @Test
  public void flowsGoThroughTheirLifecycleAndReport() throws Exception
    {
    ExampleRun run = ExampleRun.java( folder.getRoot(), upload.hosts(), ExampleRun.KEEP_FLUSHING, "-cp", System.getProperty( "java.class.path" ), ModelAppExample.class.getName() );
    assertEquals( run.output, 0, run.exitCode );

    for( String status : new String[]{"PENDING", "STARTED", "SUBMITTED", "RUNNING", "SUCCESSFUL"} )
      {
      int mapper = run.output.indexOf( "NODE mapper-1 " + status );
      int reducer = run.output.indexOf( "NODE reducer-1 " + status );
      int step = run.output.indexOf( "STEP step-1 " + status );
      int flow = run.output.indexOf( "FLOW flow-1 " + status );
      assertTrue( run.output, 0 <= mapper && mapper < step && step < flow && 0 <= reducer );
      }

    assertTrue( run.output, run.output.indexOf( "NODE reducer-1 SUCCESSFUL" ) < run.output.indexOf( "STEP step-1 SUCCESSFUL" ) );
    assertTrue( run.output, run.output.contains( "FLOW flow-2 FAILED" ) );
    assertTrue( run.output, run.output.contains( "completed 2 flows, 2 steps, 3 nodes" ) );

    assertEquals( "[FAILED, SUCCESSFUL]", statuses( "flow" ) );
    assertEquals( "[FAILED, SUCCESSFUL]", statuses( "step" ) );
    assertEquals( "[FAILED, PENDING, SUCCESSFUL, SUCCESSFUL]", statuses( "node" ) );

    for( String type : new String[]{"flow", "step", "node"} )
      assertEquals( type, type.equals( "node" ) ? 4 : 2, ExampleRun.stored( upload.store(), "Info", type ).size() );

    for( Map<String, Object> flow : ExampleRun.stored( upload.store(), "Stats", "flow" ) )
      assertEquals( flow.toString(), "FAILED".equals( flow.get( "status" ) ), flow.get( "trace" ).toString().contains( "mapper-2 failed" ) );
    }

  @Test
  public void theDocumentServiceTheAppsPropertiesNameTakesItsDocuments() throws Exception
    {
    File documents = new File( folder.getRoot(), "documents" );
    ExampleRun run = ExampleRun.java( folder.getRoot(), "-Dcascading3.management.document.service.classname=driven.management.cascading3.file.FileDocumentService",
      "-Ddriven.management.object.service.path=" + documents, "-cp", System.getProperty( "java.class.path" ), ModelAppExample.class.getName() );
    assertEquals( run.output, 0, run.exitCode );

    // the app, 2 flows, 2 steps and 4 nodes, as files
    assertEquals( run.output, 9, new File( documents, "Info" ).list().length );
    }

  private String statuses( String processType ) throws Exception
    {
    List<String> statuses = new ArrayList<String>();

    for( Map<String, Object> stats : ExampleRun.stored( upload.store(), "Stats", processType ) )
      statuses.add( (String) stats.get( "status" ) );

    Collections.sort( statuses );

    return statuses.toString();
    }
  }
