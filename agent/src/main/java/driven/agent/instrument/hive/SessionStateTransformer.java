/*
 * Rewrites Hive's SessionState so that the session returned by start(SessionState) has its
 * hiveHist field wrapped in a history decorator, whose class name is given at construction. The
 * bytes are loaded into the Javassist pool, the formatted CODE is appended to start, and the new
 * bytes are returned. If the class is frozen, start is missing or anything fails, the original
 * bytes come back. On every path, the finally block copies the capture and sanitize settings, the
 * app properties and the statement types to capture into static fields of HiveHistoryDecorator and
 * HiveQueryObserver.
 */
package driven.agent.instrument.hive;

import driven.agent.flow.hive.HiveHistoryDecorator;
import driven.agent.flow.hive.HiveQueryObserver;
import driven.agent.instrument.BaseClassFileTransformer;
import driven.agent.options.Options;
import driven.agent.options.StatementType;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import javassist.ByteArrayClassPath;
import javassist.CtClass;
import javassist.CtMethod;

/**
 *  This class decorates the Hive {@link org.apache.hadoop.hive.ql.history.HiveHistory} value
 *  retained in {@link org.apache.hadoop.hive.ql.session.SessionState} to enable driven execution
 *  flows.
 */
public class SessionStateTransformer extends BaseClassFileTransformer {
    public static final String CLASS_NAME = "org.apache.hadoop.hive.ql.session.SessionState";
    /**
     * The instanceof check stops a decorator from being wrapped in another one when start runs
     * again. %s is filled with decoratorClassName, which must name a HiveHistoryDecorator subclass
     * with a no-argument constructor. $_ is the session that start returns.
     */
    public static final String CODE = "" +
        "if( ! ($_.hiveHist instanceof driven.agent.flow.hive.HiveHistoryDecorator ) ) \n" +
        "   {\n" +
        "  driven.agent.flow.hive.HiveHistoryDecorator decorator = new %s() ;\n" +
        "   decorator.setOriginal( $_.hiveHist ); \n" +
        "    $_.hiveHist = decorator; \n" +
        "  }";

    private final AppPropsBuilder appProps;
    private String decoratorClassName;

    public SessionStateTransformer( Options options, AppPropsBuilder appProps, String decoratorClassName )
        {
        super( options, appProps, CLASS_NAME );
        this.appProps = appProps;
        this.decoratorClassName = decoratorClassName;
        }

    @Override
    public byte[] transformInternal(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException
        {
        try
            {
            pool.insertClassPath( new ByteArrayClassPath( CLASS_NAME, classfileBuffer ) );
            CtClass ctClass = pool.get( CLASS_NAME );

            // A CtClass is frozen once its bytecode has been written out and can no longer be
            // edited, so the bytes pass through unchanged.
            if( ctClass.isFrozen() )
                {
                AgentLogger.LOG.debug( "class: {}, is frozen", CLASS_NAME );
                return classfileBuffer;
                }

            CtMethod ctMethod = ctClass.getDeclaredMethod( "start", new CtClass[]{ctClass} );

            if( ctMethod == null )
                {
                AgentLogger.LOG.failure( "unable to find SessionState#start method" );
                return classfileBuffer;
                }

            // insertAfter runs the wrapping code at each normal return of start, after the session
            // object exists.
            ctMethod.insertAfter( String.format( CODE, decoratorClassName ) );

            return ctClass.toBytecode();
            }
        catch( Throwable throwable )
            {
            AgentLogger.LOG.failure( "problem while instrumenting Hive, agent disabled", throwable );
            }
        finally
            {
            // propagate the property setting
            HiveHistoryDecorator.captureExplainPlans = options.isUoWCaptureExplainPlans();
            HiveHistoryDecorator.sanitizeQueries = options.isUoWSanitizeStatements();
            HiveQueryObserver.appProps = appProps;

            Set<StatementType> statementTypes = new HashSet<StatementType>();

            // Each comma-separated token must equal a StatementType constant name exactly, since
            // tokens are not trimmed.
            for( String part : options.getUoWCaptureStatementTypes().split( ",") )
                statementTypes.add( StatementType.valueOf( part ) );

            HiveQueryObserver.typesToCapture = statementTypes;
            }

        return classfileBuffer;
        }
}
