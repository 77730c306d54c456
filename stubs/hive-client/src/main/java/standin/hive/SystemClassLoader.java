/*
 * Stand-in for the JVM's system class loader of Java 8, which was a URLClassLoader: Tez 0.7, run
 * in-process, casts the system class loader to one. Given as -Djava.system.class.loader, it
 * loads the class path the JVM was started with, first asking its parent for the JDK's classes.
 */
package standin.hive;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader {

  static {
    ClassLoader.registerAsParallelCapable();
  }

  public SystemClassLoader(ClassLoader parent) {
    super(classPath(), parent.getParent());
  }

  private static URL[] classPath() {
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[entries.length];

    for (int i = 0; i < entries.length; i++) {
      try {
        urls[i] = new File(entries[i]).toURI().toURL();
      } catch (MalformedURLException exception) {
        throw new IllegalArgumentException(entries[i], exception);
      }
    }

    return urls;
  }

  /** What -javaagent adds to the class path. */
  void appendToClassPathForInstrumentation(String path) throws MalformedURLException {
    addURL(new File(path).toURI().toURL());
  }
}
