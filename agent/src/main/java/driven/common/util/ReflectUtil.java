/*
 * Wraps java.lang.reflect lookups so callers can probe for classes, methods and fields that may be
 * missing. Methods and fields are found by walking up from the runtime class through its
 * superclasses with getDeclared*, then made accessible and used. A missing member gives null. A
 * failure of the call itself becomes a DrivenException in the IfExists methods, while the Safe
 * ones swallow it. Class loading uses this class's own loader, except in the canLoad and
 * newInstance overloads that take a loader.
 */
package driven.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

import driven.DrivenException;

/**
 * Reflection helpers. Members are looked up on the class and its superclasses, non-public ones
 * too; "IfExists" answers null when the class, method or field is not there.
 */
public class ReflectUtil {

    public static Object invokeStaticMethodIfExists(String className, String methodName, Object[] args, Class[] types) {
        Class<?> type = loadClassOrVoid(className);
        Method method = findMethod(type, methodName, types);

        // When the class is missing, findMethod has searched Void.class and Object and may find a
        // method such as toString; this check keeps such a match from being invoked.
        if (type == Void.class || method == null) {
            return null;
        }

        return invoke(method, null, args);
    }

    public static Object invokeInstanceMethodIfExists(Object object, String methodName) {
        return invokeInstanceMethodIfExists(object, methodName, new Object[0], new Class[0]);
    }

    public static Object invokeInstanceMethodIfExists(Object object, String methodName, Object[] args, Class[] types) {
        if (object == null) {
            return null;
        }

        // Looked up on the runtime class, so a method declared only in a subclass is still found.
        Method method = findMethod(object.getClass(), methodName, types);

        if (method == null) {
            return null;
        }

        return invoke(method, object, args);
    }

    /**
     * Calls each no-argument method in turn and answers the first result that is not null.
     */
    public static Object invokeInstanceMethodTillResult(Object object, String... methodNames) {
        // A missing method counts the same as a null result, but an exception thrown by one method
        // stops the loop.
        for (String methodName : methodNames) {
            Object result = invokeInstanceMethodIfExists(object, methodName);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public static <T> T returnInstanceFieldIfExists(Object object, String fieldName) {
        Field field = object == null ? null : findField(object.getClass(), fieldName);

        if (field == null) {
            return null;
        }

        try {
            // The cast is unchecked; a wrong T only fails, with a ClassCastException, where the
            // caller assigns the result.
            return (T) field.get(object);
        } catch (IllegalAccessException exception) {
            throw new DrivenException("unable to read field: " + fieldName, exception);
        }
    }

    public static <T> T returnInstanceFieldIfExistsSafe(Object object, String fieldName) {
        // Catches Exception only, so an Error still propagates.
        try {
            return returnInstanceFieldIfExists(object, fieldName);
        } catch (Exception exception) {
            return null;
        }
    }

    public static void setInstanceFieldIfExistsSafe(Object object, String fieldName, Object value) {
        try {
            // A null object, a missing field or a failing set, such as one given a value of the
            // wrong type, all leave the field as it was.
            Field field = object == null ? null : findField(object.getClass(), fieldName);

            if (field != null) {
                field.set(object, value);
            }
        } catch (Exception exception) {
            // left unset
        }
    }

    public static boolean canLoad(String className) {
        return canLoad(ReflectUtil.class.getClassLoader(), className);
    }

    public static boolean canLoad(ClassLoader classLoader, String className) {
        try {
            // initialize is false, so the class is found but its static initializers don't run.
            Class.forName(className, false, classLoader);
            return true;
        } catch (Throwable throwable) {
            // Any failure that propagateIfVME doesn't rethrow answers false.
            ThrowableUtil.propagateIfVME(throwable);
            return false;
        }
    }

    public static Class loadClass(String className) {
        try {
            // Initializes the class, using only this class's own loader.
            return Class.forName(className, true, ReflectUtil.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new DrivenException("unable to load class: " + className, exception);
        }
    }

    /**
     * Answers Void.class when the class can't be loaded, so callers may test isAssignableFrom.
     */
    public static Class<?> loadClassOrVoid(String className) {
        // canLoad and loadClass both use this class's loader, so a class that only the context
        // loader can see reads as missing.
        if (!canLoad(className)) {
            return Void.class;
        }

        return loadClass(className);
    }

    public static Object newInstance(ClassLoader classLoader, String className) {
        try {
            // Needs a public no-argument constructor; any failure that propagateIfVME doesn't
            // rethrow gives null.
            return Class.forName(className, true, classLoader).getConstructor().newInstance();
        } catch (Throwable throwable) {
            ThrowableUtil.propagateIfVME(throwable);
            return null;
        }
    }

    /**
     * Creates the class with the public constructor whose parameters take the given arguments.
     */
    public static Object newInstance(String className, Object... args) {
        // getConstructors lists only public constructors, in no order the JVM guarantees, so when
        // two accept the same arguments either may be chosen.
        for (Constructor<?> constructor : loadClass(className).getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    // An exception from the chosen constructor is wrapped; no other constructor is
                    // tried.
                    return constructor.newInstance(args);
                } catch (Exception exception) {
                    throw new DrivenException("unable to create: " + className, exception);
                }
            }
        }

        throw new DrivenException("no constructor found for: " + className);
    }

    public static String findContainingJar(Class type) {
        // For a class in a jar, the URL looks like jar:file:/libs/app.jar!/pkg/Type.class; its
        // path, file:/libs/app.jar!/pkg/Type.class, is cut to /libs/app.jar and then URL-decoded.
        URL url = type.getResource(type.getSimpleName() + ".class");

        // A class loaded from a directory, or from any other URL that isn't a jar, gives null.
        if (url == null || !"jar".equals(url.getProtocol())) {
            return null;
        }

        String path = url.getPath();

        try {
            return URLDecoder.decode(path.substring("file:".length(), path.indexOf("!/")), "UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }

        for (int i = 0; i < types.length; i++) {
            // A null argument is taken to fit any parameter type.
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }

        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }

        // Boxes a primitive type by reading element 0 of a new one-element array of it: int yields
        // the default 0 as an Integer, so Integer.class.
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0).getClass();
    }

    private static Method findMethod(Class<?> type, String methodName, Class[] types) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                // Parameter types must match exactly; a method taking Object is not found when the
                // given type is String.
                Method method = current.getDeclaredMethod(methodName, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException exception) {
                // try the superclass
            } catch (RuntimeException exception) {
                // A RuntimeException, such as a refused setAccessible, ends the search with null
                // instead of trying the superclasses.
                return null;
            }
        }

        return null;
    }

    private static Field findField(Class<?> type, String fieldName) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exception) {
                // try the superclass
            } catch (RuntimeException exception) {
                return null;
            }
        }

        return null;
    }

    private static Object invoke(Method method, Object object, Object[] args) {
        try {
            // A failing target method and an access problem both become a DrivenException; for the
            // first, the cause is the InvocationTargetException that wraps the target's own
            // exception.
            return method.invoke(object, args);
        } catch (Exception exception) {
            throw new DrivenException("unable to invoke: " + method.getName(), exception);
        }
    }
}
