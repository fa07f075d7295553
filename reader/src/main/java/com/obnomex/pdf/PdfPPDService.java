/*
 * Runs a started background service that fetches per-page zip archives of a PDF, unpacks them into
 * the PDF's directory and broadcasts which pages are ready. Callers use the static request
 * methods, which only send intents; onStartCommand turns each intent into PdfPPDTask objects held
 * in a list that is locked on the service. A single worker thread, created lazily by putTask,
 * sorts that list and runs the first task, repeating until the list is empty, and then stops the
 * service. A verify task loads the pages map and queues one download task per page that is not
 * ready; each task then broadcasts the availability array, which PPDBroadcastReceiver hands to a
 * PPDListener.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.obnomex.events.EvQueue;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownload;
import com.obnomex.p4p.policies.storage.download.zip.ZipDownloadCompletedListener;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

public class PdfPPDService extends Service {

	/**
	 * Both flags are compile-time false, so every logging branch guarded by DBG is skipped.
	 */
	public static final boolean DBG = false, FLOG = false;
	public static final String TAG = PdfPPDService.class.getSimpleName();

	//Template of the URL of a page's zip file
	public static final String PPD_URL_TEMPLATE_EXTRA = "ppdUrlTemplate";
	/**
	 * Optional second URL template; when present it is tried before the template in
	 * PPD_URL_TEMPLATE_EXTRA, and both are formatted with the page number.
	 */
	public static final String PPD_AKAMAI_URL_TEMPLATE_EXTRA = "ppdAkamaiUrlTemplate";
	/**
	 * Boolean extra; when true, the download switches the URL to https and appends the user id
	 * query parameters.
	 */
	public static final String PPD_URL_SECURE_DOWNLOAD = "ppdSecureDownload";
	//Pages map file containing mapping for each pdf page
	public static final String PAGES_MAP_FILE = "PagesMap.json";
	//Current page numbers to be downloaded
	public static final String PPD_CURRENT_PAGES_EXTRA = "ppdCurrentPages";
	public static final String PPD_PAGE_COUNT_EXTRA = "ppdPageCount";
	/**
	 * Every command intent carries this path; requestCancelAllTasks puts the CANCEL_ALL sentinel
	 * here instead.
	 */
	public static final String PPD_PDF_DIR_PATH_EXTRA = "ppdPdfDirPath";
	/**
	 * When true, onStartCommand records the directory as mLastOpenedPdfDir, which ranks its tasks
	 * ahead of other directories' tasks.
	 */
	public static final String PPD_FLAG_IS_OPENED_EXTRA = "ppdFlagIsOpened";
	public static final String PPD_FLAG_CANCEL_EXTRA = "ppdFlagCancel";
	public static final String PPD_NETWORK_ACTIVE_EXTRA = "ppdNetworkActive";

	//notification about new page's pdf data is avilable
	public static final String PPD_PAGE_AVAILABLE_EXTRA = "ppdNewPageAvailable";
	/**
	 * Broadcast extra holding the boolean array returned by the pages map's getPagesAvailable.
	 */
	public static final String PPD_AVAILABLE_PAGES_EXTRA = "ppdAvailablePages";

	/**
	 * onStartCommand compares the raw path string with this sentinel before it builds a File from
	 * it.
	 */
	private static final String CANCEL_ALL = "CANCEL_ALL_TASKS";

	//requested current pages start at PPD_CURRENT_PAGE_ORDER, tasks of other pages
	//are moved back by PPD_PAGE_ORDER_INCREMENT on each new request
	public static final int PPD_PAGE_ORDER_INCREMENT = 500, PPD_CURRENT_PAGE_ORDER = -10000;

	/**
	 * Null when no worker exists. putTask sets it and getNextTask clears it under the same service
	 * lock, so a new thread is created only after the previous one has seen an empty list.
	 */
	private PdfPPDWorkerThread mWorkerThread = null;

	/**
	 * Guarded by the service's monitor. The worker removes a task when it takes it, so the running
	 * task is not in this list and cancellation does not reach it.
	 */
	private List<PdfPPDTask> mTasks = new LinkedList<>();

	/**
	 * compareTo ranks this directory's tasks first; it is reset to null whenever the list empties
	 * or is cancelled to empty.
	 */
	private File mLastOpenedPdfDir;

	protected PowerManager.WakeLock mWakeLock;

	public interface PPDListener {
		public void ppdPagePdfReady(int newPageNo, int mostRecentPage, boolean[] availablePages);
	}

	public static class PPDBroadcastReceiver extends BroadcastReceiver {
		PPDListener listener;

		public PPDBroadcastReceiver(PPDListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int newPageNo = intent.getIntExtra(PPD_PAGE_AVAILABLE_EXTRA, -1);
			// A verify task's broadcast has no page extra, so newPageNo defaults to -1 and this
			// becomes -2.
			int mostRecentPage = newPageNo-1;
			boolean[] availablePages = intent.getBooleanArrayExtra(PPD_AVAILABLE_PAGES_EXTRA);
			try {
				if(listener != null)
					listener.ppdPagePdfReady(newPageNo, mostRecentPage, availablePages);
			} catch (Throwable t) {
				// Any exception from the listener unregisters this receiver, so later broadcasts
				// for the directory no longer reach it.
				context.unregisterReceiver(this);
			}
		}
	}

	/**
	 * Listener on a zip job that requests per-page verification of a directory once the job
	 * completes, passing on the same templates and flags.
	 */
	public static class PPDPartsDownload implements ZipDownloadCompletedListener {
		private File mPdfDir;
		private String mPPDUrlTemplate;
		private String mPPDAkamaiUrlTemplate;
		private boolean mIsOpened;
		private boolean mSecureDownload;

		public PPDPartsDownload(File pdfDir, String ppdAkamaiUrlTemplate, String ppdUrlTemplate, boolean secureDownload, boolean isOpened) {
			mPdfDir = pdfDir;
			mPPDUrlTemplate = ppdUrlTemplate;
			mPPDAkamaiUrlTemplate = ppdAkamaiUrlTemplate;
			mIsOpened = isOpened;
			mSecureDownload = secureDownload;
		}
		@Override
		public void onZipDownloadCompleted(ZipDownload job) {
			// Only a zip directory status of 3 triggers the request; any other status leaves the
			// service untouched.
			if (job.getZipDir().getStatus() == 3) {
				requestVerifyAndDownloadPagePdfs(App.get(), mPdfDir, mPPDAkamaiUrlTemplate, mPPDUrlTemplate, mSecureDownload, mIsOpened);
			}
		}
	}

	/**
	 * This coodes sends commands only to the PdwService without actually waiting for the callback which will be received later.
	 * Use {@link #registerPPDBroadcastReciever(Context, File, PPDListener)} to get the callback about the page pdf futer availability
	 *
	 * ONE MUST first download zip file and only after that call this method
	 *
	 * @param pdfDir - dir was the results (pdf) get stored
	 * @param urlTemplate - template to access the zip file, MUST include %d as passed to String.format to get zips for separate pages
	 * @param secureDownload - flag if use secure download ...
	 * @param isOpened - indicates that certain pdf document is currently opened for reading. All other pdf reads are considered as background tasks and can be shuffled by the new job.
	 */
	public static void requestVerifyAndDownloadPagePdfs(final Context context, File pdfDir, final String ppdAkamaiUrlTemplate, final String urlTemplate, final boolean secureDownload, boolean isOpened) {
		// The intent carries no current-pages extra, so the service builds a verify task for the
		// whole directory.
		requestVerifyAndCreatePdfTask(context, pdfDir, ppdAkamaiUrlTemplate, urlTemplate, secureDownload, isOpened);
	}

	private static void requestVerifyAndCreatePdfTask(final Context context, File pdfDir, final String ppdAkamaiUrlTemplate, final String urlTemplate, final boolean secureDownload, boolean isOpened) {
		try {
			// Any exception, for example from a null pdfDir, is caught here and is logged only
			// when DBG is on.
			final Intent req = new Intent(context.getApplicationContext(), PdfPPDService.class);
			req.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			req.putExtra(PPD_URL_TEMPLATE_EXTRA, urlTemplate);
			req.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
			// The extra is added only when it is non-null, so the service then reads null and
			// tries only the main template.
			if(ppdAkamaiUrlTemplate != null) {
				req.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, ppdAkamaiUrlTemplate);
			}
			req.putExtra(PPD_FLAG_IS_OPENED_EXTRA, isOpened);
			req.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			context.startService(req);
		} catch (Throwable e) {
			if(PdfPPDService.DBG)
				Log.e(PdfPPDService.TAG, "Failed to request pdf download", e);
		}
	}

	/**
	 * This coodes sends commands only to the PdwService without actually waiting for the callback which will be received later.
	 * Use {@link #registerPPDBroadcastReciever(Context, File, PPDListener)} to get the callback about the page pdf futer availability
	 *
	 * This triggers pdf download for a pages []
	 *
	 * @param context
	 * @param pdfDir - dir was the results (pdf) get stored
	 * @param pageNo - page nums to be downloaded  and parced
	 */
	public static void requestDownloadCurrentPages(final Context context, File pdfDir, final String ppdAkamaiUrlTemplate, final String ppdUrlTemplate, final boolean secureDownload, final int pageNo[]) {
		// A null or empty page array sends nothing.
		if (pageNo == null || pageNo.length == 0)
			return;
		try {
			final Intent req = new Intent(context.getApplicationContext(), PdfPPDService.class);
			req.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			req.putExtra(PPD_URL_TEMPLATE_EXTRA, ppdUrlTemplate);
			req.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
			if(ppdAkamaiUrlTemplate != null) {
				req.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, ppdAkamaiUrlTemplate);
			}
			// Current-page requests always mark the directory as opened, which gives its tasks
			// priority over other directories.
			req.putExtra(PPD_FLAG_IS_OPENED_EXTRA, true);
			req.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			// This array makes onStartCommand queue download tasks for exactly these pages instead
			// of a full verify.
			req.putExtra(PPD_CURRENT_PAGES_EXTRA, pageNo);
			context.startService(req);
		} catch (Throwable e) {
			if(DBG) Log.e(TAG,"Failed to request pdf download",e);
		}
	}

	/**
	 * Drops the queued tasks of one directory; the task the worker is running keeps going. Any
	 * failure is ignored.
	 */
	public static void cancelRequests(final Context context, File pdfDir) {
		try {
			final Intent req = new Intent(context.getApplicationContext(), PdfPPDService.class);
			req.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			req.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			context.startService(req);
		} catch (Throwable t) {

		}
	}

	/**
	 * Drops every queued task by sending the CANCEL_ALL sentinel as the directory path.
	 */
	public static void requestCancelAllTasks(final Context context) {
		try {
			final Intent req = new Intent(context.getApplicationContext(), PdfPPDService.class);
			req.putExtra(PPD_PDF_DIR_PATH_EXTRA, CANCEL_ALL);
			req.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			context.startService(req);
		} catch (Throwable t) {

		}
	}

	/**
	 * Uses only the directory's last name: a dir ending in issue12 gives the package name plus
	 * ".PPDaction.issue12", so two directories with the same name share one action.
	 */
	private static String getBroadcastAction(Context context,File pdfDir) {
		return context.getPackageName() + ".PPDaction." + pdfDir.getName();
	}

	/** Copies a zip entry to dest; both streams are closed, on a failure too. */
	private static void extractEntry(ZipFile zf, ZipEntry ze, File dest, byte[] buff) throws IOException {
		try (final FileOutputStream fos = new FileOutputStream(dest);
			 final InputStream inst = zf.getInputStream(ze)) {
			// Copies in chunks of the caller's buffer until read returns 0 or -1.
			int read = inst.read(buff);
			while (read > 0) {
				fos.write(buff, 0, read);
				read = inst.read(buff);
			}
		}
	}

	private static IntentFilter getBroadcastIntentFilter(Context context,File pdfDir) {
		return new IntentFilter(getBroadcastAction(context,pdfDir));
	}

	/**
	 * The receiver is returned so the caller can unregister it later; register before requesting
	 * downloads so that no broadcast is missed.
	 */
	public static PPDBroadcastReceiver registerPPDBroadcastReciever(Context context, File pdfDir, PPDListener listener) {
		PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(listener);
		// the app's own signature permission (manifest) keeps other apps' broadcasts out
		context.registerReceiver(receiver,getBroadcastIntentFilter(context,pdfDir), EvQueue.ownReceiverPermission(context), null);
		return receiver;
	}

	public static File getPartZipFile(File dir, int pageNo) {
		// Page 7 gives "7.zip" in dir; downloadPage appends to this file to resume a partial
		// download.
		return new File(dir, pageNo + ".zip");
	}

	/**
	 * Page 7 gives "7.tmppdf"; this class only builds the name.
	 */
	public static File getTmpPartPdfFile(File dir, int pageNo) {
		return new File(dir, pageNo + ".tmppdf");
	}

	/**
	 * Static and shared by all tasks; loadPagesMap reads it on each call, so a factory set later
	 * applies to maps loaded after that.
	 */
	private static PdfPPDPagesMapFactory mPagesMapFactory = new PdfPPDPagesMapFactory();

	/**
	 * In case of custom page map file format one can require factory which produces the solution for it.
	 *
	 * @param factory
	 */
	public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory factory) {
		mPagesMapFactory = factory;
	}

	/**
	 * Loads the pages map of the given pdf dir with the current pages map factory.
	 *
	 * @param pdfDir
	 * @return the pages map or null if there is no factory
	 */
	public static PPDPagesMap loadPagesMap(File pdfDir) {
		if(mPagesMapFactory == null)
			return null;
		return mPagesMapFactory.loadPagesMap(pdfDir);
	}

	/**
	 * A verify task (first constructor, page -1, order -1) checks every page of a directory; a
	 * download task (second constructor) fetches and unpacks one page. compareTo drives the
	 * worker's sort and equals drives putTask's duplicate check.
	 */
	private final class PdfPPDTask implements Comparable {
		/**
		 * Download failures and unzip failures both use this counter; each failure re-queues the
		 * task until the count reaches 0, which gives five attempts in all.
		 */
		private int trialsLeft = 5;
		private boolean isDownloadTask = false;
		private File pdfDir;
		private String ppdUrlTemplate;
		private String ppdAkamaiUrlTemplate;
		private int requestedPageNo;
		private int order;
		private PPDPagesMap pagesMap;
		private boolean secureDownload;

		protected PdfPPDTask(File pdfDir, String urlTemplate, String ppdAkamaiUrlTemplate, boolean secureDownload) {
			this.pdfDir = pdfDir;
			this.ppdUrlTemplate = urlTemplate;
			this.ppdAkamaiUrlTemplate = ppdAkamaiUrlTemplate;
			requestedPageNo = -1;
			order = -1;
			this.secureDownload = secureDownload;
		}

		protected PdfPPDTask(PdfPPDTask parent, int pageNo, int order) {
			isDownloadTask = true;
			this.pdfDir = parent.pdfDir;
			this.ppdUrlTemplate = parent.ppdUrlTemplate;
			this.ppdAkamaiUrlTemplate = parent.ppdAkamaiUrlTemplate;
			this.secureDownload = parent.secureDownload;
			requestedPageNo = pageNo;
			this.order = order;
			// The child shares the parent's loaded map; if the parent has none yet, downloadPage
			// loads it.
			this.pagesMap = parent.pagesMap;
		}

		private boolean downloadPage() {
			// A map loaded here runs verifyAndPreparePage on every page before this page is looked
			// up, as the verify task also does.
			if (pagesMap == null) {
				pagesMap = loadPagesMap(pdfDir);
				if (pagesMap == null)
					return false;
				else {
					for (int e = 0; e < pagesMap.getPageCount(); e++) {
						PPDPagesMap.PPDPage page = pagesMap.getPageAt(e);
						page.verifyAndPreparePage();
					}
				}
			}
			PPDPagesMap.PPDPage page = pagesMap.getPage(requestedPageNo);
			if (page == null)
				return false;
			// A page that is already prepared counts as success without any network access.
			if (page.isPdfDataReady()) {
				if (DBG)
					Log.d(TAG, "Page was already cached:" + pdfDir + " of page " + requestedPageNo);
				return true;
			}
			File zip = getPartZipFile(pdfDir, requestedPageNo);
			InputStream ipstr = null;
			FileOutputStream ostr = null;
			// 128 KiB (131072 bytes), reused for the download and for every zip extraction below.
			byte[] buff = new byte[128 * 1024];
			boolean dloadFailed = true;
			boolean akamaiFailed = false;
			try {
				// Up to two URLs: the optional template first, then the main one. The loop stops
				// at the first that succeeds; each template needs a %d placeholder for the page
				// number.
				ArrayList<String> urls = new ArrayList<>();
				if(ppdAkamaiUrlTemplate != null)
					urls.add(String.format(ppdAkamaiUrlTemplate, requestedPageNo));
				urls.add(String.format(ppdUrlTemplate, requestedPageNo));
				for (String url : urls) {
					try {
						// The length of bytes left by an earlier failed try; it is 0 when the file
						// is absent, which makes the request a plain full download.
						final long exlen = zip.length();
						if (!zip.exists())
							zip.createNewFile();
						// Append mode lets a ranged answer continue the partial file.
						ostr = new FileOutputStream(zip, true);
						if(secureDownload) {
							url = url.replace("http://", "https://");
							UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
							String udid = userId.udid;
							String appId = userId.appId;
							String ssoId = userId.p4pSsoId;
							// Picks the separator for the first parameter: no '?' gives "?UDID=",
							// a URL ending in '?' or '&' gives "UDID=", and anything else gives
							// "&UDID=".
							if(!url.contains("?"))
								url += "?UDID=" + udid;
							else if(!url.endsWith("?") && !url.endsWith("&"))
								url += "&UDID=" + udid;
							else
								url += "UDID=" + udid;

							url += "&APPID=" + appId;
							url += "&SSOID=" + (ssoId != null ? ssoId : "");
							// The flag parameter is added once an earlier URL in this call has
							// returned an error status.
							if(akamaiFailed)
								url += "&AKAMAIFAILED=1";
						}
						Request.Builder reqb = new Request.Builder().url(url);
						reqb.header("User-Agent", App.get().p4pInstanceParams().getUserAgent());
						if (exlen > 0) {
							if (ZipDlManager.DBG)
								Log.d("DlManager", "Starting download with range from " + exlen + " for:\n" + zip.getParentFile().getName());
							// For example, 40000 bytes on disk sends "bytes=40000-", which asks
							// only for the rest.
							reqb.header("Range", "bytes=" + exlen + "-");
						} else {
							if (ZipDlManager.DBG)
								Log.d("DlManager", "Starting download for:\n" + zip.getParentFile().getName());
						}
						Request req = reqb.build();
						final Response response = App.get().p4pHttp().getP4PHttpClient().newCall(req).execute();
						final int code = response.code();
						if(DBG) Log.d(PdfPPDService.TAG," response code:" + code);
						// Every status below 400 is taken as a body; it is appended to the partial
						// bytes only for a 206 answer to a ranged request.
						if (code < 400/*HttpStatus.SC_BAD_REQUEST*/) {
							// A ranged request answered with anything but 206 carries the whole
							// file, so the file is reopened without append, which truncates it
							// before writing.
							if (exlen > 0 && code != 206) {
								ostr.close();
								ostr = new FileOutputStream(zip, false);
							}

							ipstr = response.body().byteStream();

							int r = ipstr.read(buff);
							while (r > 0) {
								ostr.write(buff, 0, r);

								try {
									// Pauses 5 ms after each chunk, which slows the download; an
									// interrupt is swallowed and the loop continues.
									Thread.sleep(5); // in mills
								} catch (Exception iex) {
								}

								r = FilesUtil.readStreamToFillBuffer(ipstr, buff);
							}
						} else {
							// Marks the error so that the next URL in the list gets the flag
							// parameter.
							if (akamaiFailed == false) {
								akamaiFailed = true;
								//try again
							}
							response.close();
							// The throw leads to the catch below, which deletes the partial file,
							// so the next try starts from zero.
							throw new Exception("Bad HTTP response-" + code + " " + response.message());
						}
						dloadFailed = false;
						if (DBG)
							Log.d(TAG, "Download complete:" + zip);
					} catch (Exception ex) {
						// Any failure discards the partial file, so the next URL or retry sends no
						// Range header.
						zip.delete();
						dloadFailed = true;
						if (DBG) {
							Log.e(TAG, "Unable to download PDF part to " + zip);
							ex.printStackTrace();
						}
					} finally {
						// Either stream may still be null here; the resulting exceptions are
						// ignored.
						try {
							ostr.close();
						} catch (Exception ex) {
						}
						try {
							ipstr.close();
						} catch (Exception ex) {
						}
					}
					if (dloadFailed == false)
						break;
				}
				// Both URLs failed: the task re-queues itself while attempts remain, and otherwise
				// reports the failure through tracking.
				if (dloadFailed) {
					if (--trialsLeft > 0) {
						putTask(this);
					}
					else {
						App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, "DOWNLOAD FAILED");
					}
					return false;
				}

				//unzip order
				Vector<String> dexes = new Vector<String>(5);
				boolean unzipFailed = false;
				ZipFile zf = null;
				Enumeration<? extends ZipEntry> zipEntries = null;
				try {
					zf = new ZipFile(zip);
					zipEntries = zf.entries();
				} catch (Throwable ex) {
					if (DBG)
						Log.e(TAG, "Unable to open zip " + zip, ex);
				}
				final Vector<ZipFile> zfz = new Vector<ZipFile>(5);
				// zipEntries stays null when the archive cannot be opened; that case skips to the
				// retry code below with the reason "OPEN ZIP FILE".
				if (zipEntries != null) {
					try {
						// This first pass only collects nested zip names; the second pass extracts
						// all entries.
						while (zipEntries.hasMoreElements()) {
							final ZipEntry ze = zipEntries.nextElement();
							if (!ze.isDirectory()) {
								if (ze.getName().endsWith(".zip"))
									dexes.add(ze.getName());
								final long expct = ze.getSize();
							}
						}
						// A fresh enumeration is needed because the first one is exhausted.
						final Enumeration<? extends ZipEntry> allEntriesIt = zf.entries(); //rewind
						while (allEntriesIt.hasMoreElements()) {
							final ZipEntry ze = allEntriesIt.nextElement();
							if (!ze.isDirectory()) {
								final File dexTmp = new File(pdfDir, ze.getName());
								// Rejects any entry whose canonical path is not inside pdfDir; the
								// thrown exception is caught below and counts as an unzip failure.
								if (!dexTmp.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator))
									throw new SecurityException("zt");
								final File parent = dexTmp.getParentFile();
								if (!parent.exists())
									parent.mkdirs();
								final long expct = ze.getSize();

								if (DBG)
									Log.d(TAG, "Extracting from zip " + ze.getName() + " to " + dexTmp);

								extractEntry(zf, ze, dexTmp, buff);
								if(DBG)
									Log.d(TAG, "DTE: c=" + dexTmp.length() + ", e=" + expct);
							}
						}
						zf.close();

						// No nested archives: the page files are already in place, so the
						// downloaded zip is removed and the page is verified.
						if (dexes.isEmpty()) {
							zip.delete();
							return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
						}
						//open zips
						for (String ze : dexes) {
							File zfzfz = new File(pdfDir, ze);
							zf = new ZipFile(zfzfz);
							zfz.add(zf);

							for (final Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
								final ZipEntry ze2 = entries.nextElement();
								if (ze2.isDirectory())
									continue;
								final long expsz = ze2.getSize();
							} //for
						}
						// Extracts each nested archive into pdfDir with the same containment
						// check. Entries that are zips themselves are unpacked further into a
						// directory named with dots turned into underscores, so "a.zip" goes into
						// "a_zip".
						for (ZipFile zZIP : zfz) {
							zf = zZIP;
							final Enumeration<? extends ZipEntry> allEntries = zf.entries();
							while (allEntries.hasMoreElements()) {
								final ZipEntry ze = allEntries.nextElement();
								if (ze.isDirectory())
									continue;
								final File dexTmp = new File(pdfDir, ze.getName());
								if (!dexTmp.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator))
									throw new SecurityException("zt");
								final File parent = dexTmp.getParentFile();
								if (!parent.exists())
									parent.mkdirs();
								final long expct = ze.getSize();
								if (DBG)
									Log.d(TAG, "Extracting from zip for ze=" + ze.getName() + " to " + dexTmp);

								extractEntry(zf, ze, dexTmp, buff);
								if(DBG)
									Log.d(TAG, "DTE: c=" + dexTmp.length() + ", e=" + expct);
								if (dexTmp.getName().endsWith(".zip")) { //subzip file
									FilesUtil.zipFileUnpack(dexTmp, new File(pdfDir, dexTmp.getName().replace('.', '_')), true);
								}
							}
							zf.close();
						}

						// Nested archives are deleted once extracted; the outer zip is deleted
						// just before the return below.
						for (String fz : dexes) {
							//rm zipx
							new File(pdfDir, fz).delete();
						}
					} catch (Throwable ex) {
						// Closes whichever archives are open, ignoring close errors, and then
						// falls through to the retry code.
						if (DBG)
							Log.e(TAG, "Unable to extract zip to " + pdfDir, ex);
						unzipFailed = true;
						try {
							zf.close();
						} catch (Throwable ce) {
						}
						for (ZipFile z : zfz) {
							try {
								z.close();
							} catch (Throwable ce) {
							}
						}
					}
					if (!unzipFailed) {
						zip.delete();
						return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
					}
				}
				// Open or unzip failure: the zip is removed so the retry downloads it again, and
				// the tracked reason tells which step failed.
				zip.delete();
				if (--trialsLeft > 0) {
					putTask(this);
				}
				else {
					App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, unzipFailed ? "UNZIP FILE" : "OPEN ZIP FILE");
				}
				return false;
			} catch (Throwable t) {
				return false;
			}
		}


		/**
		 * Download tasks ignore downloadPage's result. Both kinds of task broadcast availability
		 * afterwards, and any exception is swallowed.
		 */
		protected final void execute2() {
			try {
				if (isDownloadTask) {
					downloadPage();
				}
				else {
					// Reloading replaces any map already held, so the child tasks queued below
					// share this fresh map.
					pagesMap = loadPagesMap(pdfDir);
					if (pagesMap == null) {
						if (DBG) Log.e(TAG, "Likely no pdf-ready zip for:" + pdfDir);
					} else {
						for (int e = 0; e < pagesMap.getPageCount(); e++) {
							PPDPagesMap.PPDPage page = pagesMap.getPageAt(e);
							if (!page.verifyAndPreparePage()) {
								if (DBG) Log.e(TAG, "Page requires download:" + pdfDir + " of ppd = " + page.getPageNo());
								// Each child takes its page's own order, which compareTo uses
								// within this directory.
								putTask(new PdfPPDTask(this, page.getPageNo(), page.getOrder()));
							}
						}
					}
				}
				//notify about available pages
				notifyPageAvailable();
			} catch (Throwable th) {
				if (DBG) Log.e(TAG, "Unable to process task");
			}
		}

		protected final void notifyPageAvailable() {
			// setPackage limits delivery to this app. Only download tasks add the page number, so
			// verify broadcasts leave it out.
			Intent resultIntent = new Intent(getBroadcastAction(getApplicationContext(), pdfDir));
			resultIntent.setPackage(getPackageName());
			if(isDownloadTask)
				resultIntent.putExtra(PPD_PAGE_AVAILABLE_EXTRA, requestedPageNo);
			resultIntent.putExtra(PPD_AVAILABLE_PAGES_EXTRA, pagesMap.getPagesAvailable());
			getApplicationContext().sendBroadcast(resultIntent);
			if(DBG)
				Log.d(TAG, "Page availability broadcast sent");
		}

		@Override
		public final int compareTo(Object another) {
			PdfPPDTask t = (PdfPPDTask) another;
			if (pdfDir.equals(t.pdfDir)) {
				return order - t.order; //in order of next pages
			} else {
				boolean thisIsCur = pdfDir.equals(mLastOpenedPdfDir);
				boolean otherIsCur = t.pdfDir.equals(mLastOpenedPdfDir);
				if (thisIsCur && !otherIsCur)
					return -1;
				else if (otherIsCur && !thisIsCur)
					return 1;
			}
			return pdfDir.compareTo(t.pdfDir);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (getClass() != o.getClass())
				return false;
			final PdfPPDTask other = (PdfPPDTask) o;
			if (!PdfPPDService.this.equals(other.getOuterService()))
				return false;
			if (isDownloadTask != other.isDownloadTask)
				return false;
			if (pdfDir == null) {
				if (other.pdfDir != null)
					return false;
			} else if (!pdfDir.equals(other.pdfDir))
				return false;
			if (requestedPageNo != other.requestedPageNo)
				return false;
			if (order != other.order)
				return false;
			return true;
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + PdfPPDService.this.hashCode();
			result = prime * result + (isDownloadTask ? 1231 : 1237);
			result = prime * result + (pdfDir == null ? 0 : pdfDir.hashCode());
			result = prime * result + requestedPageNo;
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("Task{");
			builder.append("mIsDownloadTask=").append(isDownloadTask);
			builder.append(", mDownloadTrialsLeft=").append(trialsLeft);
			builder.append(", mPdfDir=").append(pdfDir);
			builder.append(", mPPDUrlTemplate='").append(ppdUrlTemplate).append('\'');
			builder.append(", mRequestedPageNo=").append(requestedPageNo);
			builder.append(", mOrder=").append(order);
			builder.append('}');
			return builder.toString();
		}

		private PdfPPDService getOuterService() {
			return PdfPPDService.this;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DBG)
			Log.e(TAG, "PPD service destroyed!");
		// With no lock ever created, the exception inside releaseWakeLock is ignored.
		releaseWakeLock();
	}

	/**
	 * A missing intent or path throws and is caught, which returns START_NOT_STICKY. Cancel
	 * intents remove tasks, intents without current pages queue a verify task, and intents with
	 * pages queue one download task per non-negative page and push all other tasks back.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (DBG)
				Log.e(TAG, "PPD request:" + intent.getExtras());

			final String pdfDirPath = intent.getStringExtra(PPD_PDF_DIR_PATH_EXTRA);
			if (pdfDirPath.equals(CANCEL_ALL)) {
				cancelAllTasks();
				return START_NOT_STICKY;
			} else {

				final File pdfDir = new File(pdfDirPath);
				if (intent.getBooleanExtra(PPD_FLAG_IS_OPENED_EXTRA, false)) {
					mLastOpenedPdfDir = pdfDir;
				}
				final int[] pageNo = intent.getIntArrayExtra(PPD_CURRENT_PAGES_EXTRA);
				if (intent.getBooleanExtra(PPD_FLAG_CANCEL_EXTRA, false)) {
					cancelTasks(pdfDir);
				} else {
					if (pageNo == null) {
						//verify all pages and queue downloads of the missing ones
						PdfPPDTask ts = new PdfPPDTask(pdfDir, intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA), intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA), intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
						putTask(ts);
					} else {
						// Reuses the first queued task of this directory as parent, which may be a
						// download task, taking its templates and map. Otherwise a new parent is
						// built from this intent and is never queued.
						PdfPPDTask ts = getParentTask(pdfDir);
						if (ts == null) {
							ts = new PdfPPDTask(pdfDir, intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA), intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA), intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
						}
						// j counts only valid pages, so pages [3, -1, 5] get orders -10000 and
						// -9999.
						int j = 0;
						for (int i : pageNo) {
							if (i > -1) {
								putTask(new PdfPPDTask(ts, i, j + PPD_CURRENT_PAGE_ORDER));
								j++;
							}
						}
						// Every queued task whose page is not in the request, in any directory,
						// moves back by 500, so order 7 becomes 507. Tasks just queued for these
						// pages keep their order, which is based on -10000.
						updateTaskOrder(pageNo);
					}
				}
			}
			// Cancel intents also reach this line, so they too acquire the wake lock.
			requestWakeLock();
			return START_STICKY;
		} catch (Throwable t) {
		}
		return START_NOT_STICKY;
	}


	/**
	 * Creates the lock only once and makes it non-reference-counted, so repeated acquires do not
	 * stack. Each call acquires it with a 30 minute timeout (30*60*1000 = 1,800,000 ms).
	 */
	protected void requestWakeLock() {
		try {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (mWakeLock == null)
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire(30*60*1000);
			if (DBG) Log.d(TAG, "PPD acquiring wake lock");
		} catch (Throwable t) {
			if (DBG) Log.e(TAG, "PPD failed acquiring wake lock", t);
		}
	}
	protected void releaseWakeLock() {
		try {
			mWakeLock.release();
			if (DBG)
				Log.e(TAG, "PPD Released wake lock");
		} catch (Throwable t) {

		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Synchronized because onStartCommand and tasks on the worker thread both call it. A task
	 * equal to one already queued is not added again.
	 */
	public synchronized void putTask(PdfPPDTask t) {
		if (DBG)
			Log.d(TAG, "Putting task " + t);
		if(!mTasks.contains(t)) {
			mTasks.add(t);
		}
		if (mWorkerThread == null && !mTasks.isEmpty()) {
			// The thread's constructor calls start(), so creating the thread launches it.
			mWorkerThread = new PdfPPDWorkerThread();
		}
	}


	private final class PdfPPDWorkerThread extends Thread {
		public PdfPPDWorkerThread() {
			start();
		}

		@Override
		public final void run() {
			// Runs until getNextTask returns null; an exception from one task is swallowed so that
			// the loop goes on.
			while (true) {
				try {
					PdfPPDTask t = getNextTask();
					if (t == null) {
						if (DBG)
							Log.d(TAG, "Worker finished");
						break;
					} else {
						if (DBG)
							Log.d(TAG, "Worker thread executin task=" + t);
						long ts = System.currentTimeMillis();
						t.execute2(); //execute in this thread
						if (DBG)
							Log.d(TAG, "Task " + t + " excuted in " + (System.currentTimeMillis() - ts));
					}
				} catch (Throwable th) {
				}
			}
		}
	}

	///////////////////Helpers//////////////////
	private PdfPPDTask getParentTask(File dir) {
		// Returns the first queued task of the directory in list order, or null.
		if(dir == null)
			return null;
		synchronized (this) {
			for (PdfPPDTask t : mTasks) {
				if (t.pdfDir != null && t.pdfDir.equals(dir)) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Matches on page number only. A verify task has page -1, so it moves too unless -1 is in the
	 * array.
	 */
	private void updateTaskOrder(int pagesWithMaxPriority[]) {
		synchronized (this) {
			for(PdfPPDTask t : mTasks) {
				boolean isTaskPageInCur = false;
				for(int i : pagesWithMaxPriority) {
					if(t.requestedPageNo == i) {
						isTaskPageInCur = true;
						break;
					}
				}
				if(!isTaskPageInCur) {
					//shift the order of all tasks
					t.order += PPD_PAGE_ORDER_INCREMENT;
				}
			}
		}
	}

	/**
	 * Iterates a copy so that it can remove from the list. The service stops only when the list
	 * ends up empty, and a worker that is still alive keeps its field and finishes its current
	 * task.
	 */
	public void cancelTasks(File pdfDir) {
		if(pdfDir == null)
			return;
		synchronized (this) {
			for (PdfPPDTask t : new ArrayList<>(mTasks)) {
				if (t.pdfDir != null && pdfDir.equals(t.pdfDir)) {
					mTasks.remove(t);
				}
			}
			if (mTasks.isEmpty()) {
				if (mWorkerThread != null && !mWorkerThread.isAlive())
					mWorkerThread = null;
				mLastOpenedPdfDir = null;
				stopSelf();
			}
		}
	}

	/**
	 * After this loop the list is always empty, so the service always clears the opened directory
	 * and calls stopSelf.
	 */
	public void cancelAllTasks() {
		synchronized (this) {
			for (PdfPPDTask t : new ArrayList<>(mTasks)) {
				mTasks.remove(t);
			}
			if (mTasks.isEmpty()) {
				if (mWorkerThread != null && !mWorkerThread.isAlive())
					mWorkerThread = null;
				mLastOpenedPdfDir = null;
				stopSelf();
			}
		}
	}

	/**
	 * An empty list clears the worker field and the opened directory and stops the service, under
	 * the same lock that putTask uses, so a task added afterwards starts a new thread. Otherwise
	 * the list is sorted again on each call, because orders and the opened directory change
	 * between calls, and the head is removed.
	 */
	public PdfPPDTask getNextTask() {
		synchronized (this) {
			if (mTasks.isEmpty()) {
				mWorkerThread = null;
				mLastOpenedPdfDir = null;
				stopSelf();
				return null;
			} else {
				if (mTasks.size() > 1)
					Collections.sort(mTasks);
				return mTasks.remove(0);
			}
		}
	}
}
