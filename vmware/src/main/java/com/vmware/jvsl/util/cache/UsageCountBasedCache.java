/*
 * Shares one entry per string key among concurrent users. getCacheEntry returns an existing entry
 * with its usage count raised, or builds one with createCacheEntry, and callers give it back
 * through the entry's CacheEntryHelper. When an entry's count drops to 0, its helper schedules a
 * cleanup on the scheduler. If the entry is still unused at that point, recordObsoleteCacheEntry
 * removes it from the map and passes it to releaseUnusedCacheEntry.
 */
package com.vmware.jvsl.util.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of the objects that have two key features:
 *  - usage count is maintained (skip cleanup of actively used resources)
 *  - scheduled cleanup of the unused resources
 */
public abstract class UsageCountBasedCache<T extends UsageCountBasedCache.CacheEntry, SPEC> {

   private static final Logger LOG =
         LoggerFactory.getLogger(UsageCountBasedCache.class);

   /**
    * In milliseconds, since cleanups are scheduled with TimeUnit.MILLISECONDS; 60 * 1000 is one
    * minute.
    */
   private static final long DEFAULT_ENTRY_CLEANUP_DELAY = 60 * 1000; // 1 min

   /**
    * Creates a cache entry specified by the specification object.
    *
    * @param spec Specification object to create new cache entry.
    * @return Created cache entry instance; must not be null.
    */
   protected abstract T createCacheEntry(final SPEC spec);

   /**
    * Cleanup unused cache entry.
    *
    * @param isObsolete True if the cache entry was removed from the cache
    *    after its scheduled cleanup; false if a newly created cache entry
    *    was not put into the cache because another entry for the same key
    *    was already present.
    * @param cacheEntry Cache entry to cleanup.
    */
   protected abstract void releaseUnusedCacheEntry(final boolean isObsolete,
                                                   final T cacheEntry);

   public static interface CacheEntry {
      CacheEntryHelper getCacheEntryHelper();
   }

   private final ConcurrentHashMap<String, T> map =
         new ConcurrentHashMap<String, T> ();
   private final long cacheEntryCleanupDelay;
   private final ScheduledExecutorService scheduler;

   public UsageCountBasedCache(final ScheduledExecutorService scheduler,
                               final long cacheEntryCleanupDelay) {
      this.scheduler = scheduler;
      this.cacheEntryCleanupDelay = cacheEntryCleanupDelay;
   }

   public UsageCountBasedCache(final ScheduledExecutorService scheduler) {
      this(scheduler, UsageCountBasedCache.DEFAULT_ENTRY_CLEANUP_DELAY);
   }

   /**
    * Get existing cache entry or creates new cache entry if it does not exist.
    *
    * @param key Cache entry key.
    * @param spec Specification object passed to createCacheEntry.
    * @return Cache entry instance.
    */
   public T getCacheEntry(final String key, final SPEC spec) {
      return getCacheEntry(key, spec, true);
   }

   /**
    * Get existing cache entry or creates new cache entry if it does not exist.
    *
    * @param key Cache entry key.
    * @param spec Specification object passed to createCacheEntry.
    * @param createIfNotPresent True if cache entry should be created during call.
    * @return Cache entry instance, or null if none is present and
    *    createIfNotPresent is false.
    */
   public T getCacheEntry(final String key, final SPEC spec,
                          final boolean createIfNotPresent) {
      T result = null;

      // Loops because a found entry may have just turned obsolete, and another thread may insert
      // or retire an entry for the key between steps.
      while (true) {
         result = this.map.get(key);

         if (result != null) {
            if (result.getCacheEntryHelper().incUsageCount()) {
               LOG.debug("cache hit: " + result);
               break;
            }
            // Two-argument remove drops the key only while it still maps to this obsolete entry,
            // so a newer entry put by another thread stays in place.
            this.map.remove(key, result);
         }

         // Also reached right after an obsolete entry was removed, so a lookup without creation
         // then returns null.
         if (!createIfNotPresent) {
            return null;
         }

         LOG.debug("cache miss: create new cache entry " + spec);

         final T newCacheEntry = createCacheEntry(spec);
         if (newCacheEntry == null) {
            throw new RuntimeException("cache entry creation failed (null)");
         }

         final T prev = this.map.putIfAbsent(key, newCacheEntry);
         if (prev == null) {
            // The thread whose entry went in raises its count here; the caller must later call
            // decUsageCount once so the entry can be cleaned up.
            newCacheEntry.getCacheEntryHelper().incUsageCount();
            result = newCacheEntry;
            break;
         }

         // Another thread's entry went in first, so this unused new entry is released with
         // isObsolete false. If that entry was already obsolete, the loop retries, and the next
         // pass removes it if it is still mapped.
         releaseUnusedCacheEntry(false, newCacheEntry);

         if (prev.getCacheEntryHelper().incUsageCount()) {
            LOG.debug("cache hit: " + prev);
            result = prev;
            break;
         }
      }

      return result;
   }

   void recordObsoleteCacheEntry(final String cacheKey,
                                 final CacheEntry cacheEntry) {
      this.map.remove(cacheKey, cacheEntry);
      // Removal only happens if the key still maps to this entry, but the entry is released either
      // way.
      releaseUnusedCacheEntry(true, (T)cacheEntry);
   }

   void scheduleCacheEntryCleanup(final Runnable cleanupClosure) {
      // The closure runs once, cacheEntryCleanupDelay milliseconds later, on the given scheduler.
      this.scheduler.schedule(
              cleanupClosure, this.cacheEntryCleanupDelay, TimeUnit.MILLISECONDS);
   }

}
