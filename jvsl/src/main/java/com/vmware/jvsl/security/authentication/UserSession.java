/*
 * Defines the state of one user session as serializable getters and setters: key, names, times,
 * locales, remote servers, the logged-out flag and running operation ids. isEligibleForOperation
 * decides from that state whether an operation id may run.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;
import java.util.Calendar;

public interface UserSession extends Serializable {

   public String getUserName();

   public void setUserName(String userName);

   public String getKey();

   public void setKey(String key);

   public String getFullName();

   public void setFullName(String value);

   public Calendar getLoginTime();

   public void setLoginTime(Calendar loginTime);

   public Calendar getLastActiveTime();

   public void setLastActiveTime(Calendar time);

   public ManagedObjectReference[] getRemoteServers();

   public void setRemoteServers(ManagedObjectReference[] hmsServers);

   public String getLocale();

   public void setLocale(String locale);

   public String getMessageLocale();

   public void setMessageLocale(String value);

   public boolean isLoggedOut();

   public void setLoggedOut(boolean value);

   /**
    * There is no setter, so the running operation ids are read-only through this interface.
    */
   public String[] getRunningOps();

   public boolean isEligibleForOperation(String operationId);
}
