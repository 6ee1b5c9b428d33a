/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vcenter.svcaccountmgmt;

import com.vmware.vapi.bindings.Service;

/** The password of a service account. */
public interface Password extends Service {
   PasswordTypes.OutputSpec change(PasswordTypes.ChangeSpec spec);
}
