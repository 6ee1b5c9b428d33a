/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;

import java.util.Map;

/** Opens connections to vAPI endpoints. */
public class ProtocolFactory {
   public ProtocolConnection getHttpConnection(String url, Map<String, String> properties, HttpConfiguration config) {
      throw new UnsupportedOperationException("no vAPI transport in this stand-in yet");
   }
}
