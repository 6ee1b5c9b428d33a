/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

@wsdlName("ExtensionManager")
public interface ExtensionManager extends ManagedObject {
   /** Delivers null when no extension has the key. */
   void findExtension(String extensionKey, Future<Extension> result);

   void registerExtension(Extension extension, Future<Void> result);

   void updateExtension(Extension extension, Future<Void> result);

   void unregisterExtension(String extensionKey, Future<Void> result);

   void getExtensionList(Future<Extension[]> result);
}
