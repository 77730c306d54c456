/*
 * Plugs the Cascading 3 serializer set into the shared JSON serialization by overriding the hook
 * that supplies Cascading serializers, and hands it the protocol config provider the base class
 * holds.
 */
package driven.management.cascading3.json;

import driven.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

public class Cascading3JsonSerialization extends JsonSerialization {
  public Cascading3JsonSerialization(ProtocolConfigProvider protocolConfigProvider, boolean pretty) {
    super(protocolConfigProvider, pretty);
  }

  @Override
  protected SimpleSerializers getCascadingSerializers() {
    Cascading3Serializers cascadingSerializers = new Cascading3Serializers();
    // Set through a setter because the serializer set's constructor takes no arguments.
    cascadingSerializers.setProtocolConfigProvider(protocolConfigProvider);
    return cascadingSerializers;
  }
}
