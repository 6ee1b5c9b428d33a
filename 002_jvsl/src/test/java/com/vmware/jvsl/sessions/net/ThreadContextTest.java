package com.vmware.jvsl.sessions.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.jvsl.security.authentication.SystemSession;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThreadContextTest {
   private final ExecutorService worker = Executors.newSingleThreadExecutor();

   @AfterEach
   void tearDown() {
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
      InvocationContext noStubContext = (InvocationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {InvocationContext.class}, (proxy, method, args) -> null);

      Object[] seen = worker.submit(new TlsPreservingWrapper().wrapCallable(() -> new Object[] {
            ThreadLocalStorage.getSession(),
            new ExistingRequestContextProviderImpl().getRequestContext(noStubContext).get("operationID")})).get();

      assertSame(session, seen[0]);
      assertEquals("op-7", seen[1]);
      assertNull(worker.submit(ThreadLocalStorage::getSession).get());
   }
}
