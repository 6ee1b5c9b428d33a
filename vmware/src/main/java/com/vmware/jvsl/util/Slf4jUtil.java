/*
 * Logs at a level chosen at run time. As with the Logger methods, a trailing Throwable that no
 * placeholder takes is logged as the exception.
 */
package com.vmware.jvsl.util;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class Slf4jUtil {
   public static void log(Logger log, Level level, String format, Object... args) {
      switch (level) {
         case TRACE:
            log.trace(format, args);
            break;
         case DEBUG:
            log.debug(format, args);
            break;
         case INFO:
            log.info(format, args);
            break;
         case WARN:
            log.warn(format, args);
            break;
         default:
            log.error(format, args);
      }
   }
}
