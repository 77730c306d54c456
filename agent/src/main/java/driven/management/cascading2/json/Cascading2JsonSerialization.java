/*
 * Sets up JSON serialization for Cascading 2. It differs from the base only in supplying a
 * Cascading2Serializers registry, which is given this instance's protocol config provider.
 */
package driven.management.cascading2.json;

import driven.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

public class Cascading2JsonSerialization extends JsonSerialization
  {
  public Cascading2JsonSerialization( ProtocolConfigProvider protocolConfigProvider, boolean pretty )
    {
    super( protocolConfigProvider, pretty );
    }

  @Override
  protected SimpleSerializers getCascadingSerializers()
    {
    Cascading2Serializers instance = new Cascading2Serializers();

    instance.setProtocolConfigProvider( protocolConfigProvider );

    return instance;
    }
  }
