/*
 * Rewrites Hive's HadoopJobExecHelper as it loads so that, on entry to jobInfo, the hive.query.id
 * in the job configuration is copied into the current session's configuration. The class bytes are
 * loaded into the Javassist pool, CODE is compiled into the start of jobInfo, and the rewritten
 * bytes are returned. On any failure the untouched bytes are returned instead.
 */
package driven.agent.instrument.hive;

import driven.agent.instrument.BaseClassFileTransformer;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import javassist.ByteArrayClassPath;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * This class adds a statement at the start of HadoopJobExecHelper#jobInfo which copies the
 * hive.query.id of the job configuration into the configuration of the current
 * {@link org.apache.hadoop.hive.ql.session.SessionState}.
 */
public class HadoopJobExecHelperTransformer extends BaseClassFileTransformer {
    public static final String CLASS_NAME = "org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper";

    /**
     * Javassist source compiled inside HadoopJobExecHelper, so this.job resolves against that
     * class's own field; the session class is fully qualified because inserted source has no
     * imports.
     */
    public static final String CODE =
            "org.apache.hadoop.hive.ql.session." +
                    "SessionState.get()." +
                    "getConf().set( \"hive.query.id\", " +
                    "this.job.get( \"hive.query.id\" ) );\n";

    public HadoopJobExecHelperTransformer(Options options, AppPropsBuilder appProps) {
        super(options, appProps, CLASS_NAME);
    }

    @Override
    public byte[] transformInternal(ClassLoader loader, String className,
                                    Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain,
                                    byte[] classFileBuffer) throws IllegalClassFormatException {
        try {
            // Registers the incoming bytes under CLASS_NAME so that pool.get below reads this
            // exact buffer.
            pool.insertClassPath(
                    new ByteArrayClassPath(CLASS_NAME, classFileBuffer) );

            CtClass ctClass = pool.get(CLASS_NAME);
            CtMethod ctMethod = ctClass.getDeclaredMethod( "jobInfo");

            if( ctMethod == null )
            {
                AgentLogger.LOG.failure(
                        "unable to find HadoopJobExecHelper#jobInfo method");

                return classFileBuffer;
            }

            // insertBefore puts the copy ahead of the existing body, so the session holds the id
            // before any of jobInfo runs.
            ctMethod.insertBefore(CODE);

            return ctClass.toBytecode();
        }catch( Throwable throwable ) {
            // Any error, including a compile failure of CODE, lands here and falls through to
            // return the original bytes.
            AgentLogger.LOG.failure(
                    "problem while instrumenting Hive, agent disabled", throwable);
        }

        return classFileBuffer;
    }
}
