/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vmodl;

/** Every VMODL fault is unchecked here; the message and the fault cause are plain properties. */
public class MethodFault extends RuntimeException {
   private static final long serialVersionUID = 1L;
   private String message;
   private Exception faultCause;

   public MethodFault() {
   }

   public MethodFault(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() { return message; }
   public void setMessage(String message) { this.message = message; }
   public Exception getFaultCause() { return faultCause; }

   public void setFaultCause(Exception faultCause) {
      this.faultCause = faultCause;
   }

   @Override
   public synchronized Throwable getCause() {
      return faultCause;
   }
}
