/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a pipe whose tuples are kept between steps.
 */
package cascading.pipe;

public class Checkpoint extends Pipe {

  public Checkpoint(String name, Pipe previous) {
    super(name, previous);
  }
}
