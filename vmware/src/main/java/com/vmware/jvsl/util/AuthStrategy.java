/*
 * Performs a login and reports how many attempts a caller may make.
 */
package com.vmware.jvsl.util;

public interface AuthStrategy {
   void login() throws Exception;

   int getMaxLoginAttempts();
}
