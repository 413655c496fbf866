/*
 * Hands an exception to the platform's uncaught exception pre-handler, but only on API 26 and 27.
 * getPreHandler finds the static getter by reflection once, and handleException reuses that cached
 * result on every later call. If the getter is missing, is not public static, or returns something
 * that is not an UncaughtExceptionHandler, the exception is silently not passed on.
 */
package app.crash;

import android.os.Build;

import contexts.BaseContextElement;
import contexts.ExecutionContext;

import handlers.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * On API 26 and 27, passes exceptions to the platform's uncaught exception pre-handler,
 * which is looked up by reflection.
 */
public final class UncaughtExceptionReporter extends BaseContextElement implements ExceptionHandler {

  /**
   * @see #getPreHandler()
   */
  private volatile Object _preHandler = this;

  /**
   * Looks up Thread.getUncaughtExceptionPreHandler once and caches the result; null if it is not public and static.
   */
  public final Method getPreHandler() {
    Object result = _preHandler;
    // Any value other than the marker, null included, is a finished lookup and is returned without
    // touching reflection again.
    if (result != this) {
      return (Method) result;
    }
    Method method = null;
    try {
      Method preHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
      if (Modifier.isPublic(preHandler.getModifiers()) && Modifier.isStatic(preHandler.getModifiers())) {
        method = preHandler;
      }
    } catch (Throwable ignore) {
      // Ignored
    }
    // A failed lookup also stores null, so later calls skip reflection instead of retrying it.
    _preHandler = method;
    return method;
  }

  public UncaughtExceptionReporter() {
    super(ExceptionHandler.KEY);
  }

  @Override
  public void handleException(ExecutionContext context, Throwable throwable) throws IllegalAccessException, InvocationTargetException {
    // SDK_INT 26 and 27 pass this check, while 28 (P) and above skip the whole body.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      Method method = getPreHandler();
      Object preHandler = null;
      if (method != null) {
        // The null receiver works because the method was checked to be static.
        preHandler = method.invoke(null);
      }
      Thread.UncaughtExceptionHandler handler = null;
      if (preHandler instanceof Thread.UncaughtExceptionHandler) {
        handler = (Thread.UncaughtExceptionHandler) preHandler;
      }
      if (handler != null) {
        handler.uncaughtException(Thread.currentThread(), throwable);
      }
    }
  }

}
