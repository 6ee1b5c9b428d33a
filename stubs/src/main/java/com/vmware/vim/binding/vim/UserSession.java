/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;

import java.util.Calendar;

public class UserSession extends DynamicData {
   private static final long serialVersionUID = 1L;
   private String key;
   private String userName;
   private String locale;
   private Calendar loginTime;

   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public String getUserName() { return userName; }
   public void setUserName(String userName) { this.userName = userName; }
   public String getLocale() { return locale; }
   public void setLocale(String locale) { this.locale = locale; }
   public Calendar getLoginTime() { return loginTime; }
   public void setLoginTime(Calendar loginTime) { this.loginTime = loginTime; }
}
