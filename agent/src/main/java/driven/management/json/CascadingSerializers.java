/*
 * Registry of JSON serializers that also hands a shared protocol config provider to each
 * registered serializer able to take one. Serializers come in as instances or as class names built
 * by reflection, and both routes end in addSerializer. There each configurable serializer is
 * remembered and given the current provider. A later setProtocolConfigProvider pushes the new
 * provider to every remembered serializer.
 */
package driven.management.json;

import driven.common.util.ReflectUtil;
import driven.fasterxml.jackson.databind.JsonSerializer;
import driven.fasterxml.jackson.databind.module.SimpleSerializers;
import driven.management.protocol.ProtocolConfigProvider;
import driven.management.protocol.ProtocolConfigurable;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class CascadingSerializers extends SimpleSerializers {

  // keeps track of the registered serializers so that a newly set provider
  // can be handed to every one of them

  List<ProtocolConfigurable> configurables = Collections.synchronizedList( new LinkedList<ProtocolConfigurable>() );
  private ProtocolConfigProvider protocolConfigProvider;

  public CascadingSerializers() {
  }

  public CascadingSerializers( ProtocolConfigProvider protocolConfigProvider ) {
    this.protocolConfigProvider = protocolConfigProvider;
  }

  public void setProtocolConfigProvider( ProtocolConfigProvider protocolConfigProvider ) {
    this.protocolConfigProvider = protocolConfigProvider;

    // Propagates the new provider to serializers registered earlier; without this loop they would
    // keep the old provider.
    for( ProtocolConfigurable configurable : configurables )
      configurable.setProtocolConfigProvider( protocolConfigProvider );
  }

  /**
   * A class that cannot be instantiated yields a null serializer and is skipped, so the registry
   * simply lacks it.
   */
  protected void addSerializer( String typeName ) {
    Object serializer = ReflectUtil.newInstance( getClass().getClassLoader(), typeName );

    if( serializer != null )
      addSerializer( (JsonSerializer) serializer );
  }

  @Override
  public void addSerializer( JsonSerializer serializer ) {
    // Passes the provider current at registration time, which is null until one is set; a later
    // setProtocolConfigProvider replaces it.
    if( serializer instanceof ProtocolConfigurable ) {
      configurables.add( (ProtocolConfigurable) serializer );
      ( (ProtocolConfigurable) serializer ).setProtocolConfigProvider( protocolConfigProvider );
    }

    super.addSerializer( serializer );
  }
}
