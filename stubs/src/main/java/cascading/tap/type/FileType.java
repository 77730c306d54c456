/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a tap over files.
 */
package cascading.tap.type;

import java.io.IOException;

public interface FileType<Config> {

  long getSize(Config config) throws IOException;
}
