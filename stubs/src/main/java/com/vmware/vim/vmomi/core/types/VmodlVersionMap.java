/* Stand-in for the vendor SDK (not served by any registry): written from this project's callers. */
package com.vmware.vim.vmomi.core.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The VMODL versions this stand-in knows: each namespace a chain, newest parent first. A PBM
 * version also has the vim versions it goes with as parents.
 */
public final class VmodlVersionMap {
   private static final String VIM = "com.vmware.vim.binding.vim.version.";
   private static final String PBM = "com.vmware.vim.binding.pbm.version.";
   private static final VmodlVersionMap INSTANCE = new VmodlVersionMap();

   private final Map<Class<?>, VmodlVersion> byClass = new LinkedHashMap<>();

   private VmodlVersionMap() {
      chain("vim25", VIM, Collections.emptyList(), "version8", "6.0", "version12", "6.7.1", "version13", "6.7.2", "version14", "6.7.3",
            "v7_0", "7.0.0.0", "v7_0_2_0", "7.0.2.0", "v8_0_0_0", "8.0.0.0", "v8_0_0_1", "8.0.0.1");
      VmodlVersion vim = getVersion(com.vmware.vim.binding.vim.version.v7_0_2_0.class);
      List<VmodlVersion> vimParents = new ArrayList<>();
      vimParents.add(vim);
      vimParents.addAll(vim.getParentVersion());
      chain("pbm", PBM, vimParents, "v7_0_2_0", "7.0.2.0");
   }

   private void chain(String namespace, String pkg, List<VmodlVersion> parents, String... classAndId) {
      for (int i = 0; i < classAndId.length; i += 2) {
         Class<?> cls;
         try {
            cls = Class.forName(pkg + classAndId[i]);
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
         Version v = new Version(cls, classAndId[i + 1], namespace, parents);
         byClass.put(cls, v);
         List<VmodlVersion> next = new ArrayList<>();
         next.add(v);
         next.addAll(parents);
         parents = next;
      }
   }

   public VmodlVersion getVersion(Class<?> versionClass) {
      VmodlVersion v = byClass.get(versionClass);
      if (v == null) {
         throw new IllegalArgumentException("Unknown VMODL version " + versionClass);
      }
      return v;
   }

   /** The version with this namespace and id, or null; internal ones only if asked for. */
   public VmodlVersion findVersion(String namespace, String versionId, boolean internal) {
      for (VmodlVersion v : byClass.values()) {
         if (v.getNamespace().equals(namespace) && v.getVersionId().equals(versionId)
               && (internal || !v.isInternal())) {
            return v;
         }
      }
      return null;
   }

   public Collection<VmodlVersion> getAllVersions() {
      return Collections.unmodifiableCollection(byClass.values());
   }

   public static final class Factory {
      private Factory() {
      }

      public static VmodlVersionMap getVmodlVersionMap() {
         return INSTANCE;
      }
   }

   private static final class Version implements VmodlVersion {
      private final Class<?> versionClass;
      private final String id;
      private final String namespace;
      private final List<VmodlVersion> parents;

      Version(Class<?> versionClass, String id, String namespace, List<VmodlVersion> parents) {
         this.versionClass = versionClass;
         this.id = id;
         this.namespace = namespace;
         this.parents = parents;
      }

      @Override public Class<?> getVersionClass() { return versionClass; }
      @Override public String getVersionId() { return id; }
      @Override public String getNamespace() { return namespace; }
      @Override public List<VmodlVersion> getParentVersion() { return parents; }
      @Override public boolean isCompatible(VmodlVersion other) { return this == other || parents.contains(other); }
      @Override public boolean isInternal() { return false; }
      @Override public String toString() { return namespace + "/" + id; }
   }
}
