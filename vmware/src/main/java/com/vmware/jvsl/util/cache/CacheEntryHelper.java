/*
 * Counts how many users hold a cache entry and retires the entry once it has stayed unused for the
 * cache's cleanup delay. Each incUsageCount must be matched by one decUsageCount. When the count
 * falls to 0 a cleanup is scheduled through the cache. If the count is still 0 when the cleanup
 * runs, the helper turns obsolete and hands the entry back to the cache for removal and release.
 */
package com.vmware.jvsl.util.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEntryHelper {

   private static final Logger LOG =
         LoggerFactory.getLogger(CacheEntryHelper.class);
   private static final int OBSOLETE = -1; // mark obsolete cache entry

   private final UsageCountBasedCache<?, ?> cache;
   private final UsageCountBasedCache.CacheEntry cacheEntry;
   private final String cacheKey;
   private int usageCount = 0; // usageCount == 0  => cache entry is eligible for removal
                               // usageCount == -1 => cache entry is obsolete

   public CacheEntryHelper(final UsageCountBasedCache.CacheEntry cacheEntry,
                           final String cacheKey,
                           final UsageCountBasedCache<?, ?> cache) {
      this.cacheEntry = cacheEntry;
      this.cacheKey = cacheKey;
      this.cache = cache;
   }

   /**
    * Fails only once the helper is obsolete, which tells the cache to drop this entry and find or
    * create another.
    */
   public synchronized boolean incUsageCount() {
      if (usageCount >= 0) {
         ++usageCount;
         LOG.debug(this + " usageCount++ = " + usageCount);
         return true;
      } else {
         LOG.debug(this + " usageCount++ rejected");
         return false;
      }
   }

   public synchronized void decUsageCount() {
      if (usageCount <= 0) {
         LOG.error("decUsageCount without corresponding incUsageCount",
                   new Exception());
         return;
      }

      --usageCount;
      LOG.debug(this + " usageCount-- = " + usageCount);

      if (usageCount == 0) {
         scheduleCleanup();
      }
   }

   private void scheduleCleanup() {
      LOG.debug(this + " schedule cleanup");
      cache.scheduleCacheEntryCleanup(new Runnable() {
         @Override
         public void run() {
            scheduledCleanup();
         }
      });
   }

   private void scheduledCleanup() {
      synchronized (this) {
         // Someone took the entry during the delay; a later decUsageCount back to 0 schedules a
         // new cleanup.
         if (usageCount != 0) {
            if (LOG.isDebugEnabled()) {
               LOG.debug(this + " scheduled cleanup: rejected");
            }
            return;
         }

         // Once obsolete the count never changes again, so no user can take the entry while it is
         // being removed.
         this.usageCount = OBSOLETE;
         LOG.debug(this + " marked as obsolete");
      }

      // Called after the lock is released, so the cache's remove and release run without holding
      // this helper's monitor.
      this.cache.recordObsoleteCacheEntry(cacheKey, cacheEntry);
   }

   @Override
   public String toString() {
      return CacheEntryHelper.class.getSimpleName() + "[" +
             cacheEntry + "]";
   }
}
