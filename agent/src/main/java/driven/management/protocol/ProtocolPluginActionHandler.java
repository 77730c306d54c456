/*
 * Callback that receives one ProtocolPluginAction to act on.
 */
package driven.management.protocol;

public interface ProtocolPluginActionHandler
  {
  void handleProtocolAction( ProtocolPluginAction action );
  }
