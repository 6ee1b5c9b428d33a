/*
 * Adds a build number to ProductVersion's three-part version. The build is appended to toString,
 * and compareTo uses it only to break ties.
 */
package com.vmware.jvsl.util;

/**
 * Extends ProductVersion to support build parts.
 * Has support for extended comparison with build and compareToIgnoreBuild() function.
 */
public class ExtendedProductVersion extends ProductVersion
{
   private final int build;

   public ExtendedProductVersion(final int major, final int minor, final int revision, final int build) {
      super(major, minor, revision);
      this.build = build;
   }

   @Override
   public String toString() {
      return super.toString() + "." + build;
   }

   @Override
   public int compareTo(ProductVersion o) {
      // The build breaks a tie only when both sides are extended versions. Against a plain
      // ProductVersion that is equal in the first three parts, the result is the superclass
      // result.
      if (o instanceof ExtendedProductVersion && super.compareTo(o) == 0) {
         if (this.build == ((ExtendedProductVersion)o).build) {
            return 0;
         }
         else {
             // Uses < instead of subtraction, so extreme build values cannot overflow. For
             // example, builds 5 and 7 give -1.
             return this.build < ((ExtendedProductVersion)o).build ? -1 : 1;
         }
      }
      return super.compareTo(o);
   }

   /*
    * Compares the versions without taking the build part into account.
    */
   public int compareToIgnoreBuild(ProductVersion o) {
      return super.compareTo(o);
   }

   /**
    * @return the build part of the version
    */
   public int getBuild() {
      return build;
   }

}
