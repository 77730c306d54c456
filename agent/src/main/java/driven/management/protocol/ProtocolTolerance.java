/*
 * Pairs a plugin action and a server action with a list of glob patterns, which the constructor
 * compiles once so that matches can reuse them.
 */
package driven.management.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static driven.common.util.GlobPattern.compile;

public class ProtocolTolerance
  {
  final List<Pattern> patterns;
  final ProtocolPluginAction pluginAction;
  final ProtocolServerAction serverAction;

  public ProtocolTolerance( ProtocolPluginAction pluginAction, ProtocolServerAction serverAction, List<String> globs )
    {
    this.pluginAction = pluginAction;
    this.serverAction = serverAction;
    patterns = new ArrayList<Pattern>();

    for( String glob : globs )
      {
      Pattern regex = compile( glob );

      patterns.add( regex );
      }
    }

  /**
   * Returns true as soon as one pattern matches the whole value, because Matcher.matches requires
   * a full match; an empty glob list never matches.
   */
  public boolean matches( String value )
    {
    for( Pattern pattern : patterns )
      {
      if( pattern.matcher( value ).matches() )
        return true;
      }

    return false;
    }

  public ProtocolPluginAction getPluginAction()
    {
    return pluginAction;
    }

  public ProtocolServerAction getServerAction()
    {
    return serverAction;
    }
  }
