package com.vmware.jvsl.executors;

/**
 * Interface for wrapping runnables on behalf of an
 * {@link ExecutorService}.
 */
public interface RunnableWrapper {
   /**
    * Wraps a runnable and returns the wrapper.
    *
    * @param runnable the runnable to wrap
    * @return the wrapped runnable
    */
   public Runnable wrapRunnable(Runnable runnable);
}
