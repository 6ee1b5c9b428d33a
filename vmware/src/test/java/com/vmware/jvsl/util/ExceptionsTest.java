/*
 * Tests the stack-inspection helpers, logAndThrow, ArgumentChecker and LogUtil's entry and exit
 * tracing against an SLF4J logger proxy. The proxy answers every is...Enabled query with true, so
 * each level is active. It appends each other call's method name and arguments to the logged list,
 * which the assertions compare.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.event.Level;

public class ExceptionsTest {
   private final List<String> logged = new ArrayList<>();
   /** A logger with every level enabled that records "level message-and-arguments". */
   private final Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
         new Class<?>[] { Logger.class }, (proxy, m, args) -> {
            // Level queries return true. Every other call is recorded and returns null, which
            // suits the void logging methods.
            if (m.getName().startsWith("is")) {
               return true;
            }
            logged.add(m.getName() + " " + Arrays.deepToString(args));
            return null;
         });

   @Test
   public void stackHelpersNameTheCaller() {
      StackTraceElement here = Exceptions.getCurrentStackElement();

      assertEquals("stackHelpersNameTheCaller", here.getMethodName());
      assertEquals("stackHelpersNameTheCaller", Exceptions.getCurrentMethodName());
      // The helpers report the frame that calls them rather than their own, and getClassName gives
      // the simple class name.
      assertEquals("ExceptionsTest", Exceptions.getClassName());
      assertEquals("stackHelpersNameTheCaller(ExceptionsTest.java:" + here.getLineNumber() + ")",
            Exceptions.toCodeLocation(here));
      String trace = Exceptions.getStackTrace(new IllegalStateException("outer", new IOException("inner")));
      assertTrue(trace.contains("Caused by: java.io.IOException: inner"), trace);
   }

   @Test
   public void logAndThrowLogsTheSameInstanceItThrows() {
      IOException e = new IOException("x");

      // The exception is passed as an argument at the requested level and the same instance is
      // rethrown, not wrapped.
      assertSame(e, assertThrows(IOException.class, () -> Exceptions.logAndThrow(log, Level.WARN, "failed", e)));
      assertEquals(List.of("warn [failed, [java.io.IOException: x]]"), logged);
   }

   @Test
   public void argumentCheckerCollectsFailures() {
      ArgumentChecker checker = new ArgumentChecker().addCheck(false, "a").addCheckNotNull(null, "b")
            .addCheck(true, "c");

      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> checker.checkLogErrorAndThrow(log));
      // Failed checks are joined with newlines in the order added, and a passing check adds
      // nothing. addCheckNotNull builds its message from the given name.
      assertEquals("a\nThe provided argument 'b' cannot be null.", e.getMessage());
      assertEquals(1, logged.size());
      // A single error call is made, with the joined messages as its first format argument.
      assertTrue(logged.get(0).startsWith("error [Argument check failed with: {} at\n{}, [a\nThe provided"),
            logged.get(0));
      // With no failures nothing is logged and nothing is thrown.
      new ArgumentChecker().addCheckNotNull("x", "x").checkLogErrorAndThrow(log);
      assertEquals(1, logged.size());
   }

   @Test
   public void logUtilLogsTheArguments() {
      LogUtil.entering(log, 1, "two");
      LogUtil.exiting(log, 3);

      // Both messages name the calling test method and are logged at trace; entry lists the
      // arguments separated by commas, and exit shows the result.
      assertEquals(List.of("trace [Entering logUtilLogsTheArguments(1, two)]",
            "trace [Exiting logUtilLogsTheArguments with result=3]"), logged);
   }
}
