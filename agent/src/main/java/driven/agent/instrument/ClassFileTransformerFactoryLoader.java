/*
 * Finds and instantiates the ClassFileTransformerFactory implementation and caches it in a static
 * field. The class name comes from a system property, or else from a properties file on the class
 * path. The factory is created through its no-argument constructor and configured before being
 * returned. Failures are logged and yield null rather than throwing.
 */
package driven.agent.instrument;

import driven.agent.Agent;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.ReflectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import static driven.agent.util.AgentLogger.LOG;

public class ClassFileTransformerFactoryLoader
    {
    public static final String TRANSFORMER_PROPERTIES = "driven/agent/instrument/transformer.properties";
    public static final String TRANSFORMER_FACTORY_CLASSNAME = "driven.agent.instrument.transformer.factory.classname";

    public static ClassFileTransformerFactory transformers;

    /**
     * Returns null while the agent is disabled and the cached factory once one has loaded; a
     * failed load leaves the cache null, so a later call tries again.
     */
    public static ClassFileTransformerFactory loadTransformers( Options options, AppPropsBuilder appProps ) // on startup, don't allow reload
        {
        if( !Agent.enabled )
            return null;

        if( transformers != null )
            return transformers;

        try
            {
            transformers = loadTransformers( options, appProps, ReflectUtil.getContextClassLoader() );
            }
        catch( Throwable throwable )
            {
            // Any Throwable, errors included, is logged here instead of propagating to the caller.
            LOG.failure( "unable to load transformers", throwable );
            }

        return transformers;
        }

    protected static ClassFileTransformerFactory loadTransformers( Options options, AppPropsBuilder appProps, ClassLoader classLoader )
        {
        // A system property of this name takes precedence over the properties file, which is then
        // not read.
        String className = System.getProperty( TRANSFORMER_FACTORY_CLASSNAME );

        if( className == null )
            {
            URL resource = classLoader.getResource( TRANSFORMER_PROPERTIES );

            Properties properties = new Properties();
            try( InputStream inputStream = resource.openStream() )
                {
                properties.load( inputStream );
                }
            catch( IOException exception )
                {
                LOG.failure( "unable to load resource: '{}', from classpath", TRANSFORMER_PROPERTIES, exception );
                return null;
                }

            className = properties.getProperty( TRANSFORMER_FACTORY_CLASSNAME );
            }

        if( className == null )
            {
            LOG.failure( "property: {}, was not set in: {}", TRANSFORMER_FACTORY_CLASSNAME, TRANSFORMER_PROPERTIES );
            return null;
            }

        try
            {
            Class<?> type = classLoader.loadClass( className );
            // The class needs an accessible no-argument constructor; a class of another type fails
            // the cast, which only the public overload's catch handles.
            ClassFileTransformerFactory factory = (ClassFileTransformerFactory) type.newInstance();

            factory.configure( options, appProps );

            return factory;
            }
        catch( ClassNotFoundException exception )
            {
            LOG.failure( "can not load factory class: {}, message: {}", className, exception );
            }
        catch( InstantiationException | IllegalAccessException exception )
            {
            LOG.failure( "unable to instantiate factory class: {}", className, exception );
            }

        return null;
        }
    }
