/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a tap over a file of the local file system.
 */
package cascading.tap.local;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.tap.type.FileType;

public class FileTap extends Tap<Properties, Object, Object> implements FileType<Properties> {

  private final String path;

  public FileTap(Scheme<Properties, Object, Object, ?, ?> scheme, String path) {
    super(scheme);
    this.path = path;
  }

  @Override
  public String getIdentifier() {
    return path;
  }

  @Override
  public String getFullIdentifier(Properties properties) {
    return new File(path).getAbsoluteFile().toURI().toString();
  }

  @Override
  public long getModifiedTime(Properties properties) throws IOException {
    return existing().lastModified();
  }

  @Override
  public long getSize(Properties properties) throws IOException {
    return existing().length();
  }

  private File existing() throws IOException {
    File file = new File(path);
    if (!file.exists()) {
      throw new IOException("no such file: " + path);
    }
    return file;
  }
}
