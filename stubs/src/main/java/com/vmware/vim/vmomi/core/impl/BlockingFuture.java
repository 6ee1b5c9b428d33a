/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A Future that a caller blocks on; get() throws the call's fault as the cause of an ExecutionException. */
public class BlockingFuture<T> implements Future<T> {
   private final CountDownLatch done = new CountDownLatch(1);
   private volatile T result;
   private volatile Exception fault;

   @Override
   public void set(T value) {
      result = value;
      done.countDown();
   }

   @Override
   public void set() {
      set(null);
   }

   @Override
   public void setException(Exception e) {
      fault = e;
      done.countDown();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return false;
   }

   @Override
   public boolean isCancelled() {
      return false;
   }

   @Override
   public boolean isDone() {
      return done.getCount() == 0;
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      done.await();
      return outcome();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      if (!done.await(timeout, unit)) {
         throw new TimeoutException();
      }
      return outcome();
   }

   private T outcome() throws ExecutionException {
      if (fault != null) {
         throw new ExecutionException(fault);
      }
      return result;
   }
}
