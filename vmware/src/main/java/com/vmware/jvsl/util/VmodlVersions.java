/*
 * Supplies the VMODL version classes used for VC and PBM calls, each of which a system property
 * naming a class can override. It also holds fixed version classes that mark when features become
 * available or stop being used. getVersionsBetween walks a version's parent chain within its own
 * namespace to list the versions between two given ones.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.pbm.version.v7_0_2_0;
import com.vmware.vim.binding.vim.version.v7_0;
import com.vmware.vim.binding.vim.version.v8_0_0_0;
import com.vmware.vim.binding.vim.version.v8_0_0_1;
import com.vmware.vim.binding.vim.version.version12;
import com.vmware.vim.binding.vim.version.version13;
import com.vmware.vim.binding.vim.version.version14;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class VmodlVersions {

   /**
    * These defaults are returned when the matching system property is unset or names a class that
    * cannot be loaded.
    */
   private static final Class<?> REQUIRED_VIM_VERSION = v8_0_0_0.class;
   private static final Class<?> REQUIRED_PBM_VERSION = v7_0_2_0.class;

   private static Class<?> getVmodlVersion(String systemPropertyKey, Class<?> defaultVersion) {
      String className = System.getProperty(systemPropertyKey);
      if (className == null) {
         return defaultVersion;
      }

      // Any failure to load the named class, such as a misspelled name, falls back to the default
      // without reporting it.
      try {
         return Class.forName(className);
      } catch (Exception e) {
         return defaultVersion;
      }
   }

   public static Class<?> getVcVmodlVersion() {
      return getVmodlVersion("jvsl.vmodl.vc.version", REQUIRED_VIM_VERSION);
   }

   public static Class<?> getMinVmcryptRefcntVmodlVersion() {
      return version13.class;
   }

   public static Class<?> getMinVmcryptQueryCryptoKeyStatusVmodlVersion() {
      return version14.class;
   }

   public static Class<?> getMinEncryptedReplicationVmodlVersion() {
      return version12.class;
   }

   public static Class<?> getPbmVmodlVersion() {
      return getVmodlVersion("jvsl.vmodl.pbm.version", REQUIRED_PBM_VERSION);
   }

   public static Class<?> getMinListKmsClustersVmodlVersion() {
      return v7_0.class;
   }

   public static Class<?> getMinNativeKeyProviderVmodlVersion() {
      // Fully qualified because the unqualified v7_0_2_0 refers to the imported pbm version class.
      return com.vmware.vim.binding.vim.version.v7_0_2_0.class;
   }

   public static Class<?> getMinIntegrityProtectionVmodlVersion() {
      return com.vmware.vim.binding.vim.version.v7_0_2_0.class;
   }

   public static Class<?> getMinApplyPolicySpecOnVsan() {
      // Here the unqualified v7_0_2_0 resolves to the imported pbm version class, not the vim one
      // returned by the two methods above.
      return v7_0_2_0.class;
   }

   public static Class<?> getMinDataSetsReplicationVersion() {
      return v8_0_0_0.class;
   }

   public static Class<?> getMaxSdrsUsesSolUserVersion() {
      return v8_0_0_1.class;
   }

   /**
    * Returns a list of VmodlVersion ([v1, v2, ... , vN]) for a pair of VMODL version classes.
    * The list starts with the version of newestVersionClass and follows, for every version,
    * the first parent in the same namespace, in newest-to-oldest order. It ends with the version
    * of oldestVersionClass, or earlier if no further parent in that namespace exists.
    *
    * @param newestVersionClass Class of the newest version to be used
    * @param oldestVersionClass Class of the oldest version to be used
    * @return List of VmodlVersions
    */
   public static List<VmodlVersion> getVersionsBetween(Class newestVersionClass,
         Class oldestVersionClass) {
      List<VmodlVersion> result = new ArrayList<>();
      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion oldestVersion = versionMap.getVersion(oldestVersionClass);
      // The end is matched by version id, so the walk stops at the first parent whose id equals
      // that of oldestVersionClass.
      String oldestVersionId = oldestVersion.getVersionId();
      VmodlVersion ver = versionMap.getVersion(newestVersionClass);
      result.add(ver);
      String namespace = ver.getNamespace();

      while (true) {
         // Only the first parent in the newest version's namespace is followed, so parents [x in
         // another namespace, y in the same one] lead to y. With no such parent the list ends
         // there, even if the oldest version was never reached.
         Optional<VmodlVersion> nextOp = ver.getParentVersion().stream().filter(
               v -> v.getNamespace().equals(namespace)).findFirst();
         if (!nextOp.isPresent()) {
            return result;
         }
         VmodlVersion next = nextOp.get();
         result.add(next);
         ver = next;
         if (ver.getVersionId().equals(oldestVersionId)) {
            return result;
         }
      }
   }

}
