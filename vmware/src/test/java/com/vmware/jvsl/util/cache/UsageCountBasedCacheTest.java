/*
 * Drives a usage-counted cache whose entries are released on a scheduler once no user holds them.
 * A subclass records each release and the obsolete flag it carries in a shared map, and a latch
 * signals the first release. One test checks that an entry shared by several lookups outlives
 * every partial release and goes only after the last user, both entries and users being counted
 * through the helper. The other uses a barrier so that concurrent lookups each build an entry, and
 * checks that all callers get the winner and that the extra entries are released.
 */
package com.vmware.jvsl.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class UsageCountBasedCacheTest {
   /**
    * The cache schedules releases here; it is shut down after each test so that no pending release
    * outlives its test.
    */
   private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
   /**
    * Maps each released entry to the isObsolete flag it was released with.
    */
   private final Map<Entry, Boolean> released = new ConcurrentHashMap<>();
   private final CountDownLatch releasedOnce = new CountDownLatch(1);
   /** When set, each creation waits for the others, so that all of them race to put their entry. */
   private volatile CyclicBarrier creating;

   /** The spec is the key, so each entry's helper gets the key it is cached under. */
   private final UsageCountBasedCache<Entry, String> cache = new UsageCountBasedCache<Entry, String>(scheduler, 50) {
      @Override
      protected Entry createCacheEntry(String key) {
         if (creating != null) {
            try {
               creating.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
               // Wrapped so that a barrier timeout or interrupt fails the lookup instead of
               // creating an entry anyway.
               throw new IllegalStateException(e);
            }
         }
         Entry e = new Entry();
         e.helper = new CacheEntryHelper(e, key, this);
         return e;
      }

      @Override
      protected void releaseUnusedCacheEntry(boolean isObsolete, Entry entry) {
         // Record before counting down, so a waiter woken by the latch already sees the entry in
         // the map.
         released.put(entry, isObsolete);
         releasedOnce.countDown();
      }
   };

   static class Entry implements UsageCountBasedCache.CacheEntry {
      CacheEntryHelper helper;

      @Override
      public CacheEntryHelper getCacheEntryHelper() {
         return helper;
      }
   }

   @AfterEach
   public void stopScheduler() {
      scheduler.shutdownNow();
   }

   @Test
   public void sharedEntryIsReleasedOnlyAfterLastUserAndDelay() throws Exception {
      // Two lookups of the same key return one entry, used twice.
      Entry e = cache.getCacheEntry("k", "k");
      assertSame(e, cache.getCacheEntry("k", "k"));

      e.getCacheEntryHelper().decUsageCount();
      // One user still holds the entry, so nothing is released even after waiting.
      Thread.sleep(150);
      assertTrue(released.isEmpty());
      // With false the lookup returns the cached entry; as the last assertion shows, it creates
      // none when the key is absent.
      assertSame(e, cache.getCacheEntry("k", "k", false));
      e.getCacheEntryHelper().decUsageCount();
      e.getCacheEntryHelper().decUsageCount();

      assertTrue(releasedOnce.await(5, TimeUnit.SECONDS));
      // Release after the last user reports the entry as obsolete.
      assertEquals(Map.of(e, true), released);
      assertNull(cache.getCacheEntry("k", "k", false));
   }

   @Test
   public void entriesThatLoseTheRaceToPutAreReleased() throws Exception {
      // All three creations block until each thread has built its own entry, so three entries
      // compete for one key.
      creating = new CyclicBarrier(3);
      ExecutorService threads = Executors.newFixedThreadPool(3);
      List<Future<Entry>> got = threads.invokeAll(Collections.nCopies(3, () -> cache.getCacheEntry("k", "k")));
      threads.shutdown();
      Entry shared = got.get(0).get();
      for (Future<Entry> entry : got) {
         assertSame(shared, entry.get());
      }
      assertEquals(2, released.size());
      // The two losers are released but not as obsolete; the shared winner is not released at all.
      assertFalse(released.containsKey(shared) || released.containsValue(true));
   }
}
