/*
 * Gives a component the provider, so it can fetch the current config later.
 */
package driven.management.protocol;

public interface ProtocolConfigurable
  {
  void setProtocolConfigProvider( ProtocolConfigProvider configProvider );
  }
