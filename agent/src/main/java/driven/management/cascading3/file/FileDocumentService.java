/*
 * Replaces the base file document service's JSON serialization with the Cascading 3 variant, built
 * from this object's ProtocolConfigProvider with true as the second argument. Every put is offered
 * first to a Cascading3Documents recorder that holds a reference to this service, and only entries
 * it declines reach the base store.
 */
package driven.management.cascading3.file;

import driven.management.cascading3.json.Cascading3JsonSerialization;
import driven.management.cascading3.state.Cascading3Documents;
import driven.management.json.JsonSerialization;
import driven.management.protocol.ProtocolConfigProvider;

/**
 * This is the Cascading 3 version of the {@link driven.management.file.FileDocumentService} instance.
 */
public class FileDocumentService extends driven.management.file.FileDocumentService
  {
  protected ProtocolConfigProvider protocolConfigProvider = new ProtocolConfigProvider();
  private final Cascading3Documents documents = new Cascading3Documents( this );

  @Override
  protected JsonSerialization createJsonSerialization()
    {
    return new Cascading3JsonSerialization( protocolConfigProvider, true );
    }

  @Override
  public void put( String key, Object object )
    {
    // Cascading3Documents.record returning false means it did not take the entry, so only then is
    // it stored through the base put; accepted entries never reach super.put from here.
    if( !documents.record( key, object ) )
      super.put( key, object );
    }
  }
