/*
 * Rewrites Hive's TezTask so that each instance keeps the DAG returned by build and the DAGClient
 * returned by submit in two added fields. The fields are added first, then code is appended to
 * both methods through addCodeToMethod, and the rewritten bytes are returned. Any exception, from
 * a Tez class the pool cannot find to a compile error, discards every change and returns the
 * original bytes.
 */
package driven.agent.instrument.hive;

import driven.agent.instrument.BaseClassFileTransformer;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Provides a hook to get at the internal {@link org.apache.tez.dag.api.DAG} and {@link org.apache.tez.dag.api.client.DAGClient}
 * constructed in {@link org.apache.hadoop.hive.ql.exec.tez.TezTask}
 */
public class TezTaskClassFileTransformer extends BaseClassFileTransformer {
    public static final String CLASS_NAME = "org.apache.hadoop.hive.ql.exec.tez.TezTask";
    public static final String DAG_FIELD_NAME = "__driven_dag__";
    public static final String DAG_CLIENT_FIELD_NAME = "__driven_dag_client__";
    /**
     * $_ is build's return value, so the field holds the DAG just built.
     */
    public static final String BUILD_METHOD_CODE = String.format( "this.%s = $_;", DAG_FIELD_NAME );
    /**
     * After storing the client, this records an empty TASK_HADOOP_ID for the task in the current
     * session's history, keyed by the query id and the task id.
     */
    public static final String SUBMIT_METHOD_CODE = String.format( "this.%s = $_;\n", DAG_CLIENT_FIELD_NAME ) +
        "org.apache.hadoop.hive.ql.session." +
        "SessionState.get()." +
        "getHiveHistory().setTaskProperty( this.getQueryPlan().getQueryId(), this.getId(), " +
        "org.apache.hadoop.hive.ql.history.HiveHistory.Keys.TASK_HADOOP_ID, \"\" ); ";

    public TezTaskClassFileTransformer( Options options, AppPropsBuilder appProps )
        {
        super( options, appProps, CLASS_NAME );
        }

    @Override
    public byte[] transformInternal( ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer ) throws IllegalClassFormatException
        {
        try
        {
            pool.insertClassPath( new ByteArrayClassPath( CLASS_NAME, classfileBuffer ) );
            CtClass taskClass = pool.get( CLASS_NAME );

            // holds the DAG created in this TezTask
            CtClass dagClass = pool.get( "org.apache.tez.dag.api.DAG" );
            CtField dagField = new CtField( dagClass, DAG_FIELD_NAME, taskClass );

            // Both fields must exist before the methods are changed, since the inserted source
            // names them and would not compile without them.
            taskClass.addField( dagField );
            AgentLogger.LOG.debug( "added field" );

            // holds the DAGClient created in this TezTask
            CtClass dagClientClass = pool.get( "org.apache.tez.dag.api.client.DAGClient" );
            CtField dagClientField = new CtField( dagClientClass, DAG_CLIENT_FIELD_NAME, taskClass );

            taskClass.addField( dagClientField );

            // If either call throws, toBytecode is never reached and the catch returns the
            // original bytes, so neither field nor hook is kept.
            addCodeToMethod( taskClass, "build", BUILD_METHOD_CODE );
            addCodeToMethod( taskClass, "submit", SUBMIT_METHOD_CODE );

            return taskClass.toBytecode();
        }
        catch( Throwable throwable )
        {
            AgentLogger.LOG.failure( "problem while instrumenting Hive, agent disabled", throwable );
        }

        return classfileBuffer;
        }

    /**
     * Assumes method does not take parameters.
     *
     * @param ctClass         the class object containing the method to inject new code into.
     * @param methodName      the method name to inject into
     * @param code            the code payload to add
     * @throws javassist.CannotCompileException
     * @throws javassist.NotFoundException
     */
    private void addCodeToMethod( CtClass ctClass, String methodName, String code ) throws CannotCompileException, NotFoundException {
        CtMethod ctMethod = ctClass.getDeclaredMethod( methodName );

        if( ctMethod == null )
        {
            AgentLogger.LOG.failure( "unable to find TezTask#{} method", methodName );
            return;
        }

        // insertAfter runs the code before each normal return, with $_ bound to the returned
        // value; an exceptional exit skips it and leaves the field unset.
        ctMethod.insertAfter( code );
        AgentLogger.LOG.debug( "added code" );
    }
}
