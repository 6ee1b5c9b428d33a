/*
 * Extends the generic server view with access to two managers, session details, property
 * collection and monitor registration. It adds a connection check that can throw, and access to
 * the underlying VcVmomiConnection.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.jvsl.sessions.net.impl.vc.VcVmomiConnection;
import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.HbrManager;

public interface VcServerView extends ServerView<VcConnectionContext>, PropertyCollectibleView, ConnectionMonitorRegistry, VcSessionProvider {
   HbrManager getHbrManager();

   DatastoreNamespaceManager getDatastoreNamespaceManager();

   boolean ensureConnected() throws Exception;

   VcVmomiConnection getConnection();
}
