/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the service the host hands documents to; the plug-in implements it.
 */
package cascading.management;

import java.util.List;
import java.util.Map;

public interface DocumentService {

  void setProperties(Map<Object, Object> properties);

  void startService();

  void stopService();

  boolean isEnabled();

  void put(String key, Object object);

  void put(String type, String key, Object object);

  Map get(String type, String key);

  boolean supportsFind();

  List<Map<String, Object>> find(String type, String[] query);
}
