package com.vmware.jvsl.executors;

import java.util.concurrent.Callable;

/**
 * Interface for wrapping {@link Callable callables} on behalf of an
 * {@link ExecutorService}.
 */
public interface CallableWrapper {
   /**
    * Wraps a callable and returns the wrapper.
    *
    * @param <T> the return type of the callable
    * @param callable the callable to wrap
    * @return the wrapped callable
    */
   public <T> Callable<T> wrapCallable(Callable<T> callable);
}
