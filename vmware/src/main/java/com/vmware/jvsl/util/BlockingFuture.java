/*
 * A Future completed by hand: a producer calls set or setException, and every thread blocked in
 * get wakes up and sees the outcome. One lock guards the completion flag, the result and the
 * fault, and a condition on that lock is signalled by either setter.
 */
package com.vmware.jvsl.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingFuture<T> implements Future<T> {
   private Lock _lock = new ReentrantLock();
   private Condition _set = _lock.newCondition();
   /**
    * Set true by either setter and never reset, so get waits only until the first completion.
    */
   boolean _completed = false;
   private T _result;
   private Exception _fault;

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // TODO: implement
      return false;
   }

   @Override
   public boolean isCancelled() {
      // TODO: implement
      return false;
   }

   /**
    * Stores the value and wakes every waiter under the lock, so a get that sees _completed also
    * sees _result.
    */
   public void set(T ret) {
      _lock.lock();

      try {
         _result = ret;
         _completed = true;
         _set.signalAll();
      } finally {
         _lock.unlock();
      }
   }

   public void set() {
      set(null);
   }

   public void setException(Exception e) {
      _lock.lock();

      try {
         _fault = e;
         _completed = true;
         _set.signalAll();
      } finally {
         _lock.unlock();
      }
   }

   @Override
   public T get() throws ExecutionException, InterruptedException {
      _lock.lock();

      try {
         // Looping on the flag guards against spurious wakeups from await.
         while (!_completed) {
            _set.await();
         }

         // A non-null result takes precedence over a fault; a completion with a null result and no
         // fault returns null.
         if (_result != null) {
            return _result;
         }
         if (_fault != null) {
            throw new ExecutionException(_fault);
         }
         return null;
      } finally {
         _lock.unlock();
      }
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
      _lock.lock();

      try {
         while (!_completed) {
            // await returns false when the wait elapsed without a signal, which becomes a
            // TimeoutException.
            boolean completed = _set.await(timeout, unit);
            if (!completed) {
               throw new TimeoutException();
            }
            assert _completed;
         }

         if (_result != null) {
            return _result;
         }
         if (_fault != null) {
            throw new ExecutionException(_fault);
         }
         return null;
      } finally {
         _lock.unlock();
      }
   }

   @Override
   public boolean isDone() {
      _lock.lock();

      try {
         return _completed;
      } finally {
         _lock.unlock();
      }
   }
}
