/*
 * Single-method callback that is handed a ModelState.
 */
package driven.model;

public interface ModelListener {

	public void on(ModelState modelState);
	
}
