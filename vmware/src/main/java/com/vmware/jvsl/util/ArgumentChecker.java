/*
 * Collects the messages of failed checks into one text and then throws, logs, or both, letting a
 * caller validate several arguments in one chain. Each failed check appends its message after a
 * newline separator, e.g. two failures "a" and "b" give "a\nb". Passing checks leave no trace, and
 * every method returns the same checker for chaining.
 */
package com.vmware.jvsl.util;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class ArgumentChecker {
   private boolean haveMessageToReport = false;
   private final StringBuilder msg = new StringBuilder();

   @SuppressWarnings("checkstyle:booleanexpressioncomplexity")
   public ArgumentChecker addCheck(boolean correctCondition, String failureMessage) {
      if (!correctCondition) {
         if (haveMessageToReport) {
            msg.append("\n");
         }
         msg.append(failureMessage);
         haveMessageToReport = true;
      }
      return this;
   }

   public String getMessage() {
      return msg.toString();
   }

   public ArgumentChecker checkAndThrow() {
      if (haveMessageToReport) {
         throw new IllegalArgumentException(getMessage());
      }
      return this;
   }

   /**
    * Logs only when some check failed, adding the current stack trace so the log shows where
    * validation was called from.
    */
   public ArgumentChecker checkAndLog(Logger log, Level level) {
      if (haveMessageToReport) {
         Slf4jUtil.log(log, level, "Argument check failed with: {} at\n{}", getMessage(),
                       Exceptions.getStackTrace());
      }
      return this;
   }

   /**
    * Logs before throwing, so the failure is recorded even if the caller swallows the exception.
    */
   public ArgumentChecker checkLogAndThrow(Logger log, Level level) {
      checkAndLog(log, level);
      checkAndThrow();
      return this;
   }

   public ArgumentChecker checkLogErrorAndThrow(Logger log) {
      checkLogAndThrow(log, Level.ERROR);
      return this;
   }

   public ArgumentChecker addCheckNotNull(Object object, String name) {
      addCheck(object != null,
               "The provided argument '" + name + "' cannot be null.");
      return this;
   }
}
