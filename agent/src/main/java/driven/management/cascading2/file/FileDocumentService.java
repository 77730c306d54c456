/*
 * Makes the file document service serialize its JSON with the Cascading 2 serializer, built from
 * this class's own protocol config provider with the flag set to true.
 */
package driven.management.cascading2.file;

import driven.management.cascading2.json.Cascading2JsonSerialization;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

public class FileDocumentService extends driven.management.file.FileDocumentService
  {
  protected ProtocolConfigProvider protocolConfigProvider = new ProtocolConfigProvider();

  @Override
  protected JsonSerialization createJsonSerialization()
    {
    return new Cascading2JsonSerialization( protocolConfigProvider, true );
    }
  }
