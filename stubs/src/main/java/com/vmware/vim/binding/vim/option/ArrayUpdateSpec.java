/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.DynamicData;

/** One change to an array of a configuration: the operation and, for a removal, the key removed. */
public class ArrayUpdateSpec extends DynamicData {
   private static final long serialVersionUID = 1L;
   private Operation operation;
   private Object removeKey;

   public Operation getOperation() { return operation; }
   public void setOperation(Operation operation) { this.operation = operation; }
   public Object getRemoveKey() { return removeKey; }
   public void setRemoveKey(Object removeKey) { this.removeKey = removeKey; }

   public enum Operation {
      remove
   }
}
