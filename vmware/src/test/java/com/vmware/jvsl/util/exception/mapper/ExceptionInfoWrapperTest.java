/*
 * Checks that a VMODL fault passed to ExceptionInfoWrapper can be read back through getException
 * with its content intact. The test types model what a fault may hold: a nested data object with
 * an int array, a subclass stored in a field of its parent type, a managed object reference, a
 * date, a boolean, an enum, another fault and a fault cause. Each test builds a fault, wraps it,
 * reads it back, and compares field by field; a non-VMODL exception must be refused at
 * construction.
 */
package com.vmware.jvsl.util.exception.mapper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ExceptionInfoWrapperTest {

   /**
    * An enum field checks that constants are restored by value.
    */
   public enum Power { ON, OFF }

   /**
    * Carries an array of primitives, which must come back equal by content.
    */
   public static class Info extends DynamicData {
      private String name;
      private int[] disks;

      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public int[] getDisks() { return disks; }
      public void setDisks(int[] disks) { this.disks = disks; }
   }

   /**
    * Stored in a field declared as Info, so the round trip must keep the runtime subclass and its
    * extra field.
    */
   public static class HostInfo extends Info {
      private String host;

      public String getHost() { return host; }
      public void setHost(String host) { this.host = host; }
   }

   /**
    * Has one field of each kind the mapping must carry: nested data, reference, date, boolean,
    * enum and a nested fault.
    */
   public static class VmFault extends MethodFault {
      private Info info;
      private ManagedObjectReference vm;
      private Date when;
      private boolean retried;
      private Power power;
      private MethodFault detail;

      public Info getInfo() { return info; }
      public void setInfo(Info info) { this.info = info; }
      public ManagedObjectReference getVm() { return vm; }
      public void setVm(ManagedObjectReference vm) { this.vm = vm; }
      public Date getWhen() { return when; }
      public void setWhen(Date when) { this.when = when; }
      public boolean isRetried() { return retried; }
      public void setRetried(boolean retried) { this.retried = retried; }
      public Power getPower() { return power; }
      public void setPower(Power power) { this.power = power; }
      public MethodFault getDetail() { return detail; }
      public void setDetail(MethodFault detail) { this.detail = detail; }
   }

   @Test
   public void nestedFaultSurvivesTheRoundTrip() {
      VmFault fault = new VmFault();
      fault.setMessage("boom");
      Info info = new Info();
      info.setName("vm one");
      info.setDisks(new int[] { 2000, 2001 });
      fault.setInfo(info);
      fault.setVm(new ManagedObjectReference("VirtualMachine", "vm-1"));
      fault.setWhen(new Date(12345));
      fault.setRetried(true);
      fault.setPower(Power.OFF);
      VmFault detail = new VmFault();
      detail.setMessage("inner detail");
      fault.setDetail(detail);
      // The cause is a different fault type, so its concrete class must survive as well.
      fault.setFaultCause(new RuntimeFault("cause"));

      // Wrapping and then calling getException is the round trip every assertion below checks.
      VmFault back = (VmFault) new ExceptionInfoWrapper(fault).getException();

      assertEquals("boom", back.getMessage());
      assertEquals("vm one", back.getInfo().getName());
      // Arrays are compared by content, since the restored array may be a different instance.
      assertArrayEquals(new int[] { 2000, 2001 }, back.getInfo().getDisks());
      assertEquals(new ManagedObjectReference("VirtualMachine", "vm-1"), back.getVm());
      assertEquals(new Date(12345), back.getWhen());
      assertEquals(true, back.isRetried());
      assertEquals(Power.OFF, back.getPower());
      assertEquals("inner detail", back.getDetail().getMessage());
      assertInstanceOf(RuntimeFault.class, back.getFaultCause());
      assertEquals("cause", back.getFaultCause().getMessage());
   }

   @Test
   public void nestedDataObjectKeepsItsSubclass() {
      VmFault fault = new VmFault();
      HostInfo info = new HostInfo();
      info.setName("vm one");
      info.setHost("esx-1");
      fault.setInfo(info);

      VmFault back = (VmFault) new ExceptionInfoWrapper(fault).getException();

      assertEquals("vm one", back.getInfo().getName());
      // The nested object comes back as HostInfo, not as the declared Info, and keeps its host.
      assertEquals("esx-1", assertInstanceOf(HostInfo.class, back.getInfo()).getHost());
   }

   @Test
   public void noPermissionKeepsItsMissingPrivileges() {
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-1");
      // A platform fault whose privileges array holds data objects that nest a reference and a
      // string array.
      NoPermission fault = new NoPermission(vm, "VirtualMachine.Inventory.Unregister", new NoPermission.EntityPrivileges[] {
            new NoPermission.EntityPrivileges(vm, new String[] { "VirtualMachine.Inventory.Unregister" }) });

      NoPermission back = (NoPermission) new ExceptionInfoWrapper(fault).getException();

      assertEquals(vm, back.getMissingPrivileges()[0].getEntity());
      assertArrayEquals(new String[] { "VirtualMachine.Inventory.Unregister" }, back.getMissingPrivileges()[0].getPrivilegeIds());
   }

   @Test
   public void onlyVmodlFaultsAreAccepted() {
      // A plain Java exception is refused with IllegalArgumentException at construction.
      assertThrows(IllegalArgumentException.class, () -> new ExceptionInfoWrapper(new IllegalStateException()));
   }
}
