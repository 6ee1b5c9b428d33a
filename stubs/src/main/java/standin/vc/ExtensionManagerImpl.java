/* Stand-in for the VC server this project talks to (no vendor code): its extension registry. */
package standin.vc;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExtensionManagerImpl {
   private final Map<String, Extension> extensions = new LinkedHashMap<>();

   /** Null when no extension has the key. */
   public synchronized Extension findExtension(String extensionKey) {
      return extensions.get(extensionKey);
   }

   public synchronized void registerExtension(Extension extension) {
      if (extensions.containsKey(key(extension))) {
         throw new AlreadyExists();
      }
      extensions.put(extension.getKey(), extension);
   }

   public synchronized void updateExtension(Extension extension) {
      if (!extensions.containsKey(key(extension))) {
         throw new NotFound();
      }
      extensions.put(extension.getKey(), extension);
   }

   public synchronized void unregisterExtension(String extensionKey) {
      if (extensions.remove(extensionKey) == null) {
         throw new NotFound();
      }
   }

   public synchronized Extension[] getExtensionList() {
      return extensions.values().toArray(new Extension[0]);
   }

   private static String key(Extension extension) {
      if (extension == null || extension.getKey() == null) {
         throw new InvalidArgument();
      }
      return extension.getKey();
   }
}
