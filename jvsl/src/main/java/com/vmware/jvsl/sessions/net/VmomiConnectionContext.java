/*
 * Describes what a VMOMI connection reads from its context: the server URI, the protocol version
 * and the HTTP session.
 */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

public interface VmomiConnectionContext {
   URI getServerUri();

   VmodlVersion getVersion();

   Session getHttpSession();
}
