/*
 * Creates managed object stubs as runtime-generated subclasses of ManagedObjectProxy that
 * implement the requested managed object interface. For each interface, one generated class is
 * built the first time it is needed and kept as a cglib Factory template in a static cache. Every
 * create call then makes a new instance from that template, passing the interface class, reference
 * and version to the constructor. It installs the caller's interceptor so that all interface calls
 * go to it.
 */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * Helper class that uses spring cglib to create managed object stub. *INTERNAL USE ONLY*
 */
class StubCreator {

   private static final String NAME_SUFFIX = "_HMS_GENERATED";
   /**
    * Installed only on the cached template instances; any method call on a template fails, because
    * real stubs always get their own interceptor from create.
    */
   private static final MethodInterceptor PROTO_INTERCEPT = new MethodInterceptor() {
      @Override
      public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) {
         throw new IllegalStateException("Calling method on a prototype method interceptor.");
      }

      @Override
      public String toString() {
         return "HMS Prototype Method Interceptor";
      }
   };

   /**
    * Keyed by interface class; computeIfAbsent ensures the code for each interface is generated
    * once even when many threads ask at the same time.
    */
   private static final ConcurrentMap<Class, Factory> FACTORY_CACHE = new ConcurrentHashMap<>();

   /**
    * Creates a managed object stub from passed reference. Uses cglib for code generation and caches them for reuse.
    * 
    * @param <T> Type of managed object interface.
    * @param moRef Managed object reference used for creation of generated stub.
    * @param version VMODL version
    * @param interceptor Interceptor that will handle all method calls on the stub.
    * 
    * @return generated Managed object stub.
    */
   @SuppressWarnings("unchecked")
   public static <T extends ManagedObject> T create(ManagedObjectReference moRef, VmodlVersion version,
         MethodInterceptor interceptor) {
      final Class moClass = VmomiUtils.getManagedObjectClass(moRef);
      final Factory factory = FACTORY_CACHE.computeIfAbsent(moClass, StubCreator::createFactory);
      // Factory.newInstance calls the generated constructor that takes (Class,
      // ManagedObjectReference, VmodlVersion) and replaces the prototype callback with the given
      // interceptor.
      return (T) factory.newInstance(
            new Class[] { Class.class, ManagedObjectReference.class, VmodlVersion.class },
            new Object[] { moClass, moRef, version }, new Callback[] { interceptor });
   }

   private static <T> Factory createFactory(Class<T> moClass) {
      // Ignores the prefix cglib proposes and always uses the interface name plus the suffix, so a
      // proxy for interface a.B gets a class name starting with a.B_HMS_GENERATED.
      Enhancer enhancer = new Enhancer() {
         @Override
         protected void setNamePrefix(String namePrefix) {
            super.setNamePrefix(moClass.getName() + NAME_SUFFIX);
         }
      };
      enhancer.setSuperclass(ManagedObjectProxy.class);
      enhancer.setInterfaces(new Class[] { moClass });
      enhancer.setCallback(PROTO_INTERCEPT);
      enhancer.setUseFactory(true);
      // Tries to load an already defined class with the generated name before defining a new one.
      enhancer.setAttemptLoad(true);
      enhancer.setClassLoader(StubCreator.class.getClassLoader());
      // The template must be constructed once to obtain a Factory, so the three constructor
      // arguments are passed as nulls.
      return (Factory) enhancer.create(
            new Class[] { Class.class, ManagedObjectReference.class, VmodlVersion.class },
            new Object[3]);
   }

}
