/*
 * Base for class file transformers that rewrite one named class: transform passes every other
 * class through untouched, as it does every class while the agent is disabled, and hands the
 * target to the subclass's transformInternal.
 */
package driven.agent.instrument;

import driven.agent.Agent;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ClassPool;

public abstract class BaseClassFileTransformer implements ClassFileTransformer
    {

    protected final ClassPool pool;

    protected final Options options;
    protected final AppPropsBuilder appProps;
    protected final String targetClassName;
    protected final String targetClassNameInClassPath;

    public BaseClassFileTransformer( Options options, AppPropsBuilder appProps, String targetClassName )
        {
        // ClassPool.getDefault returns one JVM-wide pool, so every subclass instance shares it.
        this.pool = ClassPool.getDefault();
        this.options = options;
        this.appProps = appProps;
        this.targetClassName = targetClassName;
        // The JVM hands transform internal names with slashes, so a target such as
        // org.apache.hadoop.util.ToolRunner is compared as org/apache/hadoop/util/ToolRunner.
        this.targetClassNameInClassPath = targetClassName.replaceAll( "\\.", "/" );
        }

    @Override
    public byte[] transform( ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException
        {
        // Returning the buffer unchanged leaves the class as loaded.
        if( !Agent.enabled || !className.equals( targetClassNameInClassPath ) )
            return classfileBuffer;

        return transformInternal( loader, className, classBeingRedefined, protectionDomain, classfileBuffer );
        }

    protected abstract byte[] transformInternal( ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException;
    }
