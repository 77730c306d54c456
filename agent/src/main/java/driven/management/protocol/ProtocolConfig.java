/*
 * Wraps a string-to-string map of protocol settings and reads typed values from it, each with a
 * fallback default. Every getter goes through getValue, which returns the default when the key is
 * absent or its value is null or blank, and otherwise returns the trimmed value. Booleans and
 * integers are then parsed from that string. Settings can be layered in with mergeFrom, and the
 * plugin action is written and read back by enum name.
 */
package driven.management.protocol;

import java.util.HashMap;
import java.util.Map;

public class ProtocolConfig
  {
  /**
   * Milliseconds; returned by getAppHeartbeatFrequency when no usable value is set.
   */
  public static final int DEFAULT_HEARTBEAT_FREQUENCY = 30 * 1000; // 30s

  private final Map<String, String> config;

  public ProtocolConfig()
    {
    this( new HashMap<String, String>() );
    }

  /**
   * Copies the other config's entries into a new HashMap, so later puts on either config do not
   * show up in the other.
   */
  public ProtocolConfig( ProtocolConfig protocolConfig )
    {
    this( new HashMap<String, String>( protocolConfig.getConfig() ) );
    }

  /**
   * Keeps the given map itself rather than a copy, so changes made to it show up in this config's
   * getters.
   */
  public ProtocolConfig( Map<String, String> config )
    {
    this.config = config;
    }

  /**
   * With override false, keys already present stay as they are, even when their value is blank;
   * merging {a=2,b=3} into {a=1} gives {a=1,b=3}, and with override true gives {a=2,b=3}.
   */
  public void mergeFrom( Map<String, String> map, boolean override )
    {
    for( String key : map.keySet() )
      {
      if( !override && config.containsKey( key ) )
        continue;

      config.put( key, map.get( key ) );
      }
    }

  public boolean isSuppressSlices()
    {
    return getBoolean( "driven.protocol.slice.suppress", false );
    }

  public boolean isSuppressCommand()
    {
    return getBoolean( "driven.protocol.command.suppress", false );
    }

  public String getDefaultTags()
    {
    return getString( "driven.protocol.tags", null );
    }

  public boolean isMixedCaseTagsAllowed()
    {
    return getBoolean( "driven.protocol.tags.mixed_case.allow", false );
    }

  public boolean isSliceStateChangeOnly()
    {
    return getBoolean( "driven.protocol.slice.state_change_only", true );
    }

  public int getAppHeartbeatFrequency()
    {
    return getInteger( "driven.protocol.app.heartbeat.frequency", DEFAULT_HEARTBEAT_FREQUENCY );
    }

  public void setPluginAction( ProtocolPluginAction action )
    {
    getConfig().put( "driven.protocol.tolerance.plugin.action", action.name() );
    }

  /**
   * Returns null when the key is unset or blank; valueOf matches the lower-case constant names
   * exactly, so "allow" works but "ALLOW" raises the checked exception with the parse error as its
   * cause.
   */
  public ProtocolPluginAction getPluginAction() throws ProtocolToleranceResolutionException
    {
    String actionName = getString( "driven.protocol.tolerance.plugin.action", null );

    if( actionName == null )
      return null;

    try
      {
      return ProtocolPluginAction.valueOf( actionName );
      }
    catch( IllegalArgumentException exception )
      {
      throw new ProtocolToleranceResolutionException( String.format( "unknown protocol tolerance plugin action: %s", actionName ), exception );
      }
    }

  /**
   * Returns the live map; writes made through it are seen by every getter.
   */
  public Map<String, String> getConfig()
    {
    return config;
    }

  /**
   * Boolean.valueOf is true only for "true" in any case, so any other non-blank value, such as
   * "yes" or "1", reads as false, even where the default is true.
   */
  private Boolean getBoolean( String key, Boolean defaultValue )
    {
    return Boolean.valueOf( getString( key, String.valueOf( defaultValue ) ) );
    }

  /**
   * Integer.valueOf throws NumberFormatException on a non-numeric value, so " 45000 " gives 45000
   * after trimming, but "30s" makes the getter fail.
   */
  private Integer getInteger( String key, Integer defaultValue )
    {
    return Integer.valueOf( getString( key, String.valueOf( defaultValue ) ) );
    }

  private String getString( String key, String defaultValue )
    {
    return getValue( key, defaultValue );
    }

  private String getValue( String key, String defaultValue )
    {
    if( !config.containsKey( key ) )
      return defaultValue;

    String value = config.get( key );

    return isEmpty( value ) ? defaultValue : value.trim();
    }

  private boolean isEmpty( String value )
    {
    return value == null || value.trim().length() == 0;
    }
  }
