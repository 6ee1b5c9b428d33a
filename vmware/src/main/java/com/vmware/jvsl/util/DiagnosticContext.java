/*
 * Manages operation ids for logging. Static helpers add, detect and strip a -HMS-<counter> tag,
 * and instance methods push and pop an operationID entry on the current thread's log4j
 * ThreadContext stack. getDiagnosticContext returns the registered instance or a shared default.
 * In this class the id accessors and clear do nothing, so anything beyond the stack push depends
 * on the registered instance. setupNdc and releaseNdc must be called in pairs on the same thread.
 */
package com.vmware.jvsl.util;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostic context class on providing operation id management.
 *
 *
 */
public class DiagnosticContext {
   private static final Logger LOG = LoggerFactory.getLogger(DiagnosticContext.class);
   /**
    * Volatile so that a setInstance call is visible to getDiagnosticContext, which reads without
    * the lock; null means the default instance is used.
    */
   private static volatile DiagnosticContext INSTANCE = null;
   private static final DiagnosticContext DEFAULT_INSTANCE = new DiagnosticContext();
   // suffix tag used to mark operation ids with a counter value
   private static final String OP_ID_HMS_TAG_SUFFIX = "-HMS-";

   public static DiagnosticContext getDiagnosticContext() {
      return INSTANCE == null ? DEFAULT_INSTANCE : INSTANCE;
   }

   /**
    * Set one instance of {@link DiagnosticContext}.
    *
    * @param instance
    *           new instance, or null to reset to the default
    */
   public static synchronized void setInstance(DiagnosticContext instance) {
      // Replacing a non-null instance only logs a warning and is still carried out; passing null
      // restores the default.
      if (INSTANCE != null) {
         LOG.warn("Override existing " + DiagnosticContext.class.getSimpleName() + " instance!");
      }
      INSTANCE = instance;
   }

   /**
    * Utility method to test if the id doesn't contain the pattern tag -HMS-.
    *
    * @param operationId
    *           id / identifier to be checked. return true if id is not null and doesn't contain -HMS- pattern.
    */
   public static boolean hasNotOpIdHMSSuffix(String operationId) {
      // True for op1, false for op1-HMS-3 and for null.
      return operationId != null && !operationId.contains(OP_ID_HMS_TAG_SUFFIX);
   }

   /**
    * Utility method on appending the -HMS-<counter> tag to an id.
    *
    *
    * @param operationId
    *           id / identifier to be converted. return null if it is null.
    * @param counterVal
    *           counter value
    * @return the id with proper -HMS-<counter> tag
    */
   public static String appendHMSSuffixToOpId(String operationId, int counterVal) {
      // For example, op1 with counter 3 gives op1-HMS-3; the tag is appended even if one is
      // already present.
      return operationId == null ? null : operationId + OP_ID_HMS_TAG_SUFFIX + counterVal;
   }

   /**
    * Utility method to strip out the -HMS-<counter> tag.
    *
    * @param operationId
    *           id / identifier to be converted. return id as it is if it is null or not contains
    *           -HMS- pattern.
    * @return the id with stripped -HMS-<counter> tag.
    */
   public static String stripHMSSuffixFromOpId(String operationId) {
      // Removes the first tag that is followed by one or more digits: op1-HMS-3 becomes op1,
      // a-HMS-1-HMS-2 becomes a-HMS-2, and a-HMS-x is unchanged because no digits follow.
      return operationId != null && !hasNotOpIdHMSSuffix(operationId)
            ? operationId.replaceFirst(OP_ID_HMS_TAG_SUFFIX + "\\d++", "") : operationId;
   }

   /**
    * The operation id value used for logging.
    *
    * @return operation id value
    */
   public String getOperationId() {
      // Returns null in this class; setOperationId and clear below do nothing here either.
      return null;
   }

   /**
    * Set operation id
    *
    * @param operationId
    */
   public void setOperationId(String operationId) {
   }

   /**
    * Clear/Reset thread-local operation id. Preparing for next thread.
    */
   public void clear() {
   }

   /**
    * Push the given operation id onto the nested diagnostic context stack and store it as the current
    * operation id.
    *
    * Return true if operation id tag is added to the stack.
    */
   public boolean setupNdc(String opId) {
      // The trimmed id replaces opId, so the stack entry and setOperationId both get it without
      // surrounding spaces; a null or blank id pushes nothing.
      if (opId == null || (opId = opId.trim()).isEmpty()) {
         return false;
      }

      // Pushes onto the current thread's stack, so releaseNdc must run on the same thread.
      ThreadContext.push("operationID" + "=" + opId);
      setOperationId(opId);

      return true;
   }

   /**
    * Clear up and reset nested diagnostic context stack.
    */
   public void releaseNdc() {
      // Call only after setupNdc returned true; otherwise pop removes an entry that another caller
      // pushed.
      clear();
      ThreadContext.pop();
      // Once the last entry is popped, the thread's stack is removed entirely.
      if (ThreadContext.getDepth() == 0) {
         ThreadContext.removeStack();
      }
   }
}
