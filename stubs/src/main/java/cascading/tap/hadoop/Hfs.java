/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a tap over a Hadoop file system path, read through Hadoop's FileSystem.
 */
package cascading.tap.hadoop;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.tap.type.FileType;

public class Hfs extends Tap<Configuration, Object, Object> implements FileType<Configuration> {

  private final String stringPath;
  /** file statuses of a directory's children, cached until reset */
  private transient FileStatus[] statuses;

  public Hfs(Scheme<Configuration, ?, ?, ?, ?> scheme, String stringPath) {
    super((Scheme) scheme);
    this.stringPath = stringPath;
  }

  @Override
  public String getIdentifier() {
    return stringPath;
  }

  @Override
  public String getFullIdentifier(Configuration configuration) {
    try {
      // An IOException while finding the file system gives back the unqualified path rather than
      // an error.
      return fileSystem(configuration).makeQualified(new Path(stringPath)).toString();
    } catch (IOException exception) {
      return stringPath;
    }
  }

  public void resetFileStatuses() {
    statuses = null;
  }

  private FileSystem fileSystem(Configuration configuration) throws IOException {
    return new Path(stringPath).getFileSystem(configuration == null ? new Configuration() : configuration);
  }

  private FileStatus status(Configuration configuration) throws IOException {
    // Hadoop's getFileStatus throws FileNotFoundException for a missing path, so the size, time,
    // block and replication queries fail there too.
    return fileSystem(configuration).getFileStatus(new Path(stringPath));
  }

  public boolean resourceExists(Configuration configuration) throws IOException {
    return fileSystem(configuration).exists(new Path(stringPath));
  }

  public boolean isDirectory(Configuration configuration) throws IOException {
    return status(configuration).isDirectory();
  }

  @Override
  public long getModifiedTime(Configuration configuration) throws IOException {
    return status(configuration).getModificationTime();
  }

  /** The file's length, or the sum of a directory's files. */
  @Override
  public long getSize(Configuration configuration) throws IOException {
    if (!isDirectory(configuration)) {
      return status(configuration).getLen();
    }
    return fileSystem(configuration).getContentSummary(new Path(stringPath)).getLength();
  }

  public long getBlockSize(Configuration configuration) throws IOException {
    return status(configuration).getBlockSize();
  }

  public int getReplication(Configuration configuration) throws IOException {
    return status(configuration).getReplication();
  }

  /** The paths of a directory's visible children. */
  public String[] getChildIdentifiers(Configuration configuration) throws IOException {
    if (statuses == null) {
      // The listing is cached whatever configuration is passed later, until resetFileStatuses
      // clears it; names starting with an underscore or a dot are left out.
      statuses = fileSystem(configuration).listStatus(new Path(stringPath), path -> !path.getName().startsWith("_") && !path.getName().startsWith("."));
    }
    String[] children = new String[statuses.length];
    for (int i = 0; i < statuses.length; i++) {
      children[i] = statuses[i].getPath().toString();
    }
    return children;
  }
}
