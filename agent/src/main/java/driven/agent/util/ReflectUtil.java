package driven.agent.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflection the agent needs on the host's classes, which it may not compile against.
 */
public class ReflectUtil
  {
  public static ClassLoader getContextClassLoader()
    {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    // Threads with no context loader fall back to the loader that loaded this class.
    return classLoader != null ? classLoader : ReflectUtil.class.getClassLoader();
    }

  public static Class<?> loadClass( String className ) throws ClassNotFoundException
    {
    // Passing true runs the class's static initializers when it is first loaded.
    return Class.forName( className, true, getContextClassLoader() );
    }

  /**
   * Null when the class can't be loaded.
   */
  public static Class<?> loadClassSafe( String className )
    {
    try
      {
      // Throwable is caught, so linkage errors and failing static initializers also give null.
      return loadClass( className );
      }
    catch( Throwable throwable )
      {
      return null;
      }
    }

  public static Object invokeStaticMethod( String className, String methodName, Object[] args, Class[] types ) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
    // Only public methods are found, and an exception the method throws arrives wrapped in
    // InvocationTargetException.
    return loadClass( className ).getMethod( methodName, types ).invoke( null, args );
    }

  /**
   * The field's value, looked up on the object's class and its superclasses whatever its access,
   * or null when it is missing or can't be read.
   */
  public static <T> T returnInstanceFieldIfExistsSafe( Object object, String fieldName )
    {
    return driven.common.util.ReflectUtil.returnInstanceFieldIfExistsSafe( object, fieldName );
    }
  }
