/*
 * Exposes the native process ID of a model graph.
 */
package driven.model;

public interface ModelGraph {

	public String getProcessID();

}
