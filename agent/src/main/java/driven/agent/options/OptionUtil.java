/*
 * Converts between an Options bean and text key=value pairs, using JavaBeans introspection to find
 * its setters and getters. Agent argument strings split on ';' and option files read line by line
 * both feed setOptions, which matches each key case-insensitively to a setter and converts the
 * text to int, boolean or String. Unknown keys that contain a dot become default properties
 * instead. In the other direction, getPropertiesMap lists only OptionDesc-annotated fields that
 * have a setter and applies a function to each, producing either current values or descriptions.
 * Introspection failures are logged and yield empty maps.
 */
package driven.agent.options;

import driven.agent.util.AgentLogger;
import driven.agent.util.AgentUtil;
import driven.agent.util.StringUtil;
import driven.agent.util.UnaryFunction;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OptionUtil
  {
  /**
   * Separates options in an agent argument, so "appName=etl;appVersion=2" gives two pairs.
   */
  public static final String ARG_SEP = ";";
  /**
   * Splits a pair into key and value; a value that itself contains '=' yields more than two parts,
   * and setOptions skips that pair.
   */
  public static final String VALUE_SEP = "=";

  /**
   * Prints each current option as key=value, one per line, after removing the optionsFile and
   * defaultProperties keys if present; merged default properties are still printed.
   */
  public static void asPropertiesFile( Options options, PrintStream printStream )
    {
    Map<String, String> properties = getProperties( options );
    properties.remove( "optionsFile" );
    properties.remove( "defaultProperties" );

    for( Map.Entry<String, String> entry : properties.entrySet() )
      printStream.println( StringUtil.join( VALUE_SEP, entry.getKey(), entry.getValue() ) );
    }

  /**
   * Mutates and returns the same defaults object. A path that does not exist is retried relative
   * to the directory of the jar containing this class, and a file that still cannot be found or
   * read leaves defaults unchanged.
   */
  public static Options load( Options defaults, File optionsFile )
    {
    Path path = optionsFile.toPath();

    if( !Files.exists( path ) )
      {
      AgentLogger.LOG.debug( "path does not exist, attempting relative path to current jar: {}", path );
      String jarPath = AgentUtil.findContainingJar( OptionUtil.class );

      if( StringUtil.isEmpty( jarPath ) )
        {
        AgentLogger.LOG.error( "unable to load options file: {}", path );
        return defaults;
        }

      Path parentDir = Paths.get( jarPath ); // this should be a jar path
      // The jar's parent is its directory, so jar /opt/agent/agent.jar and file conf/opts resolve
      // to /opt/agent/conf/opts; an absolute path resolves to itself.
      path = parentDir.getParent().resolve( path ); // get to the leaf dir, then add the optionsFile path

      if( !Files.exists( path ) )
        {
        AgentLogger.LOG.error( "unable to load options file: {}", path );
        return defaults;
        }
      }

    try
      {
      AgentLogger.LOG.info( "loading options from: {}", path.toAbsolutePath() );

      // Each line is handled like one agent argument, and lines are not split on ';'.
      List<String> lines = Files.readAllLines( path, Charset.defaultCharset() );

      setOptions( defaults, lines.toArray( new String[ lines.size() ] ) );
      }
    catch( IOException exception )
      {
      AgentLogger.LOG.error( "unable to load options file: {}, message: {}", path.toAbsolutePath(), exception.getMessage() );
      }

    return defaults;
    }

  /**
   * Applies the argument onto options in place; when StringUtil.isEmpty reports it empty, options
   * comes back untouched.
   */
  public static Options build( Options options, String agentArgument )
    {
    if( StringUtil.isEmpty( agentArgument ) )
      return options;

    String[] args = agentArgument.split( ARG_SEP );

    return setOptions( options, args );
    }

  private static Options setOptions( Options options, String[] args )
    {
    Map<String, Method> setters = getSetters();

    for( String arg : args )
      {
      // "a=b=c" splits into three parts, and "flag" or "a=" into one because trailing empty
      // strings are dropped, so the length check silently skips all of them.
      String[] split = arg.split( VALUE_SEP );

      if( split.length != 2 )
        continue;

      // getSetters lower-cases its keys too, so AppName=x and appname=x reach the same setter.
      String key = split[ 0 ].toLowerCase();

      if( !setters.containsKey( key ) )
        {
        // A dotted key keeps its original case when stored as a default property, e.g.
        // cascading.foo=1.
        if( key.contains( "." ) ) // property starts with namespace
          options.addDefaultProperty( split[ 0 ], split[ 1 ] );
        else
          AgentLogger.LOG.warn( "unknown option: {}", key );

        continue;
        }

      Method writeMethod = setters.get( key );

      // Read-only properties, such as the class property inherited from Object, are stored with a
      // null setter by getSetters and are skipped here.
      if( writeMethod == null )
        continue;

      invokeSafe( options, split[ 1 ], writeMethod );
      }

    return options;
    }

  /**
   * Only int and boolean (boxed or primitive) and String parameters are handled; any other type is
   * logged as unsupported. Boolean.valueOf yields false for any text except "true" in any case.
   */
  private static void invokeSafe( Options options, String value, Method writeMethod )
    {
    try
      {
      Class<?> type = writeMethod.getParameterTypes()[ 0 ];

      if( Integer.class.isAssignableFrom( type ) || int.class.isAssignableFrom( type ) )
        writeMethod.invoke( options, Integer.valueOf( value ) );
      else if( Boolean.class.isAssignableFrom( type ) || boolean.class.isAssignableFrom( type ) )
        writeMethod.invoke( options, Boolean.valueOf( value ) );
      else if( String.class.isAssignableFrom( type ) )
        writeMethod.invoke( options, value );
      else
        throw new UnsupportedOperationException( "unsupported parameter type: " + type.getName() );
      }
    catch( UnsupportedOperationException | IllegalAccessException | InvocationTargetException exception )
      {
      AgentLogger.LOG.error( "unable to call setter", exception );
      }
    }

  /**
   * Maps each property name, lower-cased, to its write method. Introspection here includes
   * Object's properties, unlike getPropertiesMap, and an empty map on failure makes every key
   * count as unknown.
   */
  private static Map<String, Method> getSetters()
    {
    BeanInfo beanInfo;
    try
      {
      beanInfo = Introspector.getBeanInfo( Options.class );
      }
    catch( IntrospectionException exception )
      {
      AgentLogger.LOG.error( "unable to create bean info", exception );
      return Collections.emptyMap();
      }

    PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
    HashMap<String, Method> map = new HashMap<>();

    for( PropertyDescriptor descriptor : propertyDescriptors )
      {
      Method writeMethod = descriptor.getWriteMethod();

      map.put( descriptor.getName().toLowerCase(), writeMethod );
      }

    return map;
    }

  /**
   * Reads each annotated option through its getter and stores null when the getter returns null.
   * Default properties are then overlaid and replace any option of the same name.
   */
  public static Map<String, String> getProperties( final Options options )
    {
    Map<String, String> map = getPropertiesMap( new UnaryFunction<String, PropertyDescriptor>()
    {
    @Override
    public String apply( PropertyDescriptor descriptor )
      {
      Method readMethod = descriptor.getReadMethod();

      Object result = invokeSafe( readMethod, options );

      if( result == null )
        return null;

      return result.toString();
      }
    } );

    Properties defaultProperties = options.getDefaultProperties();
    for( String key : defaultProperties.stringPropertyNames() )
      map.put( key, defaultProperties.getProperty( key ) );

    return map;
    }

  /**
   * Returns null when the getter call fails, which getProperties then stores as an unset value.
   */
  private static Object invokeSafe( Method readMethod, Options options )
    {
    try
      {
      return readMethod.invoke( options );
      }
    catch( UnsupportedOperationException | IllegalAccessException | InvocationTargetException exception )
      {
      AgentLogger.LOG.error( "unable to call setter", exception );
      }

    return null;
    }

  /**
   * Maps each annotated option name to its OptionDesc text, or to an empty string when no field or
   * annotation matches.
   */
  public static Map<String, String> getPropertiesDescriptions()
    {
    return getPropertiesMap( new UnaryFunction<String, PropertyDescriptor>()
    {
    @Override
    public String apply( PropertyDescriptor descriptor )
      {
      return getDescription( descriptor, "" );
      }
    } );
    }

  /**
   * Keys are seeded from annotated fields first, so the LinkedHashMap keeps the order
   * getDeclaredFields gives. Only properties with a setter and a seeded key are then filled, and
   * an annotated field with no writable property keeps a null value.
   */
  public static Map<String, String> getPropertiesMap( UnaryFunction<String, PropertyDescriptor> function )
    {
    BeanInfo beanInfo;
    try
      {
      beanInfo = Introspector.getBeanInfo( Options.class, Object.class );
      }
    catch( IntrospectionException exception )
      {
      AgentLogger.LOG.error( "unable to create bean info", exception );
      return Collections.emptyMap();
      }

    PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
    Map<String, String> resultMap = new LinkedHashMap<>();

    for( Field field : Options.class.getDeclaredFields() )
      {
      if( field.getAnnotation( OptionDesc.class ) != null )
        resultMap.put( field.getName(), null );
      }

    for( PropertyDescriptor descriptor : propertyDescriptors )
      {
      if( descriptor.getWriteMethod() == null )
        continue;

      if( !resultMap.containsKey( descriptor.getName() ) )
        continue;

      String description = function.apply( descriptor );

      resultMap.put( descriptor.getName(), description );
      }

    return resultMap;
    }

  private static String getDescription( PropertyDescriptor descriptor, String defaultValue )
    {
    Field field = getFieldSafe( Options.class, descriptor );

    if( field == null )
      return defaultValue;

    OptionDesc optionDesc = field.getAnnotation( OptionDesc.class );

    if( optionDesc != null )
      return optionDesc.value();

    return defaultValue;
    }

  /**
   * getDeclaredField finds only fields declared on Options itself and never inherited ones; a
   * missing field yields null.
   */
  private static Field getFieldSafe( Class<Options> type, PropertyDescriptor descriptor )
    {
    try
      {
      return type.getDeclaredField( descriptor.getName() );
      }
    catch( NoSuchFieldException exception )
      {
      return null;
      }
    }
  }
