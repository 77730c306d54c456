package driven.agent.instrument;

import driven.agent.options.Options;
import driven.agent.props.AppPropsBuilder;

/**
 * Class DeferToolRunnerRunClassFileTransformer wraps and waits for the
 * ToolRunner.run() static method to complete before exiting the JVM.
 */
public class DeferToolRunnerRunClassFileTransformer extends DeferExitMainClassFileTransformer
    {

    /**
     * Internal slash form. It is used as the class matcher regex, where slashes match literally.
     */
    public static final String TYPE = "org/apache/hadoop/util/ToolRunner";

    public static final String RUN = "run";
    /**
     * Selects ToolRunner.run(Configuration, Tool, String[]) among its overloads.
     */
    private static String[] ARGS = new String[]{"org.apache.hadoop.conf.Configuration", "org.apache.hadoop.util.Tool", "java.lang.String[]"};

    public DeferToolRunnerRunClassFileTransformer( Options options, AppPropsBuilder appProps )
        {
        super( options, appProps, RUN, ARGS, TYPE );
        }
    }
