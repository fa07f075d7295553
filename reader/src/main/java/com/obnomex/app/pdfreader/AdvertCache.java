/*
 * Holds up to six loaded adverts keyed by ad unit id, each counting as one entry, and releases an
 * advert's resources whenever it is evicted, removed or replaced.
 */
package com.obnomex.app.pdfreader;

import android.util.LruCache;

import com.obnomex.app.model.AdManager;

final class AdvertCache extends LruCache<String, AdManager.GAdvert> {

    AdvertCache() {
        super(PdfActivity.MAX_LOADED_PAGE_ADS);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, AdManager.GAdvert oldValue, AdManager.GAdvert newValue) {
        oldValue.releaseAdResources();
    }

    @Override
    protected int sizeOf(String key, AdManager.GAdvert value) {
        return 1;
    }
}
