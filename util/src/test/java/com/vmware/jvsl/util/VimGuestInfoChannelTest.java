/*
 * Sends three key-value pairs over a VM's guest-info channel and reads them back: a repeated key
 * keeps its latest value, keys stay apart, and an unknown key gives null.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class VimGuestInfoChannelTest extends ApplianceTest {

   @Test
   public void receivesWhatWasSent() {
      withVc(USER, vc -> {
         VimGuestInfoChannel channel = new VimGuestInfoChannel(vm(vc, "vm-2"), vc.getClient());
         channel.send("token", "abc");
         channel.send("other", "1");
         channel.send("token", "def");
         assertEquals("def", channel.receive("token"));
         assertEquals("1", channel.receive("other"));
         assertNull(channel.receive("missing"));
      });
   }
}
