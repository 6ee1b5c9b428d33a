/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.server.common;

import java.net.InetAddress;

/** A call that came over TCP, from this peer. */
public interface TcpBindingInfo extends BindingInfo {
   InetAddress getPeerAddress();

   int getPeerPort();
}
