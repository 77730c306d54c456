/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: settings an element carries for the configuration it runs with.
 */
package cascading.property;

import java.util.HashMap;
import java.util.Map;

public class ConfigDef {

  public enum Mode {
    DEFAULT, REPLACE, UPDATE
  }

  protected Map<Mode, Map<String, String>> config;

  public ConfigDef setProperty(Mode mode, String key, String value) {
    if (config == null) {
      config = new HashMap<>();
    }
    Map<String, String> map = config.get(mode);
    if (map == null) {
      map = new HashMap<>();
      config.put(mode, map);
    }
    map.put(key, value);
    return this;
  }
}
