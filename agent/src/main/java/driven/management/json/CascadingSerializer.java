/*
 * Base for JSON serializers whose protocol settings come from a replaceable provider;
 * getProtocolConfig asks whichever provider is current on each call, so a later
 * setProtocolConfigProvider takes effect at once.
 */
package driven.management.json;

import driven.fasterxml.jackson.databind.JsonSerializer;
import driven.management.protocol.ProtocolConfig;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolConfigurable;

public abstract class CascadingSerializer<T> extends JsonSerializer<T> implements
    ProtocolConfigurable {

  /**
   * Starts with its own provider so getProtocolConfig has a non-null provider to ask before any is
   * injected.
   */
  ProtocolConfigProvider protocolConfigProvider = new ProtocolConfigProvider();

  /**
   * Returns null unless overridden.
   */
  public String getDocumentType() {
    return null;
  }

  @Override
  public void setProtocolConfigProvider(ProtocolConfigProvider protocolConfigProvider) {
    this.protocolConfigProvider = protocolConfigProvider;
  }

  public ProtocolConfig getProtocolConfig() {
    return protocolConfigProvider.get();
  }

}
