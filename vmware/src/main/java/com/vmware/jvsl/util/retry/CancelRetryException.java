/*
 * Unchecked exception that RetryAspect rethrows at once, ending all further attempts whatever
 * retryFor lists.
 */
package com.vmware.jvsl.util.retry;

public class CancelRetryException extends RuntimeException{

   private static final long serialVersionUID = 1L;

   public CancelRetryException(){
      super();
   }

   public CancelRetryException(Throwable cause){
      super(cause);
   }
}
