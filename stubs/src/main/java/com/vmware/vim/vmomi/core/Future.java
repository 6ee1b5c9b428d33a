/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core;

/** The result holder of an asynchronous call: the call completes it with a value or a fault. */
public interface Future<T> extends java.util.concurrent.Future<T> {
   void set(T result);

   void set();

   void setException(Exception fault);
}
