package driven.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Properties;

import driven.agent.instrument.ClassFileTransformerFactory;
import driven.agent.instrument.ClassFileTransformerFactoryLoader;
import driven.agent.instrument.DeferExitMainClassFileTransformer;
import driven.agent.instrument.DeferToolRunnerRunClassFileTransformer;
import driven.agent.options.OptionUtil;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;
import driven.agent.util.AgentUtil;

/**
 * The agent's start. As a -javaagent it reads its options, sets the properties the plug-in reads,
 * and adds the transformers that observe the host and hold the JVM's exit until the flows and the
 * plug-in's uploads are done. A failure disables the agent and is logged; it never reaches the
 * application. Run as a jar it prints its usage, its options template ("-") or its version
 * ("version").
 */
public class Agent
  {
  /** Read by the transformers and the loader; false once the agent failed. */
  public static volatile boolean enabled = true;

  public static void premain( String agentArgument, Instrumentation instrumentation )
    {
    try
      {
      Options options = new Options( agentArgument );

      // The logger is set up before every other step, so their output follows the agent's logging
      // options.
      AgentLogger.initLogger( options );
      AgentUtil.setSystemProperties();
      AgentUtil.setAgentProperties();
      AgentUtil.disableServicePropertiesIfBundled();
      AgentUtil.logInfoVersion();

      if( options.isAgentLogSystemExitCalls() )
        AgentUtil.logSystemExit();

      AppPropsBuilder appProps = new AppPropsBuilder( options );

      // These are set before any transformer is added, so no class the agent instruments can run
      // before they exist.
      setPluginProperties( appProps.buildProperties() );

      ClassFileTransformerFactory factory = ClassFileTransformerFactoryLoader.loadTransformers( options, appProps );

      // A null factory only means there are no plug-in transformers; the two exit-deferring
      // transformers below are still added.
      if( factory != null )
        {
        for( ClassFileTransformer transformer : factory.getClassFileTransformers() )
          instrumentation.addTransformer( transformer );
        }

      // each holds the exit only when the options ask for it
      instrumentation.addTransformer( new DeferExitMainClassFileTransformer( options, appProps ) );
      instrumentation.addTransformer( new DeferToolRunnerRunClassFileTransformer( options, appProps ) );
      }
    catch( Throwable throwable )
      {
      // Throwable is caught, errors included, so premain always returns and the application starts
      // without the agent. Transformers added before the failure stay registered but see enabled
      // as false.
      enabled = false;
      AgentLogger.LOG.error( "agent disabled, failed to start", throwable );
      }
    }

  /**
   * The plug-in reads its settings from the system properties first; one the application set
   * itself is kept.
   */
  private static void setPluginProperties( Properties properties )
    {
    for( String key : properties.stringPropertyNames() )
      {
      // stringPropertyNames also lists keys that come only from the Properties' defaults.
      if( System.getProperty( key ) == null )
        System.setProperty( key, properties.getProperty( key ) );
      }
    }

  public static void main( String[] args ) throws Exception
    {
    // Any first argument other than "-" or "version" prints the usage, as no argument does.
    if( args.length == 0 )
      new Options().printUsage( System.out );
    else if( "-".equals( args[ 0 ] ) )
      OptionUtil.asPropertiesFile( new Options(), System.out );
    else if( "version".equals( args[ 0 ] ) )
      new Options().printAgentVersion( System.out );
    else
      new Options().printUsage( System.out );
    }
  }
