/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.binding.vim.vm.device;

/** A virtual disk; the nested classes are the kinds of file or device that back it. */
public class VirtualDisk extends VirtualDevice {
   private static final long serialVersionUID = 1L;

   public static class SparseVer1BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
   }

   public static class SparseVer2BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
   }

   public static class FlatVer1BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
   }

   /**
    * The vSphere API type also has diskMode, fileName, uuid and more; this stub keeps only these
    * two flags.
    */
   public static class FlatVer2BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
      private Boolean thinProvisioned;
      private Boolean eagerlyScrub;

      public Boolean getThinProvisioned() { return thinProvisioned; }
      public void setThinProvisioned(Boolean thinProvisioned) { this.thinProvisioned = thinProvisioned; }
      public Boolean getEagerlyScrub() { return eagerlyScrub; }
      public void setEagerlyScrub(Boolean eagerlyScrub) { this.eagerlyScrub = eagerlyScrub; }
   }

   public static class SeSparseBackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
   }

   /**
    * This is not a RawDiskVer2BackingInfo subclass here, unlike in the vSphere API.
    */
   public static class PartitionedRawDiskVer2BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
   }

   public static class RawDiskVer2BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
   }

   public static class RawDiskMappingVer1BackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;
      private String compatibilityMode;

      public String getCompatibilityMode() { return compatibilityMode; }
      public void setCompatibilityMode(String compatibilityMode) { this.compatibilityMode = compatibilityMode; }
   }
}
