package driven.test;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import standin.server.UploadServer;

/**
 * The upload server for one test, storing into a folder of its own.
 */
public class UploadServerRule extends ExternalResource
  {
  private final TemporaryFolder folder = new TemporaryFolder();
  private UploadServer server;

  @Override
  protected void before() throws Throwable
    {
    // The folder exists before the server starts storing into it.
    folder.create();
    server = new UploadServer( 0, folder.getRoot() );
    server.start();
    }

  @Override
  protected void after()
    {
    // The server stops before its folder is deleted.
    server.stop();
    folder.delete();
    }

  public UploadServer server()
    {
    return server;
    }

  public File store()
    {
    return folder.getRoot();
    }

  /**
   * The setting that points the plug-in at this server.
   */
  public String hosts()
    {
    return ExampleRun.hosts( server );
    }
  }
