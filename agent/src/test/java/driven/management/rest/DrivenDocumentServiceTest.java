/*
 * Starts a Cascading 2 DrivenDocumentService with the document service disabled, puts one item,
 * and checks that the service reports itself disabled. The debug logger is swapped in for the test
 * and restored in finally, so later tests get the default logger.
 */
package driven.management.rest;

import java.util.Properties;

import driven.common.util.logging.DrivenLogger;
import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class DrivenDocumentServiceTest
  {
  @Test
  public void aDisabledServiceDropsWhatIsPutWhileLoggingDebug()
    {
    DrivenLogger.LOG = DrivenLogger.initLogger( "debugging", false, true, false );

    try
      {
      Properties properties = new Properties();
      properties.setProperty( "cascading.management.document.service.disabled", "true" );
      DrivenDocumentService service = new driven.management.cascading2.rest.DrivenDocumentService();
      service.setProperties( properties );
      service.startService();

      // A put on the disabled service must not throw.
      service.put( "key", "value" );

      assertFalse( service.isEnabled() );
      }
    finally
      {
      DrivenLogger.LOG = DrivenLogger.DEFAULT;
      }
    }
  }
