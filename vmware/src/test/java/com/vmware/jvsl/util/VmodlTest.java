/*
 * Checks VMODL version handling: listing versions from a newer one back to an older one, looking a
 * version up by its class, overriding the vCenter version with a system property, and building a
 * MoRef from a binding class.
 */
package com.vmware.jvsl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.version.v7_0;
import com.vmware.vim.binding.vim.version.v8_0_0_0;
import com.vmware.vim.binding.vim.version.version13;
import com.vmware.vim.binding.vmodl.fault.InvalidType;

public class VmodlTest {

   @Test
   public void versionsBetweenWalkTheParentChain() {
      // Lists versions from the newer argument back to the older one, both ends included, newest
      // first.
      List<Class<?>> between = VmodlVersions.getVersionsBetween(v8_0_0_0.class, version13.class).stream()
            .map(v -> v.getVersionClass()).collect(Collectors.toList());

      assertEquals(List.of(v8_0_0_0.class, com.vmware.vim.binding.vim.version.v7_0_2_0.class, v7_0.class,
            com.vmware.vim.binding.vim.version.version14.class, version13.class), between);
      // The finder returns a version whose class is the one it was asked for.
      assertSame(v7_0.class, new VersionFinder().findVersion(v7_0.class).getVersionClass());
   }

   @Test
   public void vcVersionCanBeOverriddenBySystemProperty() {
      // The property is cleared in finally so later tests see the default version.
      try {
         System.setProperty("jvsl.vmodl.vc.version", v7_0.class.getName());
         assertSame(v7_0.class, VmodlVersions.getVcVmodlVersion());
         // A class name that cannot be resolved falls back to v8_0_0_0 instead of throwing.
         System.setProperty("jvsl.vmodl.vc.version", "no.such.Version");
         assertSame(v8_0_0_0.class, VmodlVersions.getVcVmodlVersion());
      } finally {
         System.clearProperty("jvsl.vmodl.vc.version");
      }
   }

   @Test
   public void moRefTakesTheWsdlName() {
      assertEquals("ServiceInstance", new MoRef(ServiceInstance.class, "si").getType());
      // A class that is not a managed-object binding is rejected with InvalidType, whose argument
      // is that class's name.
      InvalidType fault = assertThrows(InvalidType.class, () -> new MoRef(String.class, "x"));
      assertEquals("java.lang.String", fault.getArgument());
   }
}
