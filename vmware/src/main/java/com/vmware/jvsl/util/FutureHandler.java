package com.vmware.jvsl.util;

import java.util.concurrent.Future;

/**
 * Interface for handling and setting the results
 * 
 */
public interface FutureHandler<ResultType> extends Future<ResultType> {
   /**
    * Sets the supplied result value
    * 
    * @param value The result of the computation
    */
   public void set(ResultType value);
   
   /**
    * Marks this as complete
    */
   public void set();

   /**
    * Allows the state of this to be set via an exception
    * 
    * @param ex The exception to be thrown
    */
   public void setException(Exception ex);

}
