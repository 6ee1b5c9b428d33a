/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.MethodFault;

/** Decides whether an incoming call may run, and says so through the Future. */
public interface ActivationValidator {
   void validate(Activation activation, Future future);

   interface Future {
      void setValid();

      boolean isValid();

      void setFault(MethodFault fault);

      MethodFault getFault();
   }
}
