package com.obnomex.p4p.core;

import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.BundleProductsModel;
import com.obnomex.p4p.model.Categories;
import com.obnomex.p4p.model.IssueBundles;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.PdfPlaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What one app init round loaded: the app data and the data sources that depend on it (pdf
 * places, categories, adverts, bundle products, bundles), each by its key. Immutable; made by
 * {@link Builder} and posted with "evAppInitDone".
 */
public class AppState {

    private final P4PAppData mP4PAppData;
    private final List<P4PDataSource> mDataSources;

    private AppState(Builder b) {
        mP4PAppData = b.mP4PAppData;
        mDataSources = Collections.unmodifiableList(new ArrayList<P4PDataSource>(b.mDataSources));
    }

    public P4PAppData getP4PAppData() {
        return mP4PAppData;
    }

    /**
     * @return the source loaded under this key (see BaseAppInitPolicy.DSK_*), or null
     */
    public P4PDataSource getDataSourceByKey(String key) {
        for (P4PDataSource src : mDataSources) {
            if (src.getKey().equals(key))
                return src;
        }
        return null;
    }

    private Object getDataByKey(String key) {
        P4PDataSource src = getDataSourceByKey(key);
        return src == null ? null : src.getData();
    }

    public PdfPlaces getPdfPlaces() {
        return (PdfPlaces) getDataByKey("p4pPdfPlaces");
    }

    public Categories getCategories() {
        return (Categories) getDataByKey("p4pCategories");
    }

    public Advertisements getAdvertisments() {
        return (Advertisements) getDataByKey("p4pAdverts");
    }

    public BundleProductsModel getBundleProducts() {
        return (BundleProductsModel) getDataByKey("p4pBundleProducts");
    }

    public IssueBundles getBundles() {
        return (IssueBundles) getDataByKey("p4pPdfBundles");
    }

    /**
     * True when the app data came from the server (not from the cache) and every source holds data
     * at least as new as the app data names.
     */
    public boolean isUpToDate() {
        if (mP4PAppData == null || mP4PAppData.isLoadedFromCache())
            return false;
        for (P4PDataSource src : mDataSources) {
            if (!src.isUpToDate())
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AppState{" + mDataSources + ", upToDate=" + isUpToDate() + "}";
    }

    public static class Builder {
        private P4PAppData mP4PAppData;
        private final List<P4PDataSource> mDataSources = new ArrayList<P4PDataSource>();

        public Builder setP4PAppData(P4PAppData appData) {
            mP4PAppData = appData;
            return this;
        }

        /**
         * Takes the loaded sources; a later source replaces an earlier one of the same key.
         */
        public Builder setupLoadedDataSources(List<P4PDataSource> sources) {
            if (sources != null) {
                for (P4PDataSource src : sources)
                    put(src);
            }
            return this;
        }

        /**
         * Takes from the previous state what this one lacks: its app data, and each source whose
         * key was not loaded this time.
         */
        public Builder fillMissingDataFromState(AppState previous) {
            if (previous == null)
                return this;
            if (mP4PAppData == null)
                mP4PAppData = previous.mP4PAppData;
            for (P4PDataSource src : previous.mDataSources) {
                if (indexOf(src.getKey()) < 0)
                    mDataSources.add(src);
            }
            return this;
        }

        public AppState build() {
            return new AppState(this);
        }

        private void put(P4PDataSource src) {
            int idx = indexOf(src.getKey());
            if (idx >= 0)
                mDataSources.set(idx, src);
            else
                mDataSources.add(src);
        }

        private int indexOf(String key) {
            for (int i = 0; i < mDataSources.size(); i++) {
                if (mDataSources.get(i).getKey().equals(key))
                    return i;
            }
            return -1;
        }
    }
}
