/*
 * Plugin actions, stored and parsed in ProtocolConfig by their lower-case names.
 */
package driven.management.protocol;

public enum ProtocolPluginAction
  {
  allow,
  fail,
  upgrade,
  shutdown
  }
