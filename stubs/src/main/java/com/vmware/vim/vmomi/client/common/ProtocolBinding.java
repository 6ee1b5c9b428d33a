/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

/** The transport a client's calls go through. */
public interface ProtocolBinding {
   URI getEndpointUri();

   void send(Request request, Response response, boolean async);

   Session getSession();

   void setSession(Session session);

   void clearSession();

   Session createSession(String id);
}
