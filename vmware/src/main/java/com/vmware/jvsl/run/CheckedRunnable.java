/*
 * Lets a closure whose run() throws checked exceptions run where none may be declared: checked
 * exceptions are wrapped in a RuntimeException, unchecked ones and errors pass unchanged.
 */
package com.vmware.jvsl.run;

public abstract class CheckedRunnable {
   public static void withoutChecked(CheckedRunnable closure) {
      try {
         closure.run();
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public abstract void run() throws Exception;
}
