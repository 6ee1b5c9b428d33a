/*
 * Holds per-thread user session, request context and audit context for request handling. Data
 * captures all three from one thread so setData can install them on another. Request contexts are
 * stored inside a copy-on-write wrapper, so changes made through it never reach the caller's
 * original context.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.util.AuditDiagnosticContext;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLocalStorage {

   /**
    * Every mutator clones the delegate, changes the clone and swaps it in. The object passed to
    * setRequestContext is therefore never modified, while readers already holding the old delegate
    * keep their view.
    */
   private static class RequestContextWrapper implements RequestContext {

      private RequestContext delegateContext;

      private RequestContextWrapper(RequestContext delegateContext) {
         this.delegateContext = Objects.requireNonNull(delegateContext, "delegateContext");
      }

      @Override
      public SignInfo getSignInfo() {
         return delegateContext.getSignInfo();
      }

      @Override
      public RequestContext clone() {
         // Clones the delegate and rewraps it, so a clone keeps the copy-on-write behaviour.
         return new RequestContextWrapper(delegateContext.clone());
      }

      @Override
      public int size() {
         return delegateContext.size();
      }

      @Override
      public boolean isEmpty() {
         return delegateContext.isEmpty();
      }

      @Override
      public boolean containsKey(Object key) {
         return delegateContext.containsKey(key);
      }

      @Override
      public boolean containsValue(Object value) {
         return delegateContext.containsValue(value);
      }

      @Override
      public Object get(Object key) {
         return delegateContext.get(key);
      }

      /**
       * put returns the previous value from the clone, which matches the previous value in the old
       * delegate.
       */
      @Override
      public Object put(String key, Object value) {
         RequestContext clone = delegateContext.clone();
         Object result = clone.put(key, value);
         delegateContext = clone;
         return result;
      }

      @Override
      public Object remove(Object key) {
         RequestContext clone = delegateContext.clone();
         Object result = clone.remove(key);
         delegateContext = clone;
         return result;
      }

      @Override
      public void putAll(Map<? extends String, ?> m) {
         RequestContext clone = delegateContext.clone();
         clone.putAll(m);
         delegateContext = clone;
      }

      @Override
      public void clear() {
         RequestContext clone = delegateContext.clone();
         clone.clear();
         delegateContext = clone;
      }

      @Override
      public Set<String> keySet() {
         // The three views are wrapped read-only, so the only way to change contents is through
         // the clone-and-swap mutators.
         return Collections.unmodifiableSet(delegateContext.keySet());
      }

      @Override
      public Collection<Object> values() {
         return Collections.unmodifiableCollection(delegateContext.values());
      }

      @Override
      public Set<Map.Entry<String, Object>> entrySet() {
         return Collections.unmodifiableSet(delegateContext.entrySet());
      }
   }

   /**
    * Serializable carrier for moving all three thread-locals between threads. Whether it
    * serializes depends on the field types.
    */
   public static class Data implements Serializable {
      private static final long serialVersionUID = 1L;
      public UserSession session;
      public RequestContext requestContext;
      public AuditDiagnosticContext auditContext;

      public Data(UserSession _session, RequestContext _requestContext, AuditDiagnosticContext _auditContext) {
         session = _session;
         requestContext = _requestContext;
         auditContext = _auditContext;
      }
   }

   protected static ThreadLocal<UserSession> session = new ThreadLocal<UserSession>();
   protected static ThreadLocal<RequestContext> requestContext = new ThreadLocal<RequestContext>();
   protected static ThreadLocal<AuditDiagnosticContext> auditContext = new ThreadLocal<AuditDiagnosticContext>();

   public static Data getData() {
      // Each getter may log a debug stack trace when its value is missing.
      return new Data(getSession(), getRequestContext(), getAuditDiagnosticContext());
   }

   /**
    * Every value is applied, including nulls. A null request context removes that entry, and a
    * null data object throws.
    */
   public static void setData(Data data) {
      setSession(data.session);
      setRequestContext(data.requestContext);
      setAuditDiagnosticContext(data.auditContext);
   }

   /**
    * Created on first use by the synchronized getLog rather than at class load.
    */
   private static Logger log = null;

   private static synchronized Logger getLog() {
      if (log == null) {
         log = LoggerFactory.getLogger("jvsl.ThreadLocalStorage");
      }
      return log;
   }

   public static UserSession getSession() {
      UserSession sessionObj = session.get();
      // The stack trace is built only when debug logging is on, so a missing session costs nothing
      // otherwise.
      if (sessionObj == null && getLog().isDebugEnabled()) {
         getLog().debug("Session missing when called from " + Exceptions.getStackTrace());
      }
      return sessionObj;
   }

   public static RequestContext getRequestContext() {
      RequestContext cx = requestContext.get();
      if (cx == null && getLog().isDebugEnabled()) {
         getLog().debug("Request context is missing when called from " + Exceptions.getStackTrace());
      }
      return cx;
   }

   public static AuditDiagnosticContext getAuditDiagnosticContext() {
      return auditContext.get();
   }

   public static void setSession(UserSession sessionObj) {
      session.set(sessionObj);
   }

   public static void setRequestContext(RequestContext cx) {
      // Null removes the entry instead of storing null, which clear relies on.
      if (cx == null) {
         requestContext.remove();
      }
      else {
         // Unwrapping first keeps exactly one wrapper layer, so passing back the value from
         // getRequestContext does not nest wrappers.
         if (cx instanceof RequestContextWrapper) {
            cx = ((RequestContextWrapper) cx).delegateContext;
         }
         requestContext.set(new RequestContextWrapper(cx));
      }
   }

   public static void setAuditDiagnosticContext(AuditDiagnosticContext cx) {
      auditContext.set(cx);
   }

   /**
    * Resets all three values for the current thread only; other threads are unaffected.
    */
   public static void clear() {
      setSession(null);
      setRequestContext(null);
      setAuditDiagnosticContext(null);
   }
}
