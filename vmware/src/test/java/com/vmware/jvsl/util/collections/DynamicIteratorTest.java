/*
 * Checks an iterator that accepts new elements while it runs and stops accepting them once it has
 * reported that it is exhausted.
 */
package com.vmware.jvsl.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

public class DynamicIteratorTest {

   @Test
   public void elementsAddedDuringIterationAreReturnedUntilItEnds() {
      DynamicIterator<Integer> it = new DynamicIterator<>(List.of(1, 2));
      List<Integer> seen = new ArrayList<>();
      seen.add(it.next());
      seen.add(it.next());
      // Adding after the first two elements succeeds, so the loop still reaches 3.
      assertTrue(it.add(3));
      while (it.hasNext()) {
         seen.add(it.next());
      }

      assertEquals(List.of(1, 2, 3), seen);
      // Once hasNext has returned false the iterator is closed: add refuses and next throws.
      assertFalse(it.add(4));
      assertThrows(NoSuchElementException.class, it::next);
   }

   @Test
   public void emptyIteratorAcceptsElementsUntilAskedForMore() {
      DynamicIterator<String> it = new DynamicIterator<>();
      assertTrue(it.add("a"));
      assertTrue(it.hasNext());
      assertEquals("a", it.next());
      assertFalse(it.hasNext());
      // The refusal comes from hasNext returning false alone, with no failed call to next.
      assertFalse(it.add("b"));
   }
}
