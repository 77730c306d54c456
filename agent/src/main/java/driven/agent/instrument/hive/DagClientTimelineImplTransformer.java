package driven.agent.instrument.hive;

import driven.agent.instrument.BaseClassFileTransformer;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ByteArrayClassPath;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.NotFoundException;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.tez.client.FrameworkClient;
import org.apache.tez.dag.api.TezConfiguration;

/**
 * Together with the TezTaskClassFileTransformer, this class is responsible for ensuring that
 * Tez DAGs can be monitored.
 *
 * The TezTaskClassFileTransformer adds new fields to TezTask which expose the Tez DAG and
 * DAGClient objects.
 *
 * This class adds a constructor taking ( ApplicationId, String, TezConfiguration, FrameworkClient, int )
 * to DagClientTimelineImpl if it does not exist; it delegates to the four argument constructor.
 */
public class DagClientTimelineImplTransformer extends BaseClassFileTransformer {
    private static final String CLASS_NAME = "org.apache.tez.dag.api.client.DAGClientTimelineImpl";

    public DagClientTimelineImplTransformer(Options options, AppPropsBuilder appProps) {
        super(options, appProps, CLASS_NAME);
    }

    @Override
    protected byte[] transformInternal(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
        try
        {
            // Registering the incoming bytes under the class name makes the pool resolve this
            // class from the bytes being loaded rather than from any other copy on the class path.
            pool.insertClassPath( new ByteArrayClassPath( CLASS_NAME, classfileBuffer ) );
            CtClass ctClass = pool.get( CLASS_NAME );

            Class[] classes = new Class[]{
                    ApplicationId.class,
                    String.class,
                    TezConfiguration.class,
                    FrameworkClient.class,
                    int.class
            };

            // Each parameter type is resolved through the pool, so ApplicationId, TezConfiguration
            // and FrameworkClient must be reachable by it or the lookup throws and the class is
            // returned unchanged.
            CtClass[] parameters = new CtClass[ classes.length ];

            for( int index = 0; index < classes.length; index++ )
                parameters[ index ] = pool.get( classes[ index ].getName() );

            CtConstructor existingConstructor;

            // A missing constructor surfaces as NotFoundException, which is mapped to null so the
            // absent case falls through to adding it.
            try {
                existingConstructor = ctClass.getDeclaredConstructor( parameters );
            }catch( NotFoundException exception ) {
                existingConstructor = null;
            }

            // constructor already present, leave the class unchanged
            if( existingConstructor != null )
                return classfileBuffer;

            CtConstructor ctConstructor = new CtConstructor( parameters, ctClass );

            // $1 to $4 are the first four parameters; the trailing int is accepted but never
            // passed on, so the four argument constructor must exist or compilation fails into the
            // catch below.
            ctConstructor.setBody( "this( $1, $2, $3, $4 );" );

            ctClass.addConstructor( ctConstructor );

            return ctClass.toBytecode();
        }
        catch( Throwable throwable )
        {
            // Any failure, including unresolved types or a missing target constructor, returns the
            // original bytes so class loading continues.
            AgentLogger.LOG.failure( "problem while instrumenting Hive, agent disabled", throwable );
        }

        return classfileBuffer;
    }
}
