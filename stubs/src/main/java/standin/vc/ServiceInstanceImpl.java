/* Stand-in for the VC server this project talks to (no vendor code): its root object. */
package standin.vc;

import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceInstanceContent;

import java.util.Calendar;

import standin.Endpoint.NoSession;

public class ServiceInstanceImpl {
   private final ServiceInstanceContent content;
   private final InternalServiceInstanceContent internalContent = new InternalServiceInstanceContent();

   public ServiceInstanceImpl(ServiceInstanceContent content) {
      this.content = content;
   }

   @NoSession
   public ServiceInstanceContent getContent() {
      return content;
   }

   @NoSession
   public InternalServiceInstanceContent retrieveInternalContent() {
      return internalContent;
   }

   public Calendar getServerClock() {
      return Calendar.getInstance();
   }

   public Calendar currentTime() {
      return Calendar.getInstance();
   }
}
