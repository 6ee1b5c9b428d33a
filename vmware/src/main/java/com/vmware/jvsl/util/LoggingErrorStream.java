/*
 * A PrintStream over the System.err captured at construction that also sends each println(Object)
 * and println(String) call to the logger at error level before printing it. Other print methods
 * reach only the stream.
 */
package com.vmware.jvsl.util;

import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * Used to redirect standard error printing mechanisms to logging.
 */
public class LoggingErrorStream extends PrintStream {

   private final Logger logger;

   public LoggingErrorStream(Logger logger) throws IllegalArgumentException {
      super(System.err);
      if(logger == null)
         throw new IllegalArgumentException("logger is null");
      this.logger = logger;
   }

   @Override
   public void println(Object obj) {
      if (obj instanceof Throwable) {
         logger.error(null, ((Throwable) obj));
      } else {
         logger.error(String.valueOf(obj));
      }
      super.println(obj);
   }

   @Override
   public void println(String s) {
      logger.error(s);
      super.println(s);
   }
}
