/*
 * Checks that a VlsiResultInterceptor for a vc server returns a result, a SOAP fault and an
 * exception as the very same objects, with null as the second argument each time.
 */
package com.vmware.jvsl.result.interceptor;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class VlsiResultInterceptorTest {

   @Test
   void passesResultsAndFaultsThrough() {
      VlsiResultInterceptor interceptor = new VlsiResultInterceptor("vc.example", ServerType.vc);
      Object result = new Object();
      Exception fault = new IllegalStateException("fault");

      assertSame(result, interceptor.handleReturnVal(result, null));
      assertSame(fault, interceptor.handleSoapFault(fault, null));
      assertSame(fault, interceptor.handleException(fault, null));
   }
}
