/*
 * Base PropsSetter that fills AppProps from a key lookup supplied by subclasses through
 * getStringProperty and getJarPath. apply sets the jar path and fills name and version only while
 * they are unset. Each is taken first from the driven.app key, then from its cascading.app twin,
 * then from the constructor default, then from the value JarUtil derives from the jar. It also
 * adds tags, Oozie workflow tags and two service properties when they are present.
 */
package driven.agent.props;

import driven.agent.util.AgentLogger;
import driven.agent.util.JarUtil;
import driven.agent.util.StringUtil;
import driven.model.AppProps;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePropsSetter implements PropsSetter
  {
  protected String defaultAppName;
  protected String defaultAppVersion;

  public BasePropsSetter()
    {
    }

  public BasePropsSetter( String defaultAppName, String defaultAppVersion )
    {
    this.defaultAppName = defaultAppName;
    this.defaultAppVersion = defaultAppVersion;
    }

  public void setDefaultAppName( String defaultAppName )
    {
    this.defaultAppName = defaultAppName;
    }

  public void setDefaultAppVersion( String defaultAppVersion )
    {
    this.defaultAppVersion = defaultAppVersion;
    }

  @Override
  public void apply( AppProps appProps )
    {
    String jarPath = getJarPath();

    if( jarPath != null )
      appProps.setJarPath( jarPath );

    // An earlier name, e.g. from AppPropsBuilder.applyOptions, is kept.
    if( appProps.getName() == null )
      appProps.setName( get( "driven.app.name", first( defaultAppName, JarUtil.findName( jarPath ) ) ) );

    if( appProps.getVersion() == null )
      appProps.setVersion( get( "driven.app.version", first( defaultAppVersion, JarUtil.findVersion( jarPath ) ) ) );

    if( get( "driven.app.tags" ) != null )
      appProps.addTags( get( "driven.app.tags" ) );

    applyOozieTags( appProps );

    // This key lacks the "driven." prefix, so the fallback lookup asks for the same key again.
    String reportClassName = get( "cascading3.management.document.service.classname" );

    if( reportClassName != null )
      appProps.addDefaultProperty( "cascading3.management.document.service.classname", reportClassName );

    String reportPath = get( "driven.management.object.service.path" );

    if( reportPath != null )
      appProps.addDefaultProperty( "driven.management.object.service.path", reportPath );
    }

  protected abstract String getJarPath();

  protected abstract String getStringProperty( String key, String defaultValue );

  protected String get( String drivenKey )
    {
    return get( drivenKey, null );
    }

  // falls back to the same key with a "cascading." prefix in place of "driven."
  protected String get( String drivenKey, String defaultValue )
    {
    // The inner lookup becomes the outer default. For example, with driven.app.name absent and
    // cascading.app.name=etl the result is etl.
    return getStringProperty( drivenKey, getStringProperty( drivenKey.replaceFirst( "^driven\\.", "cascading." ), defaultValue ) );
    }

  /**
   * Returns the first non-null argument, or null when all are null; empty strings still count as
   * values.
   */
  private String first( String... values )
    {
    for( String value : values )
      {
      if( value != null )
        return value;
      }

    return null;
    }

  protected void applyOozieTags( AppProps appProps )
    {
    appProps.addTags( parseOozieTags( false ) );
    }

  /**
   * Produces tags only when oozie.job.id is set, then parses mapreduce.job.name as ':'-separated
   * tuples. Example: id j1 and name "T=mr:W=etl:A=step" with inputFlow true give
   * workflow.type:oozie, workflow.id:j1, workflow.process.type:mr, workflow.name:etl,
   * workflow.process.name:step.
   */
  public String[] parseOozieTags( boolean inputFlow )
    {
    List<String> tags = new ArrayList<String>();
    String workflowId = get( "oozie.job.id" );

    if( workflowId == null )
      return tags.toArray( new String[ 0 ] );

    tags.add( "workflow.type:oozie" );
    tags.add( "workflow.id:" + workflowId );

    String value = get( "mapreduce.job.name" );

    // Without a job name, the two id tags are still returned.
    if( StringUtil.isEmpty( value ) )
      {
      AgentLogger.LOG.warn( "property: 'mapreduce.job.name' was not found" );

      return tags.toArray( new String[ 0 ] );
      }

    String[] tuples = value.split( ":" );

    for( String tuple : tuples )
      {
      if( tuple.startsWith( "W=" ) )
        tags.add( "workflow.name:" + tuple.substring( 2 ) );

      // W= is checked before this skip, so workflow names are tagged even when inputFlow is false.
      if( !inputFlow )
        continue;

      if( tuple.startsWith( "A=" ) )
        tags.add( "workflow.process.name:" + tuple.substring( 2 ) );
      else if( tuple.startsWith( "T=" ) )
        tags.add( "workflow.process.type:" + tuple.substring( 2 ) );
      }

    return tags.toArray( new String[ tags.size() ] );
    }
  }
