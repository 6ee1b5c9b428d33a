/*
 * Writes one-line audit records for remote operations to the logger named AUDITLOG, tagging each
 * with the class that created the AuditLogger. Callers build an AuditDiagnosticContext and call
 * info or error as the operation moves through its states; both ignore a null context and drop
 * records for methods or users listed in the skip arrays. getLogText renders the context as
 * labelled fields, adding execution time, details and result when present. error attaches the
 * stack trace except for exception types listed for sanitizing, which are logged as class name and
 * message instead.
 */
package com.vmware.jvsl.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogger {
   /**
    * The state printed in each record; only SUCCEEDED and FAILED lead to an execution time.
    */
   public enum OperationState {
      STARTED, IN_PROGRESS, SUCCEEDED, FAILED
   }

   private static final String DEFAULT_PROP_VALUE = "N/A";
   private static final String OPERATION_ID_LABEL = "operationId";
   private static final String SESSION_ID_LABEL = "sessionId";
   private static final String METHOD_LABEL = "method";
   private static final String MOID_LABEL = "moid";
   private static final String USER_LABEL = "user";
   private static final String CLIENT_ADDRESS_LABEL = "address";
   private static final String OPERATION_STATE_LABEL = "state";
   private static final String EXEC_TIME_LABEL = "exec-time";
   private static final String DETAILS_LABEL = "details";
   private static final String RESULT_LABEL = "result";

   /**
    * Matched exactly against the context method name; a match suppresses both info and error
    * records.
    */
   private static final String[] METHODS_TO_SKIP_FROM_LOG = new String[] {
      "HmsSessionManager.HmsSessionManagerCheckCurrentSessionHealth",
      "HmsEventLogManager.HmsEventLogManagerPushEvents",
      "HmsServiceInstance.HmsServiceInstanceCurrentTime",
      "HmsTask.getInfo",
      "HmsRemoteHmsServer.getInfo",
      "HmsServiceInstance.getContent",
      "HmsRemoteHmsServer.getServerInfo"
   };

   private static final String[] USERS_TO_SKIP_FROM_LOG = new String[] {
      "com.vmware.vcHms"
   };

   /**
    * Fully qualified class names matched exactly, so subclasses of these types are not sanitized.
    */
   private static final String[] EXCEPTIONS_TO_SANITIZE = new String[] {
      "com.vmware.vim.binding.hms.fault.AlreadyLoggedIn"
   };

   private static final Logger LOG = LoggerFactory.getLogger("AUDITLOG");
   private final String sourceClassFqn;

   private AuditLogger(String sourceClassFqn) {
      this.sourceClassFqn = sourceClassFqn;
   }

   /**
    * getCanonicalName returns null for anonymous or local classes, in which case records show
    * "(null)".
    */
   public static AuditLogger getLogger(Class<?> sourceClass) {
      return new AuditLogger(sourceClass.getCanonicalName());
   }

   public void info(AuditDiagnosticContext auditContext, OperationState operationState) {
      info(auditContext, operationState, null);
   }

   public void info(AuditDiagnosticContext auditContext, OperationState operationState, String details) {
      if (auditContext == null) {
         return;
      }
      if (shouldBeLogged(auditContext.getMethodName(), auditContext.getUser())) {
         LOG.info(getLogText(sourceClassFqn, auditContext, operationState, details));
      }
   }

   public void error(AuditDiagnosticContext auditContext, OperationState operationState, Throwable throwable) {
      if (auditContext == null) {
         return;
      }
      if (shouldBeLogged(auditContext.getMethodName(), auditContext.getUser())) {
         // Sanitized exceptions go into the details field with no stack trace; others are passed
         // to the logger so the stack trace follows the line.
         if (shouldSanitizeException(throwable)) {
            LOG.error(getLogText(sourceClassFqn, auditContext, operationState, getSanitizedExceptionText(throwable)));
         } else {
            LOG.error(getLogText(sourceClassFqn, auditContext, operationState, null), throwable);
         }
      }
   }

   private static String getLogText(String sourceClassFqn, AuditDiagnosticContext auditContext,
                                    OperationState operationState, String details) {
      final String operationId = auditContext.getOperationId() != null ? auditContext.getOperationId()
         : DEFAULT_PROP_VALUE;
      final String sessionId = auditContext.getSessionId() != null ? auditContext.getSessionId()
         : DEFAULT_PROP_VALUE;
      final String methodName = auditContext.getMethodName() != null ? auditContext.getMethodName()
         : DEFAULT_PROP_VALUE;
      final String targetMoId = auditContext.getTargetMoId() != null ? auditContext.getTargetMoId()
         : DEFAULT_PROP_VALUE;
      final String user = auditContext.getUser() != null ? auditContext.getUser() : DEFAULT_PROP_VALUE;
      final String clientAddress = auditContext.getClientAddress() != null ? auditContext.getClientAddress()
         : DEFAULT_PROP_VALUE;
      final long startTimeStamp = auditContext.getOperationStartTimestamp();
      String executionTime = null;
      // Elapsed time is reported only for final states with a positive start, e.g. start 1000 and
      // now 1250 give exec-time:250.
      if ((operationState == OperationState.SUCCEEDED || operationState == OperationState.FAILED)
         && startTimeStamp > 0) {
         executionTime = String.valueOf((System.currentTimeMillis() - startTimeStamp));
      }
      final String result = auditContext.getResult();

      // Fields come out in a fixed order, e.g. "(com.a.B) operationId: op1, sessionId: N/A,
      // method: M, ..., state: STARTED"; the optional parts below use a colon without a space.
      StringBuilder logText = new StringBuilder()
         .append("(").append(sourceClassFqn).append(") ")
         .append(OPERATION_ID_LABEL).append(": ").append(operationId).append(", ")
         .append(SESSION_ID_LABEL).append(": ").append(sessionId).append(", ")
         .append(METHOD_LABEL).append(": ").append(methodName).append(", ")
         .append(MOID_LABEL).append(": ").append(targetMoId).append(", ")
         .append(USER_LABEL).append(": ").append(user).append(", ")
         .append(CLIENT_ADDRESS_LABEL).append(": ").append(clientAddress).append(", ")
         .append(OPERATION_STATE_LABEL).append(": ").append(operationState);

      if (executionTime != null) {
         logText.append(", ").append(EXEC_TIME_LABEL).append(":").append(executionTime);
      }

      if (details != null) {
         logText.append(", ").append(DETAILS_LABEL).append(":").append(details);
      }

      if (result != null) {
         logText.append(", ").append(RESULT_LABEL).append(":").append(result);
      }

      return logText.toString();
   }

   private static boolean shouldBeLogged(String methodName, String user) {
      // A missing method or user always allows logging, since there is nothing to match against
      // the skip lists.
      if (methodName == null || user == null) {
         return true;
      }

      return shouldLogMethod(methodName) && shouldLogUser(user);
   }

   private static boolean shouldLogUser(String user) {
      return getIndexInArray(USERS_TO_SKIP_FROM_LOG, user) == -1;
   }

   private static boolean shouldLogMethod(String methodName) {
      return getIndexInArray(METHODS_TO_SKIP_FROM_LOG, methodName) == -1;
   }

   private static boolean shouldSanitizeException(Throwable throwable) {
      if (throwable == null) {
         return false;
      }
      return getIndexInArray(EXCEPTIONS_TO_SANITIZE, throwable.getClass().getName()) != -1;
   }

   /**
    * Linear exact-match search returning the position or -1; a null item counts as not found.
    */
   private static int getIndexInArray(String[] array, String item) {
      if (item == null) {
         return -1;
      }
      for (int i = 0; i < array.length; i++) {
         if (item.equals(array[i])) {
            return i;
         }
      }
      return -1;
   }

   private static String getSanitizedExceptionText(Throwable throwable) {
      if (throwable == null) {
         return null;
      }

      // Produces e.g. "x.Fault : msg", or just the class name when the localized message is null
      // or empty.
      return new StringBuilder()
         .append(throwable.getClass().getName())
         .append((throwable.getLocalizedMessage() != null && throwable.getLocalizedMessage().length() > 0)
                 ? (" : " + throwable.getLocalizedMessage()) : "")
         .toString();
   }
}
