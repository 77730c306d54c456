/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a source or sink of data, named by its identifier.
 */
package cascading.tap;

import java.io.IOException;

import cascading.flow.FlowElement;
import cascading.property.ConfigDef;
import cascading.scheme.Scheme;
import cascading.util.TraceUtil;
import cascading.util.Traceable;
import cascading.util.Util;

public abstract class Tap<Config, Input, Output> implements FlowElement, Traceable {

  private final String id = Util.createUniqueID();
  private Scheme<Config, Input, Output, ?, ?> scheme;
  private ConfigDef configDef;
  private final String trace = TraceUtil.captureDebugTrace(this);

  protected Tap() {
  }

  protected Tap(Scheme<Config, Input, Output, ?, ?> scheme) {
    this.scheme = scheme;
  }

  /** The unique id of the tap instance. */
  public static String id(Tap tap) {
    return tap.id;
  }

  public abstract String getIdentifier();

  public String getFullIdentifier(Config config) {
    return getIdentifier();
  }

  /**
   * A tap that does not override this gives 0 here, while in Cascading this method is abstract and
   * every tap must define it.
   */
  public long getModifiedTime(Config config) throws IOException {
    return 0;
  }

  public Scheme<Config, Input, Output, ?, ?> getScheme() {
    return scheme;
  }

  public boolean isTemporary() {
    return false;
  }

  public boolean hasConfigDef() {
    return configDef != null;
  }

  public ConfigDef getConfigDef() {
    if (configDef == null) {
      configDef = new ConfigDef();
    }
    return configDef;
  }

  @Override
  public String getTrace() {
    return trace;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[\"" + getIdentifier() + "\"]";
  }
}
