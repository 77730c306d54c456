/*
 * Common view of a process in the model tree: type, status, parent, native process ID and child
 * processes.
 */
package driven.model;

import java.util.Collection;
import java.util.Map;

public interface ModelProcess {
	
    public ProcessType getProcessType();

    public ProcessStatus getProcessStatus();

	public ModelState getParentState();
	
	public String getProcessID();

	public Collection<ModelState> getChildren();

	public Map<String, ModelState> getChildrenByProcessID();

}
