package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.util.List;

public final class ThrowableUtils {

  private ThrowableUtils() {
  }

  /**
   * Gives the first throwable of the given type or an absent value if there is no throwable in the error causal
   * chain of the given type.
   *
   * @param throwable     the throwable to get informations from
   * @param throwableType the type of throwable
   * @param <T>           type of the class to search for
   * @return an instance of the given type from the error causal chain of the given throwable (or absent if there isn't)
   */
  public static <T extends Throwable> Optional<T> getThrowableOfTypeInStack(final Throwable throwable, final Class<T> throwableType) {
    // Checks the throwable itself first; getCausalChain also starts with it, so this is a
    // shortcut.
    if (throwableType.isInstance(throwable)) {
      return Optional.of(throwableType.cast(throwable));
    }
    List<Throwable> throwables = Throwables.getCausalChain(throwable);
    for (Throwable t : throwables) {
      if (throwableType.isInstance(t)) {
        return Optional.of(throwableType.cast(t));
      }
    }
    return Optional.absent();
  }

  /**
   * Chain the two exceptions in suppressed mode. To get back the chained exception you need to call the
   * method {@link Throwable#getSuppressed()}. This method fails safely if one of the two throwable is null.
   *
   * @param oldThrowable the old exception (if it is not null)
   * @param newThrowable the new exception (if it is not null)
   * @return the chained version of the both if both not null or the non null one (or null if the two are null)
   */
  public static Throwable chainExceptions(Throwable oldThrowable, Throwable newThrowable) {
    if (oldThrowable == null) {
      return newThrowable;
    } else if (newThrowable == null) {
      return oldThrowable;
    }
    // The old throwable stays primary and is mutated; the new one is only reachable via
    // getSuppressed().
    oldThrowable.addSuppressed(newThrowable);
    return oldThrowable;
  }

  /**
   * Generates an exception whose stack trace starts at the caller of this method
   *
   * @param customMessage a custom message for the exception
   * @param cause         the cause of the exception
   * @return the generated exception
   */
  public static Exception generateException(String customMessage, Throwable cause) {
    Exception e;
    if (cause == null) {
      e = new Exception(customMessage);
    } else {
      e = new Exception(customMessage, cause);
    }
    StackTraceElement[] full = Thread.currentThread().getStackTrace();
    // Drops the first two frames, getStackTrace and this method, so the trace starts at the
    // caller. This assumes the JVM reports those two frames.
    StackTraceElement[] resB = new StackTraceElement[full.length - 2];
    System.arraycopy(full, 2, resB, 0, resB.length);
    e.setStackTrace(resB);
    return e;
  }

}
