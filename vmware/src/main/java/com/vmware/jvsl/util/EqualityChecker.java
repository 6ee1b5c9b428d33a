/*
 * Compares two arrays as unordered collections, using an element comparison that a subclass
 * supplies through equals. areListsEqual treats null and empty arrays alike and rejects arrays of
 * different lengths. It then checks that each element of the first array has its own match in
 * the second.
 */
package com.vmware.jvsl.util;

/**
 * A tool for comparing 2 lists for equality. The equality check for individual elements is left to the user.
 *
 * @param <T> Type of the elements
 */
public abstract class EqualityChecker<T> {

   /**
    * Check if 2 elements of type T are equal.
    *
    * @param objT1 first object
    * @param objT2 second object
    * @return true if objT1 equals objT2, false otherwise.
    */
   public abstract boolean equals(T objT1, T objT2);

   /**
    * Check if 2 lists are equal. Lists are regarded as sets, so order is not considered. Two lists are equal only if
    * they have the same size and all elements in the first list can be found in the second list.
    *
    * @param listA the first list.
    * @param listB the second list to be compared with the first one.
    * @return true if the 2 lists are equal, false otherwise.
    */
   public boolean areListsEqual(T[] listA, T[] listB) {

      // empty lists equal null lists
      if (listA != null && listA.length == 0) {
         // Normalizing empty to null lets the single branch below handle both cases, so an empty
         // array equals null.
         listA = null;
      }
      if (listB != null && listB.length == 0) {
         listB = null;
      }

      // short cut
      if (listA == null && listB == null) {
         return true;
      } else if (listA == null || listB == null) {
         return false;

      } else if (listA.length != listB.length) {
         // The length check has to come first, because the loop below only searches for A's
         // elements in B.
         return false;
      }

      // each element in list A has to exist in list B
      boolean[] matched = new boolean[listB.length];
      for (T t : listA) {

         boolean exists = false;
         // This is a linear search, so the whole check makes up to n times n calls to equals.
         for (int i = 0; i < listB.length; ++i) {

            if (!matched[i] && equals(t, listB[i])) {

               // A match is consumed, so one element of B can satisfy only one of A: with A =
               // {x, x} and B = {x, y} the result is false.
               matched[i] = true;
               exists = true;
               break;
            }
         }

         if (!exists) {
            return false;
         }
      }

      // list B must have the same size at this point
      return true;
   }
}
