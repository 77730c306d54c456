/*
 * Base class for info objects that describe a process, adding nothing to Info.
 */
package driven.management.cascading.info;

public abstract class ProcessInfo extends Info {
  public ProcessInfo(final InfoFactory infoFactory) {
    super(infoFactory);
  }
}
