/*
 * Holds one item of the adapter's update stream: either a non-empty array of object updates or a
 * single error, fixed at construction, with isErrorUpdate telling which accessor applies.
 */
package com.vmware.jvsl.pcm;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * Property Collector update. This class encapsulates a Property Collector update or error, whose structure
 * and contents are stored by this class.
 *
 */
class PCUpdate {
   private final boolean isErrorUpdate;
   private final PropertyCollector.ObjectUpdate[] objectUpdates;
   private final Throwable error;

   public PCUpdate(PropertyCollector.ObjectUpdate[] objectUpdates) {
      // Rejecting null or empty arrays lets the adapter call next() on the array's iterator
      // without a hasNext() check.
      if (objectUpdates == null || objectUpdates.length == 0) {
         throw new IllegalArgumentException("objectUpdates");
      }

      this.isErrorUpdate = false;
      this.objectUpdates = objectUpdates;
      error = null;
   }

   public PCUpdate(Throwable error) {
      if (error == null) {
         throw new IllegalArgumentException("error");
      }

      this.isErrorUpdate = true;
      this.objectUpdates = null;
      this.error = error;
   }

   public boolean isErrorUpdate() {
      return isErrorUpdate;
   }

   public PropertyCollector.ObjectUpdate[] getObjectUpdates() {
      // getError returns null for object updates, but this accessor throws for error updates, so
      // callers check isErrorUpdate first.
      if (isErrorUpdate) {
         throw new IllegalStateException("error update");
      }

      return objectUpdates;
   }

   public Throwable getError() {
      return error;
   }
}
