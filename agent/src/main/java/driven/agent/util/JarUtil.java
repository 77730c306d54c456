/*
 * Both lookups drop the directory and match the file name. The name is the shortest prefix, and a
 * version starts at the first '-' followed by a digit: "my-lib-2.0-SNAPSHOT.jar" gives "my-lib"
 * and "2.0-SNAPSHOT".
 */
package driven.agent.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The name and version a jar's file name carries, e.g. "app" and "1.2" for /path/app-1.2.jar.
 */
public class JarUtil
  {
  private static final Pattern NAME_VERSION = Pattern.compile( "^(.+?)(?:-(\\d[^-]*(?:-.*)?))?\\.jar$" );

  public static String findName( String jarPath )
    {
    Matcher matcher = match( jarPath );

    return matcher == null ? null : matcher.group( 1 );
    }

  public static String findVersion( String jarPath )
    {
    Matcher matcher = match( jarPath );

    return matcher == null ? null : matcher.group( 2 );
    }

  private static Matcher match( String jarPath )
    {
    if( StringUtil.isEmpty( jarPath ) )
      return null;

    Matcher matcher = NAME_VERSION.matcher( new File( jarPath ).getName() );

    // A name not ending in ".jar" gives null for both; "app.jar" gives name "app" and a null
    // version.
    return matcher.matches() ? matcher : null;
    }
  }
