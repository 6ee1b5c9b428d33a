/*
 * Holds the per-operation facts that AuditLogger writes into one audit line: who called which
 * method on which object, from where, and when it started. Identity fields are fixed at
 * construction, while result and taskId can be filled in later as the operation progresses. Any
 * field may be null; AuditLogger prints N/A for a null identity field and omits a null result.
 */
package com.vmware.jvsl.util;

public class AuditDiagnosticContext {
   private final String operationId;
   private final String sessionId;
   private final String methodName;
   private final String targetMoId;
   private final String user;
   private final String clientAddress;
   /**
    * Milliseconds since the epoch, as AuditLogger subtracts it from System.currentTimeMillis; zero
    * or less stops it reporting an execution time.
    */
   private final long operationStartTimestamp;
   /**
    * Appended to the audit line as "result:" whenever set, so set it before the final log call for
    * it to appear.
    */
   private String result;
   private String taskId;

   public AuditDiagnosticContext(String operationId, String sessionId, String methodName, String targetMoId,
                                 String user, String clientAddress, long operationStartTimestamp) {
      this.operationId = operationId;
      this.sessionId = sessionId;
      this.methodName = methodName;
      this.targetMoId = targetMoId;
      this.user = user;
      this.clientAddress = clientAddress;
      this.operationStartTimestamp = operationStartTimestamp;
   }

   public String getOperationId() {
      return operationId;
   }

   public String getSessionId() {
      return sessionId;
   }

   public String getMethodName() {
      return methodName;
   }

   public String getTargetMoId() {
      return targetMoId;
   }


   public String getUser() {
      return user;
   }

   public String getClientAddress() {
      return clientAddress;
   }

   public long getOperationStartTimestamp() {
      return operationStartTimestamp;
   }

   public String getResult() {
      return result;
   }

   public void setResult(String result) {
      this.result = result;
   }

   public String getTaskId() {
      return taskId;
   }

   public void setTaskId(String taskId) {
      this.taskId = taskId;
   }
}
