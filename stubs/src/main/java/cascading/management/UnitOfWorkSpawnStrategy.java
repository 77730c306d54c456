/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: how a unit of work starts its jobs.
 */
package cascading.management;

public interface UnitOfWorkSpawnStrategy {
}
