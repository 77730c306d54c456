/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a pipe that groups or joins the pipes before it on key fields.
 */
package cascading.pipe;

import java.util.LinkedHashMap;
import java.util.Map;

import cascading.tuple.Fields;

public class Splice extends Pipe {

  private final Map<String, Fields> keySelectors = new LinkedHashMap<>();
  private final Map<String, Fields> sortingSelectors = new LinkedHashMap<>();
  private final Map<String, Integer> pipePos = new LinkedHashMap<>();
  private Fields declaredFields;
  private Fields resultGroupFields;
  private boolean sortReversed;

  /** Groups by the key fields; with no key fields the pipes are merged. */
  public Splice(String name, Pipe[] pipes, Fields groupFields) {
    super(name, pipes);
    for (int i = 0; i < pipes.length; i++) {
      if (groupFields != null) {
        keySelectors.put(pipes[i].getName(), groupFields);
      }
      pipePos.put(pipes[i].getName(), i);
    }
    this.resultGroupFields = groupFields;
  }

  public Fields getDeclaredFields() {
    return declaredFields;
  }

  /**
   * Null in this stub; a Cascading join returns its Joiner, by default an InnerJoin.
   */
  public Object getJoiner() {
    return null;
  }

  public Map<String, Fields> getKeySelectors() {
    return keySelectors;
  }

  public Map<String, Fields> getSortingSelectors() {
    return sortingSelectors;
  }

  public Map<String, Integer> getPipePos() {
    return pipePos;
  }

  public int getNumSelfJoins() {
    return 0;
  }

  public boolean isCoGroup() {
    return this instanceof CoGroup;
  }

  public boolean isGroupBy() {
    return !isCoGroup() && !(this instanceof HashJoin) && !isMerge();
  }

  public boolean isMerge() {
    return keySelectors.isEmpty();
  }

  public boolean isSortReversed() {
    return sortReversed;
  }
}
