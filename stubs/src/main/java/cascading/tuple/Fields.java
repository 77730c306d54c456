/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: an ordered set of field names; ALL and UNKNOWN stand for any fields.
 */
package cascading.tuple;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Fields implements Iterable<Comparable> {

  public static final Fields ALL = new Fields(false, "ALL");
  public static final Fields UNKNOWN = new Fields(false, "UNKNOWN");

  private final Comparable[] fields;
  private final boolean defined;
  private final String kind;

  public Fields(Comparable... fields) {
    this.fields = fields;
    this.defined = true;
    this.kind = null;
  }

  private Fields(boolean defined, String kind) {
    this.fields = new Comparable[0];
    this.defined = defined;
    this.kind = kind;
  }

  public boolean isDefined() {
    return defined;
  }

  public int size() {
    return fields.length;
  }

  public Fields append(Fields fields) {
    List<Comparable> all = new ArrayList<>(Arrays.asList(this.fields));
    all.addAll(Arrays.asList(fields.fields));
    return new Fields(all.toArray(new Comparable[0]));
  }

  public Type[] getTypes() {
    return null;
  }

  public boolean hasComparators() {
    return false;
  }

  public Comparator[] getComparators() {
    return new Comparator[fields.length];
  }

  @Override
  public Iterator<Comparable> iterator() {
    return Arrays.asList(fields).iterator();
  }

  @Override
  public String toString() {
    return kind != null ? kind : Arrays.toString(fields);
  }
}
