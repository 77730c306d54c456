/*
 * Picks which Hive class transformers the agent installs, from the Hive and Tez versions found at
 * run time. configure must be called before getClassFileTransformers, because every transformer is
 * built from the stored options and properties. Outside Hive the list is empty. Otherwise exactly
 * one SessionStateTransformer is added, with a decorator class that depends on Tez support. The
 * Tez transformers are added only when the agent supports the Tez release, and
 * HadoopJobExecHelperTransformer is appended last in every Hive case.
 */
package driven.agent.instrument.hive;

import driven.agent.instrument.ClassFileTransformerFactory;
import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;
import driven.agent.util.AgentLogger;
import driven.agent.util.HiveUtil;

import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HiveClassFileTransformerFactory implements ClassFileTransformerFactory {
    private Options options;
    private AppPropsBuilder appProps;

    @Override
    public void configure( Options options, AppPropsBuilder appProps )
        {
        this.options = options;
        this.appProps = appProps;
        }

    @Override
    public List<ClassFileTransformer> getClassFileTransformers()
        {
        if( !HiveUtil.isHive() )
            return Collections.emptyList();

        List<ClassFileTransformer> transformers = new ArrayList<ClassFileTransformer>();

        if( HiveUtil.hiveReleaseSupportsTez() )
            {
            // agent is not compatible, but decorator still applies
            if( !HiveUtil.drivenAgentSupportsTezRelease() )
                {
                AgentLogger.LOG.warn( "driven-agent-hive requires Tez version: {}, found: {}, disabling Tez support",
                    HiveUtil.MINIMUM_TEZ_VERSION, HiveUtil.getTezVersion() );

                // With a Tez release below the minimum, the plain decorator is used and the
                // Tez-specific transformers are left out.
                transformers.add( new SessionStateTransformer( options, appProps, "driven.agent.flow.hive.HiveHistoryDecorator" ) );
                }
            // make tez statements support driven
            else
                {
                // These three go in together: TezTask gets the DAG fields and submit hook, the
                // session history is wrapped by the Tez-aware decorator, and DAGClientTimelineImpl
                // gains the five-argument constructor.
                transformers.add( new TezTaskClassFileTransformer( options, appProps ) );
                transformers.add( new SessionStateTransformer( options, appProps, "driven.agent.flow.hive.tez.TezEnabledHiveHistoryDecorator" ) );
                transformers.add( new DagClientTimelineImplTransformer( options, appProps ) );
                }
            }
        // support driven on MR
        else
            {
            transformers.add( new SessionStateTransformer( options, appProps, "driven.agent.flow.hive.HiveHistoryDecorator" ) );
            }

        transformers.add( new HadoopJobExecHelperTransformer( options, appProps ) );

        return transformers;
        }
}
