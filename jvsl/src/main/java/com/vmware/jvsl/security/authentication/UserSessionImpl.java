/*
 * Holds one user's session state and decides whether a new operation may proceed. Every field
 * except runningOps can be replaced through setters; runningOps is fixed at construction.
 * isEligibleForOperation reads only loggedOut and runningOps, so setLoggedOut(true) changes the
 * answer for later calls. sessionClosed does nothing, and toString writes every field out for
 * logging.
 */
package com.vmware.jvsl.security.authentication;

import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class represents a registered user at the VLSI portal server.
 *
 */
public class UserSessionImpl implements VlsiUserSession {

   private static final long serialVersionUID = -1721330598540792788L;
   private static final Logger log = LoggerFactory.getLogger(UserSessionImpl.class);

   protected String key;
   protected String userName;
   protected String fullName;
   protected Calendar loginTime;
   protected Calendar lastActiveTime;
   protected String locale;

   /**
    * Stored and returned as the same array reference without copying, so changes made through the
    * caller's array show up here.
    */
   protected ManagedObjectReference[] remoteServers;

   /**
    * Flag indicating that the user has logged out of the session.
    */
    private boolean loggedOut;

   /**
    * list holding the id's of all running operations
    */
   private final String[] runningOps;

   /**
    * Public, so it can be changed directly as well as through setMessageLocale.
    */
   public String messageLocale;

   public UserSessionImpl(String key, String userName, String fullName,
         Calendar loginTime, Calendar lastActiveTime, String locale,
         ManagedObjectReference[] remoteServers, String messageLocale, boolean loggedOut, String[] runningOps) {
      super();
      this.key = key;
      this.userName = userName;
      this.fullName = fullName;
      this.loginTime = loginTime;
      this.lastActiveTime = lastActiveTime;
      this.locale = locale;
      this.remoteServers = remoteServers;
      this.messageLocale = messageLocale;
      this.loggedOut = loggedOut;
      // The array is kept as passed, null included; a null array makes a logged-out session reject
      // every operation.
      this.runningOps = runningOps;
   }

   @Override
   public String getKey() {
      return key;
   }

   @Override
   public void setKey(String key) {
      this.key = key;
   }

   @Override
   public String getUserName() {
      return userName;
   }

   @Override
   public void setUserName(String userName) {
      this.userName = userName;
   }

   @Override
   public String getFullName() {
      return fullName;
   }

   @Override
   public void setFullName(String fullName) {
      this.fullName = fullName;
   }

   @Override
   public Calendar getLoginTime() {
      return loginTime;
   }

   @Override
   public void setLoginTime(Calendar loginTime) {
      this.loginTime = loginTime;
   }

   @Override
   public Calendar getLastActiveTime() {
      return lastActiveTime;
   }

   @Override
   public void setLastActiveTime(Calendar lastActiveTime) {
      this.lastActiveTime = lastActiveTime;
   }

   @Override
   public ManagedObjectReference[] getRemoteServers() {
      return remoteServers;
   }

   @Override
   public void setRemoteServers(ManagedObjectReference[] remoteServers) {
      this.remoteServers = remoteServers;
   }

   @Override
   public String getLocale() {
      return locale;
   }

   @Override
   public void setLocale(String locale) {
      this.locale = locale;
   }

   @Override
   public String getMessageLocale() {
      return messageLocale;
   }

   @Override
   public void setMessageLocale(String messageLocale) {
      this.messageLocale = messageLocale;
   }

   @Override
   public boolean isLoggedOut() {
      return loggedOut;
   }

   @Override
   public void setLoggedOut(boolean value) {
      loggedOut = value;
   }

   @Override
   public String[] getRunningOps() {
      return runningOps;
   }

   @Override
   public void sessionClosed() {
      //nothing to do here
   }

   /**
    * A session that is not logged out is eligible for any operation; a logged
    * out session only for operations that were already running.
    */
   @Override
   public boolean isEligibleForOperation(String operationId) {
      // A session that has not logged out skips every check below, whatever operationId is.
      if (!this.loggedOut)
         return true;

      // Null means no running operations were recorded, so nothing can match.
      if (this.runningOps == null) {
         log.warn("Trying to perform a new operation on a logged out session: " + this.key);
         return false;
      }

      // strip the HMS suffix from the operation ids before comparing them
      String strippedOpId = DiagnosticContext.stripHMSSuffixFromOpId(operationId);

      // check if there is any running operation with the same id
      for (String runningOpId : this.runningOps) {
         // Both ids are stripped the same way, so an id that differs from a running one only in
         // the part that stripHMSSuffixFromOpId removes still matches.
         String runningStrippedOpId = DiagnosticContext.stripHMSSuffixFromOpId(runningOpId);
         // The first match returns at once, so duplicates in runningOps make no difference. For
         // example, with loggedOut true and two running ids where the second matches after
         // stripping, the loop logs at info and returns true on its second pass.
         if (runningStrippedOpId.equals(strippedOpId)) {
            log.info("User session: " + this.key + " is logged out but eligible for operation: " + strippedOpId);
            return true;
         }
      }

      // Also reached for an empty runningOps array, which logs the same warning as the null case.
      log.warn("Trying to perform a new operation on a logged out session: " + this.key);
      return false;
   }


   @Override
   public String toString() {
      // 360 is only the initial capacity; the builder grows if the fields are longer.
      StringBuilder objString = new StringBuilder(360);
      objString.append(this.getClass().getCanonicalName() + ":\n");
      objString.append("key = " + key + ",\n");
      objString.append("userName = " + userName + ",\n");
      objString.append("fullName = " + fullName + ",\n");
      objString.append("loginTime = " + loginTime + ",\n");
      objString.append("lastActiveTime = " + lastActiveTime + ",\n");
      // The label says hmsServers but the value is remoteServers; Arrays.toString prints null for
      // a null array.
      objString.append("hmsServers = " + Arrays.toString(remoteServers) + ",\n");
      objString.append("locale = " + locale + ",\n");
      objString.append("messageLocale = " + messageLocale + ",\n");
      objString.append("loggedOut = " + loggedOut + ",\n");
      objString.append("runningOps = " + Arrays.toString(runningOps) + "\n");
      // The superclass is Object here, so this appends the class name and identity hash code.
      objString.append("inherited from " + super.toString());
      return objString.toString();
   }
}
