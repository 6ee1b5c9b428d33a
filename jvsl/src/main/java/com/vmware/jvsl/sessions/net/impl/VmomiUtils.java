/*
 * Static helpers that map between managed-object classes and references through a VmodlTypeMap,
 * and that turn future-returning calls into futures that fail rather than throw. The overloads
 * without a type map use the global one from VmodlTypeMap.Factory.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmomiUtils {
   private static final Logger LOGGER = LoggerFactory.getLogger(VmomiUtils.class);

   public static <T extends ManagedObject> Class<T> getManagedObjectClass(ManagedObjectReference ref) {
      return getManagedObjectClass(ref, VmodlTypeMap.Factory.getTypeMap());
   }

   public static <T extends ManagedObject> Class<T> getManagedObjectClass(ManagedObjectReference ref,
         VmodlTypeMap typeMap) {
      VmodlType vmodlType = getType(ref, typeMap);
      // Unchecked cast: the T the caller expects is not compared with the registered class.
      return (Class<T>) vmodlType.getTypeClass();
   }

   public static ManagedObjectType getType(ManagedObjectReference ref, VmodlTypeMap typeMap) {
      // A null reference or null type name throws IllegalArgumentException; a name that does not
      // resolve to a managed-object type throws RuntimeException.
      if (ref == null || ref.getType() == null) {
         throw new IllegalArgumentException("ref");
      }
      VmodlType vmodlType = typeMap.getLoadedVmodlType(ref.getType());
      if (!(vmodlType instanceof ManagedObjectType)) {
         throw new RuntimeException("No class registered for " + ref);
      }
      return (ManagedObjectType) vmodlType;
   }

   public static <T extends ManagedObject> ManagedObjectReference createMoRef(Class<T> moClass, String moId) {
      return createMoRef(moClass, moId, VmodlTypeMap.Factory.getTypeMap());
   }

   public static <T extends ManagedObject> ManagedObjectReference createMoRef(Class<T> moClass, String moId, VmodlTypeMap typeMap) {
      // This is basically the reversal of getManagedObjectClass
      VmodlType type = typeMap.getLoadedVmodlType(moClass);
      if (type == null) {
         throw new RuntimeException("No vmomi type registered for " + moClass);
      }
      // Uses the type's WSDL name as the reference type; moId is not checked.
      return new ManagedObjectReference(type.getWsdlName(), moId);
   }

   /**
    * A supplier that throws, or returns null (caught because requireNonNull throws inside the
    * try), yields a logged, exceptionally completed future; Errors are caught too.
    */
   public static <T> CompletableFuture<T> safeInvoke(Supplier<CompletableFuture<T>> supplier) {
      try {
         CompletableFuture<T> result = supplier.get();
         return Objects.requireNonNull(result, "result cannot be null");
      }
      catch (Throwable t) {
         LOGGER.error("Supplier '{}' failed ", supplier, t);
         CompletableFuture<T> result = new CompletableFuture<>();
         result.completeExceptionally(t);
         return result;
      }
   }

   /**
    * Same result as the failure path of safeInvoke, but without logging.
    */
   public static <T> CompletableFuture<T> createFailedFuture(Throwable fault) {
      CompletableFuture<T> future = new CompletableFuture<>();
      future.completeExceptionally(fault);
      return future;
   }
}
