/*
 * The two server actions, store or discard, carried by ProtocolTolerance.
 */
package driven.management.protocol;

public enum ProtocolServerAction
  {
  store,
  discard
  }
