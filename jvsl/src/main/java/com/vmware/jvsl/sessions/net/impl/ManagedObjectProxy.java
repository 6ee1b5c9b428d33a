/*
 * Base for proxies that stand for a server-side managed object. It holds the object's class,
 * reference and VMODL version, plus a request context set through the Stub interface. Equality,
 * hashing, cloning and finalization keep Object's behaviour through final overrides, so two
 * proxies are equal only if they are the same instance. The response-context getters and the plain
 * setRequestContext always throw UnsupportedOperationException.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.Stub;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.ResponseContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

/**
 * Base class for ManagedObject proxy classes.
 */
public class ManagedObjectProxy implements ManagedObject, Stub {
   private final Class<? extends ManagedObject> managedObjectClass;
   private final ManagedObjectReference moRef;
   private final VmodlVersion version;
   /**
    * volatile, so a request context set from one thread is seen by calls made from another.
    */
   private volatile RequestContext _requestContext;

   protected ManagedObjectProxy(Class<? extends ManagedObject> managedObjectClass, ManagedObjectReference moRef,
         VmodlVersion version) {
      this.managedObjectClass = managedObjectClass;
      this.moRef = moRef;
      this.version = version;
   }

   @Override
   public final VmodlVersion getVersion() {
      return version;
   }

   @Override
   public final ManagedObjectReference _getRef() {
      return moRef;
   }

   @Override
   public final String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("ManagedObjectProxy{")
            .append("managedObjectClass=")
            .append(managedObjectClass)
            .append(", moRef=")
            .append(moRef)
            .append(", version=")
            .append(version)
            .append('}');
      return sb.toString();
   }

   @Override
   public final boolean equals(Object obj) {
      // Identity equality: two proxies with equal moRef are still different keys in maps and sets.
      return super.equals(obj);
   }

   @Override
   public final int hashCode() {
      return super.hashCode();
   }

   @Override
   protected final Object clone() throws CloneNotSupportedException {
      // Final, so subclasses keep Object's cloning behaviour and cannot widen its access.
      return super.clone();
   }

   @Override
   protected final void finalize() throws Throwable {
      super.finalize();
   }

   /** {@inheritDoc} */
   @Override
   public final void _setRequestContext(RequestContext requestContext) {
      // Only this underscore-prefixed pair stores the context; setRequestContext without the
      // prefix throws.
      _requestContext = requestContext;
   }

   /** {@inheritDoc} */
   @Override
   public final RequestContext _getRequestContext() {
      return _requestContext;
   }

   /**
    * Get the Class of the managed object this Stub represents
    *
    * @return class of the managed object this Stub represents
    */
   public final Class<? extends ManagedObject> _getManagedObjectClass() {
      return managedObjectClass;
   }

   /**
    * Must not implement, ManagedObject Stubs must not have other Stubs
    *
    * @throws UnsupportedOperationException
    */
   @Override
   public final void setRequestContext(RequestContext requestContext) {
      throw new UnsupportedOperationException();
   }

   /**
    * Must not implement, ManagedObject Stubs must not have other Stubs
    *
    * @throws UnsupportedOperationException
    */
   @Override
   public final ResponseContext getResponseContext() {
      throw new UnsupportedOperationException();
   }

   /**
    * Must not implement, ManagedObject Stubs must not have other Stubs
    *
    * @throws UnsupportedOperationException
    */
   @Override
   public final ResponseContext _getResponseContext() {
      throw new UnsupportedOperationException();
   }
}
