/*
 * An LRU cache holding at most six loaded adverts by ad unit id; each advert leaving the cache has
 * its ad resources released.
 */
package com.obnomex.app.htmlreader;

import android.util.LruCache;

import com.obnomex.app.model.AdManager;

final class AdvertCache extends LruCache<String, AdManager.GAdvert> {

        AdvertCache() {
            super(6);
        }

        @Override
        protected final void entryRemoved(boolean evicted, String key, AdManager.GAdvert oldValue, AdManager.GAdvert newValue) {
            // LruCache calls this on eviction, on explicit remove and on evictAll, so every path
            // out of the cache frees the advert.
            oldValue.releaseAdResources();
        }

        @Override
        protected final int sizeOf(String key, AdManager.GAdvert value) {
            // Counting each entry as 1 makes the capacity of 6 passed to super a count of adverts.
            return 1;
        }
    }
