/*
 * Stand-in for a Hive metastore service: Hive 1.2.1's embedded metastore can't start on JDK 17,
 * so the Hive client the agent observes talks to this one, Hive 2.3.9's metastore handler on an
 * embedded Derby database, served over Thrift on 127.0.0.1 only (the stock main binds every
 * interface). Its settings come from the hive-site.xml on its classpath.
 *
 *   java -cp <conf dir>:<this jar>:<its classpath> standin.hive.MetastoreServer <port>
 */
package standin.hive;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.IHMSHandler;
import org.apache.hadoop.hive.metastore.TUGIBasedProcessor;
import org.apache.hadoop.hive.thrift.TUGIContainingTransport;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class MetastoreServer {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    HiveConf conf = new HiveConf(MetastoreServer.class);
    IHMSHandler handler = HiveMetaStore.newRetryingHMSHandler(new HiveMetaStore.HMSHandler("metastore stand-in", conf, false), conf);

    TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    // Plain Thrift without SASL, unlike Hive's own server, which uses SASL when
    // hive.metastore.sasl.enabled is set.
    TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
      .processor(new TUGIBasedProcessor<IHMSHandler>(handler))
      .transportFactory(new TUGIContainingTransport.Factory())
      .protocolFactory(new TBinaryProtocol.Factory()));

    System.out.println("listening on port " + port);
    server.serve();
  }
}
