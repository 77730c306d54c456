package driven.common.util;

import driven.extension.common.base.Throwables;

public class ThrowableUtil {

    /**
     * Rethrows errors the virtual machine can't go on from, such as OutOfMemoryError.
     */
    public static void propagateIfVME(Throwable throwable) {
        if (throwable instanceof VirtualMachineError) {
            throw (VirtualMachineError) throwable;
        }
    }

    /**
     * Throws the throwable as is when unchecked, else wrapped in a RuntimeException; declared to
     * return one so callers may write "throw propagate(t)".
     */
    public static RuntimeException propagate(Throwable throwable) {
        Throwables.throwIfUnchecked(throwable);
        // Reached only for checked exceptions, which are wrapped as the cause.
        throw new RuntimeException(throwable);
    }

    public static Throwable getRootCause(Throwable throwable) {
        // Answers the last throwable in the cause chain, or the throwable itself when it has no
        // cause.
        return Throwables.getRootCause(throwable);
    }
}
