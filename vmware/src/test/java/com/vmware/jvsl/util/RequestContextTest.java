/*
 * Tests the default HTTP client configuration and the request-context provider. The provider
 * merges the stub's request context with the one from supplyRequestContext. Supplied values win
 * for a shared key, keys found only in the stub are carried over, and the stub itself is left
 * unchanged. A missing operationID is filled with a random UUID.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

public class RequestContextTest {

   @Test
   public void factoryTakesTheDefaults() {
      HttpClientConfiguration cfg = HttpConfigurationFactory.Factory.createHttpClientConfiguration();
      HttpConfiguration http = cfg.getHttpConfiguration();

      // Protocols come from the shared default configuration; the timeouts are 120 s per request
      // and 15 s to connect.
      assertArrayEquals(DefaultConfiguration.getInstance().getSslEnabledProtocols(), http.getEnabledProtocols());
      assertEquals(120000, http.getTimeoutMs());
      assertEquals(15000, http.getConnectTimeoutMs());
      assertInstanceOf(RequestContextProviderImpl.class, cfg.getRequestContextProvider());
   }

   @Test
   public void suppliedValuesWinAndTheStubContextIsKept() {
      RequestContextImpl stub = new RequestContextImpl();
      stub.put("operationID", "op-1");
      stub.put("k", "stub");
      RequestContextProviderImpl provider = new RequestContextProviderImpl() {
         @Override
         protected RequestContext supplyRequestContext() {
            RequestContext ctx = new RequestContextImpl();
            ctx.put("k", "supplied");
            return ctx;
         }
      };

      // The stub's operationID survives because this supplyRequestContext sets none.
      RequestContext ctx = provider.getRequestContext(call(stub));

      assertEquals("op-1", ctx.get("operationID"));
      assertEquals("supplied", ctx.get("k"));
      // The stub keeps its own value, so the merge does not write into it.
      assertEquals("stub", stub.get("k"));
   }

   @Test
   public void operationIdIsGeneratedWhenAbsent() {
      RequestContext ctx = new RequestContextProviderImpl().getRequestContext(call(null));

      // fromString throws unless the generated ID parses as a UUID, and that is the assertion.
      UUID.fromString((String) ctx.get("operationID"));
   }

   /**
    * Builds an invocation that returns the given stub context, a VirtualMachine reference vm-1,
    * the first public method of ManagedObjectReference, and the binding of a client created for a
    * local SDK URL.
    */
   private static InvocationContext call(RequestContext stubContext) {
      return new InvocationContext() {
         @Override
         public RequestContext getStubRequestContext() {
            return stubContext;
         }

         @Override
         public ManagedObjectReference getMoRef() {
            return new MoRef("VirtualMachine", "vm-1");
         }

         @Override
         public Method getMethod() {
            return ManagedObjectReference.class.getMethods()[0];
         }

         @Override
         public ProtocolBinding getBinding() {
            return Client.Factory.createClient(URI.create("https://localhost/sdk"), null,
                  HttpClientConfiguration.Factory.newInstance()).getBinding();
         }
      };
   }
}
