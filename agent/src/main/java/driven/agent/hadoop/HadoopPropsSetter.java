/*
 * Supplies a Hadoop Configuration as the property source for the inherited props setter: every
 * string lookup reads the configuration with the caller's default, and the jar path comes from the
 * job jar key.
 */
package driven.agent.hadoop;

import driven.agent.props.BasePropsSetter;

import org.apache.hadoop.conf.Configuration;

public class HadoopPropsSetter extends BasePropsSetter {
    private final Configuration conf;

    public HadoopPropsSetter(Configuration conf) {
        this(conf, null, null);
    }

    public HadoopPropsSetter(Configuration conf, String appName, String appVersion) {
        super(appName, appVersion);
        this.conf = conf;
    }

    @Override
    protected String getStringProperty(String key, String _default) {
        return conf.get(key, _default);
    }

    @Override
    protected String getJarPath() {
        return get("mapreduce.job.jar");
    }
}
