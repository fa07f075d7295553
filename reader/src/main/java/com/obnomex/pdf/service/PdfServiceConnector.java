/*
 * Keeps one bound connection per PDF rendering service and forwards setup, page-map and render
 * calls to it over Binder. Work requested before the binding completes waits in mOpQueue via
 * runWhenConnected and is handed to the app's general executor once onServiceConnected supplies
 * the remote interface. A path must go through setup before getAllPdfRawPages returns pages,
 * because setup records the issue id that page maps are parsed with. Built page arrays are then
 * cached per path, and render wraps the file descriptor the service returns in a stream.
 */
package com.obnomex.pdf.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.pdf.engine.PdfRawPage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PdfServiceConnector {

    private final static String TAG = "P4PLib2";
    /**
     * Cached connectors, one per mode; getInstance replaces one that holds no service interface.
     */
    private static PdfServiceConnector mThumbServiceConnector;
    private static PdfServiceConnector mTileServiceConnector;
    public static final String PDF_URI_THUMB_SERVICE = "thumb";
    public static final String PDF_URI_TILE_SERVICE = "tile";
    /**
     * Page arrays keyed by the path string that setup returned, filled lazily by
     * getAllPdfRawPages.
     */
    protected Map<String, PdfRawPage[]> mPages;
    /**
     * Issue id per path, recorded by setup; a path missing here gets an empty page array.
     */
    protected Map<String, Integer> mIssueids;
    protected Class<? extends PdfService> mPdfServiceClass;
    protected IPdfServiceInterface mPdfService;
    /**
     * Operations waiting for the binding; every access synchronizes on the list itself.
     */
    protected LinkedList<Runnable> mOpQueue = new LinkedList<Runnable>();
    protected ServiceConnection mServiceConn = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // gets the remote interface used to call on the service, then runs the queued operations
            mPdfService = IPdfServiceInterface.Stub.asInterface(service);
            // Holding the lock keeps runWhenConnected from adding while the queue drains, so each
            // op is dispatched exactly once; running them on the executor keeps them off the
            // thread that delivers this callback.
            synchronized (mOpQueue) {
                for (Runnable op : mOpQueue) {
                    App.get().getGeneralExecutor().execute(op);
                }
                mOpQueue.clear();
                return;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With the interface gone isConnectedToService turns false, so the next
            // runWhenConnected queues and rebinds and getInstance builds a fresh connector.
            mPdfService = null;
        }

        @Override
        public final void onBindingDied(ComponentName name) {
            mPdfService = null;
            // A dead binding is unbound here; later calls bind again from scratch.
            App.get().unbindService(this);
        }

    };
    /**
     * Timeout forwarded with every render request; this class never assigns it, so it stays 0
     * unless a subclass does.
     */
    protected int mRenderThumbTimeout;

    public PdfServiceConnector(Class<? extends PdfService> service) {
        mPdfServiceClass = service;
        mPages = new HashMap<>();
        mIssueids = new HashMap<>();
    }

    private void connectToService() {
        Context context = App.get();
        // BIND_AUTO_CREATE starts the service if needed; BIND_ADJUST_WITH_ACTIVITY ties the
        // service's priority to the visible activity.
        context.bindService(new Intent(context, mPdfServiceClass), mServiceConn, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }


    private void cleanup() {
    }

    /**
     * The mode is matched case-insensitively against "thumb"; any other value yields the tile
     * connector. A new connector is not bound yet; binding starts with its first runWhenConnected
     * or a failed render.
     */
    public static PdfServiceConnector getInstance(String mode) {
        if (mode.equalsIgnoreCase(PdfServiceConnector.PDF_URI_THUMB_SERVICE)) {
            if (mThumbServiceConnector == null) {
                mThumbServiceConnector = new PdfServiceConnector(PdfThumbService.class);
            } else if (mThumbServiceConnector.isConnectedToService() == false) {
                mThumbServiceConnector.cleanup();
                mThumbServiceConnector = new PdfServiceConnector(PdfThumbService.class);
            }
            return mThumbServiceConnector;
        } else { // should be tiles
            if (mTileServiceConnector == null || !mTileServiceConnector.isConnectedToService()) {
                mTileServiceConnector = new PdfServiceConnector(PdfTileService.class);
            } else {
                if (mTileServiceConnector.isConnectedToService() == false) {
                    mTileServiceConnector.cleanup();
                    mTileServiceConnector = new PdfServiceConnector(PdfThumbService.class);
                }
            }
            return mTileServiceConnector;
        }
    }

    /**
     * Returns an empty array for a path never set up, the cached array once built, and null when
     * not connected or when the remote call or parsing throws. Array slot i comes from map page i
     * + 1, so a three-page map fills slots 0..2 from pages 1..3.
     */
    public PdfRawPage[] getAllPdfRawPages(String pdfPath) {
        if (mIssueids.containsKey(pdfPath) == false) {
            return new PdfRawPage[0];
        }

        if (mPages.containsKey(pdfPath))
            return mPages.get(pdfPath);

        if (isConnectedToService()) {
            try {
                String map = mPdfService.getPagesMap(pdfPath);
                PPDPagesMap ppdMap = new PPDPagesMap(mIssueids.get(pdfPath), map);
                PdfRawPage[] rawPages = new PdfRawPage[ppdMap.getPageCount()];
                for (int i = 0; i < rawPages.length; i++) {
                    PPDPagesMap.PPDPage pageInfo = ppdMap.getPage(i + 1);
                    PdfRawPage pdfRawPage = new PdfRawPage(i, pageInfo.getBox().width(), pageInfo.getBox().height());
                    rawPages[i] = pdfRawPage;
                }
                // Only a successful build is cached, so a failed attempt is retried on the next
                // call.
                mPages.put(pdfPath, rawPages);
                return rawPages;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Tells you if this connector has received the service interface
     *
     * @return boolean
     */
    public boolean isConnectedToService() {
        if (mPdfService == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the path string the service assigns, which becomes the key in both maps; null when
     * not connected or on other remote errors. A DeadObjectException is rethrown as
     * IllegalStateException, which runWhenConnected catches to queue the operation again and
     * rebind.
     */
    public String setup(String pdfPath, int issueId, String pdfPassword, boolean dataPath) {
        if (isConnectedToService() == true) {
            try {
                String pdf = mPdfService.setup(pdfPath, issueId, pdfPassword, dataPath);
                mIssueids.put(pdf, issueId);
                return pdf;
            } catch (RemoteException e) {
                if (e instanceof DeadObjectException) {
                    throw new IllegalStateException("PdfServiceConnector.setup( pdfPath=" + pdfPath + ", ... )", e);
                }
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Expects isConnectedToService to be true. If the binder has died it rebinds and returns null,
     * so the caller must retry later.
     */
    public PdfServiceBitmapInputStream render(String mPdfPath, int mPageIndex, boolean canScale, int aPageWidth, int aPageHeight, int tileX, int tileY, int tileWidth, int tileHeight) throws RemoteException {
        //sanity check since service might have been killed
        if (mPdfService.asBinder().isBinderAlive()) {
            int ashmemFd = mPdfService.requestRender(mPdfPath, mPageIndex, canScale, aPageWidth, aPageHeight, tileX, tileY, tileWidth, tileHeight, mRenderThumbTimeout);
            return new PdfServiceBitmapInputStream(ashmemFd, mPdfPath);
        } else { //connecting again
            connectToService();
            return null;
        }
    }

    /**
     * Runs at once or after binding; every failure is swallowed, so the caller learns nothing
     * about whether thumbnails were cached.
     */
    public void renderAllThumbsToCache(final String pdfPath, final int begin, final int count) {
        runWhenConnected(new Runnable() {

            @Override
            public void run() {
                try {
                    mPdfService.requestRenderAllThumbsToCache(pdfPath, begin, count, mRenderThumbTimeout);
                } catch (Throwable e) {
                }

            }
        });
    }

    /**
     * When connected the callback runs on the caller's thread; an IllegalStateException from it
     * falls through to queuing and rebinding, so it runs again after reconnecting. Every queued
     * call also requests a bind.
     */
    public void runWhenConnected(Runnable callback) {
        if (isConnectedToService()) {
            try {
                callback.run();
                return;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        synchronized (mOpQueue) {
            mOpQueue.addLast(callback);
        }
        connectToService();
    }

}
