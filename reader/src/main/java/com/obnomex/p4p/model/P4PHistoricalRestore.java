package com.obnomex.p4p.model;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PDataSource;

/**
 * The issues of earlier purchases that the server restores for this app ("historical restore").
 * The app builds one from its restore url (App.createNewP4PHistoricalRestore(), null when it has
 * none); the server answers in the pdf places format, so the result is a {@link PdfPlaces}. It is
 * a cached data source: get() brings back the last answer from the cache, get(true) asks the
 * server again. Each load ends with "evHistoricalRestoreLoaded" carrying this object.
 */
public class P4PHistoricalRestore implements EvReceiver {

    private static final String EV_HISTORICAL_RESTORE_LOADED = "evHistoricalRestoreLoaded";

    private static final String CACHE_KEY = "p4pHistoricalRestore";

    private static P4PHistoricalRestore sInstance;

    private final P4PDataSource<PdfPlaces> mDataSource;
    private PdfPlaces mPdfPlaces;

    public P4PHistoricalRestore(String url) {
        mDataSource = new P4PDataSource<>(CACHE_KEY, url, App.get().currDate());
    }

    /**
     * @return the current restore (loaded from the cache when first asked for), or null when the
     * app has none yet
     */
    public static P4PHistoricalRestore get() {
        return get(false);
    }

    /**
     * @param reload true to ask the server again (a new restore is made, as the url depends on the
     *               current groups)
     */
    public static synchronized P4PHistoricalRestore get(boolean reload) {
        if (sInstance == null || reload) {
            P4PHistoricalRestore restore = App.get().createNewP4PHistoricalRestore();
            if (restore != null) {
                sInstance = restore;
                if (reload) {
                    restore.loadFromServer();
                } else {
                    restore.loadFromCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * @return the restored groups and issues, or null until a load succeeded
     */
    public PdfPlaces getPdfPlaces() {
        return mPdfPlaces;
    }

    private void loadFromCache() {
        EV.register("evP4PDataSourceLoaded", this);
        if (!mDataSource.loadFromCache(new PdfPlaces(), App.get().getGeneralExecutor())) {
            EV.post(EV_HISTORICAL_RESTORE_LOADED, this);
        }
    }

    private void loadFromServer() {
        EV.register("evP4PDataSourceLoaded", this);
        if (!mDataSource.loadFromServer(new PdfPlaces(), true)) {
            EV.post(EV_HISTORICAL_RESTORE_LOADED, this);
        }
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        if (data != mDataSource) return true;
        P4PDataSource.STATUS status = mDataSource.getStatus();
        if (status == P4PDataSource.STATUS.LOADED_SERVER || status == P4PDataSource.STATUS.LOADED_CACHE) {
            mPdfPlaces = mDataSource.getData();
        }
        EV.post(EV_HISTORICAL_RESTORE_LOADED, this);
        return false;
    }
}
