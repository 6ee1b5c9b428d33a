/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vcenter.svcaccountmgmt;

import java.io.Serializable;

/** Data of the Password service. */
public interface PasswordTypes {
   class ChangeSpec implements Serializable {
      private static final long serialVersionUID = 1L;
      private String accountName;
      private char[] oldPassword;

      public String getAccountName() { return accountName; }
      public void setAccountName(String accountName) { this.accountName = accountName; }
      public char[] getOldPassword() { return oldPassword; }
      public void setOldPassword(char[] oldPassword) { this.oldPassword = oldPassword; }
   }

   class OutputSpec implements Serializable {
      private static final long serialVersionUID = 1L;
      private char[] newPassword;

      public char[] getNewPassword() { return newPassword; }
      public void setNewPassword(char[] newPassword) { this.newPassword = newPassword; }
   }
}
