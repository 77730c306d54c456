/*
 * Rewrites the matched class's static method, main by default, so that code awaiting completion of
 * the application runs after the method returns or throws. Entry and exit logging is added when
 * agent debug logging is on. A failure while rewriting is logged and the class loads unchanged.
 */
package driven.agent.instrument;

import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentUtil;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.CtClass;
import javassist.CtMethod;

import static driven.agent.util.AgentLogger.LOG;

/**
 * Class DeferExitMainClassFileTransformer inserts code to wait for completion of the Cascading application before
 * exiting the current JVM.
 */
public class DeferExitMainClassFileTransformer extends MainClassFileTransformer
    {

    public DeferExitMainClassFileTransformer( Options options, AppPropsBuilder appProps )
        {
        // A null class matcher lets the base class accept any class name that declares the static
        // method.
        this( options, appProps, null );
        }

    public DeferExitMainClassFileTransformer( Options options, AppPropsBuilder appProps, String classMatcher )
        {
        super( options, appProps, classMatcher );
        }

    public DeferExitMainClassFileTransformer( Options options, AppPropsBuilder appProps, String staticMethodName, String[] staticMethodArgs, String classMatcher )
        {
        super( options, appProps, staticMethodName, staticMethodArgs, classMatcher );
        }

    @Override
    protected byte[] transformInternal( ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException
        {
        // Javassist looks classes up by dotted name, so slashes become dots.
        className = cleanClassName( className );

        try
            {
            // The base class's hasStaticMethod has already put these bytes on the pool's class
            // path, so this reads the class being loaded.
            CtClass ctClass = pool.get( className );

            // A frozen class was already turned into bytecode by the pool and cannot be edited
            // again.
            if( ctClass.isFrozen() )
                {
                LOG.debug( "class: {}, is frozen", className );
                return classfileBuffer;
                }

            if( LOG.isDebugEnabled() )
                LOG.debug( "instrumenting class: {}, at: {}", className, AgentUtil.findLoaderTrace() );

            CtMethod method = ctClass.getDeclaredMethod( staticMethod, methodArgs );

            if( getOptions().isAgentDebugLogging() )
                {
                method.insertBefore( String.format( AgentUtil.CODE_LOG_STATIC_CALL_FORMAT, staticMethod + " method called in " + className ) );
                method.insertAfter( String.format( AgentUtil.CODE_LOG_STATIC_CALL_FORMAT, staticMethod + " method ending in " + className ), true );
                }

            // The true flag makes the wait run as a finally block, also when the method throws.
            method.insertAfter( AgentUtil.CODE_AWAIT_COMPLETION, true );

            return ctClass.toBytecode();
            }
        catch( Throwable throwable )
            {
            LOG.failure( "problem while instrumenting MapReduce application", throwable );
            return classfileBuffer;
            }
        }
    }
