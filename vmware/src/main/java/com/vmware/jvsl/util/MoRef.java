/*
 * A ManagedObjectReference whose type can be given as a binding class instead of a type string;
 * the class's wsdlName annotation supplies the type name.
 */
package com.vmware.jvsl.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;
import com.vmware.vim.binding.vmodl.wsdlName;

public class MoRef extends ManagedObjectReference {
   private static final long serialVersionUID = 1L;

   public MoRef(String type, String moid) {
      super(type, moid);
   }

   public MoRef(String type, String moid, String serverGuid) {
      super(type, moid, serverGuid);
   }

   public MoRef(Class<?> clasz, String moid) {
      super(getVmodlTypeName(clasz), moid);
   }

   public MoRef(Class<?> clasz, String moid, String serverGuid) {
      super(getVmodlTypeName(clasz), moid, serverGuid);
   }

   public static String getVmodlTypeName(Class<?> clasz) {
      wsdlName vmodlTypeName = clasz.getAnnotation(wsdlName.class);
      // A class without the annotation raises an InvalidType fault naming that class, so the
      // class-based constructors fail before any object exists.
      if (vmodlTypeName == null) {
         InvalidType fault = new InvalidType();
         fault.setArgument(clasz.getName());
         throw fault;
      }
      return vmodlTypeName.value();
   }

}
