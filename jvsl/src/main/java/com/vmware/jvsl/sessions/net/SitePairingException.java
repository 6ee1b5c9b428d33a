/*
 * Checked exception carrying the name, UUID, underlying exception and VMODL fault of a failed
 * pairing, all set after construction through setters. toString prints every field on its own
 * line.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SitePairingException extends Exception {
   private static final long serialVersionUID = 2891606690952580896L;

   /** \brief Receives the name from the thrown exceptions. */
   private String name;

   /** receives the uuid from the thrown exceptions. */
   private String uuid;

   /** Receives the reason for the exception. */
   private Exception reason;
   /**
    * Fault object attached by whoever throws; toString prints only its class and hash.
    */
   private RuntimeFault error;

   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getUuid() {
      return uuid;
   }
   public void setUuid(String uuid) {
      this.uuid = uuid;
   }
   public Exception getReason() {
      return reason;
   }
   public void setReason(Exception reason) {
      this.reason = reason;
   }
   public RuntimeFault getError() {
      return error;
   }
   public void setError(RuntimeFault error) {
      this.error = error;
   }

   @Override
   public String toString() {
      // For reason of class E with hash 0x1f, the line reads "reason = E@1f". Ending with
      // super.toString() adds the usual class name and message after the field lines.
      StringBuilder objString = new StringBuilder(160);
      objString.append(this.getClass().getCanonicalName());
      objString.append(":\n");
      objString.append("name = ");
      objString.append(this.name);
      objString.append(",\n");
      objString.append("uuid = ");
      objString.append(this.uuid);
      objString.append(",\n");
      objString.append("reason = ");
      if (this.reason == null)
         objString.append("null");
      else {
         objString.append(this.reason.getClass().getName());
         objString.append("@");
         objString.append(Integer.toHexString(this.reason.hashCode()));
      }
      objString.append(",\n");
      objString.append("error = ");
      if (this.error == null)
         objString.append("null");
      else {
         objString.append(this.error.getClass().getName());
         objString.append("@");
         objString.append(Integer.toHexString(this.error.hashCode()));
      }
      objString.append("\ninherited from ");
      objString.append(super.toString());
      return objString.toString();
   }
}
