/*
 * Writes trace-level messages marking entry to and exit from the calling method, naming it by
 * reading the stack through Exceptions.getCallerMethod(0). Each method first checks for a non-null
 * logger with trace enabled. The stack walk and string building therefore happen only when the
 * message would actually be logged.
 */
package com.vmware.jvsl.util;

import org.slf4j.Logger;

/**
 * Helper class that allows your code to conditionally write some optional information about
 * entering and exiting various blocks of code.
 *
 */
public class LogUtil {
   /**
    * Use this to log the fact of entering a method without any arguments. Note that the supplied
    * logger may be null. This will prevent logging and thus effectively make this method free.
    */
   public static void entering(Logger log) {
      if (log != null && log.isTraceEnabled()) {
         // Called from here, getCallerMethod(0) skips this method and returns the one that called
         // entering; the (_) marks a call logged without arguments.
         log.trace("Entering " + Exceptions.getCallerMethod(0) + "(_)");
      }
   }

   /**
    * Use this to log the fact of entering a method along with all the arguments passed into the
    * method in the format:
    * <code>Entering methodName(arguments)</code> Note that the supplied logger may be null.
    * This will prevent logging and thus effectively make this method free.
    */
   public static void entering(Logger log, Object... methodArguments) {
      if (log != null && log.isTraceEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append("Entering ");
         sb.append(Exceptions.getCallerMethod(0));
         sb.append("(");
         // The arguments go between the parentheses, comma-separated.
         sb.append(StringUtil.toString(methodArguments));
         sb.append(")");
         log.trace(sb.toString());
      }
   }

   /**
    * Use this to log the fact of exiting a method without any return value. Note that the supplied
    * logger may be null. This will prevent logging and thus effectively make this method free.
    */
   public static void exiting(Logger log) {
      if (log != null && log.isTraceEnabled()) {
         log.trace("Exiting " + Exceptions.getCallerMethod(0));
      }
   }

   /**
    * Use this to log the fact of exiting a method along with the return value in the format:
    * <code>Exiting methodName with result=value</code> Note that the supplied logger may be null.
    * This will prevent logging and thus effectively make this method free.
    */
   public static void exiting(Logger log, Object result) {
      if (log != null && log.isTraceEnabled()) {
         // A null result prints as null through string concatenation.
         log.trace("Exiting " + Exceptions.getCallerMethod(0) + " with result=" + result);
      }
   }
}
