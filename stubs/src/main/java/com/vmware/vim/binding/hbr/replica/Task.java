/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.hbr.replica.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/** A task of the replication server. */
@wsdlName("HbrReplicaTask")
public interface Task extends ManagedObject {
   TaskInfo getInfo();

   void cancel() throws InvalidState;

   void cancel(Future<Void> result);
}
