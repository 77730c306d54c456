/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: the application's properties; its id is made once per JVM and kept in cascading.app.id.
 */
package cascading.property;

import java.util.Map;

import cascading.util.Util;

public class AppProps {

  public static final String APP_ID = "cascading.app.id";
  public static final String APP_NAME = "cascading.app.name";

  private static String appID;

  public static synchronized String getApplicationID(Map<Object, Object> properties) {
    if (properties != null && properties.get(APP_ID) != null) {
      return properties.get(APP_ID).toString();
    }

    if (appID == null) {
      appID = Util.createUniqueID();
    }

    if (properties != null) {
      properties.put(APP_ID, appID);
    }

    return appID;
  }

  public static String getApplicationName(Map<Object, Object> properties) {
    Object name = properties == null ? null : properties.get(APP_NAME);
    return name == null ? null : name.toString();
  }
}
