/*
 * Applies a chain of RunnableWrappers to each command and passes the result to a delegate
 * Executor. decorateRunnable is public, so other executors can apply the same chain without
 * handing the task to this delegate.
 */
package com.vmware.jvsl.executors;

import java.util.concurrent.Executor;

/**
 * Simple {@link Executor} implementation that wraps another executor and passes
 * every submitted runnable through a series of {@link RunnableWrapper RunnableWrappers}.
 */
public class WrappingExecutor implements Executor {
   private final Executor executorDelegate;
   private final RunnableWrapper[] runnableWrappers;

   /**
    * Creates an {@link Executor} instance which delegates all execution and
    * wraps {@link Runnable runnables} through the callbacks in an array of
    * {@link RunnableWrapper RunnableWrappers}.
    *
    * @param executorDelegate the parent {@link Executor} delegate that all
    *           {@link Runnable} execution commands flow through.
    * @param runnableWrappers the {@link RunnableWrapper} callbacks to
    *           invoke when wrapping {@link Runnable runnables}, in order.
    */
   public WrappingExecutor(Executor executorDelegate, RunnableWrapper[] runnableWrappers) {
      this.executorDelegate = executorDelegate;
      this.runnableWrappers = runnableWrappers;
   }

   /**
    * Wraps the specified {@link Runnable} through the {@link RunnableWrapper RunnableWrappers}
    * and delegates its execution to the parent executor.
    *
    * @param command the {@link Runnable} being executed
    */
   @Override
   public void execute(Runnable command) {
      this.executorDelegate.execute(this.decorateRunnable(command));
   }

   public Runnable decorateRunnable(Runnable runnable) {
      // Each wrapper wraps the result of the one before it, so the last wrapper in the array is
      // outermost and runs first. Example: wrappers [A, B] give B(A(command)). An empty array
      // returns the command unchanged.
      for (RunnableWrapper wrapper : this.runnableWrappers) {
         runnable = wrapper.wrapRunnable(runnable);
      }

      return runnable;
   }
}
