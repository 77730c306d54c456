package driven.management.cascading2.state;

import java.util.Properties;

import driven.common.util.ReflectUtil;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DrivenClientStateTest
  {
  private int timeoutAfter( String... keysAndValues )
    {
    Properties properties = new Properties();
    for( int i = 0; i < keysAndValues.length; i += 2 )
      properties.setProperty( keysAndValues[ i ], keysAndValues[ i + 1 ] );

    new DrivenClientState().setProperties( properties );

    return ReflectUtil.<Integer>returnInstanceFieldIfExists( new DrivenClientState(), "timeout" );
    }

  @Test
  public void completionTimeoutIsReadUnderBothNames()
    {
    assertEquals( 1200, timeoutAfter( "driven.stats.completion.timeout", "1200" ) );
    assertEquals( 2400, timeoutAfter( "driven.stats.completion.timeout", "1200", "driven.management.state.service.appstats.completion.timeout", "2400" ) );
    }
  }
