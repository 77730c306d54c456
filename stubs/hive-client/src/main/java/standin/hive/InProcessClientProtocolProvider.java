/*
 * Stand-in for a cluster, which can't be had here: mapreduce.framework.name=inprocess runs each
 * job in this JVM with Hadoop's LocalJobRunner. Unlike the name "local", which sends Hive down its
 * local-mode branch, Hive treats "inprocess" as a cluster and reports each job's Hadoop id.
 */
package standin.hive;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.LocalJobRunner;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.mapreduce.protocol.ClientProtocol;
import org.apache.hadoop.mapreduce.protocol.ClientProtocolProvider;

public class InProcessClientProtocolProvider extends ClientProtocolProvider {

  public static final String FRAMEWORK_NAME = "inprocess";

  @Override
  public ClientProtocol create(Configuration conf) throws IOException {
    if (!FRAMEWORK_NAME.equals(conf.get(MRConfig.FRAMEWORK_NAME))) {
      return null;
    }

    return new LocalJobRunner(conf);
  }

  @Override
  public ClientProtocol create(InetSocketAddress address, Configuration conf) {
    return null;
  }

  @Override
  public void close(ClientProtocol clientProtocol) {
  }
}
