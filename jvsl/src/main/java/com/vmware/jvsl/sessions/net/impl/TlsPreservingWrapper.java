/*
 * Carries ThreadLocalStorage data from the thread that submits an async task to the thread that
 * runs it. Each wrap method captures the submitter's data at wrap time. The returned task installs
 * that data before running the original task and clears it afterwards. Worker threads therefore
 * see the submitter's context only while the task runs.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.executors.ExecutableWrapper;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;

import java.util.concurrent.Callable;

/**
 * {@link ExecutableWrapper} implementation which properly sets {@link ThreadLocalStorage} before the code in an async
 * task gets executed.
 */
public class TlsPreservingWrapper implements ExecutableWrapper {

   @Override
   public <T> Callable<T> wrapCallable(final Callable<T> callable) {
      // Captured when wrapCallable is called, on the submitting thread, not when the task later
      // runs.
      final ThreadLocalStorage.Data memento = ThreadLocalStorage.getData();
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            ThreadLocalStorage.setData(memento);
            try {
               return callable.call();
            } finally {
               // Clearing in finally keeps a pooled worker thread from carrying this task's data
               // into later tasks, even when the task throws. Any data the worker had before is
               // not restored.
               ThreadLocalStorage.clear();
            }
         }
      };
   }

   @Override
   public Runnable wrapRunnable(final Runnable runnable) {
      // Same capture-at-wrap-time rule as wrapCallable.
      final ThreadLocalStorage.Data memento = ThreadLocalStorage.getData();
      return new Runnable() {
         @Override
         public void run() {
            ThreadLocalStorage.setData(memento);
            try {
               runnable.run();
            } finally {
               // Cleared even if run throws.
               ThreadLocalStorage.clear();
            }
         }
      };
   }

}
