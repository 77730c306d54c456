/*
 * Holds a swappable ProtocolConfig; set and get synchronize on the provider, but that lock does
 * not guard the config's own map.
 */
package driven.management.protocol;

public class ProtocolConfigProvider
  {
  ProtocolConfig config;

  public ProtocolConfigProvider()
    {
    config = new ProtocolConfig(  );
    }

  public ProtocolConfigProvider( ProtocolConfig config )
    {
    this.config = config;
    }

  public synchronized void set( ProtocolConfig config )
    {
    this.config = config;
    }

  public synchronized ProtocolConfig get()
    {
    return config;
    }
  }
