package com.obnomex.pdf.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.service.PdfServiceBitmapInputStream;
import com.obnomex.pdf.service.PdfServiceConnector;

import java.io.File;
import java.util.Arrays;

public class GlidePdfLoader implements ModelLoader<String, PdfServiceBitmapInputStream> {

    //uri definition: pdf://<serviceId>/<issueDirName>/<rawPageIdx>/<renderSpecs>/<tileSpecs>
    //renderSpecs: "fit":<renderPageWidth>:<renderPageHeight> or "abs":<renderPageWidth>:<renderPageHeight>
    //tileSpecs: "full":whatever or <left>:<top>:<right>:<bottom>

    public static final String TAG = "P4PLib2";

    /**
     * handles accepts only strings that start with this prefix, and buildLoadData strips exactly
     * its length before splitting the rest on '/'.
     */
    public static final String PDF_URI_PREFFIX = "pdf://";

    public static final String PDF_URI_RENDER_SPEC_ABSOLUTE = "abs";
    public static final String PDF_URI_RENDER_SPEC_FIT = "fit";

    public static final String PDF_URI_TILE_SPEC_FULL = "full";

    public static final int PDF_SERVICE_ID = 0;
    public static final int PDF_DIR_NAME = 1;
    public static final int PDF_RAW_PAGE_IDX = 2;
    public static final int PDF_RENDER_SPEC = 3;
    public static final int PDF_TILE_SPEC = 4;

    public static final String PDF_ALL_THUMBS = "allThumbs";
    /**
     * A raw page index of -1 makes the fetcher ask the service to render every page's thumbnail
     * into the cache instead of returning one bitmap.
     */
    public static final int PDF_ALL_THUMBS_PAGE_IDX = -1;

    /**
     * Static, so the value read by the most recently constructed loader is the one every fetcher
     * compares against in loadData.
     */
    protected static int mPdfSinglePageThumbMinPixelWidth;

    GlidePdfLoader()
    {
        mPdfSinglePageThumbMinPixelWidth = App.get().getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
    }

