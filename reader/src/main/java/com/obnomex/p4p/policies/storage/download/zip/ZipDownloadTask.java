/*
 * Downloads one issue archive over HTTP as an Android AsyncTask, resuming from the bytes already
 * in the local zip file, and then unpacks it, including any nested zips, into the issue directory.
 * startDownload decides whether the task runs on the manager's shared executor, waits as queued,
 * or runs directly. doInBackground streams the body to disk with Range-based reconnects, extracts
 * in two passes, and returns a code: 3 unpacked, 1 cancelled, -1 failure, -2 no network, -3
 * storage not mounted. onPostExecute turns that code into directory status, listener callbacks and
 * "evIssueDirUpdate" events. Progress uses one scale of 1000, with 0–900 for downloading and
 * 900–1000 for unpacking. The worker thread and network events share mNetworkProperForDownload and
 * this object's monitor, so uiEvent can wake a worker waiting in blockOnNetworkConditions.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the ZipDownload for a single ZipDir and as an EvReceiver for network monitor events; as
 * an AsyncTask, an instance can be executed only once.
 */
public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements ZipDownload, EvReceiver {
   private static final int MAX_PROGRESS_UNZIP = 100;
   /**
    * Downloading fills 0..900 of the 1000-point scale and unpacking fills 900..1000; see
    * calcProgress and calcSubZipsProgres.
    */
   private static final int MAX_PROGRESS_DOWNLOAD_ZIP = 900;
   private static final int MAX_PROGRESS = 1000;
   private ZipDlManager mZipDlManager;
   private ZipDir mZipDir;
   private int mCurrProgress;
   /**
    * Starts at -1, so the first value onProgressUpdate reads is not dropped as a repeat unless
    * that value is itself -1.
    */
   protected int mLastReportedProgress = -1;
   private boolean mCanceledWithPurge;
   private boolean mQueued;
   /**
    * Set to true when unpacking begins; from then on, stop() does nothing, so a pause cannot
    * interrupt extraction.
    */
   private AtomicBoolean mUnzipInProgress;
   private ZipDownloadListener mListener;
   /**
    * Written by onPreExecute and uiEvent on the event side and read by the worker thread; a false
    * value parks the worker in blockOnNetworkConditions or aborts the current read so it can
    * reconnect.
    */
   private AtomicBoolean mNetworkProperForDownload;
   /**
    * Created once and reused for every progress post, so frequent updates do not allocate a new
    * event each time.
    */
   private IssueDirEvent mProgressIssueDirEvent;
   /**
    * Length of the zip file when doInBackground starts; together with mFinalFileRange, it gives
    * the byte count logged in onPostExecute.
    */
   private long mInitialFileRange;
   private long mFinalFileRange;
   private long mStartDownloadTime;
   /**
    * Weak keys let a listener drop out once nothing else references it; the values are unused.
    */
   private WeakHashMap<ZipDownloadListener, Void> mListeners;
   /**
    * Values are normally null, but a PdfPPDService.PPDPartsDownload listener is stored as its own
    * value, and that strong reference keeps its entry from being cleared while the map lives.
    */
   private WeakHashMap<ZipDownloadCompletedListener, Object> mDownloadCompletedListeners;

   /**
    * The queued flag chooses between the manager's executor path and the direct execute path in
    * startDownload.
    */
   ZipDownloadTask(ZipDlManager zipDlManager, ZipDir dir, boolean aqueued) {
      this.mCanceledWithPurge = false;
      this.mQueued = true;
      this.mUnzipInProgress = new AtomicBoolean(false);
      this.mNetworkProperForDownload = new AtomicBoolean(false);
      this.mListeners = new WeakHashMap();
      this.mDownloadCompletedListeners = new WeakHashMap();
      this.mZipDlManager = zipDlManager;
      this.mZipDir = dir;
      this.mQueued = aqueued;
      // Progress resumes from the value the directory reports for the 900-point download scale, so
      // a partial file does not restart at zero.
      this.mCurrProgress = dir.getDownloadProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
   }

   /**
    * Before the zip is complete, progress is downloaded*900/zipSize; for example, 450 of 1000
    * bytes gives 405. After that, it is 900 plus the unpacked share scaled to 50 when nested zips
    * exist, or to 100 when none do; for example, 300 of 600 bytes with nested zips gives 925.
    */
   private int calcProgress(long downloaded, long zipSize, long sizeOnDisk, long totalUnzippedSize, boolean isMainZip) {
      return downloaded < zipSize?(int)(downloaded * 900L / zipSize):(int)(sizeOnDisk * (long)(isMainZip?50:100) / totalUnzippedSize + 900L);
   }

   /**
    * Fills the last 50 points while nested zips are unpacked; for example, 200 of 400 bytes gives
    * 950+25=975.
    */
   private int calcSubZipsProgres(long unzipBytesProcessed, long unzipSize) {
      return (int)(950L + unzipBytesProcessed * 50L / unzipSize);
   }

   public ZipDir getZipDir() {
      return this.mZipDir;
   }

   /**
    * Used on the unpack error path, where the zip handles may be open, already closed or null; any
    * close failure is ignored.
    */
   private static void closeZipQuietly(ZipFile zip) {
      if(zip != null) {
         try {
            zip.close();
         } catch (Throwable closeEx) {
            ;
         }
      }
   }

   /**
    * Created lazily on first use.
    */
   private IssueDirEvent getDownloadProgressIssueDirEvent() {
      if(this.mProgressIssueDirEvent == null) {
         this.mProgressIssueDirEvent = new IssueDirEvent(this.getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_PROGRESS);
      }

      return this.mProgressIssueDirEvent;
   }

   private void postDownloadProgressUpdate() {
      EV.post("evIssueDirUpdate", this.getDownloadProgressIssueDirEvent());
   }

   private void postDownloadStarted() {
      EV.post("evIssueDirUpdate", new IssueDirEvent(this.getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_STARTED));
   }

   private void postDownloadPaused() {
      EV.post("evIssueDirUpdate", new IssueDirEvent(this.getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_PAUSED));
   }

   /**
    * Maps the stage marker that doInBackground left in the directory to an event type: null or
    * "DOWNLOAD FAILED" gives DOWNLOAD_ERROR, "OPEN ZIP FILE" gives DOWNLOAD_ERROR_INVALID_ZIP, and
    * "UNZIP FILE" gives DOWNLOAD_ERROR_UNZIP.
    */
   private void postDownloadError() {
      IssueDirEvent ev = null;
      if(this.getZipDir().getLastDownloadError() != null && !this.getZipDir().getLastDownloadError().equals("DOWNLOAD FAILED")) {
         if(this.getZipDir().getLastDownloadError().equals("OPEN ZIP FILE")) {
            ev = new IssueDirEvent(this.getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_ERROR_INVALID_ZIP);
         } else if(this.getZipDir().getLastDownloadError().equals("UNZIP FILE")) {
            ev = new IssueDirEvent(this.getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_ERROR_UNZIP);
         }
      } else {
         ev = new IssueDirEvent(this.getZipDir(), IssueDirEvent.TYPE.DOWNLOAD_ERROR);
      }

      EV.post("evIssueDirUpdate", ev);
   }

   public int getProgress() {
      return this.mCurrProgress;
   }

   public int getProgressMax() {
      return MAX_PROGRESS;
   }

   public synchronized void setListener(ZipDownloadListener listener) {
      this.mListener = listener;
   }

   /**
    * Adding the same listener again keeps a single entry, because the map is keyed by the
    * listener.
    */
   public synchronized void addListener(ZipDownloadListener listener) {
      synchronized(this.mListeners) {
         this.mListeners.put(listener, null);
      }
   }

   /**
    * Takes the same lock as addListener and the notification loops, so removals never overlap an
    * iteration on another thread.
    */
   public void removeListener(ZipDownloadListener listener) {
      synchronized(this.mListeners) {
         if(this.mListeners.keySet().contains(listener)) {
            this.mListeners.remove(listener);
         }

      }
   }

   /**
    * A null listener is ignored.
    */
   public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {
      if(listener != null) {
         synchronized(this.mDownloadCompletedListeners) {
            if(listener instanceof PdfPPDService.PPDPartsDownload) {
               this.mDownloadCompletedListeners.put(listener, listener);
            } else {
               this.mDownloadCompletedListeners.put(listener, (Object)null);
            }

         }
      }
   }

   public void removeDownloadCompletedListener(ZipDownloadCompletedListener listener) {
      if(listener != null) {
         synchronized(this.mDownloadCompletedListeners) {
            if(this.mDownloadCompletedListeners.keySet().contains(listener)) {
               this.mDownloadCompletedListeners.remove(listener);
            }

         }
      }
   }

   /**
    * Marks the cancel as a purge before calling AsyncTask.cancel(true), which interrupts the
    * worker; the read loop checks this flag, and callers use isCancelledWithPurge to tell it apart
    * from stop().
    */
   public void cancel() {
      this.mCanceledWithPurge = true;
      this.cancel(true);
   }

   /**
    * Pauses the download without purging: the task is cancelled, the directory becomes PARTIAL so
    * the bytes on disk can be resumed, and the manager is told the task has finished. Once
    * unpacking has started, this call has no effect.
    */
   public void stop() {
      if(!this.mUnzipInProgress.get()) {
         this.mCanceledWithPurge = false;
         this.cancel(true);
         this.mZipDir.setStatus(IssueDir.PARTIAL);
         this.postDownloadPaused();
         this.mZipDlManager.onDownloadFinished(this);
      }
   }

   /**
    * Returns false when the task is already cancelled or when there is no network or mounted
    * external storage. Returns true when a download is already running or has just been started or
    * queued.
    */
   public synchronized boolean startDownload() {
      if(this.isCancelled()) {
         this.postDownloadProgressUpdate();
         return false;
      } else if(this.mZipDir.getStatus() == IssueDir.DOWNLOADING) {
         this.postDownloadProgressUpdate();
         return true;
      } else if(this.mZipDlManager.isNetworkAvailable() && Environment.getExternalStorageState().equals("mounted")) {
         if(this.mQueued) {
            if(ZipDlManager.DBG) {
               Log.d("DlManager", "Start queued download of " + this.mZipDir.getUrl());
            }

            // Runs on the shared executor only if enqueue returns 0 and the task has not started
            // yet. Otherwise the directory gets status DOWNLOAD_QUEUED.
            if(this.mZipDlManager.enqueue(this.mZipDir) == 0 && this.getStatus() == Status.PENDING) {
               this.mZipDir.setStatus(IssueDir.DOWNLOADING);
               this.postDownloadStarted();
               this.executeOnExecutor(ZipDlManager.executorService, new Void[]{null});
            } else {
               this.mZipDir.setStatus(IssueDir.DOWNLOAD_QUEUED);
            }
         } else {
            if(ZipDlManager.DBG) {
               Log.d("DlManager", "Start direct download of " + this.mZipDir.getUrl());
            }

            // A direct start runs on AsyncTask's default executor and records this directory as
            // the manager's current download.
            if(this.getStatus() == Status.PENDING) {
               this.mZipDir.setStatus(IssueDir.DOWNLOADING);
               this.mZipDlManager.setCurrDownload(this.mZipDir);
               this.execute(new Void[]{null});
               this.postDownloadStarted();
            } else if(this.mZipDir.getStatus() != IssueDir.DOWNLOADING) {
               this.cancel();
            }
         }

         // Posted on both the queued and the direct path, so observers see the current progress
         // even when the task only waits in the queue.
         this.postDownloadProgressUpdate();
         return true;
      } else {
         return false;
      }
   }

   public boolean isCancelledWithPurge() {
      return this.mCanceledWithPurge;
   }

   /**
    * Runs on the main thread before doInBackground. It subscribes to network status events so
    * uiEvent can later flip the download flag.
    */
   protected void onPreExecute() {
      EV.register("evNetworkMonitorStatusUpdate", this);
      // Takes the first network reading here; until it is true, doInBackground stays in
      // blockOnNetworkConditions.
      this.mNetworkProperForDownload.set(App.get().getNetworkPolicy().hasNetworkForDownload());
      if(this.mListener != null) {
         this.mListener.onZipDownloadProgressUpdate(this, this.mCurrProgress, MAX_PROGRESS);
      }

      synchronized(this.mListeners) {
         // Listeners are copied first and then called from the copy, so a listener that removes
         // itself during the callback does not disturb the iteration.
         ArrayList snapshotList = new ArrayList();
         Iterator it = this.mListeners.keySet().iterator();

         while(it.hasNext()) {
            ZipDownloadListener listener = (ZipDownloadListener)it.next();
            snapshotList.add(listener);
         }

         it = snapshotList.iterator();

         while(it.hasNext()) {
            ZipDownloadListener listener = (ZipDownloadListener)it.next();
            listener.onZipDownloadProgressUpdate(this, this.mCurrProgress, MAX_PROGRESS);
         }

      }
   }

    /**
     * Runs on the worker thread in two stages. It first appends the remaining bytes to the zip
     * file, then unpacks it. Each stage leaves a marker in the directory's last download error so
     * postDownloadError can report which stage failed.
     */
    protected Integer doInBackground(Void... ignored) {
        // Waits until the network suits downloading before touching the file.
        this.blockOnNetworkConditions();
        byte[] buffer = new byte[ZipDlManager.HTTP_READ_BUFFER_SIZE];
        File file = this.mZipDir.getZipFile();
        // The current file length is the resume offset; an earlier partial run leaves its bytes
        // here.
        long fileRange = file.length();
        this.mInitialFileRange = fileRange;
        this.mStartDownloadTime = System.currentTimeMillis();
        long zipSize = this.mZipDir.getZipSize();
        long downloaded = fileRange;
        // With an unknown size, the existing bytes are not trusted as a resume point, and no Range
        // header is sent.
        if (zipSize == ZipDlManager.ZIP_SIZE_UNKNOWN) {
            downloaded = 0L;
        }

        // progress is published after each 0.5% of the zip size (at most every 333ms)
        long progressThreshold = zipSize * ZipDlManager.HTTP_DL_PROMILS_TO_UPDATE_PROGRES / 1000L;
        // The marker stays set if the download stage fails; it is replaced by "OPEN ZIP FILE" and
        // "UNZIP FILE" as later stages begin.
        this.mZipDir.setLastDownloadError("DOWNLOAD FAILED");

        // When the size is known and the file already holds at least that many bytes, the download
        // is skipped and unpacking starts at once.
        if (downloaded < zipSize || zipSize == ZipDlManager.ZIP_SIZE_UNKNOWN) {
            // Without alternative URLs, the single primary URL is the only candidate.
            String[] urls = this.mZipDir.getMultipleUrls();
            if (urls == null) {
                urls = new String[]{this.mZipDir.getUrl()};
            }

            InputStream is = null;
            FileOutputStream zipOut = null;

            try {
                String urlForZipFile = this.mZipDir.getUrl();
                int akamaiError = 0;
                int i = 0;

                // try the urls one after the other until one delivers the zip
                do {
                    try {
                        // Selecting index i makes getUrl return that candidate.
                        this.mZipDir.selectUrl(i);
                        urlForZipFile = this.mZipDir.getUrl();
                        // Creates the file if it does not exist yet, so the append stream below
                        // can open it.
                        this.mZipDir.prepareFile();
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        // Secure downloads switch to HTTPS and append UDID, APPID and SSOID
                        // parameters. A URL with no query gets "?UDID=…", one already ending in
                        // "?" or "&" gets "UDID=…" directly, and any other query gets "&UDID=…". A
                        // null SSO id becomes an empty value.
                        if (this.mZipDir.isSecureDownload()) {
                            urlForZipFile = urlForZipFile.replace("http://", "https://");
                            UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
                            String udid = userId.udid;
                            String appId = userId.appId;
                            String ssoId = userId.p4pSsoId;
                            if (!urlForZipFile.contains("?")) {
                                urlForZipFile = urlForZipFile + "?UDID=" + udid;
                            } else if (!urlForZipFile.endsWith("?") && !urlForZipFile.endsWith("&")) {
                                urlForZipFile = urlForZipFile + "&UDID=" + udid;
                            } else {
                                urlForZipFile = urlForZipFile + "UDID=" + udid;
                            }

                            urlForZipFile = urlForZipFile + "&APPID=" + appId;
                            urlForZipFile = urlForZipFile + "&SSOID=" + (ssoId == null ? "" : ssoId);
                            // After the first HTTP error on a secure download, the retry of the
                            // same URL carries an extra flag parameter.
                            if (akamaiError != 0) {
                                urlForZipFile = urlForZipFile + "&AKAMAIFAILED=1";
                            }
                        }

                        this.mZipDir.setFinalDownloadUrl(urlForZipFile);
                        Request.Builder requestBuilder = (new Request.Builder()).url(urlForZipFile);
                        requestBuilder.header("User-Agent", App.get().p4pInstanceParams().getUserAgent());
                        // The Range header asks only for the missing tail; for example, 5000 bytes
                        // on disk gives "bytes=5000-", which matches the append stream opened
                        // below.
                        if (downloaded > 0L) {
                            if (ZipDlManager.DBG) {
                                Log.d("DlManager", "Starting download with range from " + downloaded + " for:\n" + file.getParentFile().getName());
                            }

                            requestBuilder.header("Range", "bytes=" + downloaded + "-");
                        } else if (ZipDlManager.DBG) {
                            Log.d("DlManager", "Starting download for:\n" + file.getParentFile().getName());
                        }

                        Request request = requestBuilder.build();
                        OkHttpClient httpClient = App.get().p4pHttp().getP4PHttpClient();
                        // Checked again because URL setup or earlier attempts may have taken time.
                        this.blockOnNetworkConditions();
                        Response response = httpClient.newCall(request).execute();
                        int responseCode = response.code();
                        // In a do-while loop, continue jumps straight to the condition and skips
                        // ++i. With i equal to the URL count and no stream, the loop ends and the
                        // method returns -1 or -2.
                        if (this.mZipDir.isSecureDownload() && responseCode == 204) {
                            // no content: give up on all urls
                            i = urls.length;
                            continue;
                        }

                        if (responseCode >= 400) {
                            // On a secure download's first error, i is decremented, so the ++i
                            // after the catch retries the same URL once with the failure flag.
                            // Later errors move on to the next URL.
                            if (akamaiError == 0 && this.mZipDir.isSecureDownload()) {
                                // retry the same url once, marked as failed
                                --i;
                                akamaiError = 1;
                            }

                            response.body().close();
                            throw new Exception("Bad HTTP response-" + responseCode + " " + response.message());
                        }

                        // Keeps the URL after any redirects, so reconnects in the retry loop go
                        // straight to the server that answered.
                        urlForZipFile = response.request().url().toString();
                        if (zipSize == ZipDlManager.ZIP_SIZE_UNKNOWN) {
                            zipSize = response.body().contentLength();
                        }

                        // OkHttp reports an unknown content length as -1; a fixed 10485760 bytes
                        // is then used, so the progress maths never divides by a negative value.
                        if (zipSize < 0L) {
                            zipSize = 10485760L;
                        }

                        if (ZipDlManager.DBG) {
                            Log.d("DlManager", "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + file.getParentFile().getName());
                        }

                        is = response.body().byteStream();
                    } catch (Throwable e) {
                        if (ZipDlManager.DBG) {
                            Log.e("DlManager", "Error in URL selecting loop(" + i + ")", e);
                        }
                    }

                    ++i;
                } while (is == null && i < urls.length);

                // Every candidate URL failed. The result is -1 when a network still exists and -2
                // otherwise, and the partial file is not reset here.
                if (is == null) {
                    if (this.mZipDlManager.isNetworkAvailable()) {
                        return -1;
                    }

                    return -2;
                }

                // Passing 1 as the unpacked total avoids a division by zero when the file is
                // already complete.
                this.publishProgress(new Integer[]{Integer.valueOf(this.mCurrProgress = this.calcProgress(downloaded, zipSize, 0L, 1L, false))});
                long lastProgressUpdateTime = System.currentTimeMillis();
                this.postDownloadProgressUpdate();
                // Opened in append mode so new bytes land after the existing partial content, at
                // the offset named in the Range header.
                zipOut = new FileOutputStream(file, true);
                int zeroProgressRetryCount = 0;
                long lastStartRange = 0L;
                long zipTmpRange = downloaded;
                long downloadedSinceLastDataExport = 0L;

                // Each pass drains one HTTP stream. A read failure either ends the method through
                // the outer catch or reconnects with a new Range request and loops again.
                while (true) {
                    // startRange is where this pass began; comparing it with range tells whether
                    // the pass made enough progress to justify a retry.
                    long startRange = zipTmpRange;
                    long range = zipTmpRange;
                    boolean dodlLoop = false;

                    try {
                        if (ZipDlManager.DBG) {
                            Log.d("DlManager", "Start dl-loop with startRange:" + lastStartRange + " fileRange: " + zipTmpRange);
                        }

                        // A read returning -1 at end of stream ends the inner loop normally, which
                        // leaves dodlLoop false and marks the download complete.
                        int len = is.read(buffer);

                        while (len > 0) {
                            zipOut.write(buffer, 0, len);
                            range += len;
                            downloadedSinceLastDataExport += len;
                            // Progress is published only when enough bytes have arrived since the
                            // last report, or the last byte has arrived, and the update interval
                            // has also passed.
                            if ((downloadedSinceLastDataExport > progressThreshold || range == zipSize) && System.currentTimeMillis() - lastProgressUpdateTime > ZipDlManager.HTTP_DL_PROGRESS_UPDATE_INTERVAL) {
                                long now = System.currentTimeMillis();
                                int progress = this.calcProgress(range, zipSize, 0L, 1L, false);
                                this.mCurrProgress = progress;
                                this.publishProgress(new Integer[]{Integer.valueOf(progress)});
                                downloadedSinceLastDataExport = 0L;
                                lastProgressUpdateTime = now;
                            }

                            // Throttles the read loop. An interrupt from cancel(true) ends the
                            // sleep early, and the cancel check below then stops the download.
                            try {
                                Thread.sleep(ZipDlManager.HTTP_READ_LOOP_SLEEP_MS);
                            } catch (Exception sleepEx) {
                                ;
                            }

                            // Thrown so the catch below can tell cancellation apart from network
                            // errors; the outer catch then returns 1 and keeps the file.
                            if (this.isCancelled() || this.isCancelledWithPurge()) {
                                throw new Exception();
                            }

                            // uiEvent clears this flag when the network stops suiting downloads;
                            // throwing sends the task into the reconnect path, which waits in
                            // blockOnNetworkConditions.
                            if (!this.mNetworkProperForDownload.get()) {
                                throw new IOException("break on network conditions");
                            }

                            len = FilesUtil.readStreamToFillBuffer(is, buffer);
                        }
                    } catch (Throwable e) {
                        // Cancellation skips the retry logic.
                        if (this.isCancelled() || this.isCancelledWithPurge()) {
                            throw new Exception();
                        }

                        // retry if the last try made progress, else only a few times
                        dodlLoop = range - startRange > ZipDlManager.MIN_RETRY_DOWNLOADED_SIZE_BYTES;
                        // A pass that made progress resets the counter, so the zero-progress limit
                        // counts only consecutive unproductive attempts.
                        if (dodlLoop) {
                            zeroProgressRetryCount = 0;
                        } else if (zeroProgressRetryCount < ZipDlManager.MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS) {
                            ++zeroProgressRetryCount;
                            dodlLoop = true;
                        }

                        if (ZipDlManager.DBG) {
                            Log.e("DlManager", "Ex in dl-loop; retry=" + dodlLoop + " zeroProgressRetryCount=" + zeroProgressRetryCount, e);
                        }

                        // The broken stream is closed and nulled so the finally block does not
                        // close it again.
                        try {
                            is.close();
                        } catch (Exception closeEx) {
                            ;
                        }

                        is = null;
                        // With no retry left, the error reaches the outer catch, which resets the
                        // download.
                        if (!dodlLoop) {
                            throw e;
                        }
                    }

                    // Reached only when the stream ended normally, which means the whole body has
                    // been written.
                    if (!dodlLoop) {
                        // download complete
                        try {
                            zipOut.close();
                        } catch (Exception closeEx) {
                            ;
                        }

                        try {
                            is.close();
                        } catch (Exception closeEx) {
                            ;
                        }

                        // Recorded for the byte count that onPostExecute logs.
                        this.mFinalFileRange = range;
                        break;
                    }

                    // wait up to two minutes for a network, then reconnect from the current range
                    boolean hasActiveNetwork = App.get().getNetworkPolicy().hasActiveNetwork();
                    long reconnectStartTime = System.currentTimeMillis();
                    while (!hasActiveNetwork && System.currentTimeMillis() - reconnectStartTime < ZipDlManager.MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS) {
                        if (ZipDlManager.DBG) {
                            Log.d("DlManager", "No network..");
                        }

                        try {
                            Thread.sleep(2000L);
                        } catch (Throwable sleepEx) {
                            ;
                        }

                        hasActiveNetwork = App.get().getNetworkPolicy().hasActiveNetwork();
                    }

                    try {
                        // A fixed pause before reconnecting, taken even when the network never
                        // went away.
                        Thread.sleep(2000L);
                    } catch (Throwable sleepEx) {
                        ;
                    }

                    // A code of 0 means no response has been received yet; only a real HTTP
                    // response sets it to 100 or more.
                    int retryCode = 0;
                    Response retryResponse = null;

                    while (true) {
                        // Each reconnect attempt first waits for a suitable network, and then
                        // stops with an IOException if the task was cancelled while waiting.
                        this.blockOnNetworkConditions();
                        if (this.isCancelled()) {
                            throw new IOException("cancelled");
                        }

                        try {
                            Request.Builder retryBuilder = (new Request.Builder()).url(urlForZipFile);
                            retryBuilder.header("User-Agent", App.get().p4pInstanceParams().getUserAgent());
                            if (ZipDlManager.DBG) {
                                Log.d("DlManager", "Retry download after " + (range - startRange) / ZipDlManager.MIN_RETRY_DOWNLOADED_SIZE_BYTES + " min parts downloaded at last try, range: " + range + " for:\n" + file.getParentFile().getName() + "");
                            }

                            // Resumes from the bytes already written, not from the offset at which
                            // this pass started.
                            retryBuilder.header("Range", "bytes=" + range + "-");
                            Request retryRequest = retryBuilder.build();
                            retryResponse = App.get().p4pHttp().getP4PHttpClient().newCall(retryRequest).execute();
                            retryCode = retryResponse.code();
                        } catch (Throwable e) {
                            if (ZipDlManager.DBG) {
                                Log.e("DlManager", "Error reconnecting; time reconnecting=" + (System.currentTimeMillis() - reconnectStartTime), e);
                            }

                            try {
                                Thread.sleep(2000L);
                            } catch (Throwable sleepEx) {
                                ;
                            }
                        }

                        // Keeps retrying until a response arrives or the reconnect window,
                        // measured from before the network wait, runs out.
                        if (retryCode < 100 && System.currentTimeMillis() - reconnectStartTime < ZipDlManager.MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS) {
                            continue;
                        }

                        // No response within the window: the partial file is kept for a later resume.
                        if (retryResponse == null) {
                            return this.mZipDlManager.isNetworkAvailable() ? -1 : -2;
                        }

                        // An HTTP error on reconnect goes to the outer catch, which resets the
                        // download.
                        if (retryCode >= 400) {
                            throw new Exception("Bad HTTP response-" + retryCode + " " + retryResponse.message());
                        }

                        if (ZipDlManager.DBG) {
                            Log.d("DlManager", "Retry status:" + retryCode + " " + retryResponse.message() + " for:\n" + file.getParentFile().getName());
                        }

                        is = retryResponse.body().byteStream();
                        break;
                    }

                    // The next pass starts from the bytes written so far.
                    zipTmpRange = range;
                    lastStartRange = startRange;
                }
            } catch (Throwable e) {
                if (ZipDlManager.DBG) {
                    Log.e("DlManager", "Error downloading zip", e);
                }

                // A cancel leaves the partial file for a later resume and returns 1.
                if (this.isCancelled()) {
                    return 1;
                }

                // Any other failure discards the partial download. The returned code then reflects
                // whether storage or the network was the likely cause, with -1 for everything
                // else.
                this.mZipDir.resetDownload();
                if (!Environment.getExternalStorageState().equals("mounted")) {
                    return -3;
                }

                if (!this.mZipDlManager.isNetworkAvailable()) {
                    return -2;
                }

                return -1;
            } finally {
                // Also runs after the normal completion path; closing streams that are already
                // closed has no effect.
                if (zipOut != null) {
                    try {
                        zipOut.close();
                    } catch (Exception closeEx) {
                        ;
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception closeEx) {
                        ;
                    }
                }

            }
        }

        // Marks the open step, so a corrupt or truncated archive is reported as an invalid zip.
        this.mZipDir.setLastDownloadError("OPEN ZIP FILE");
        // From here on, stop() is ignored.
        this.mUnzipInProgress.set(true);
        Vector<String> subZipNames = new Vector<>(5);
        ZipFile zipFile = null;
        Vector<ZipFile> subZipFiles = new Vector<>(5);

        try {
            ZipFile charsetZipFile = null;
            // From Android N, the ZipFile constructor accepts a charset; CP437 is tried first for
            // entry names. If that open fails, the default constructor is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Charset charset = Charset.forName("CP437");
                try {
                    charsetZipFile = new ZipFile(file, charset);
                } catch (Throwable openEx) {
                    ;
                }
            }

            zipFile = charsetZipFile != null ? charsetZipFile : new ZipFile(file);
            Enumeration entries = zipFile.entries();
            this.mZipDir.setLastDownloadError("UNZIP FILE");
            long totalUnzippedSize = 0L;

            // first pass: create directories, sum up sizes and collect nested zips
            while (entries.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                if (ze.isDirectory()) {
                    File newFile = new File(this.mZipDir.getDir(), ze.getName());
                    // Each directory entry is resolved to a canonical path; a name that resolves
                    // outside the issue directory, for example through ".." segments, aborts the
                    // unpack with SecurityException.
                    if (!newFile.getCanonicalPath().startsWith(this.mZipDir.getDir().getCanonicalPath())) {
                        throw new SecurityException("zt");
                    }

                    if (!newFile.isDirectory()) {
                        newFile.mkdirs();
                    }
                } else {
                    // Nested archives are first extracted like any other file, and then unpacked
                    // in the sub-zip passes below.
                    if (ze.getName().endsWith(".zip")) {
                        subZipNames.add(ze.getName());
                    }

                    totalUnzippedSize += ze.getSize();
                }
            }

            // A fresh enumeration is needed because the first pass used up the previous one.
            entries = zipFile.entries();
            long lastProgressTime = 0L;
            long unzippedSize = 0L;

            while (entries.hasMoreElements() && !this.isCancelled()) {
                ZipEntry ze = (ZipEntry) entries.nextElement();
                if (ze.isDirectory()) {
                    continue;
                }

                // The first pass only checked directory entries; file entries get the same
                // containment check here.
                File newFile = new File(this.mZipDir.getDir(), ze.getName());
                if (!newFile.getCanonicalPath().startsWith(this.mZipDir.getDir().getCanonicalPath())) {
                    throw new SecurityException("zt");
                }

                if (!newFile.getParentFile().isDirectory()) {
                    newFile.getParentFile().mkdirs();
                }

                // Overwrites any existing file. Both streams are closed in finally even if a read
                // fails.
                FileOutputStream zipOutputStream = new FileOutputStream(newFile);
                InputStream zipInputStream = null;
                try {
                    zipInputStream = zipFile.getInputStream(ze);
                    int zipUnzipCount = zipInputStream.read(buffer);

                    while (zipUnzipCount > 0 && !this.isCancelled()) {
                        zipOutputStream.write(buffer, 0, zipUnzipCount);
                        unzippedSize += zipUnzipCount;
                        // When nested zips exist, this pass fills only 900..950, leaving the last
                        // 50 points to the sub-zip pass.
                        this.mCurrProgress = this.calcProgress(1L, 1L, unzippedSize, totalUnzippedSize, !subZipNames.isEmpty());
                        // Publishes at most once every 100 ms, while mCurrProgress is updated for
                        // every buffer.
                        if (System.currentTimeMillis() - lastProgressTime > 100L) {
                            this.publishProgress(new Integer[]{Integer.valueOf(this.mCurrProgress)});
                            lastProgressTime = System.currentTimeMillis();
                        }

                        zipUnzipCount = zipInputStream.read(buffer);
                    }
                } finally {
                    zipOutputStream.close();
                    if (zipInputStream != null) {
                        zipInputStream.close();
                    }
                }
            }

            zipFile.close();
            // With no nested zips, a completed unpack deletes the archive, clears the error marker
            // and records the unpacked size. A cancel returns 1 and keeps the archive.
            if (subZipNames.isEmpty()) {
                if (!this.isCancelled()) {
                    file.delete();
                    this.mZipDir.setLastDownloadError((String) null);
                    this.mZipDir.setUnzippedSizeOnDisk(unzippedSize);
                    return 3;
                }

                return 1;
            }

            // First sub-zip pass: it creates directories and sums the file sizes that
            // calcSubZipsProgres divides by.
            long subZipsSize = 0L;

            for (String subZipName : subZipNames) {
                // Each sub-zip is opened from the file extracted above and kept in subZipFiles, so
                // the error path can close it.
                ZipFile subZip = new ZipFile(new File(this.mZipDir.getDir(), subZipName));
                subZipFiles.add(subZip);
                Enumeration subEntries = subZip.entries();

                while (subEntries.hasMoreElements()) {
                    ZipEntry subEntry = (ZipEntry) subEntries.nextElement();
                    if (subEntry.isDirectory()) {
                        File newDir = new File(this.mZipDir.getDir(), subEntry.getName());
                        if (!newDir.getCanonicalPath().startsWith(this.mZipDir.getDir().getCanonicalPath())) {
                            throw new SecurityException("zt");
                        }

                        if (!newDir.isDirectory()) {
                            newDir.mkdirs();
                        }
                    } else {
                        subZipsSize += subEntry.getSize();
                    }
                }
            }

            long subZipsUnzipped = 0L;

            // Second sub-zip pass: the contents are written into the issue directory itself, not
            // into a folder per sub-zip.
            for (ZipFile subZip : subZipFiles) {
                Enumeration subEntries = subZip.entries();

                while (subEntries.hasMoreElements() && !this.isCancelled()) {
                    ZipEntry subEntry = (ZipEntry) subEntries.nextElement();
                    if (subEntry.isDirectory()) {
                        continue;
                    }

                    File destFile = new File(this.mZipDir.getDir(), subEntry.getName());
                    if (!destFile.getCanonicalPath().startsWith(this.mZipDir.getDir().getCanonicalPath())) {
                        throw new SecurityException("zt");
                    }

                    if (!destFile.getParentFile().isDirectory()) {
                        destFile.getParentFile().mkdirs();
                    }

                    FileOutputStream subOutputStream = new FileOutputStream(destFile);
                    InputStream subInputStream = null;
                    try {
                        subInputStream = subZip.getInputStream(subEntry);
                        int read = subInputStream.read(buffer);

                        while (read > 0 && !this.isCancelled()) {
                            subOutputStream.write(buffer, 0, read);
                            subZipsUnzipped += read;
                            // Progress here restarts at 950 and grows with the bytes written from
                            // sub-zips only.
                            this.mCurrProgress = this.calcSubZipsProgres(subZipsUnzipped, subZipsSize);
                            if (System.currentTimeMillis() - lastProgressTime > 100L) {
                                this.publishProgress(new Integer[]{Integer.valueOf(this.mCurrProgress)});
                                lastProgressTime = System.currentTimeMillis();
                            }

                            read = subInputStream.read(buffer);
                        }
                    } finally {
                        subOutputStream.close();
                        if (subInputStream != null) {
                            subInputStream.close();
                        }
                    }
                    // zips inside a sub zip are unpacked into a folder named after them
                    if (destFile.getName().endsWith(".zip")) {
                        // For example, a nested "extra.zip" is unpacked into a folder named
                        // "extra_zip" in the issue directory.
                        String zipFileName = destFile.getName().replace('.', '_');
                        FilesUtil.zipFileUnpack(destFile, new File(this.mZipDir.getDir(), zipFileName), true);
                    }
                }

                subZip.close();
            }

            // The extracted sub-zip archives are deleted once their contents are on disk, even
            // when the task was cancelled.
            for (String subZipName : subZipNames) {
                new File(this.mZipDir.getDir(), subZipName).delete();
            }

            if (!this.isCancelled()) {
                file.delete();
                this.mZipDir.setLastDownloadError((String) null);
                // Only the bytes written from sub-zips are recorded, because the sub-zip files
                // themselves have just been deleted.
                this.mZipDir.setUnzippedSizeOnDisk(subZipsUnzipped);
                return 3;
            }

            return 1;
        } catch (Throwable e) {
            // Every archive opened so far is closed before any cleanup, including those a failing
            // step left open.
            closeZipQuietly(zipFile);
            for (ZipFile subZip : subZipFiles) {
                closeZipQuietly(subZip);
            }

            // A cancel returns 1 and leaves the extracted files in place.
            if (this.isCancelled()) {
                return Integer.valueOf(1);
            }

            if (!Environment.getExternalStorageState().equals("mounted")) {
                if (ZipDlManager.DBG) {
                    Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
                }

                return Integer.valueOf(-3);
            }

            if (ZipDlManager.DBG) {
                Log.e("DlManager", "Error unpacking zip", e);
            }

            // Any other unpack failure removes the whole directory that holds the zip, so a later
            // download starts from scratch.
            try {
                ZipDlManager.deleteDir(file.getParentFile());
            } catch (Throwable deleteEx) {
                ;
            }

            return Integer.valueOf(-1);
        }
    }

   /**
    * Holds this object's monitor and waits in 5-second slices, rechecking the flag even if no
    * notify arrives. An interrupt from cancel(true) ends the wait, and the caller then sees the
    * cancelled state.
    */
   protected synchronized void blockOnNetworkConditions() {
      Log.e("DlManager", "blockOnNetworkConditions - enter");

      try {
         while(!this.mNetworkProperForDownload.get()) {
            this.wait(5000L);
         }
      } catch (Throwable t) {
         ;
      }

      Log.e("DlManager", "blockOnNetworkConditions - exit");
   }

   /**
    * Runs on the main thread. It reports mCurrProgress instead of the published argument, so
    * several updates queued together deliver only the latest value.
    */
   protected void onProgressUpdate(Integer... progress) {
      if(progress.length > 0) {
         progress[0].intValue();
      }

      synchronized(this) {
         int p = this.mCurrProgress;
         // Repeated values are dropped, so listeners and the event bus only see changes.
         if(p == this.mLastReportedProgress) {
            return;
         }

         this.mLastReportedProgress = p;
         if(this.mListener != null) {
            this.mListener.onZipDownloadProgressUpdate(this, p, MAX_PROGRESS);
         }

         synchronized(this.mListeners) {
            ArrayList snapshotList = new ArrayList();
            Iterator it = this.mListeners.keySet().iterator();

            while(it.hasNext()) {
               ZipDownloadListener dlListener = (ZipDownloadListener)it.next();
               snapshotList.add(dlListener);
            }

            it = snapshotList.iterator();

            while(it.hasNext()) {
               ZipDownloadListener dlListener = (ZipDownloadListener)it.next();
               dlListener.onZipDownloadProgressUpdate(this, this.mCurrProgress, MAX_PROGRESS);
            }
         }

         // The event is posted on every change, after all listeners have been called.
         this.postDownloadProgressUpdate();
      }
   }

   /**
    * A cancelled AsyncTask gets onCancelled instead of this method, so the cancel result 1
    * normally does not arrive here. Negative results set the directory partial (or not present when
    * no byte came), notify error listeners and post an error event. Other results mark the directory ready and notify completion listeners. The manager is
    * told in both cases.
    */
   protected void onPostExecute(Integer result) {
      // Logs the bytes this run added to the file, based on the ranges recorded in doInBackground.
      String download = result.intValue() < 0?"INCOMPLETE":"COMPLETE";
      long downloadedBytes = this.mFinalFileRange - this.mInitialFileRange;
      long timeNeeded = System.currentTimeMillis() - this.mStartDownloadTime;

      Log.i("DlManager", TextUtils.formatSizeToMB(downloadedBytes) + " downloaded(" + download + ") in " + timeNeeded + "ms");
      Object snapshotList;
      if(result.intValue() < 0) {
         // the download no longer runs: partial when bytes came, else not present (a refused secure download)
         this.mZipDir.setStatus(this.mZipDir.getZipFile().length() > 0L ? IssueDir.PARTIAL : IssueDir.NOT_PRESENT);
         if(this.mListener != null) {
            this.mListener.onZipDownloadError(this, result.intValue());
         }

         synchronized(this.mListeners) {
            snapshotList = new ArrayList();
            Iterator it = this.mListeners.keySet().iterator();

            while(it.hasNext()) {
               ZipDownloadListener zipDownloadListener = (ZipDownloadListener)it.next();
               ((ArrayList)snapshotList).add(zipDownloadListener);
            }

            it = ((ArrayList)snapshotList).iterator();

            while(it.hasNext()) {
               ZipDownloadListener zipDownloadListener = (ZipDownloadListener)it.next();
               zipDownloadListener.onZipDownloadError(this, result.intValue());
            }
         }

         this.postDownloadError();
      } else {
         // A non-negative result clears the error marker and marks the directory READY; listeners
         // get a final progress call, and completion listeners are notified.
         this.mZipDir.setLastDownloadError((String)null);
         this.mZipDir.setStatus(IssueDir.READY);
         if(this.mListener != null) {
            this.mListener.onZipDownloadProgressUpdate(this, this.mCurrProgress, MAX_PROGRESS);
         }

         synchronized(this.mListeners) {
            snapshotList = new ArrayList();
            Iterator it = this.mListeners.keySet().iterator();

            while(it.hasNext()) {
               ZipDownloadListener zipDownloadListener = (ZipDownloadListener)it.next();
               ((ArrayList)snapshotList).add(zipDownloadListener);
            }

            it = ((ArrayList)snapshotList).iterator();

            while(it.hasNext()) {
               ZipDownloadListener zipDownloadListener = (ZipDownloadListener)it.next();
               zipDownloadListener.onZipDownloadProgressUpdate(this, this.mCurrProgress, MAX_PROGRESS);
            }
         }

         // Completion listeners are called from a copy, so they may remove themselves inside
         // onZipDownloadCompleted.
         synchronized(this.mDownloadCompletedListeners) {
            snapshotList = new ArrayList();
            Iterator it = this.mDownloadCompletedListeners.keySet().iterator();

            while(it.hasNext()) {
               ZipDownloadCompletedListener completedListener = (ZipDownloadCompletedListener)it.next();
               ((ArrayList)snapshotList).add(completedListener);
            }

            it = ((ArrayList)snapshotList).iterator();

            while(it.hasNext()) {
               ZipDownloadCompletedListener completedListener = (ZipDownloadCompletedListener)it.next();
               completedListener.onZipDownloadCompleted(this);
            }
         }

         this.postDownloadProgressUpdate();
         // Observers of "evIssueDirUpdate" get a READY event in addition to the progress event.
         EV.post("evIssueDirUpdate", new IssueDirEvent(this.mZipDir, IssueDirEvent.TYPE.READY));
      }

      // The manager is told the task is over on both the error and the success paths.
      this.mZipDlManager.onDownloadFinished(this);
   }

   /**
    * Events are ignored once the task has finished. For a network status event, the flag is
    * sampled again from the network policy, and the event counts as handled.
    */
   public boolean uiEvent(String eventId, Object argument) {
      if(this.getStatus() == Status.FINISHED) {
         return false;
      } else if(eventId.equals("evNetworkMonitorStatusUpdate")) {
         boolean wasOK = this.mNetworkProperForDownload.get();
         boolean isOK = App.get().getNetworkPolicy().hasNetworkForDownload();
         this.mNetworkProperForDownload.set(isOK);
         Log.e("DlManager", "ZipDownload - new network state proper for download: " + isOK);
         // The worker is woken only when the network turns from unsuitable to suitable; notify is
         // called under this object's monitor, the same monitor blockOnNetworkConditions waits on.
         if(!wasOK && isOK) {
            synchronized(this) {
               this.notify();
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
