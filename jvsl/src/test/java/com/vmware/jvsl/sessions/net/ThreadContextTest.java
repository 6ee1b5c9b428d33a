/*
 * Tests that the per-thread session and request context held in ThreadLocalStorage reach the right
 * places. A callable wrapped by TlsPreservingWrapper sees the submitting thread's session and
 * request context, while a plain task on the same worker sees no session.
 * SessionActivationValidator puts the looked-up session and the activation's request context on
 * the current thread. Both tests write ThreadLocalStorage, so it is cleared after each one.
 */
package com.vmware.jvsl.sessions.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.security.authentication.UserSessionLookup;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThreadContextTest {
   /**
    * A single thread, so the unwrapped task at the end runs on the same thread as the wrapped one
    * and shows what the wrapper left behind.
    */
   private final ExecutorService worker = Executors.newSingleThreadExecutor();

   @AfterEach
   void tearDown() {
      // Clears the test thread's storage so the next test starts without a session or request
      // context.
      ThreadLocalStorage.clear();
      worker.shutdownNow();
   }

   @Test
   void callersThreadDataReachesTheTaskAndItsRequests() throws Exception {
      UserSession session = new SystemSession();
      RequestContext rc = new RequestContextImpl();
      rc.put("operationID", "op-7");
      ThreadLocalStorage.setSession(session);
      ThreadLocalStorage.setRequestContext(rc);
      // Every method of this InvocationContext returns null, so the operationID the provider
      // returns cannot come from it.
      InvocationContext noStubContext = (InvocationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {InvocationContext.class}, (proxy, method, args) -> null);

      // The callable is wrapped on the test thread, where the session and context were set, and
      // then runs on the worker, returning the session and operationID it sees there.
      Object[] seen = worker.submit(new TlsPreservingWrapper().wrapCallable(() -> new Object[] {
            ThreadLocalStorage.getSession(),
            new ExistingRequestContextProviderImpl().getRequestContext(noStubContext).get("operationID")})).get();

      assertSame(session, seen[0]);
      assertEquals("op-7", seen[1]);
      // The same worker thread, now running an unwrapped task, has no session, so the wrapper did
      // not leave the caller's session on it.
      assertNull(worker.submit(ThreadLocalStorage::getSession).get());
   }

   /** The caller's session store: the session named by the request context's "session" entry. */
   static class Lookup implements UserSessionLookup {
      /**
       * Returned only for the key "known"; any other key, including null, finds nothing.
       */
      final UserSession known = new SystemSession();
      /**
       * Every activation passed to updateLastActiveTime, in order, so a test can check which calls
       * touched a session.
       */
      final List<Activation> touched = new ArrayList<>();

      @Override
      public UserSession findUserSession(String key) {
         return "known".equals(key) ? known : null;
      }

      @Override
      public UserSession findUserSession(Activation activation) {
         // Reads the "session" entry of the activation's request context; activation() always puts
         // a String there.
         return findUserSession((String) activation.getRequest().getRequestContext().get("session"));
      }

      @Override
      public void updateLastActiveTime(Activation activation) {
         touched.add(activation);
      }
   }

   /**
    * Records only whether setValid was called; faults are dropped and getFault gives null.
    */
   static class Result implements ActivationValidator.Future {
      boolean valid;

      @Override public void setValid() { valid = true; }
      @Override public boolean isValid() { return valid; }
      @Override public void setFault(MethodFault fault) { }
      @Override public MethodFault getFault() { return null; }
   }

   /**
    * One proxy implements both interfaces: getRequest returns the proxy itself, getRequestContext
    * returns a context whose "session" entry is the given key, and every other method returns
    * null.
    */
   private static Activation activation(String session) {
      RequestContext rc = new RequestContextImpl();
      rc.put("session", session);
      // The call and its request in one.
      return (Activation) Proxy.newProxyInstance(ThreadContextTest.class.getClassLoader(),
            new Class<?>[] {Activation.class, Activation.Request.class}, (proxy, method, args) ->
                  "getRequest".equals(method.getName()) ? proxy : "getRequestContext".equals(method.getName()) ? rc : null);
   }

   @Test
   void activationPutsTheFoundSessionAndTheRequestContextOnTheThread() {
      Lookup lookup = new Lookup();
      Activation known = activation("known");
      Result result = new Result();

      // A known session: it lands on the thread along with the request context, the activation is
      // touched once, and the result is valid.
      new SessionActivationValidator(lookup).validate(known, result);

      assertSame(lookup.known, ThreadLocalStorage.getSession());
      assertEquals("known", ThreadLocalStorage.getRequestContext().get("session"));
      assertEquals(List.of(known), lookup.touched);
      assertTrue(result.valid);

      // Cleared so that the null session checked next comes from the second validate and not from
      // the first.
      ThreadLocalStorage.clear();
      new SessionActivationValidator(lookup).validate(activation("unknown"), new Result());
      assertNull(ThreadLocalStorage.getSession());
      assertEquals("unknown", ThreadLocalStorage.getRequestContext().get("session"));
      // Still one touched activation: no last-active update is made when the session is not found,
      // although the request context is still set.
      assertEquals(1, lookup.touched.size());
   }
}
