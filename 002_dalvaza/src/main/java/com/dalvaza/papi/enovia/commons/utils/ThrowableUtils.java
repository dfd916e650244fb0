package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.util.List;

/**
 * A set of utility methods around exceptions.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Look for a throwable of type <i>type</i> in the chain of causes of
     * <i>throwable</i>.
     * @param <T> The type of the Throwable to retrieve from the chain
     * @param throwable The original Throwable
     * @param type The type to retrieve
     * @return An Optional.absent if no Throwable of type <i>type</i>
     *         could be found in the cause chain, or an Optional containing the
     *         first throwable of the given type in the cause chain of the
     *         original throwable
     */
    public static <T extends Throwable> Optional<T> getThrowableOfTypeInStack(Throwable throwable, Class<T> type) {
        // The throwable itself counts as a match before its causes are examined.
        if (type.isInstance(throwable)) {
            return Optional.of(type.cast(throwable));
        }
        List<Throwable> throwables = Throwables.getCausalChain(throwable);
        for (Throwable temp : throwables) {
            if (type.isInstance(temp)) {
                return Optional.of(type.cast(temp));
            }
        }
        return Optional.absent();
    }

    /**
     * Keeps the first failure as the primary one and attaches the second to it, so either argument
     * may be null.
     */
    public static Throwable chainExceptions(Throwable throwable, Throwable suppressed) {
        if (throwable == null) {
            return suppressed;
        } else if (suppressed == null) {
            return throwable;
        } else {
            throwable.addSuppressed(suppressed);
            return throwable;
        }
    }

    public static Exception generateException(String errMessage, Throwable cause) {
        Exception dummy;
        if (cause == null) {
            dummy = new Exception(errMessage);
        } else {
            dummy = new Exception(errMessage, cause);
        }
        // Drops the first two frames (getStackTrace and this method), so the trace starts at the
        // caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement[] reducedStack = new StackTraceElement[stack.length - 2];
        System.arraycopy(stack, 2, reducedStack, 0, reducedStack.length);
        dummy.setStackTrace(reducedStack);
        return dummy;
    }
}
