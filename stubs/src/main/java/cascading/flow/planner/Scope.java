/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: an edge of an element graph: the fields passed from one element to the next.
 */
package cascading.flow.planner;

import cascading.tuple.Fields;

public class Scope {

  private final String name;
  private Fields argumentsSelector;
  private Fields argumentsDeclarator;
  private Fields outGroupingFields;
  private Fields outValuesFields;
  private boolean every;

  public Scope() {
    this((String) null);
  }

  public Scope(String name) {
    this.name = name;
  }

  public Scope(String name, Fields outValuesFields) {
    this(name);
    this.outValuesFields = outValuesFields;
  }

  public Scope(Scope scope) {
    this(scope.name);
    this.argumentsSelector = scope.argumentsSelector;
    this.argumentsDeclarator = scope.argumentsDeclarator;
    this.outGroupingFields = scope.outGroupingFields;
    this.outValuesFields = scope.outValuesFields;
    this.every = scope.every;
  }

  public String getName() {
    return name;
  }

  public Fields getArgumentsSelector() {
    return argumentsSelector;
  }

  public Fields getArgumentsDeclarator() {
    return argumentsDeclarator;
  }

  public Fields getOutGroupingFields() {
    return outGroupingFields;
  }

  public Fields getOutValuesFields() {
    return outValuesFields;
  }

  public Fields getDeclaredFields() {
    return outValuesFields;
  }

  public boolean isEvery() {
    return every;
  }

  @Override
  public String toString() {
    return name == null ? "scope" : name;
  }
}