    @Nullable
    @Override
    public ModelLoader.LoadData<PdfServiceBitmapInputStream> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options)
    {
        // Relies on handles having already matched the prefix; the model is not checked again
        // here.
        String data = model.substring(PDF_URI_PREFFIX.length());

        String[] parts = data.split("/");

        PdfServiceConnector connector;

        // The first segment selects a shared connector by name; any other value rejects the URI
        // before a fetcher is built.
        if (parts[0].equals("thumb")) {
            connector = PdfServiceConnector.getInstance("thumb");
        }
        else if (parts[0].equals("tile")) {
            connector = PdfServiceConnector.getInstance("tile");
        }
        else {
            throw new IllegalArgumentException("Bad uri: " + model);
        }

        // The fetcher constructor parses the remaining segments, so a URI with fewer than five
        // segments, or a non-numeric number field, throws here during buildLoadData.
        GlidePdfServiceDataFetcher fetcher = new GlidePdfServiceDataFetcher(connector, parts);

        // The key is the full URI string, so page, size and tile all become part of the cache
        // identity, while the width and height Glide passes in are not used.
        return new LoadData<PdfServiceBitmapInputStream>(new ObjectKey(model), fetcher);
    }

    @Override
    public boolean handles(@NonNull String model)
    {
        if (model.startsWith(PDF_URI_PREFFIX)) return true;
        return false;
    }

    protected static class GlidePdfServiceDataFetcher implements DataFetcher<PdfServiceBitmapInputStream> {

        final PdfServiceConnector connector;

        final String[] uriParts;

        final String serviceId;
        final int issueId;

        final int rawPageIdx;

        final boolean renderSpecFit;

        final int renderPageWidth;
        final int renderPageHeight;

        final boolean renderFullPage;

        final int left;
        final int top;
        final int right;
        final int bottom;

        final String issueDir;

        final boolean selectPageHint;

        GlidePdfServiceDataFetcher(PdfServiceConnector connector, String[] uriParts)
        {
            this.connector = connector;
            this.uriParts = uriParts;

            // "1234.preview.zip" and "1234" both give issue id 1234; the directory name itself is
            // kept unchanged for locating files on disk.
            issueDir = this.uriParts[PDF_DIR_NAME];

            if (issueDir.endsWith(".preview.zip")) {
                String dirName = this.uriParts[PDF_DIR_NAME];
                this.issueId = Integer.parseInt(
                        dirName.substring(0, dirName.length() - ".preview.zip".length()));
            }
            else {
                this.issueId = Integer.parseInt(this.uriParts[PDF_DIR_NAME]);
            }

            this.serviceId = this.uriParts[PDF_SERVICE_ID];
            this.rawPageIdx = Integer.parseInt(this.uriParts[PDF_RAW_PAGE_IDX]);

            String[] renderSpecs = uriParts[PDF_RENDER_SPEC].split(":");

            // Any first field other than "fit", such as "abs", leaves this false.
            this.renderSpecFit = renderSpecs[0].equals(PDF_URI_RENDER_SPEC_FIT);
            this.renderPageWidth = Integer.parseInt(renderSpecs[1]);
            this.renderPageHeight = Integer.parseInt(renderSpecs[2]);

            String[] tileSpecs = uriParts[PDF_TILE_SPEC].split(":");

            // A full page uses inclusive pixel bounds, so "fit:600:800" with "full" gives 0,0 to
            // 599,799.
            if (tileSpecs[0].equals(PDF_URI_TILE_SPEC_FULL)) {
                this.renderFullPage = true;
                this.left = 0;
                this.top = 0;
                this.right = this.renderPageWidth - 1;
                this.bottom = this.renderPageHeight - 1;
            }
            else {
                this.renderFullPage = false;
                this.left = Integer.parseInt(tileSpecs[0]);
                this.top = Integer.parseInt(tileSpecs[1]);
                this.right = Integer.parseInt(tileSpecs[2]);
                this.bottom = Integer.parseInt(tileSpecs[3]);
            }

            // Tiles pass true as the page hint to render; full pages pass false.
            this.selectPageHint = !renderFullPage;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super PdfServiceBitmapInputStream> callback)
        {
            final File dir = new File(
                    App.get().getStoragePolicy().getBaseDownloadsDir(),
                    this.issueDir);

            if (!dir.exists()) {
                callback.onLoadFailed(new IllegalStateException("Not found issueDir for: " + Arrays.toString(uriParts)));
                return;
            }

            PdfTileDiskCache diskCache = PdfTileDiskCache.getInstance(dir);

            // Width at least equal to height, squares included, counts as twice as wide, so
            // 300x400 compares as 300 but 400x300 as 800 against the thumbnail minimum.
            int renderWidth = renderPageWidth;

            if (renderWidth < renderPageHeight) {
                //portrait: width as is
            }
            else {
                renderWidth *= 2; //landscape: double the width
            }

            // The disk tile is used only for a request that starts at the page origin, is no wider
            // than the minimum and already has a tile for this page. It is delivered on the
            // calling thread, whatever its stored size, without contacting the service.
            if (left == 0 && top == 0 && mPdfSinglePageThumbMinPixelWidth >= renderWidth
                    && diskCache.hasTile(rawPageIdx)) {
                this.bitmapStream = new PdfServiceBitmapInputStream(diskCache.getTileFile(rawPageIdx));
                callback.onDataReady(this.bitmapStream);
                return;
            }

            this.connector.runWhenConnected(new Runnable() {
                @Override
                public void run()
                {
                    // Starts as the fetcher's description and is replaced by the stream's once
                    // render returns, so the wrapped failure message names the last stage reached.
                    String socketAddress = GlidePdfServiceDataFetcher.this.toString();
                    try {
                        // Cancellation is only seen here, before setup; a render already started
                        // is not interrupted.
                        if (cancelled) {
                            callback.onLoadFailed(new IllegalStateException("Cancelled"));
                            return;
                        }

                        String serviceBinaryCacheHandle = connector.setup(
                                dir.getAbsolutePath(), issueId, null, false);

                        if (rawPageIdx == -1) {
                            //request to render all pages to the cache, delivers no data
                            connector.renderAllThumbsToCache(serviceBinaryCacheHandle, renderPageWidth, renderPageHeight);
                            // Thrown so the catch below reports a failure: this request fills the
                            // cache but gives Glide no stream.
                            throw new IllegalAccessException("NoData");
                        }

                        long start = System.currentTimeMillis();

                        bitmapStream = connector.render(serviceBinaryCacheHandle, rawPageIdx,
                                selectPageHint, renderPageWidth, renderPageHeight, left, top, right, bottom);

                        socketAddress = bitmapStream.toString();

                        // Glide receives the stream only after waitForData returns.
                        bitmapStream.waitForData();

                        socketAddress = bitmapStream.toString();

                        callback.onDataReady(bitmapStream);

                        long done = System.currentTimeMillis();
                    }
                    catch (Exception e) {
                        Exception wrappedExc = new Exception(socketAddress, e);
                        callback.onLoadFailed(wrappedExc);
                    }
                }
            });
        }

        @Override
        public void cleanup()
        {
            // Closes whichever stream loadData stored, from the disk cache or from the service;
            // nothing is closed if loadData stopped before assigning one.
            if (this.bitmapStream != null) this.bitmapStream.close();
        }

        /**
         * volatile because these fields cross threads: cancel writes the flag that the Runnable
         * reads, and the Runnable sets the stream that cleanup closes.
         */
        volatile PdfServiceBitmapInputStream bitmapStream;
        volatile boolean cancelled=false;

        @Override
        public void cancel()
        {
            this.cancelled=true;
        }

        @NonNull
        @Override
        public Class<PdfServiceBitmapInputStream> getDataClass()
        {
            return PdfServiceBitmapInputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource()
        {
            return DataSource.LOCAL;
        }

        @Override
        public String toString()
        {
            // Serves as the failure message when a render fails before any stream exists.
            return "GlidePdfServiceDataFetcher{"
                    +"mPdfServiceConnector="+this.connector
                    +", mUriParts="+ Arrays.toString(this.uriParts)
                    +", mServiceId='"+this.serviceId+'\''
                    +", mIssueId="+this.issueId
                    +", mRawPageIdx="+this.rawPageIdx
                    +", mRenderSpecFit="+this.renderSpecFit
                    +", mRenderFullPage="+this.renderFullPage
                    +", mSelectPageHint="+this.selectPageHint
                    +", mRenderPageWidth="+this.renderPageWidth
                    +", mRenderPageHeight="+this.renderPageHeight
                    +", mLeft="+this.left
                    +", mTop="+this.top
                    +", mRight="+this.right
                    +", mBottom="+this.bottom
                    +'}';
        }
    }
}
