/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a reusable assembly of pipes; its tails stand for it.
 */
package cascading.pipe;

public class SubAssembly extends Pipe {

  private Pipe[] tails = new Pipe[0];

  protected SubAssembly(Pipe... previous) {
    this.previous = previous;
  }

  protected void setTails(Pipe... tails) {
    this.tails = tails;
    for (Pipe tail : tails) {
      tail.parent = this;
    }
  }

  public Pipe[] getTails() {
    return tails;
  }

  @Override
  public String getName() {
    return tails.length == 1 ? tails[0].getName() : name;
  }

  /** Each sub-assembly among the pipes replaced by its tails. */
  public static Pipe[] unwind(Pipe... pipes) {
    java.util.List<Pipe> list = new java.util.ArrayList<>();
    for (Pipe pipe : pipes) {
      if (pipe instanceof SubAssembly) {
        java.util.Collections.addAll(list, unwind(((SubAssembly) pipe).getTails()));
      } else {
        list.add(pipe);
      }
    }
    return list.toArray(new Pipe[0]);
  }
}
