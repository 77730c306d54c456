package driven.agent.util;

/**
 * The agent's string helpers: the common ones, and joining parts with a delimiter.
 */
public class StringUtil extends driven.common.util.StringUtil
  {
  /**
   * A null part prints as empty, e.g. join( "=", "key", null ) gives "key=".
   */
  public static String join( String delimiter, Object... parts )
    {
    StringBuilder buffer = new StringBuilder();

    // The delimiter goes only between parts, so no parts gives "" and one part gives just that
    // part.
    for( int i = 0; i < parts.length; i++ )
      {
      if( i != 0 )
        buffer.append( delimiter );

      buffer.append( parts[ i ] == null ? "" : parts[ i ] );
      }

    return buffer.toString();
    }
  }
