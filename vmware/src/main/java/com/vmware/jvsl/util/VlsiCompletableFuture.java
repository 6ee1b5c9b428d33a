/*
 * A CompletableFuture that is also a vmomi Future and is completed later by whoever holds it. set
 * supplies a value, or null for operations without one, and setException fails it.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CompletableFuture;

/**
 * Internal future implementation that allows to create a pending future that is
 * fulfilled later by its setter methods.
 *
 * @param <T> result of the async operations.
 */
public final class VlsiCompletableFuture<T> extends CompletableFuture<T> implements Future<T>{

   public VlsiCompletableFuture(){
   }

   /**
    * Sets the result of the executed operation.
    *
    * @param ret Result of the executed operation.
    */
   public void set(T ret) {
      // Only the first completion takes effect; later set or setException calls leave the outcome
      // unchanged.
      complete(ret);
   }

   /**
    * Sets the result of operations that do not return results.
    */
   public void set() {
      set(null);
   }

   /**
    * Sets the exception, which caused this operation to fail.
    *
    * @param e Exception causing the failure.
    */
   public void setException(Exception e) {
      completeExceptionally(e);
   }

}
