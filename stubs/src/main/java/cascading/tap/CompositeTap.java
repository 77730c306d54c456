/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a tap made of child taps.
 */
package cascading.tap;

import java.util.Iterator;

public interface CompositeTap<Child extends Tap> {

  Iterator<Child> getChildTaps();
}
