/*
 * Thread-local attempt counter that RetryAspect writes before each attempt, so the called code can
 * ask which attempt it is running in. Values are per thread, so work running on another thread
 * sees null.
 */
package com.vmware.jvsl.util.retry;

/**
 * Holds information about this thread. Useful when called code wants to know something about the context in which its invoked.
 *
 */
public class RetryContext {

   static final ThreadLocal<Integer> retryNumber = new ThreadLocal<Integer>();

   /**
    * Returns the serial number of the attempt, starting from 0.
    * 'null' means there is no retry advice applied to this current execution frame yet.
    * It should be cleaned up by the annotation advice.
    */
   public static Integer currentRetryNumber(){
      return retryNumber.get();
   }

   /**
    * The execution in this frame is a retry
    */
   public static boolean isRetryExecution(){
      Integer rn = currentRetryNumber();
      // null (no advice applied) and 0 (first attempt) both give false.
      return rn == null? false : rn > 0;
   }
}
