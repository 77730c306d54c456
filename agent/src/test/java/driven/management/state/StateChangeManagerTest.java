/*
 * Checks StateChangeManager, which decides from protocol config whether a stats object, keyed by
 * id, is ignored. With state_change_only, a slice is sent the first time and again only after its
 * status changes. With suppress, slices are always ignored. Objects that are not slice stats are
 * not ignored in either case.
 */
package driven.management.state;

import java.util.Collections;

import cascading.stats.hadoop.HadoopSliceStats;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StateChangeManagerTest
  {
  /**
   * Builds the manager from a provider holding a one-entry config.
   */
  private StateChangeManager manager( String key, String value )
    {
    ProtocolConfigProvider provider = new ProtocolConfigProvider();
    provider.set( new ProtocolConfig( Collections.singletonMap( key, value ) ) );
    return new StateChangeManager( provider );
    }

  @Test
  public void sliceStatsAreSentOnlyWhenTheirStatusChanges()
    {
    StateChangeManager manager = manager( "driven.protocol.slice.state_change_only", "true" );
    HadoopSliceStats slice = new HadoopSliceStats( "s1", "job", "task", HadoopSliceStats.Kind.MAPPER );

    assertFalse( manager.ignore( "s1", slice ) );
    // Same id and unchanged status, so this call is ignored.
    assertTrue( manager.ignore( "s1", slice ) );

    slice.start();
    // start changes the slice's status, so it is sent again.
    assertFalse( manager.ignore( "s1", slice ) );
    assertFalse( manager.ignore( "other", "not a slice" ) );
    }

  @Test
  public void suppressedSlicesAreAlwaysIgnored()
    {
    StateChangeManager manager = manager( "driven.protocol.slice.suppress", "true" );

    assertTrue( manager.ignore( "s1", new HadoopSliceStats( "s1", "job", "task", HadoopSliceStats.Kind.MAPPER ) ) );
    assertFalse( manager.ignore( "other", "not a slice" ) );
    }
  }
