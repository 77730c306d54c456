/*
 * Assembles an AppProps in stages. The constructor adds the agent version and jar path as default
 * properties, applyOptions copies name, version, tags and plugin properties from Options, and
 * applyConfig lets a PropsSetter fill in the rest. buildProperties then produces the final
 * Properties. The order matters because BasePropsSetter sets name and version only while they are
 * still null, so non-null values from Options take precedence.
 */
package driven.agent.props;

import driven.agent.options.Options;
import driven.agent.util.AgentLogger;
import driven.agent.util.AgentUtil;
import driven.agent.util.StringUtil;
import driven.model.AppProps;

import java.util.Properties;

public class AppPropsBuilder
  {
  /**
   * Every method mutates this one instance, and getAppProps returns it directly.
   */
  private AppProps appProps = AppProps.appProps();

  public AppPropsBuilder()
    {
    applyDefaults();
    }

  public AppPropsBuilder( Options options )
    {
    // Running the defaults first means option-derived properties are added after the agent version
    // and jar path.
    this(); // invoke default constructor
    applyOptions( options );
    }

  public AppProps getAppProps()
    {
    return appProps;
    }

  public void applyDefaults()
    {
    if( AgentUtil.hasDrivenAgentVersion() )
      appProps.addDefaultProperty( "driven.agent.version", AgentUtil.getDrivenAgentVersion() );

    String drivenAgentJarPath = AgentUtil.getDrivenAgentJarPath();

    if( !StringUtil.isEmpty( drivenAgentJarPath ) )
    appProps.addDefaultProperty( "driven.agent.jar.path", drivenAgentJarPath );
    }

  public void applyOptions( Options options )
    {
    appProps.setName( options.getAppName() );
    appProps.setVersion( options.getAppVersion() );
    appProps.addTags( options.getAppTagsArray() );
    appProps.addDefaultProperty( "driven.agent.options", options.toString() );
    appProps.addDefaultProperties( options.asDrivenPluginProperties() );
    }

  public void applyConfig( PropsSetter propsSetter )
    {
    propsSetter.apply( appProps );
    }

  public Properties buildProperties()
    {
    Properties properties = appProps.buildProperties();

    if( AgentLogger.LOG.isDebugEnabled() )
      AgentLogger.LOG.debug( "app properties: {}", properties );

    return properties;
    }
  }
