/*
 * Instruments at most one class per transformer instance: the first class whose internal name
 * matches the optional pattern and that declares the configured static method, main(String[]) by
 * default, is handed to the subclass's transformInternal. Argument type names are resolved to
 * Javassist classes once at construction, and any construction failure disables the transformer
 * instead of throwing. The check parses the incoming class bytes through a JVM-wide Javassist pool
 * and leaves them registered there when the method is found, so transformInternal can read the
 * same class from the pool.
 */
package driven.agent.instrument;

import driven.agent.AgentException;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javassist.ByteArrayClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import static driven.agent.util.AgentLogger.LOG;

public abstract class MainClassFileTransformer implements ClassFileTransformer
    {
    public static final String MAIN_METHOD = "main";
    public static String[] MAIN_ARGS = {"java.lang.String[]"};
    /**
     * Classes named here are never inspected for the static method.
     */
    protected static final Set<String> exclusions = new HashSet<>();
    protected static final ClassPool pool = ClassPool.getDefault();

    /**
     * Resolves each type name, such as java.lang.String[], to its CtClass in the shared pool; an
     * unknown name is logged and rethrown as AgentException, which the constructors turn into a
     * disabled transformer.
     */
    public static CtClass[] makeArgs( String... types )
        {
        CtClass[] values = new CtClass[ types.length ];

        for( int i = 0; i < types.length; i++ )
            {
            try
                {
                values[ i ] = pool.getCtClass( types[ i ] );
                }
            catch( NotFoundException exception )
                {
                LOG.error( "unable to init args, class not found: {}", exception.getMessage() );
                throw new AgentException( exception );
                }
            }

        return values;
        }

    static
        {
        exclusions.add( "sun.security.provider.PolicyParser" );
        }

    protected Options options;
    protected AppPropsBuilder appProps;
    protected String staticMethod;
    protected CtClass[] methodArgs;
    protected Pattern classMatcher;
    /**
     * Set after the first non-null transform result and never reset, so every later transform call
     * returns null.
     */
    protected boolean instrumentedMain = false;
    protected boolean exitOnlyOnJobCompletion;

    private final boolean enabled;

    public MainClassFileTransformer( Options options, AppPropsBuilder appProps )
        {
        this( options, appProps, null );
        }

    public MainClassFileTransformer( Options options, AppPropsBuilder appProps, String classMatcher )
        {
        this( options, appProps, MAIN_METHOD, MAIN_ARGS, classMatcher );
        }

    public MainClassFileTransformer( Options options, AppPropsBuilder appProps, String staticMethodName, String[] staticMethodArgs, String classMatcher )
        {
        boolean tempEnabled = true;
        try
            {
            this.options = options;
            this.appProps = appProps;
            this.staticMethod = staticMethodName;
            this.methodArgs = makeArgs( staticMethodArgs );

            if( classMatcher != null )
                this.classMatcher = Pattern.compile( classMatcher );

            // When this option is off, transform returns null for every class.
            this.exitOnlyOnJobCompletion = getOptions().isAgentExitOnlyOnJobCompletion();
            }
        catch( Throwable throwable )
            {
            LOG.error( "disabling transform: {}, cause: {}", getClass().getName(), throwable.getMessage() );
            tempEnabled = false;
            }

        enabled = tempEnabled;
        }

    public Options getOptions()
        {
        return options;
        }

    @Override
    public byte[] transform( ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException
        {
        // A null return tells the JVM the class is unchanged.
        if( !enabled )
            return null;

        // only the first matching class declaring the static method is instrumented
        if( !exitOnlyOnJobCompletion || instrumentedMain || !matches( className ) || !hasStaticMethod( cleanClassName( className ), classfileBuffer ) )
            return null;

        byte[] bytes = transformInternal( loader, className, classBeingRedefined, protectionDomain, classfileBuffer );

        // Any non-null result, including a subclass's unchanged buffer, counts as the
        // instrumentation.
        if( bytes != null )
            instrumentedMain = true;

        return bytes;
        }

    /**
     * The pattern must match the whole internal, slash-separated name, as in
     * org/apache/hadoop/util/ToolRunner; with no pattern every class matches.
     */
    protected boolean matches( String className )
        {
        if( classMatcher == null )
            return true;

        return classMatcher.matcher( className ).matches();
        }

    public boolean hasStaticMethod( String className, byte[] classfileBuffer )
        {
        return hasStaticMethod( className, staticMethod, methodArgs, classfileBuffer );
        }

    public static boolean hasStaticMethod( String className, String staticMethod, CtClass[] methodArgs, byte[] classfileBuffer )
        {
        if( exclusions.contains( className ) )
            return false;

        // Puts the incoming bytes ahead of the pool's other class path entries, so pool.get sees
        // the class being loaded rather than a copy found elsewhere.
        ByteArrayClassPath classPath = new ByteArrayClassPath( className, classfileBuffer );

        pool.insertClassPath( classPath );

        try
            {
            CtClass ctClass = pool.get( className );
            CtMethod method = ctClass.getDeclaredMethod( staticMethod, methodArgs );

            boolean result = method != null && Modifier.isStatic( method.getModifiers() );

            // The entry stays registered only on a match, for transformInternal to read; otherwise
            // it is removed.
            if( !result )
                pool.removeClassPath( classPath );

            return result;
            }
        catch( Throwable throwable )
            {
            // getDeclaredMethod throws NotFoundException when the method is absent, which lands
            // here and answers false.
            pool.removeClassPath( classPath );

            return false;
            }
        }

    protected abstract byte[] transformInternal( ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException;

    protected static String cleanClassName( String className )
        {
        return className.replaceAll( "/", "." );
        }
    }
